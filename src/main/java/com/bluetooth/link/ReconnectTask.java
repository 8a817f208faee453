/*
 * Runs on its own thread because disconnect joins the read thread that starts it; forceClose then
 * drops any GATT connection.
 */
package com.bluetooth.link;

final class ReconnectTask implements Runnable {

	private ReadThread reader;
	
	ReconnectTask(ReadThread reader) {
		this.reader = reader;
	}
	
	@Override
	public final void run() {
		reader.link.disconnect();
		reader.link.forceClose();
	}

}
