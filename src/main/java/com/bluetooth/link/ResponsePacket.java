package com.bluetooth.link;

/**
 * A status frame [0xF1][code][status][checksum]: the reader's answer to the command of that code.
 */
final class ResponsePacket {

	private final byte code;
	private final byte status;

	ResponsePacket(byte code, byte status) {
		this.code = code;
		this.status = status;
	}

	byte getCommand() {
		return this.code;
	}

	byte getCode() {
		return this.code;
	}

	byte getStatus() {
		return this.status;
	}

}
