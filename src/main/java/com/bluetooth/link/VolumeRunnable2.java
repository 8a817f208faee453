package com.bluetooth.link;

import android.media.AudioManager;

/**
 * Sets the volume as VolumeRunnable does, on a thread of its own.
 */
final class VolumeRunnable2 implements Runnable {

	private final Runnable volume;

	VolumeRunnable2(AudioManager audioManager, int volumeStep) {
		this.volume = new VolumeRunnable(audioManager, volumeStep);
	}

	public final void run() {
		this.volume.run();
	}
}
