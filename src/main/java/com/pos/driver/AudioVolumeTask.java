package com.pos.driver;

import android.media.AudioManager;

/**
 * Turns the music volume down once the reader is unplugged, off the receiver's thread.
 */
final class AudioVolumeTask implements Runnable {
    private final AudioManager audioManager;

    AudioVolumeTask(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void run() {
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
