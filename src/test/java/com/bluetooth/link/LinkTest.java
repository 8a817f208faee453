/*
 * Robolectric tests that run the link package through DefaultCallback, as an app would. A
 * BluetoothReaderDevice answers over a classic socket, GATT or a serial path, and the audio tests
 * use an AudioJackReader instead. A proxy DeviceCallback turns each call into a string such as
 * "onResultCode SUCCESS", and tests wait until those strings appear a given number of times.
 * BluetoothCallback's static event target and silentDisconnect flag are shared across tests, so
 * tearDown resets them. Some tests drive BluetoothLink, ResponseTimer and PacketSender directly
 * with preset retry counts.
 */
package com.bluetooth.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.a.a.AudioJackReader;
import com.bluetooth.transport.LinkConnection;

import hosts.BluetoothReaderDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;

/** The link as an app uses it, through DefaultCallback, against the Bluetooth reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final DeviceCallback callback = (DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DeviceCallback.class }, (proxy, method, args) -> {
                Object arg = args == null ? null : args[0];
                // Only the first argument is recorded. Hashtables are copied into a TreeMap so
                // their keys print sorted, for example "onDataMap {command=05, data=AA01,
                // type=21}"; a call without arguments records the bare method name.
                heard.add(method.getName() + (arg == null ? "" : " " + (arg instanceof Hashtable ? new TreeMap((Hashtable) arg) : arg)));
                return null;
            });
    private final Application app = RuntimeEnvironment.getApplication();
    private final DefaultCallback hub = new DefaultCallback();
    private final BluetoothReaderDevice reader = new BluetoothReaderDevice();
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Grants BLUETOOTH_CONNECT to the app so the Bluetooth calls made while connecting are not
        // refused for lack of permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        hub.start(app, callback);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // The pending packet is dropped and silentDisconnect is set before disconnecting, so
        // teardown records no onDisconnected; the flag is static, so it is cleared right after.
        BluetoothCallback.eventTarget.clearPendingPacket();
        BluetoothCallback.silentDisconnect = true;
        hub.disconnect();
        BluetoothCallback.silentDisconnect = false;
        reader.close();
    }

    private void await(String event) throws InterruptedException {
        await(event, 1);
    }

    private void await(String event, long times) throws InterruptedException {
        // Counts exact string matches, so await("onConnected", 2) needs two separate connections.
        // It gives up after 8 seconds, reporting the event and what was heard.
        Wait.until(() -> heard.stream().filter(event::equals).count() >= times, 8000, event, heard);
    }

    private void connectClassic() throws Exception {
        // The socket must be attached to the device before connect so that the link reaches this
        // reader.
        reader.attachSocket(device);
        hub.connect(ConnectionType.BLUETOOTH_2, device);
        await("onConnected");
    }

    @Test
    public void classicConnectionRepeatsALostHandshakeAndAnswersCommands() throws Exception {
        // With one handshake ignored, connecting is expected to take at least 900 ms, meaning the
        // link waits and repeats the handshake instead of failing.
        reader.handshakesToIgnore = 1;
        long start = System.currentTimeMillis();
        connectClassic();
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertTrue(hub.send((byte) 0x31, new byte[] { 1, 2 }));
        await("onResultCode SUCCESS");
        // The reader must receive the command as legacyFrame builds it from 0x31, 0 and the two
        // data bytes.
        assertArrayEquals(BluetoothReaderDevice.legacyFrame((byte) 0x31, (byte) 0, new byte[] { 1, 2 }), reader.heard.get(0));

        // Closing the device's RFCOMM socket makes the next classic connect fail with
        // FAIL_TO_START_BTV2.
        device.createRfcommSocketToServiceRecord(BluetoothReaderDevice.SPP).close();
        hub.connect(ConnectionType.BLUETOOTH_2, device);
        await("onErrorCode FAIL_TO_START_BTV2");
    }

    @Test
    public void unansweredCommandIsResentFourTimesThenTimesOut() throws Exception {
        connectClassic();
        reader.silent = true;
        hub.send((byte) 0x31, null);
        await("onErrorCode TIMEOUT");
        // Five frames means one send plus four resends.
        assertEquals(5, reader.heard.size());

        BluetoothLink link = BluetoothCallback.eventTarget;
        // A preset 0x7E packet at four retries is expected to time out into onActiveChanged false.
        link.currentPacket = new CommandPacket((byte) 0x7E, null);
        link.retries = 4;
        new ResponseTimer(link).run();
        await("onActiveChanged false");
    }

    @Test
    public void readerDataIsAckedCheckedAndDeliveredOnce() throws Exception {
        connectClassic();
        reader.sendData((byte) 0x21, (byte) 0x05, new byte[] { (byte) 0xAA, 0x01 });
        await("onDataMap {command=05, data=AA01, type=21}");
        byte[] inner = BluetoothReaderDevice.legacyFrame((byte) 0x21, (byte) 0x06, new byte[] { 2 });
        // The valid 0x06 frame and a copy with one byte raised are both expected to stay away from
        // the app. All four reader frames are still acked, and reader.acked must read 0, 0, 7, 1.
        reader.sendInner(inner, 0);
        inner[4]++;
        reader.sendInner(inner, 7);
        reader.sendData((byte) 0x21, (byte) 0x07, new byte[] { 3 });
        await("onDataMap {command=07, data=03, type=21}");
        assertEquals(Arrays.asList(0, 0, 7, 1), reader.acked);
        assertEquals(2, heard.stream().filter(e -> e.startsWith("onDataMap")).count());

        // Two frames sent through sendSplit must both be delivered without any disconnect.
        reader.sendSplit(BluetoothReaderDevice.legacyFrame((byte) 0x21, (byte) 0x08, new byte[] { 4 }),
                BluetoothReaderDevice.legacyFrame((byte) 0x21, (byte) 0x09, new byte[] { 5 }));
        await("onDataMap {command=08, data=04, type=21}");
        await("onDataMap {command=09, data=05, type=21}");
        assertFalse(heard.contains("onDisconnected"));
    }

    @Test
    public void endOfSessionSwitchesToLegacyFrames() throws Exception {
        connectClassic();
        // After endSession, the reader's first heard frame is expected in legacyFrame form. Both
        // unescaped and escaped reader data must then arrive as data maps, with the unescaped
        // bytes reported under command and type 00.
        reader.endSession();
        awaitHeard(1);
        assertArrayEquals(BluetoothReaderDevice.legacyFrame((byte) 0x50, (byte) 0, new byte[] { 0, 0, (byte) 0xFA }), reader.heard.get(0));
        reader.sendUnescaped(new byte[] { 1, 2, 3 });
        await("onDataMap {command=00, data=010203, type=00}");
        reader.sendEscaped((byte) 0x21, (byte) 0x06, new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 1 });
        await("onDataMap {command=06, data=AABBCC01, type=21}");
    }

    @Test
    public void readerAskingAndReadOrWriteFailureDisconnect() throws Exception {
        connectClassic();
        reader.askToDisconnect();
        await("onDisconnected");

        heard.clear();
        // Each new cause starts from a fresh link: shadow devices are reset, heard is cleared and
        // the hub is started again.
        ShadowBluetoothDevice.reset();
        hub.start(app, callback);
        connectClassic();
        // A stream that throws on both available and read simulates a lost link, and the read loop
        // must turn it into onDisconnected.
        BluetoothCallback.eventTarget.inputStream = new InputStream() {
            @Override
            public int available() throws IOException {
                throw new IOException("link lost");
            }

            @Override
            public int read() throws IOException {
                throw new IOException("link lost");
            }
        };
        await("onDisconnected");

        heard.clear();
        ShadowBluetoothDevice.reset();
        hub.start(app, callback);
        connectClassic();
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(BluetoothReaderDevice.SPP));
        // With the output sink closed, reader data that the link answers (as the ack tests show)
        // makes its write fail, which must also disconnect.
        socket.getOutputStreamSink().close();
        reader.sendData((byte) 0x21, (byte) 0x05, new byte[] { 1 });
        await("onDisconnected");
    }

    @Test
    public void appDisconnectIsHeardUnlessSilent() throws Exception {
        connectClassic();
        hub.disconnect();
        await("onDisconnected");

        heard.clear();
        ShadowBluetoothDevice.reset();
        hub.start(app, callback);
        connectClassic();
        BluetoothCallback.silentDisconnect = true;
        hub.disconnect();
        // Running the main looper first makes sure any posted onDisconnected would have been
        // recorded, so the assertFalse is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(heard.contains("onDisconnected"));
    }

    @Test
    public void dataGoesInChunksOneAnswerAtATime() throws Exception {
        connectClassic();
        // Ten bytes in 4-byte chunks give three frames of 4, 4 and 2 data bytes, each answered
        // before the next is sent. The first frame ends in 1 2 3 4 and the third in 9 10.
        hub.sendData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 4);
        await("onResultCode SUCCESS", 3);
        assertArrayEquals(BluetoothReaderDevice.legacyFrame((byte) 0x42, (byte) 0, new byte[] { 0, 3, 1, 1, 2, 3, 4 }), reader.heard.get(0));
        assertArrayEquals(BluetoothReaderDevice.legacyFrame((byte) 0x42, (byte) 0, new byte[] { 0, 3, 3, 9, 10 }), reader.heard.get(2));

        reader.silent = true;
        hub.sendData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, 4);
        // With the reader silent, a fourth heard frame means the first chunk of the 12-byte send
        // is out and unanswered; a further sendData must then fail with DEVICE_BUSY.
        awaitHeard(4);
        hub.sendData(new byte[] { 1 }, 4);
        await("onErrorCode DEVICE_BUSY");
        reader.silent = false;
        // Once answers resume, the 12 bytes finish as three chunks, making six successes in all,
        // and the last frame carries 9 to 12.
        await("onResultCode SUCCESS", 6);
        assertArrayEquals(BluetoothReaderDevice.legacyFrame((byte) 0x42, (byte) 0, new byte[] { 0, 3, 3, 9, 10, 11, 12 }), reader.heard.get(reader.heard.size() - 1));
    }

    private void awaitHeard(int frames) throws InterruptedException {
        // Counts frames the reader received, not app events, with a 5-second limit.
        Wait.until(() -> reader.heard.size() >= frames, 5000, frames + " frames");
    }

    private void connectLowEnergy(String characteristic) throws Exception {
        // The characteristic the reader offers decides the write style the next two tests expect;
        // each connects, sends a 10-byte command and waits for its answer.
        reader.attachGatt(device, UUID.fromString(characteristic));
        hub.connect(ConnectionType.BLUETOOTH_4, device);
        await("onConnected");
        hub.send((byte) 0x31, new byte[10]);
        await("onResultCode SUCCESS");
    }

    @Test
    public void lowEnergyWritesGoIn18ByteChunks() throws Exception {
        connectLowEnergy("0000FFA1-0000-1000-8000-00805F9B34FB");
        // At least one write must be exactly 18 bytes, and none may be larger.
        assertTrue(reader.writes.contains(18));
        assertTrue(reader.writes.stream().allMatch(size -> size <= 18));
    }

    @Test
    public void lowEnergyWritesWholeFramesOnTheSecondCharacteristic() throws Exception {
        connectLowEnergy("0000FFA2-0000-1000-8000-00805F9B34FB");
        // Expects one write of 32 bytes, the whole frame for the 10 data bytes.
        assertTrue(reader.writes.contains(10 + 5 + 17));
        for (int i = 0; i < 10; i++) {
            reader.sendData((byte) 0x21, (byte) 0x05, new byte[] { 1 });
        }
        // Sends ten data frames from the reader and waits until it has heard at least 11 acks.
        Wait.until(() -> reader.acked.size() >= 11, 5000, "11 ACKs", reader.acked);

        // A GATT disconnection notice must produce one onDisconnected, and reconnecting afterwards
        // must not add another.
        shadowOf(BluetoothCallback.eventTarget.gatt).notifyDisconnection(device.getAddress());
        await("onDisconnected");
        hub.connect(ConnectionType.BLUETOOTH_4, device);
        await("onConnected", 2);
        assertEquals(1, heard.stream().filter("onDisconnected"::equals).count());
    }

    @Test
    public void serialDeviceNamedBySettingCarriesTheLink() throws Exception {
        String path = reader.attachSerial();
        // The serial connect is given no device, so it is expected to take the path from the
        // SERIAL_DEVICE preference in com.bluetooth.link.
        app.getSharedPreferences("com.bluetooth.link", Context.MODE_PRIVATE).edit().putString(LinkConnection.SERIAL_DEVICE, path).commit();
        hub.connect(ConnectionType.SERIAL, null);
        await("onConnected");
        hub.send((byte) 0x33, new byte[] { 7 });
        await("onResultCode SUCCESS");
    }

    @Test
    public void audioPacketsAreResentFourTimesThenTimeOut() throws Exception {
        AudioJackReader audioReader = new AudioJackReader();
        audioReader.silent = true;
        // The audio link connects before the reader is plugged in. The silent reader gets one send
        // plus four resends, and the fifth frame's byte 1 is expected to be 1.
        hub.connect(ConnectionType.AUDIO, null);
        audioReader.plugIn(app);
        hub.send((byte) 0x31, new byte[] { 1 });
        await("onErrorCode TIMEOUT");
        assertEquals(5, audioReader.heard.size());
        assertEquals(1, audioReader.heard.get(4)[1]);

        PacketSender sender = new PacketSender();
        // Timing out codes 0x7E and 0x5C at four retries is expected to produce onActiveChanged
        // false and onEnabledChanged false between them.
        for (byte code : new byte[] { 0x7E, 0x5C }) {
            sender.pendingCommand = new CommandPacket(code, null);
            sender.retryCount = 4;
            new ResponseTimeout(sender, sender.pendingCommand).run();
        }
        await("onActiveChanged false");
        await("onEnabledChanged false");
    }

    @Test
    public void audioAnswersEndCommandsAndNaksEndInCrcError() throws Exception {
        AudioJackReader audioReader = new AudioJackReader();
        audioReader.plugIn(app);
        hub.connect(ConnectionType.AUDIO, null);
        hub.send((byte) 0x31, new byte[] { 1 });
        await("onResultCode SUCCESS");
        hub.send((byte) 0x32, null);
        await("onResultCode SUCCESS", 2);
        hub.sendData(new byte[10], 4);
        // Two commands plus 10 bytes in 4-byte chunks (three frames) give five answered frames.
        await("onResultCode SUCCESS", 5);
        assertEquals(5, audioReader.heard.size());

        // A refusing reader draws one send and four resends, five more frames, before CRC_ERROR.
        audioReader.refusing = true;
        hub.send((byte) 0x33, null);
        await("onErrorCode CRC_ERROR");
        assertEquals(10, audioReader.heard.size());
    }

    @Test
    public void headsetPlugSetsTheVolumeByModel() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // After connecting, disconnecting and connecting again, each plug broadcast must still be
        // handled once, as the final count of onMuteChanged false checks.
        hub.connect(ConnectionType.AUDIO, null);
        hub.disconnect();
        hub.connect(ConnectionType.AUDIO, null);
        String[] models = { "HTC One", "GT-I8250", "SPH-D600", "Pixel" };
        // Steps below the maximum for each model; for example, a maximum of 15 would give 11 for
        // the first model and 15 for the last two.
        int[] steps = { 4, 2, 0, 0 };
        for (int i = 0; i < models.length; i++) {
            ShadowBuild.setModel(models[i]);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // Idles the main looper before and after a short wait so the volume change has landed
            // before it is read.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(models[i], max - steps[i], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        await("onMuteChanged false");
        ShadowBuild.setModel("SPH-D600");
        // A plug broadcast without the microphone extra is expected to mute, giving onMuteChanged
        // true and a volume of 0.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await("onMuteChanged true");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(models.length, heard.stream().filter("onMuteChanged false"::equals).count());
    }

    @Test
    public void acksAdvanceTheSequenceOnlyForTheCurrentOneAndWrapAt16Bits() {
        BluetoothLink link = new BluetoothLink(app, hub);
        link.secure = true;
        // Worked example: sequence 0xFFFF acked as FF FF wraps to 0 in 16 bits. An ack for 5, or
        // one with a bad checksum, leaves it at 0, and an ack for 0 moves it to 1.
        link.sequence = 0xFFFF;
        BluetoothLink.handleFrame(link, ack(0xFF, 0xFF));
        assertEquals(0, link.sequence);
        BluetoothLink.handleFrame(link, ack(0, 5));
        byte[] badChecksum = ack(0, 0);
        badChecksum[8]++;
        BluetoothLink.handleFrame(link, badChecksum);
        assertEquals(0, link.sequence);
        BluetoothLink.handleFrame(link, ack(0, 0));
        assertEquals(1, link.sequence);
    }

    private static byte[] ack(int high, int low) {
        // Bytes 4 and 5 carry the acked sequence, high then low, and byte 8 holds outerChecksum
        // over the first eight bytes.
        byte[] frame = { 0x55, 6, 0, 0x41, (byte) high, (byte) low, 0, 0x43, 0 };
        frame[8] = BluetoothReaderDevice.outerChecksum(frame, 8);
        return frame;
    }
}
