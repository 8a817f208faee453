/*
 * Sets the music stream to its maximum less a fixed step after a 50 ms pause, so it can run off
 * the broadcast thread.
 */
package com.bluetooth.link;

import android.media.AudioManager;

final class VolumeRunnable implements Runnable {

	private final AudioManager audioManager;
	private final int volumeStep;

	VolumeRunnable(AudioManager audioManager, int volumeStep) {
		this.audioManager = audioManager;
		this.volumeStep = volumeStep;
	}
	
	public final void run() {
		try {
			Thread.sleep(50L);
		} catch (InterruptedException exc) {
			exc.printStackTrace();
		}
		int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With a maximum of 15 and a step of 3, the stream ends at 12.
		this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - this.volumeStep, 0);
	}
}
