/*
 * Waits after a command is sent and, unless PacketSender cancels it first, either resends the
 * command or gives up after four retries.
 */
package com.bluetooth.link;

final class ResponseTimeout extends Thread {

	boolean cancelled;
	private CommandPacket command;

	private PacketSender sender;

	ResponseTimeout(PacketSender packetSender, CommandPacket outPacket) {
		this.cancelled = false;
		this.sender = packetSender;
		this.command = outPacket;
	}
	
	public final void run() {
    	
		// Payloads over 200 bytes wait 1500 ms instead of 1000 ms.
		int timeout = 1000;
		
		if (this.command.getPayload() != null)
	    	if (this.command.getPayload().length > 200)
	    		timeout = 1500;
    	
		try {
			Thread.sleep(timeout);

		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		if (!this.cancelled) {
			if (this.sender.retryCount >= 4) {
				// On giving up, codes 0x7e and 0x5c report through their own link calls. Other
				// codes report CRC_ERROR when a CRC failure was flagged, and TIMEOUT otherwise.
				if (this.sender.pendingCommand.getCode() == /*126*/0x7e)
					PacketSender.link.setCommandFailed(false);
				else if (this.sender.pendingCommand.getCode() == /*92*/0x5c)
					PacketSender.link.setRetryFlag(false);
				else
				if (BluetoothCallback.crcFailed)
					PacketSender.link.reportError(ErrorCode.CRC_ERROR);
				else
					PacketSender.link.reportError(ErrorCode.TIMEOUT);
				this.sender.clearPending();
				return;
			}
	        this.sender.retryCount++;
	        this.sender.sendPacket(this.command);
		}
	}
}
