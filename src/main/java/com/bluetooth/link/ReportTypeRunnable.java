/*
 * Passes the stored ReportType to the shared callback's onTypeChanged when run.
 */
package com.bluetooth.link;

final class ReportTypeRunnable implements Runnable {

	private final ReportType type;

	ReportTypeRunnable(ReportType responseType) {
		this.type = responseType;
	}

	public final void run() {
		BluetoothCallback.callback.onTypeChanged(this.type);
	}
	
}
