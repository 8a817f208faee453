/*
 * Passes the stored text to the shared callback's onStatus when run.
 */
package com.bluetooth.link;

final class ReportStringRunnable implements Runnable {

	private final String text;
	
	ReportStringRunnable(String text) {
		this.text = text;
	}
	
	public final void run() {
		BluetoothCallback.callback.onStatus(this.text);
	}

}
