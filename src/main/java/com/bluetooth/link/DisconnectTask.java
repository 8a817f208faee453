package com.bluetooth.link;

/**
 * Process a disconnect signal on another thread
 */
final class DisconnectTask implements Runnable {

	private BluetoothLink link;
	
	protected DisconnectTask(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Run off the read thread because disconnect joins the reader, which would block if called
		// on it.
		link.disconnect();
	}

}
