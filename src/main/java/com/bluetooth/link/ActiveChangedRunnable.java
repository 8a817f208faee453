/*
 * Passes the stored flag to onActiveChanged on the shared static callback when run.
 */
package com.bluetooth.link;

final class ActiveChangedRunnable implements Runnable {

	private final boolean flag;

	ActiveChangedRunnable(boolean flag) {
		this.flag = flag;
	}
	
	public final void run() {
		BluetoothCallback.callback.onActiveChanged(this.flag);
	}
}
