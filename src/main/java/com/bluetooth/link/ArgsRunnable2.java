package com.bluetooth.link;

/**
 * Holds an argument array; run reads it but calls nothing on the callback.
 */
final class ArgsRunnable2 implements Runnable {

	private final String[] args;
	
	ArgsRunnable2(String[] args) {
		this.args = args;
	}
	
	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		String[] stringArray = this.args;
	}
}
