package com.a.a;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the reader's frames from a connection's input (a Bluetooth reader's) instead of the
 * microphone. It only cuts the frames from the bytes as they arrive: a status frame
 * [0xF1][code][subCode][checksum] or a data frame [code][subCode][len hi][len lo][data][checksum];
 * AudioReadLoop checks each and hands it on.
 */
final class StreamReadLoop implements Runnable {
    private final AudioRecorder recorder;
    private final InputStream input;
    private final AudioReadLoop frames;

    StreamReadLoop(AudioRecorder recorder, InputStream input) {
        this.recorder = recorder;
        this.input = input;
        this.frames = new AudioReadLoop(recorder);
    }

    @Override
    public final void run() {
        byte[] pending = new byte[0];
        byte[] buffer = new byte[1024];
        try {
            while (this.recorder.recording) {
                int count = this.input.read(buffer);
                if (count < 0) {
                    throw new EOFException();
                }
                byte[] data = Arrays.copyOf(pending, pending.length + count);
                System.arraycopy(buffer, 0, data, pending.length, count);
                int used = 0;
                int length;
                while ((length = frameLength(data, used)) > 0 && used + length <= data.length) {
                    this.frames.onFrame(Arrays.copyOfRange(data, used, used + length));
                    used += length;
                }
                // The start of a frame that has not arrived whole waits for the next read.
                pending = Arrays.copyOfRange(data, used, data.length);
            }
        } catch (IOException e) {
            if (this.recorder.recording) {
                this.recorder.recording = false;
                // Runs separately, because disconnecting joins this thread.
                new Thread(this.recorder.listener::onConnectionLost).start();
            }
        }
    }

    /** The length of the frame that starts at offset, or 0 while too few bytes have come to tell. */
    static int frameLength(byte[] data, int offset) {
        if (data.length - offset < 4) {
            return 0;
        }
        return data[offset] == (byte) 0xF1 ? 4 : ((data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF)) + 5;
    }
}
