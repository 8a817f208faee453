package com.bluetooth.link;

/**
 * Forwards a device name with a message to onNamedMessage.
 */
final class NotifyRunnable implements Runnable {

	private final DeviceName deviceName;
	private final String message;

	NotifyRunnable(DeviceName deviceName, String message) {
		this.deviceName = deviceName;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onNamedMessage(this.deviceName, this.message);
	}
}
