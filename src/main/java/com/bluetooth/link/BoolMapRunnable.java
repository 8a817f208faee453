package com.bluetooth.link;

import java.util.Hashtable;

/**
 * Holds a flag and map; run passes nothing on.
 */
final class BoolMapRunnable implements Runnable {

	private final boolean flag;
	private final Hashtable<?, ?> table;

	BoolMapRunnable(boolean flag, Hashtable<?, ?> payload) {
		this.flag = flag;
		this.table = payload;
	}
	
	public final void run() {
	}
}
