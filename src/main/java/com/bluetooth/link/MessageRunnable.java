/*
 * Hands the stored message string to the shared callback's onMessage when run.
 */
package com.bluetooth.link;

final class MessageRunnable implements Runnable {

	private final String message;
	
	MessageRunnable(String message) {
		this.message = message;
	}

	public final void run() {
		BluetoothCallback.callback.onMessage(this.message);
	}
}
