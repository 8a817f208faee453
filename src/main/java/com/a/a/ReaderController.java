package com.a.a;

import android.content.Context;

import com.pos.reader.CardDetectCode;
import com.pos.reader.ErrorCode;
import com.pos.reader.ReaderListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The audio-jack reader library's controller: it starts and stops the recorder and the sender,
 * queues commands, and reports what the reader says to its listener.
 */
public final class ReaderController {
    static final Object responseLock = new Object();
    static boolean crcErrorOnTimeout = false;

    /** The frame code of card data from the reader. */
    static final byte CARD_DATA = 0x60;
    /** The command autoConfigure() sends; a waiter on responseLock is woken when it gives up. */
    static final byte CONFIGURE_COMMAND = 0x50;
    private static final byte NAK = 0x15;

    private static ReaderController running;

    private final ReaderListener listener;
    final AudioRecorder recorder;
    final AudioSender sender;
    private Thread reading;

    public ReaderController(Context context, ReaderListener listener) {
        this.listener = listener;
        this.recorder = new AudioRecorder(this);
        this.sender = new AudioSender(this, context);
    }

    public void start() {
        running = this;
        try {
            this.recorder.startRecording();
        } catch (RuntimeException e) {
            this.recorder.stopRecording();
            this.listener.onPrinterError(ErrorCode.FAIL_TO_START_AUDIO);
            return;
        }
        this.sender.startQueue();
        this.listener.onDeviceOpened();
    }

    public void stop() {
        this.recorder.stopRecording();
        this.sender.stopQueue();
        this.listener.onClosed();
    }

    /**
     * Reads the reader's frames from a connection's input instead of the microphone, on a thread
     * of its own, until stopReading().
     */
    public void startReading(InputStream input) {
        running = this;
        this.recorder.recording = true;
        this.reading = new Thread(new StreamReadLoop(this.recorder, input));
        this.reading.start();
    }

    /** Ends the reading; a read that waits for bytes is interrupted. */
    public void stopReading() {
        this.recorder.recording = false;
        this.reading.interrupt();
        try {
            this.reading.join();
        } catch (InterruptedException e) {
        }
    }

    public boolean send(byte code, byte subCode, byte[] data) {
        return this.sender.enqueue(new DataCommand(code, subCode, data));
    }

    /**
     * Captures the reader's answer to one command and tunes the decoder to it: the threshold to
     * half its peak, the pulse widths to the two kinds of half-period it holds.
     */
    public void autoConfigure() {
        ReaderConfig.setAutoConfig(true);
        this.recorder.beginCapture();
        synchronized (responseLock) {
            if (send(CONFIGURE_COMMAND, (byte) 0, null)) {
                try {
                    responseLock.wait(3000);
                } catch (InterruptedException e) {
                }
            }
        }
        short[] samples = this.recorder.takeSamples();
        int peak = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        int threshold = peak / 2;
        List<Integer> widths = new ArrayList<>();
        int polarity = 0;
        int run = 0;
        for (short sample : samples) {
            int level = sample > threshold ? 1 : (sample < -threshold ? -1 : 0);
            if (level == polarity) {
                run++;
            } else {
                if (polarity != 0) {
                    widths.add(run);
                }
                polarity = level;
                run = 1;
            }
        }
        if (!widths.isEmpty() && Collections.max(widths) > Collections.min(widths)) {
            int split = (Collections.max(widths) + Collections.min(widths)) / 2;
            int[] sums = new int[2];
            int[] counts = new int[2];
            for (int width : widths) {
                sums[width > split ? 1 : 0] += width;
                counts[width > split ? 1 : 0]++;
            }
            ReaderConfig.thresholdLevel = threshold;
            ReaderConfig.shortPulse = sums[0] / counts[0];
            ReaderConfig.longPulse = sums[1] / counts[1];
        }
        ReaderConfig.setAutoConfig(false);
        this.recorder.resetDecoder();
    }

    /**
     * A data frame from the reader: the answer to the last command when its code matches, card
     * data, or other data.
     */
    static void onDataCommand(DataCommand command) {
        ReaderController controller = running;
        if (command.getCode() == controller.sender.getLastCommandId()) {
            controller.sender.clearLastCommand();
            synchronized (responseLock) {
                responseLock.notifyAll();
            }
        }
        if (command.getCode() != CARD_DATA) {
            controller.listener.onDataReceived(HexUtil.bytesToHex(command.getData()));
            return;
        }
        Hashtable card;
        try {
            card = CardResponse.toHashtable(new CardResponse(HexUtil.dataFrame(command.getCode(), command.getSubCode(), command.getData())));
        } catch (IndexOutOfBoundsException tooShort) {
            controller.listener.onCardDetected(CardDetectCode.BAD_SWIPE, new Hashtable());
            return;
        }
        controller.listener.onCardDetected(CardDetectCode.MCR, card);
    }

    void onFrameReceived() {
        this.sender.clearVolumeBoost();
        if (this.recorder.needsReset) {
            this.recorder.needsReset = false;
            this.recorder.resetDecoder();
        }
    }

    void onStatus(StatusCommand command) {
        if (command.getSubCode() == NAK) {
            this.sender.retryLast();
        } else {
            this.sender.cancelOnMatch(command);
        }
        synchronized (responseLock) {
            responseLock.notifyAll();
        }
    }

    void onError(ReaderError error) {
        this.listener.onPrinterError(ErrorCode.valueOf(error.name()));
    }

    /** The connection's input failed while it was read: the listener disconnects. */
    void onConnectionLost() {
        this.listener.onDisconnect();
    }

    void onResult(boolean ok) {
        this.listener.onStateChanged(ok);
    }
}
