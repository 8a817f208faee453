/*
 * Bundles a DeviceStatus with a message and delivers both to the shared callback's onStatusMessage
 * when run.
 */
package com.bluetooth.link;

final class StatusMessageRunnable implements Runnable {

	private final DeviceStatus status;
	private final String message;

	StatusMessageRunnable(DeviceStatus status, String message) {
		this.status = status;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onStatusMessage(this.status, this.message);
	}
}
