package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Forwards a changed map to onMapChanged.
 */
final class ReportMapRunnable2 implements Runnable {

	private final Hashtable<?, ?> table;

	ReportMapRunnable2(Hashtable<?, ?> table) {
		this.table = table;
	}

	public final void run() {
		BluetoothCallback.callback.onMapChanged(this.table);
	}
}
