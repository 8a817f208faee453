package com.bluetooth.link;

import com.a.a.HexUtil;

/**
 * A frame [code][flag][len hi][len lo][payload][checksum]. Frames from the reader carry their
 * type in the first byte and their command in the second.
 */
final class CommandPacket extends Packet {

	private final byte code;
	private byte flag;
	private final byte[] payload;

	CommandPacket(byte command, byte[] payload) {
		this(command, (byte) 0, payload);
	}

	CommandPacket(byte type, byte command, byte[] payload) {
		this.code = type;
		this.flag = command;
		this.payload = payload == null ? new byte[0] : payload;
	}

	@Override
	byte getCommand() {
		return this.code;
	}

	byte getCode() {
		return this.code;
	}

	byte[] getPayload() {
		return this.payload;
	}

	void setFlag(byte flag) {
		this.flag = flag;
	}

	Packet copy() {
		return new CommandPacket(this.code, this.flag, this.payload);
	}

	@Override
	byte[] getData() {
		return HexUtil.dataFrame(this.code, this.flag, this.payload);
	}
}
