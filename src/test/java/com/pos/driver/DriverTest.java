/*
 * Drives a ReaderController subclass through Robolectric's shadowed audio, broadcast and Bluetooth
 * services, and checks which hooks fire and in what order by the strings they append to one shared
 * list. The audio tests plug an AudioJackReader into the application or send headset broadcasts.
 * The relay tests call ReaderEventRelay methods directly. The Bluetooth tests connect bonded,
 * unbonded and low-energy devices, then feed frames through a BluetoothReaderDevice. Events arrive
 * on other threads, so most checks wait on the list through await. tearDown puts back the static
 * ReaderConfig and ReaderController fields the tests change, because statics outlive each test
 * instance.
 */
package com.pos.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.a.a.AudioJackReader;
import com.a.a.HexUtil;
import com.a.a.ReaderConfig;
import com.pos.reader.EmvRecord;
import com.pos.reader.TransactionOutcome;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

import hosts.BluetoothReaderDevice;
import testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;

/** The driver as an app uses it: a ReaderController subclass whose hooks record what they hear. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * Hooks append from reader and connector threads while the test thread scans the list in
     * await, so a list that allows concurrent reads and writes is used; tests assert on its exact
     * contents and order.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
    private ReaderController controller;

    /**
     * Each hook records a short string naming the event and its argument. Maps are copied into a
     * TreeMap so keys print sorted, which keeps expected strings free of Hashtable order.
     * cardDetected prints only the expiryDate entry, so "card MCR 2605" means result MCR with
     * expiry 2605.
     */
    class App extends ReaderController {
        App() { super(app); }
        @Override public void open() { heard.add("open"); }
        @Override public void close() { heard.add("close"); }
        @Override public void stateChanged(boolean state) { heard.add("state " + state); }
        @Override public void reportError(ReaderError error) { heard.add("error " + error); }
        @Override public void cardDetected(CardDetectResult result, Hashtable data) { heard.add("card " + result + " " + data.get("expiryDate")); }
        @Override public void dataReceived(String data) { heard.add("data " + data); }
        @Override public void setEnabled(boolean enabled) { heard.add("enabled " + enabled); }
        @Override public void approve(TransactionOutcome outcome) { heard.add("approve " + outcome); }
        @Override public void apduResponse(boolean ok, Hashtable data) { heard.add("apdu " + new TreeMap(data)); }
        @Override public void cardAtr(boolean ok, Hashtable data) { heard.add("atr " + new TreeMap(data)); }
        /**
         * Each record is cast to Hashtable and printed as a sorted map, giving "records [{tag=5A,
         * value=41}, ...]".
         */
        @Override public void recordsRead(List records) { heard.add("records " + records.stream().map(r -> new TreeMap((Hashtable) r)).collect(Collectors.toList())); }
    }

    @Before
    public void setUp() {
        // The Bluetooth tests run against the shadowed application, so both connect and scan
        // permissions are granted before the controller is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        controller = new App();
    }

    @After
    public void tearDown() {
        // ReaderConfig fields and ReaderController.progress are static, so values set by one test
        // would reach the next; restore is called and the two flags and progress are also set back
        // explicitly.
        ReaderConfig.restore();
        ReaderConfig.autoRestore = false;
        ReaderConfig.volumeTaskEnabled = false;
        ReaderController.progress = 0;
    }

    /**
     * Hooks fire on other threads, so this waits up to 5000 ms for the exact string to appear
     * rather than checking once; the list is passed along with the event.
     */
    private void await(String event) throws InterruptedException {
        Wait.until(() -> heard.contains(event), 5000, event, heard);
    }

    @Test
    public void pluggedReaderStartsAudioAndItsEventsReachTheHooks() throws Exception {
        AudioJackReader reader = new AudioJackReader();
        // Audio mode is set before plugging in; the next test shows a plug with no mode set does
        // not open the reader.
        controller.setInputMode(InputMode.AUDIO);
        reader.plugIn(app);
        await("open");
        // Opening the reader is expected to request audio focus.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        Thread.sleep(400);
        reader.swipe("5500000000000004=2605", "5500000000000004", "001", "2605");
        await("card MCR 2605");
        // A frame whose payload is the single byte 0x0C reaches dataReceived as the hex string
        // "0C".
        reader.send((byte) 0x21, (byte) 0, new byte[] { 0x0C });
        await("data 0C");

        // With autoRestore on, unplugging is expected to abandon audio focus, drop music volume
        // from 9 to 0 and return thresholdLevel from 1 to 4000.
        ReaderConfig.autoRestore = true;
        ReaderConfig.thresholdLevel = 1;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        reader.unplug(app);
        await("close");
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4000, ReaderConfig.thresholdLevel);
    }

    @Test
    public void plugStartsAudioOnlyInAudioModeAndUnplugSetsTheVolumeByModel() throws Exception {
        // No input mode was set, so a plug broadcast, even one reporting a microphone, must not
        // open the reader.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Absence of an event cannot be awaited, so the test sleeps, then checks that "open" never
        // arrived.
        Thread.sleep(200);
        assertFalse(heard.contains("open"));

        // The shadowed device model decides the volume chosen on plug; here the plug is expected
        // to raise music volume to its maximum.
        ShadowBuild.setModel("vivo S11t");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With volumeTaskEnabled, an unplug broadcast is expected to bring music volume down to 0
        // after a short delay.
        ReaderConfig.volumeTaskEnabled = true;
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void relayFeedsTheActiveControllerAndPacksData() {
        // A second controller is built after the relay, and the assertion below expects
        // ReaderController.active to point at it. Both App instances write to the same list, and
        // clearing it drops anything construction added.
        ReaderEventRelay relay = new ReaderEventRelay(controller);
        ReaderController later = new App();
        heard.clear();
        relay.onDeviceReady();
        relay.onTransactionApproved();
        // The string arguments land under apdu and the length under apduLength; in onCardAtr the
        // first string becomes ksn and the second atr.
        relay.onApduResponse(true, "9000", 5);
        relay.onCardAtr(true, "FFFF", "3B00", 12);
        relay.onRecordsRead(Arrays.asList(new EmvRecord("5A", "41"), new EmvRecord("9F02", "01")));
        assertEquals(ReaderController.active, later);
        assertEquals(Arrays.asList("enabled true", "approve APPROVED", "apdu {apdu=9000, apduLength=5}",
                "atr {atr=3B00, atrLength=12, ksn=FFFF}", "records [{tag=5A, value=41}, {tag=9F02, value=01}]"), heard);
    }

    @Test
    public void progressOnlyMovesForwardAndStaysBelowHundred() {
        ReaderEventRelay relay = new ReaderEventRelay(controller);
        // From 0, reports of 40 then 30 leave progress at 41, so the lower second report does not
        // pull it back.
        relay.onProgress(40);
        relay.onProgress(30);
        // progress is compared as a floating value with zero tolerance.
        assertEquals(41, ReaderController.progress, 0);
        // At 99 a further report of 10 leaves progress at 99, so it stays below 100.
        ReaderController.progress = 99;
        relay.onProgress(10);
        assertEquals(99, ReaderController.progress, 0);
    }

    /**
     * Fetches the device from the default adapter and sets its shadow bond state; each test uses
     * its own address.
     */
    private BluetoothDevice device(String address, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void classicReaderConnectsOnceAndDisconnects() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        controller.connect(device);
        await("state true");
        // A second connect while already connected is expected to report ILLEGAL_STATE instead of
        // connecting again.
        controller.connect(device);
        await("error ILLEGAL_STATE");
        controller.disconnect();
        await("state false");

        // After a socket to the same service UUID has been opened and closed, the next connect is
        // expected to report COMM_ERROR.
        device.createRfcommSocketToServiceRecord(BluetoothConnector.sppUuid).close();
        controller.connect(device);
        await("error COMM_ERROR");
    }

    @Test
    public void unbondedReaderIsBondedFirst() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:66", BluetoothDevice.BOND_NONE);
        controller.connect(device);
        // An unbonded device must not reach "state true"; the sleep gives it time to do so
        // wrongly.
        Thread.sleep(300);
        assertFalse(heard.contains("state true"));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond broadcast from BONDING to BONDED is what lets the pending connect go ahead.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        await("state true");
    }

    @Test
    public void lowEnergyReaderConnectsOverGatt() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:77", BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService service = new BluetoothGattService(java.util.UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothConnector.sppUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // When the GATT connection opens, the interceptor offers a service holding a
        // notify-and-write characteristic under sppUuid and reports the link as connected; "state
        // true" is expected to follow from this.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(device.getAddress());
        });
        controller.connect(device);
        await("state true");
        controller.disconnect();
        await("state false");
    }

    /**
     * Attaches the reader end over GATT for low energy or a socket for classic before connecting,
     * then waits for "state true". Classic and low energy use different addresses, so the loop in
     * the next test gets a separate device per type.
     */
    private BluetoothReaderDevice linkedReader(int type) throws Exception {
        BluetoothDevice device = device(type == BluetoothDevice.DEVICE_TYPE_LE ? "00:11:22:33:44:BB" : "00:11:22:33:44:CC", BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(type);
        BluetoothReaderDevice reader = new BluetoothReaderDevice();
        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            reader.attachGatt(device, BluetoothConnector.sppUuid);
        } else {
            reader.attachSocket(device);
        }
        controller.connect(device);
        await("state true");
        return reader;
    }

    @Test
    public void linkedReaderSwipesAndDataReachTheHooksUntilDisconnected() throws Exception {
        for (int type : new int[] { BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_LE }) {
            heard.clear();
            BluetoothReaderDevice reader = linkedReader(type);
            // Each card frame carries an expiry, which the card hook prints, giving "card MCR
            // 2512" then "card MCR 2605".
            reader.write(AudioJackReader.cardFrame("4111111111111111=2512", "4111111111111111", "001", "2512"));
            reader.write(AudioJackReader.cardFrame("5500000000000004=2605", "5500000000000004", "002", "2605"));
            byte[] bad = HexUtil.dataFrame((byte) 0x21, (byte) 0, new byte[] { 1 });
            // Bumping the last byte corrupts the frame. The expected list has no entry for it, not
            // even an error, so it must be dropped without any hook call.
            bad[bad.length - 1]++;
            reader.write(bad);
            // A 2100-byte payload must arrive whole as one data event of 4200 hex characters.
            reader.write(HexUtil.dataFrame((byte) 0x21, (byte) 0, new byte[2100]));
            reader.write(HexUtil.dataFrame((byte) 0x21, (byte) 0, new byte[] { 2 }));
            await("data 02");
            assertEquals(Arrays.asList("state true", "card MCR 2512", "card MCR 2605", "data " + "00".repeat(2100), "data 02"), heard);
            // Low energy is closed from the controller, classic by hanging up the reader end;
            // either must report "state false".
            if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                controller.disconnect();
            } else {
                reader.hangUp();
            }
            await("state false");
            // Thread names and stack frames are searched so that no read loop may outlive the
            // disconnect.
            assertFalse(Thread.getAllStackTraces().toString().contains("StreamReadLoop"));
        }
    }

    @Test
    public void framesAreCutFromTheBytesAsTheyArrive() throws Exception {
        BluetoothReaderDevice reader = linkedReader(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b = 1; b <= 3; b++) {
            bytes.write(HexUtil.dataFrame((byte) 0x21, (byte) 0, new byte[] { b }));
        }
        byte[] frames = bytes.toByteArray();
        // Chunks are cut at fixed offsets rather than at frame ends, and the sleeps keep them
        // separate arrivals. The three data events still appear in order, so bytes left over from
        // one read must be joined with the next.
        for (int[] part : new int[][] { { 0, 3 }, { 3, 13 }, { 13, 18 } }) {
            reader.write(Arrays.copyOfRange(frames, part[0], part[1]));
            Thread.sleep(100);
        }
        await("data 03");
        assertEquals(Arrays.asList("state true", "data 01", "data 02", "data 03"), heard);
        controller.disconnect();
    }

    @Test
    public void eventReceiverRestartsDiscoveryWakesBondWaiterAndFollowsTheConnectedDevice() throws Exception {
        BluetoothConnector connector = controller.connector;
        BluetoothEventReceiver receiver = new BluetoothEventReceiver(connector);
        // Outside a scanning state, discovery finishing must not restart discovery; in
        // SCANNING_BTV2 it must.
        receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(connector.adapter.isDiscovering());
        connector.state = BluetoothState.SCANNING_BTV2;
        receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(connector.adapter.isDiscovering());

        for (int ended : new int[] { BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE }) {
            // Each waiter blocks on BluetoothConnector.lock; a bond change ending in BONDED or
            // NONE must notify it.
            Thread waiter = new Thread(() -> {
                synchronized (BluetoothConnector.lock) {
                    try { BluetoothConnector.lock.wait(); } catch (InterruptedException e) { }
                }
            });
            waiter.start();
            // The sleep lets the waiter reach wait() first; a notify sent earlier would be missed
            // and the join would time out.
            Thread.sleep(100);
            receiver.onReceive(app, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, ended));
            waiter.join(1000);
            assertFalse(waiter.isAlive());
        }

        connector.state = BluetoothState.IDLE;
        BluetoothDevice device = device("00:11:22:33:44:88", BluetoothDevice.BOND_BONDED);
        connector.connectBtv2(device, device.createRfcommSocketToServiceRecord(BluetoothConnector.sppUuid));
        // An ACL disconnect for some other device must leave the connection in CONNECTED_BTV2 with
        // no hook call.
        receiver.onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:99", BluetoothDevice.BOND_BONDED)));
        assertEquals(BluetoothState.CONNECTED_BTV2, connector.state);
        // A disconnect for the connected device itself must report "state false" after the earlier
        // "state true".
        receiver.onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(Arrays.asList("state true", "state false"), heard);
    }

    @Test
    public void connectorRefusesAConnectOutsideIdleAndDisconnectsOnlyItsOwnState() throws Exception {
        BluetoothConnector connector = new BluetoothConnector(app, controller);
        BluetoothDevice device = device("00:11:22:33:44:AA", BluetoothDevice.BOND_BONDED);
        connector.connectBtv2(device, device.createRfcommSocketToServiceRecord(BluetoothConnector.sppUuid));
        // Once the classic link is up, a low-energy connect outside IDLE must report
        // ILLEGAL_STATE, and disconnectBtv4 must leave the classic state alone.
        connector.connectBtv4(null, null, connector.startBtv4(), null);
        connector.disconnectBtv4();
        assertEquals(BluetoothState.CONNECTED_BTV2, connector.state);
        assertEquals(Arrays.asList("state true", "error ILLEGAL_STATE"), heard);
    }
}
