package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Forwards a data map to onDataMap.
 */
final class ReportMapRunnable3 implements Runnable {
	
	private final Hashtable<?, ?> table;
	
	ReportMapRunnable3(Hashtable<?, ?> payload) {
		this.table = payload;
	}

	public final void run() {
		BluetoothCallback.callback.onDataMap(this.table);
	}
}
