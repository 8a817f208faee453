/*
 * Reports the stored flag through the shared callback's onEnabledChanged when run.
 */
package com.bluetooth.link;

final class ReportBoolRunnable implements Runnable {

	private final boolean flag;

	ReportBoolRunnable(boolean flag) {
		this.flag = flag;
	}
	
	public final void run() {
		BluetoothCallback.callback.onEnabledChanged(this.flag);
	}
}
