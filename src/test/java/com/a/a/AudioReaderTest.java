/*
 * Robolectric tests that drive this package's ReaderController against an AudioJackReader plugged
 * into the app context, watching the ReaderListener calls it makes. A dynamic proxy records each
 * listener call as its name plus its first two arguments. Tests wait on that list with Wait.until
 * and then check counts. Each test starts with a fresh plug-in and controller, and stop() undoes
 * the static settings the tests change. Some tests run the sender, watchdog, status and decoder
 * pieces directly instead of going through the audio path.
 */
package com.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pos.reader.CardDetectCode;
import com.pos.reader.ErrorCode;
import com.pos.reader.ReaderListener;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio library as the driver runs it, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    /**
     * Copy-on-write, so the test thread can stream the list while listener calls append to it from
     * other threads without a ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ReaderListener.class }, (proxy, method, args) -> {
                // Each record is {method name, first arg, second arg}, with null where the call
                // had fewer arguments. For example, onCardDetected(MCR, table) becomes
                // {"onCardDetected", MCR, table}.
                events.add(new Object[] { method.getName(), args == null ? null : args[0], args == null || args.length < 2 ? null : args[1] });
                return null;
            });
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioJackReader reader = new AudioJackReader();
    private ReaderController controller;

    @Before
    public void plugIn() {
        reader.plugIn(context);
        controller = new ReaderController(context, listener);
    }

    @After
    public void stop() {
        controller.stop();
        // Tests below change ReaderConfig fields and crcErrorOnTimeout. These are static and would
        // otherwise carry into the next test.
        ReaderConfig.restore();
        ReaderController.crcErrorOnTimeout = false;
    }

    private void startPastWarmup() throws InterruptedException {
        controller.start();
        // The half-second sleep lets the controller's warmup pass before a test sends frames.
        Thread.sleep(500);
    }

    private Object[] awaitEvent(String name, long millis) throws InterruptedException {
        Wait.until(() -> events.stream().anyMatch(e -> e[0].equals(name)), millis, name);
        // Returns the first match, so an earlier event with the same name hides later ones; tests
        // clear events before waiting again for a repeated name.
        return events.stream().filter(e -> e[0].equals(name)).findFirst().get();
    }

    private long count(String name, Object first) {
        // Compares the first argument by identity. This works for enum constants and for boxed
        // booleans, because autoboxing reuses Boolean.TRUE and Boolean.FALSE.
        return events.stream().filter(e -> e[0].equals(name) && e[1] == first).count();
    }

    @Test
    public void receivesDataFramesOnceTheWarmupIsOver() throws Exception {
        // This frame is sent before start and must not reach the listener; the final count of one
        // onDataReceived shows that only the later AB frame arrived.
        reader.send((byte) 0x31, (byte) 0, new byte[] { 1, 2 });
        startPastWarmup();
        reader.send((byte) 0x32, (byte) 0, new byte[] { (byte) 0xAB });
        assertEquals("AB", awaitEvent("onDataReceived", 3000)[1]);
        assertEquals(1, events.stream().filter(e -> e[0].equals("onDataReceived")).count());
    }

    @Test
    public void sendsCommandsAndAnAnswerEndsTheWait() throws Exception {
        startPastWarmup();
        assertTrue(controller.send((byte) 0x30, (byte) 0, new byte[] { 5 }));
        // A last command id of -1 is how the test tells that no command still awaits an answer.
        Wait.until(() -> reader.heard.size() == 1 && controller.sender.getLastCommandId() == -1, 3000, "answer");
        assertArrayEquals(HexUtil.dataFrame((byte) 0x30, (byte) 0, new byte[] { 5 }), reader.heard.get(0));

        reader.dataAnswer = new byte[] { 9 };
        // With volumeOffset at -1, the answered command is expected to raise exactly one
        // VOLUME_WARNING_NOT_ACCEPTED.
        ReaderConfig.volumeOffset = -1;
        assertTrue(controller.send((byte) 0x37, (byte) 0, null));
        Wait.until(() -> reader.heard.size() == 2 && controller.sender.getLastCommandId() == -1, 3000, "data answer");
        assertEquals(1, count("onPrinterError", ErrorCode.VOLUME_WARNING_NOT_ACCEPTED));
        ReaderConfig.volumeOffset = 0;

        reader.silent = true;
        assertTrue(controller.send((byte) 0x33, (byte) 0, null));
        Wait.until(() -> reader.heard.size() == 3, 3000, "third command");
        // The silent reader never answers 0x33, so the sender still holds it and must refuse the
        // next send.
        assertFalse("a busy sender refuses a second command", controller.send((byte) 0x34, (byte) 0, null));
    }

    @Test
    public void unansweredCommandIsResentFourTimesThenTimesOut() throws Exception {
        startPastWarmup();
        reader.silent = true;
        controller.send((byte) 0x35, (byte) 0, null);
        awaitEvent("onPrinterError", 9000);
        assertEquals(1, count("onPrinterError", ErrorCode.TIMEOUT));
        // Five frames means the original send plus four resends. The fifth frame's byte at index 1
        // is expected to be 1, though the command was sent with 0.
        assertEquals(5, reader.heard.size());
        assertEquals(1, reader.heard.get(4)[1]);
    }

    @Test
    public void swipeReachesTheListenerAsCardData() throws Exception {
        startPastWarmup();
        reader.swipe("4111111111111111=2512101", "4111111111111111", "001", "2512");
        Object[] detected = awaitEvent("onCardDetected", 3000);
        assertEquals(CardDetectCode.MCR, detected[1]);
        Hashtable card = (Hashtable) detected[2];
        // The driver's card table is expected to hold 11 entries.
        assertEquals(11, card.size());
        assertEquals("001", card.get("panSequenceNumber"));
        assertEquals("2512", card.get("expiryDate"));
        // Applying mask to the encrypted data with its random number must give back the swiped
        // track exactly.
        byte[] track = AudioJackReader.mask(hex((String) card.get("encCardData")), hex((String) card.get("encCardRandomNumber")));
        assertEquals("4111111111111111=2512101", new String(track, StandardCharsets.US_ASCII));

        // Cleared so that awaitEvent finds the bad-swipe event instead of the earlier MCR one.
        events.clear();
        reader.badSwipe();
        assertEquals(CardDetectCode.BAD_SWIPE, awaitEvent("onCardDetected", 3000)[1]);
    }

    private static byte[] hex(String text) {
        // Uses two hex digits per byte, so "AB01" gives {(byte) 0xAB, 0x01}. An odd last digit is
        // ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void autoConfigureTunesTheDecoderToTheReader() throws Exception {
        reader.amplitude = 3000;
        reader.stretch = 2;
        startPastWarmup();
        controller.autoConfigure();
        // Worked example: amplitude 3000 should give a threshold of 1500, half the peak, and
        // stretch 2 should double both default pulse widths.
        assertEquals(1500, ReaderConfig.thresholdLevel);
        assertEquals(2 * ReaderConfig.DEFAULT_SHORT_PULSE, ReaderConfig.shortPulse);
        assertEquals(2 * ReaderConfig.DEFAULT_LONG_PULSE, ReaderConfig.longPulse);
        reader.send((byte) 0x36, (byte) 0, new byte[] { 7 });
        assertEquals("07", awaitEvent("onDataReceived", 3000)[1]);
    }

    @Test
    public void startOpensAndStopClosesAndEndsBothThreads() throws Exception {
        controller.start();
        awaitEvent("onDeviceOpened", 1000);
        controller.stop();
        awaitEvent("onClosed", 1000);
        // After stop, recording must have ended, and no MessageQueueThread may stay alive.
        assertFalse(controller.recorder.isRecording());
        Wait.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MessageQueueThread), 1000, "queue thread to end");

        // Not an AudioSource constant, so starting a second controller is expected to report
        // FAIL_TO_START_AUDIO; the finally block restores MIC even if start throws.
        ReaderConfig.audioSource = -7;
        try {
            new ReaderController(context, listener).start();
        } finally {
            ReaderConfig.audioSource = android.media.MediaRecorder.AudioSource.MIC;
        }
        assertEquals(ErrorCode.FAIL_TO_START_AUDIO, awaitEvent("onPrinterError", 1000)[1]);
    }

    @Test
    public void readLoopChecksLengthAndChecksum() throws Exception {
        startPastWarmup();
        byte[] shortened = { 0x51, (byte) 0x80, 0, 3, 0x11, 0x22, 0 };
        // The last byte is set to the CRC of the six bytes before it.
        shortened[6] = CrcUtil.calculate(new byte[] { 0x51, (byte) 0x80, 0, 3, 0x11, 0x22 });
        reader.speak(shortened);
        // The delivered data is expected to be 11 22 followed by that CRC byte in hex.
        assertEquals("1122" + HexUtil.byteToHex(shortened[6]), awaitEvent("onDataReceived", 3000)[1]);

        byte[] badChecksum = HexUtil.dataFrame((byte) 0x38, (byte) 0, new byte[] { 1 });
        // Raising the byte at index 5 spoils this frame. The test expects COMM_ERROR, and no
        // further onDataReceived from it or from the three-byte frame sent between the two copies.
        badChecksum[5]++;
        reader.speak(badChecksum);
        reader.speak(new byte[] { 0x38, 0, 0 });
        reader.speak(badChecksum);
        assertEquals(ErrorCode.COMM_ERROR, awaitEvent("onPrinterError", 3000)[1]);
        assertEquals(1, events.stream().filter(e -> e[0].equals("onDataReceived")).count());
    }

    @Test
    public void watchdogResendsThenGivesUpByCommand() {
        AudioSender sender = controller.sender;
        DataCommand command = new DataCommand((byte) 0x39, (byte) 1, null);
        sender.lastCommand = command;
        // Run directly with retryCount 0, one watchdog firing counts a retry, requeues the command
        // and turns on volumeBoost.
        new ResponseWatchdog(sender, command).run();
        assertEquals(1, sender.retryCount);
        assertEquals(command, sender.pending.get(0));
        assertTrue(sender.volumeBoost);

        // At four retries the next firing gives up, with one TIMEOUT and no last command left.
        sender.retryCount = 4;
        new ResponseWatchdog(sender, command).run();
        assertEquals(1, count("onPrinterError", ErrorCode.TIMEOUT));
        assertNull(sender.lastCommand);

        // Timing out command 0x7E is expected to report onStateChanged(false).
        sender.lastCommand = new DataCommand((byte) 0x7E, (byte) 1, null);
        new ResponseWatchdog(sender, sender.lastCommand).run();
        assertEquals(1, count("onStateChanged", false));

        // With crcErrorOnTimeout set, this timeout is expected to be reported as CRC_ERROR.
        ReaderController.crcErrorOnTimeout = true;
        sender.lastCommand = command;
        new ResponseWatchdog(sender, command).run();
        assertEquals(1, count("onPrinterError", ErrorCode.CRC_ERROR));
    }

    @Test
    public void statusFramesAnswerTheLastCommand() {
        AudioSender sender = controller.sender;
        sender.lastCommand = new DataCommand((byte) 0x40, (byte) 0, null);
        // A status for a different id leaves the command pending; a status with the matching id
        // clears it to -1.
        sender.cancelOnMatch(new StatusCommand((byte) 0x41, (byte) 0));
        assertEquals(0x40, sender.getLastCommandId());
        sender.cancelOnMatch(new StatusCommand((byte) 0x40, (byte) 0));
        assertEquals(-1, sender.getLastCommandId());

        // The test also expects a status of -122 to clear command -121, and a status whose second
        // byte is -15 to clear any command.
        sender.lastCommand = new DataCommand((byte) -121, (byte) 0, null);
        sender.cancelOnMatch(new StatusCommand((byte) -122, (byte) 0));
        assertEquals(-1, sender.getLastCommandId());
        sender.lastCommand = new DataCommand((byte) 0x40, (byte) 0, null);
        sender.cancelOnMatch(new StatusCommand((byte) 0x41, (byte) -15));
        assertEquals(-1, sender.getLastCommandId());

        sender.lastCommand = new DataCommand((byte) 0x40, (byte) 0, null);
        // A 0x15 status on the pending command causes a resend, giving one retry and one queued
        // command; at four retries it ends in CRC_ERROR instead.
        controller.onStatus(new StatusCommand((byte) 0x40, (byte) 0x15));
        assertEquals(1, sender.retryCount);
        assertEquals(1, sender.pending.size());
        sender.lastCommand = new DataCommand((byte) 0x40, (byte) 0, null);
        sender.retryCount = 4;
        controller.onStatus(new StatusCommand((byte) 0x40, (byte) 0x15));
        assertEquals(1, count("onPrinterError", ErrorCode.CRC_ERROR));
    }

    @Test
    public void lineCodeRoundTripsUnderNoiseBelowTheThreshold() {
        byte[] frame = HexUtil.dataFrame((byte) 0x42, (byte) 3, new byte[] { 0, (byte) 0xFF, 0x5A });
        // Modulates a frame, then decodes it in two rounds with noise added. The decoder must
        // return the exact frame each round and must stay silent on 5000 noise-only samples
        // between rounds.
        byte[] pcm = ToneDecoder.modulate(frame);
        ToneDecoder decoder = new ToneDecoder(SignalState.SILENCE, 4000, ReaderConfig.DEFAULT_SHORT_PULSE, ReaderConfig.DEFAULT_LONG_PULSE);
        // A fixed seed of 1 makes the noise the same on every run.
        Random noise = new Random(1);
        byte[] decoded = null;
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < pcm.length; i += 2) {
                // Each byte taken is recentred on 128 and scaled by 256, so 0xFF becomes 32512.
                // The noise spans -3999 to 3999, since nextInt(7999) gives 0 to 7998, which stays
                // just below the 4000 the decoder is built with.
                short sample = (short) (((pcm[i] & 0xFF) - 128) * 256 + noise.nextInt(7999) - 3999);
                if (decoder.addSample(sample)) {
                    decoded = decoder.getFrame();
                    assertArrayEquals(frame, decoded);
                }
            }
            for (int i = 0; i < 5000; i++) {
                assertFalse(decoder.addSample((short) (noise.nextInt(7999) - 3999)));
            }
        }
        // decoded is still null if no round produced a frame, so this catches a decoder that never
        // fires.
        assertArrayEquals(frame, decoded);
    }
}
