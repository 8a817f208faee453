package com.bluetooth.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays an encoded packet, then starts the response timeout of the pending command.
 */
final class PlayRunnable implements Runnable {

	private final PacketSender sender;
	private final byte[] audio;

	PlayRunnable(PacketSender sender, byte[] audio) {
		this.sender = sender;
		this.audio = audio;
	}

	public final void run() {
		synchronized (this.sender) {
			if (this.sender.track != null) {
				this.sender.track.release();
			}
			int size = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), this.audio.length);
			this.sender.track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, size, AudioTrack.MODE_STATIC);
			this.sender.track.write(this.audio, 0, this.audio.length);
			this.sender.track.play();
		}
		// Two bytes a sample at 44100 Hz: wait until the packet has been played out.
		try {
			Thread.sleep(30 + this.audio.length * 1000L / 88200);
		} catch (InterruptedException e) {
		}
		CommandPacket pending = this.sender.pendingCommand;
		if (pending != null) {
			this.sender.startResponseTimeout(pending);
		}
	}
}
