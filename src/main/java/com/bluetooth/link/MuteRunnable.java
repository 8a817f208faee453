package com.bluetooth.link;

import android.media.AudioManager;

/**
 * Mutes the music stream as VolumeRunnable sets it: a step of the whole range gives 0.
 */
final class MuteRunnable implements Runnable {

	private final Runnable volume;

	MuteRunnable(AudioManager audioManager) {
		this.volume = new VolumeRunnable(audioManager, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	public final void run() {
		this.volume.run();
	}
}
