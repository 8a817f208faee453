/*
 * Handles one response timeout: resends the pending packet while retries is below four, then
 * reports failure and clears the packet.
 */
package com.bluetooth.link;

/**
 * Retries the pending packet or reports a timeout
 */
final class TimeoutTask implements Runnable {

	private BluetoothLink link;
	
	protected TimeoutTask(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Stops a running ResponseTimer so that it and this task do not both retry the same
		// packet.
		link.cancelResponseTimer();
		
		if(link.retries < 4) {
			link.retries++;
			if(link.currentPacket != null) link.transmitPacket(link.currentPacket);
		}
		else {
			// Command 126 reports a failed reconnect instead of a timeout error.
			if(link.currentPacket.getCommand() == 126) {
				link.callback.setReconnectStatus(false);
			}
			else {
				// Program timeout
				link.callback.reportError(ErrorCode.TIMEOUT);
			}
			
			link.clearPendingPacket();
		}
	}

}
