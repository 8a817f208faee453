/*
 * Pairs a DeviceName with a message at construction and passes both to the shared callback's
 * onNamedMessage when run.
 */
package com.bluetooth.link;

final class NamedMessageRunnable implements Runnable {

	private final DeviceName deviceName;
	private final String message;

	NamedMessageRunnable(DeviceName deviceName, String message) {
		this.deviceName = deviceName;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onNamedMessage(this.deviceName, this.message);
	}
}
