package com.bluetooth.link;

/**
 * Holds an argument array; run reads the callback and array but passes nothing on.
 */
final class ArgsRunnable implements Runnable {

	private final String[] args;

	ArgsRunnable(String[] args) {
		this.args = args;
	}
	
	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		String[] stringArray = this.args;
	}
}
