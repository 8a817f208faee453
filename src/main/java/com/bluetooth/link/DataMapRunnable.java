/*
 * Delivers the stored Hashtable to the shared callback's onDataMap on whatever thread runs it.
 */
package com.bluetooth.link;

import java.util.Hashtable;

final class DataMapRunnable implements Runnable {
	
	private final Hashtable<?, ?> table;
	
	DataMapRunnable(Hashtable<?, ?> payload) {
		this.table = payload;
	}

	public final void run() {
		BluetoothCallback.callback.onDataMap(this.table);
	}
}
