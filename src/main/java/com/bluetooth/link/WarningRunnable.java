/*
 * Hands the stored warning message to the shared callback's onWarning when run.
 */
package com.bluetooth.link;

final class WarningRunnable implements Runnable {

	private final String message;
	
	WarningRunnable(String message) {
		this.message = message;
	}

	public final void run() {
		BluetoothCallback.callback.onWarning(this.message);
	}

}
