package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Holds a flag and map; run reads them but calls nothing on the callback.
 */
final class BoolMapRunnable implements Runnable {

	private final boolean flag;
	private final Hashtable<?, ?> table;

	BoolMapRunnable(boolean flag, Hashtable<?, ?> payload) {
		this.flag = flag;
		this.table = payload;
	}
	
	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		boolean stringValue = this.flag;
		Hashtable<?, ?> payload = this.table;
	}
}
