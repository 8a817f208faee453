package com.bluetooth.link;

/**
 * Response timeout task
 */
final class ResponseTimer extends Thread {

	boolean cancelled = false;
	
	private BluetoothLink link;
	
	protected ResponseTimer(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Wait for response for one second
		try { Thread.sleep(1000); } catch(Exception ex) { }
		// A response, cancellation or a newer timer makes this timer stop silently.
		if(cancelled || link.currentPacket == null) return;
		
		// Retry transmission
		boolean retry = (link.retries < 4) && (link.currentPacket != null);
		// Resends up to four times; each resend starts a new timer, so each attempt gets one
		// second.
		if(retry) {
			link.retries++;
			link.transmitPacket(link.currentPacket);
		}
		else {
			// Terminate the current operation
			if(link.currentPacket != null) {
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

}
