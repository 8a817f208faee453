/*
 * Carries a ReportTable and a Hashtable together and delivers both, in that order, to the shared
 * callback's onMapReport when run.
 */
package com.bluetooth.link;

import java.util.Hashtable;

final class ReportMapRunnable implements Runnable {

	private final ReportTable reportTable;
	private final Hashtable<?, ?> table;

	ReportMapRunnable(ReportTable reportTable, Hashtable<?, ?> payload) {
		this.reportTable = reportTable;
		this.table = payload;
	}

	public final void run() {
		BluetoothCallback.callback.onMapReport(this.reportTable, this.table);
	}
}
