/*
 * Holds the audio settings in static fields, so one set serves the whole process; a decoder copies
 * the three tuned values when built, so later changes reach only decoders built after them.
 */
package com.a.a;

import android.media.MediaRecorder;

/**
 * Audio settings of the library; autoConfigure() tunes the decoder's three values.
 */
public final class ReaderConfig {
    static final int DEFAULT_THRESHOLD = 4000;
    static final int DEFAULT_SHORT_PULSE = 8;
    static final int DEFAULT_LONG_PULSE = 16;

    public static boolean autoConfig = false;
    public static int thresholdLevel = DEFAULT_THRESHOLD;
    public static int shortPulse = DEFAULT_SHORT_PULSE;
    public static int longPulse = DEFAULT_LONG_PULSE;
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    public static boolean streamingOutput = false;
    public static int volumeOffset = 0;
    public static boolean volumeTaskEnabled = false;
    public static boolean autoRestore = false;

    /**
     * Package-private, so only this package can switch the flag.
     */
    static void setAutoConfig(boolean enabled) {
        autoConfig = enabled;
    }

    /**
     * Puts the tuned audio values back to their defaults.
     */
    public static void restore() {
        // Leaves the source, volume and flag settings as they are.
        thresholdLevel = DEFAULT_THRESHOLD;
        shortPulse = DEFAULT_SHORT_PULSE;
        longPulse = DEFAULT_LONG_PULSE;
    }
}
