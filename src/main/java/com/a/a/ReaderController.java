package com.a.a;

import android.content.Context;

import com.pos.reader.ReaderListener;

/**
 * The audio-jack reader library's controller.
 */
public final class ReaderController {
    static final Object responseLock = new Object();
    static boolean crcErrorOnTimeout = false;

    public ReaderController(Context context, ReaderListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean send(byte code, byte subCode, byte[] data) {
        return false;
    }

    public void autoConfigure() {
    }

    static void onDataCommand(DataCommand command) {
    }

    void onFrameReceived() {
    }

    void onStatus(StatusCommand command) {
    }

    void onError(ReaderError error) {
    }

    void onResult(boolean ok) {
    }
}
