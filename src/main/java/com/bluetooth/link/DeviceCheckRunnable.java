/*
 * Tests whether the shared callback implements LinkListener and binds it to a local variable when
 * it does.
 */
package com.bluetooth.link;

final class DeviceCheckRunnable implements Runnable {

	public final void run() {
		
		if (BluetoothCallback.callback instanceof LinkListener) {
			DeviceCallback callback = BluetoothCallback.callback;
		}
	}

}
