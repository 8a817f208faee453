package com.bluetooth.link;

/**
 * Holds text; run reads it but calls nothing on the callback.
 */
final class StringRunnable implements Runnable {

	private final String text;
	
	StringRunnable(String text) {
		this.text = text;
	}

	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		String text = this.text;
	}

}
