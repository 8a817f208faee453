package com.bluetooth.link;

import com.a.a.ToneDecoder;

abstract class Packet {

	abstract byte[] getData();

	abstract byte getCommand();

	/**
	 * The frame as audio, in the audio reader's line code.
	 */
	final byte[] encode() {
		return ToneDecoder.modulate(getData());
	}
}
