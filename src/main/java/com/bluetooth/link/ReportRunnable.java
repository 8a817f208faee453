/*
 * Sends the stored Update through the shared callback's onUpdate, which takes the Update alone.
 */
package com.bluetooth.link;

import java.util.Hashtable;

final class ReportRunnable implements Runnable {

	private final Update update;
	private final Hashtable<?, ?> table;

	ReportRunnable(Update serviceUpdate, Hashtable<?, ?> payload) {
		this.update = serviceUpdate;
		this.table = payload;
	}
	
	public final void run() {
		BluetoothCallback.callback.onUpdate(this.update);
	}
}
