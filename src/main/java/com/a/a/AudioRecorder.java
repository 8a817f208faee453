/*
 * Owns the microphone side of the link. startRecording opens a 44.1 kHz mono 16-bit AudioRecord
 * and starts an AudioReadLoop thread that decodes frames for the ReaderController, and
 * stopRecording ends and joins that thread before releasing the recorder. Its package-visible
 * fields are the state that loop reads and updates, and beginCapture and takeSamples bracket a
 * span of raw audio that is returned as samples.
 */
package com.a.a;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioRecorder {
    private Thread readThread;
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    protected static final byte[] tagBytes = {86, 105, -75, -121};
    volatile boolean recording = false;
    private static final Object lock = new Object();
    AudioRecord recorder;
    ToneDecoder decoder;
    int warmupSamples;
    boolean capturing;
    ByteArrayOutputStream capturedBytes;
    protected boolean needsReset;
    ReaderController listener;
    protected int errorCount;

    protected AudioRecorder(ReaderController lis)
    {
        this.capturing = false;
        this.capturedBytes = new ByteArrayOutputStream();
        this.needsReset = false;
        this.errorCount = 0;
        this.listener = lis;
        this.resetDecoder();
    }

    protected final void resetDecoder()
    {
        // The decoder is rebuilt from the current ReaderConfig values, so changed thresholds or
        // pulse lengths take effect only after a reset.
        this.decoder = new ToneDecoder(SignalState.SILENCE, ReaderConfig.thresholdLevel, ReaderConfig.shortPulse, ReaderConfig.longPulse);
    }

    protected final boolean isRecording()
    {
        return this.recording;
    }

    protected final void startRecording() {
        // The lock is static, so starting and stopping are serialized across all instances; a
        // second start while recording returns early.
        synchronized(lock) {
            if(this.recording) {
                return;
            }
            this.recording = true;
            this.recorder = new AudioRecord(ReaderConfig.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // State 0 is AudioRecord.STATE_UNINITIALIZED; the code waits 200 ms and then starts
            // anyway.
            if(this.recorder.getState() == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            this.recorder.startRecording();
        }
        this.readThread = new Thread(new AudioReadLoop(this));
        this.readThread.start();
    }

    protected final void beginCapture() {
        this.capturedBytes.reset();
        this.capturing = true;
    }

    protected final short[] takeSamples() {
        this.capturing = false;
        byte[] capturedArray = this.capturedBytes.toByteArray();
        this.capturedBytes.reset();

        short[] decodedSamples;
        int len;
        decodedSamples = new short[capturedArray.length / 2];
        for(len = 0; len < capturedArray.length; len += 2) {
            // Rebuilds little-endian shorts from the captured bytes, e.g. 0xFE, 0xFF give -2.
            decodedSamples[len / 2] = (short) ((capturedArray[len] & 0xFF) | ((capturedArray[len + 1] & 0xFF) << 8));
        }
        return decodedSamples;
    }

    protected final void stopRecording() {
        synchronized(lock) {
            // Clearing the flag first lets the read loop exit; joining it before stop and release
            // keeps read from running on a released recorder.
            this.recording = false;

            if(this.readThread != null) {
                try {
                    this.readThread.join();
                } catch (InterruptedException err) {}
            }

            if(this.recorder != null) {
                try{this.recorder.stop();}catch(Exception e){}
                this.recorder.release();
                this.recorder = null;
            }
        }
    }
}
