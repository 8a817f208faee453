package com.bluetooth.link;

/**
 * Forwards the active state to onActiveChanged.
 */
final class ReportDataBoolRunnable implements Runnable {

	private final boolean flag;

	ReportDataBoolRunnable(boolean flag) {
		this.flag = flag;
	}
	
	public final void run() {
		BluetoothCallback.callback.onActiveChanged(this.flag);
	}
}
