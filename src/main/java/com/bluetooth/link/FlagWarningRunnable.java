/*
 * Captures a flag and a message at construction and hands both to the shared callback's
 * onFlagWarning when run.
 */
package com.bluetooth.link;

final class FlagWarningRunnable implements Runnable {

	private final boolean flag;
	private final String message;

	FlagWarningRunnable(boolean flag, String message) {
		this.flag = flag;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onFlagWarning(this.flag, this.message);
	}

}
