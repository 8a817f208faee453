package com.bluetooth.link;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.a.a.ReaderConfig;
import com.a.a.SignalState;
import com.a.a.ToneDecoder;

import java.util.Arrays;

/**
 * Records the microphone while the link is connected in audio mode, as the audio reader library
 * does, and decodes the reader's answers with its decoder. A status answer [0xF1][code][status]
 * [checksum] goes where a Bluetooth one goes; a NAK has the command resent; a bad checksum drops it.
 */
final class AudioReadThread extends Thread {

	/** The audio reader library's NAK status. */
	private static final byte NAK = 0x15;

	private final BluetoothCallback link;
	private final PacketSender sender;
	private volatile boolean recording = true;

	AudioReadThread(BluetoothCallback link, PacketSender sender) {
		this.link = link;
		this.sender = sender;
	}

	@Override
	public final void run() {
		int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
		AudioRecord recorder = new AudioRecord(ReaderConfig.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		ToneDecoder decoder = new ToneDecoder(SignalState.SILENCE, ReaderConfig.thresholdLevel, ReaderConfig.shortPulse, ReaderConfig.longPulse);
		recorder.startRecording();
		byte[] input = new byte[4096];
		while (this.recording) {
			int count = recorder.read(input, 0, input.length);
			for (int i = 0; i + 1 < count; i += 2) {
				if (decoder.addSample((short) ((input[i] & 0xFF) | (input[i + 1] & 0xFF) << 8))) {
					onFrame(decoder.getFrame());
				}
			}
		}
		recorder.stop();
		recorder.release();
	}

	private void onFrame(byte[] frame) {
		if (frame.length < 4 || frame[0] != (byte) 0xF1 || Checksum.compute(Arrays.copyOf(frame, 3)) != frame[3]) {
			return;
		}
		if (frame[2] == NAK) {
			this.sender.retry();
		} else {
			this.link.onResponseReceived(new ResponsePacket(frame[1], frame[2]));
		}
	}

	/** Stops recording; returns once the recorder is released. */
	void stopRecording() {
		this.recording = false;
		try {
			join();
		} catch (InterruptedException e) {
		}
	}
}
