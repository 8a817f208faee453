package com.bluetooth.link;

/**
 * Forwards a message to the callback's onWarning.
 */
final class SendStringRunnable2 implements Runnable {

	private final String message;
	
	SendStringRunnable2(String message) {
		this.message = message;
	}

	public final void run() {
		BluetoothCallback.callback.onWarning(this.message);
	}

}
