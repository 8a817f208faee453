/*
 * Captures a flag and a message at construction and hands both to the shared callback's
 * onFlagMessage when run.
 */
package com.bluetooth.link;

final class FlagMessageRunnable implements Runnable {

	private final boolean flag;
	private final String message;

	FlagMessageRunnable(boolean flag, String message) {
		this.flag = flag;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onFlagMessage(this.flag, this.message);
	}
}
