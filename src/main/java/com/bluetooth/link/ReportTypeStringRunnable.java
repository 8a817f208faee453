/*
 * Bundles a ReportType with a message and delivers both to the shared callback's onTypeMessage
 * when run.
 */
package com.bluetooth.link;

final class ReportTypeStringRunnable implements Runnable {

	private final ReportType type;
	private final String message;

	ReportTypeStringRunnable(ReportType responseType, String message) {
		this.type = responseType;
		this.message = message;
	}
	
	public final void run() {
		BluetoothCallback.callback.onTypeMessage(this.type, this.message);
	}
}
