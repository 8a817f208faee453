package com.bluetooth.link;

/**
 * Forwards a message to the callback's onMessage.
 */
final class SendStringRunnable implements Runnable {

	private final String message;
	
	SendStringRunnable(String message) {
		this.message = message;
	}

	public final void run() {
		BluetoothCallback.callback.onMessage(this.message);
	}
}
