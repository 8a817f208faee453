/*
 * Wraps one chunk of BluetoothCallback.transferData in a command packet with code 66 and sends it.
 * If the link refuses the packet, it reports DEVICE_BUSY.
 */
package com.bluetooth.link;

import java.io.ByteArrayOutputStream;

final class SendChunkRunnable implements Runnable {

	private BluetoothCallback link;
	private final int size;
	private final byte[] chunk;
	private final int chunkLength;
	
	SendChunkRunnable(BluetoothCallback link, int size, byte[] chunk, int chunkLength) {
		this.link = link;
		this.size = size;
		this.chunk = chunk;
		this.chunkLength = chunkLength;
	}
	
	public final void run() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		stream.write(BluetoothCallback.chunkHeader);
		// total number of chunks
		stream.write((int) Math.ceil((double) BluetoothCallback.transferData.length / this.size));
		// The shared index is incremented before it is written, so each chunk carries one more
		// than the previous chunk.
		stream.write(++BluetoothCallback.chunkIndex);
		stream.write(this.chunk, 0, this.chunkLength);
		boolean sendResult = this.link.sendPacket(new CommandPacket((byte) 66, stream.toByteArray()));

		if (sendResult) {
			return;
		} else {
			link.reportError(ErrorCode.DEVICE_BUSY);
			return;
		}
	}
}
