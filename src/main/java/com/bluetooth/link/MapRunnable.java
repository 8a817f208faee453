package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Holds a map; run passes nothing on.
 */
final class MapRunnable implements Runnable {

	private final Hashtable<?, ?> table;
	
	MapRunnable(Hashtable<?, ?> payload) {
		this.table = payload;
	}

	public final void run() {
	}

}
