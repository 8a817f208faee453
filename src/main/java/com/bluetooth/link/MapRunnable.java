package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Holds a map; run reads it but calls nothing on the callback.
 */
final class MapRunnable implements Runnable {

	private final Hashtable<?, ?> table;
	
	MapRunnable(Hashtable<?, ?> payload) {
		this.table = payload;
	}

	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		Hashtable<?, ?> payload = this.table;
	}

}
