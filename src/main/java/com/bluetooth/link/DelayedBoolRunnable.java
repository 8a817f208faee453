/*
 * Waits 100 ms, ignoring any interruption, then reports the stored flag through the shared
 * callback's onMuteChanged.
 */
package com.bluetooth.link;

final class DelayedBoolRunnable implements Runnable {

	private final boolean flag;

	DelayedBoolRunnable(boolean flag) {
		this.flag = flag;
	}
	
	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		BluetoothCallback.callback.onMuteChanged(this.flag);
	}
}
