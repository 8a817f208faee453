/*
 * Forwards the stored Hashtable reference, as given, to the shared callback's onMapChanged when
 * run.
 */
package com.bluetooth.link;

import java.util.Hashtable;

final class MapChangedRunnable implements Runnable {

	private final Hashtable<?, ?> table;

	MapChangedRunnable(Hashtable<?, ?> table) {
		this.table = table;
	}

	public final void run() {
		BluetoothCallback.callback.onMapChanged(this.table);
	}
}
