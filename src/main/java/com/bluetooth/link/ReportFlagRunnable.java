package com.bluetooth.link;

/**
 * Forwards a device status with a message to onStatusMessage.
 */
final class ReportFlagRunnable implements Runnable {

	private final DeviceStatus status;
	private final String message;

	ReportFlagRunnable(DeviceStatus flag, String message) {
		this.status = flag;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onStatusMessage(this.status, this.message);
	}
}
