package com.a.a;

import java.io.ByteArrayOutputStream;

/**
 * The audio line code, used both ways. Bits are the widths of square-wave half-periods (short = 1,
 * long = 0); a frame is a preamble of short half-periods, one long start bit, then its bytes LSB
 * first, and it ends with silence. Sending writes 8-bit stereo PCM at 44100 Hz; receiving reads
 * 16-bit mono samples at 44100 Hz.
 */
public final class ToneDecoder {
    static final int PREAMBLE_BITS = 16;
    private static final int SILENCE_SAMPLES = 100;
    private static final int AMPLITUDE = 100;

    private SignalState state;
    private final int threshold;
    private final int shortPulse;
    private final int longPulse;
    private int polarity;
    private int runLength;
    private int preambleBits;
    private int bitCount;
    private int currentByte;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private byte[] frame;

    public ToneDecoder(SignalState state, int threshold, int shortPulse, int longPulse) {
        this.state = state;
        this.threshold = threshold;
        this.shortPulse = shortPulse;
        this.longPulse = longPulse;
    }

    /**
     * Returns true when the silence after a frame completes it; getFrame() then returns it.
     */
    public boolean addSample(short sample) {
        int level = sample > this.threshold ? 1 : (sample < -this.threshold ? -1 : 0);
        if (level == this.polarity) {
            this.runLength++;
        } else {
            if (this.polarity != 0) {
                addPulse(this.runLength);
            }
            this.polarity = level;
            this.runLength = 1;
        }
        if (level != 0 || this.runLength != 3 * this.longPulse) {
            return false;
        }
        boolean complete = this.state == SignalState.DATA && this.bytes.size() > 0;
        if (complete) {
            this.frame = this.bytes.toByteArray();
        }
        this.state = SignalState.SILENCE;
        return complete;
    }

    private void addPulse(int width) {
        boolean one = 2 * width < this.shortPulse + this.longPulse;
        if (this.state == SignalState.SILENCE) {
            if (one) {
                this.state = SignalState.PREAMBLE;
                this.preambleBits = 1;
            }
        } else if (this.state == SignalState.PREAMBLE) {
            if (one) {
                this.preambleBits++;
            } else if (this.preambleBits >= PREAMBLE_BITS / 2) {
                this.state = SignalState.DATA;
                this.bytes.reset();
                this.bitCount = 0;
                this.currentByte = 0;
            } else {
                this.state = SignalState.SILENCE;
            }
        } else {
            if (one) {
                this.currentByte |= 1 << this.bitCount;
            }
            if (++this.bitCount == 8) {
                this.bytes.write(this.currentByte);
                this.bitCount = 0;
                this.currentByte = 0;
            }
        }
    }

    public byte[] getFrame() {
        byte[] complete = this.frame;
        this.frame = null;
        return complete;
    }

    /**
     * The frame as 8-bit stereo PCM, with silence before and after it.
     */
    public static byte[] modulate(byte[] frame) {
        int[] widths = new int[PREAMBLE_BITS + 1 + 8 * frame.length];
        int samples = 2 * SILENCE_SAMPLES;
        for (int i = 0; i < widths.length; i++) {
            int bit = i - PREAMBLE_BITS - 1;
            boolean one = i < PREAMBLE_BITS || (bit >= 0 && (frame[bit / 8] >> (bit % 8) & 1) == 1);
            widths[i] = one ? ReaderConfig.DEFAULT_SHORT_PULSE : ReaderConfig.DEFAULT_LONG_PULSE;
            samples += widths[i];
        }
        byte[] pcm = new byte[2 * samples];
        java.util.Arrays.fill(pcm, (byte) 128);
        int position = 2 * SILENCE_SAMPLES;
        for (int i = 0; i < widths.length; i++) {
            byte level = (byte) (i % 2 == 0 ? 128 + AMPLITUDE : 128 - AMPLITUDE);
            java.util.Arrays.fill(pcm, position, position + 2 * widths[i], level);
            position += 2 * widths[i];
        }
        return pcm;
    }
}
