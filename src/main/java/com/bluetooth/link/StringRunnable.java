package com.bluetooth.link;

/**
 * Holds text; run passes nothing on.
 */
final class StringRunnable implements Runnable {

	private final String text;
	
	StringRunnable(String text) {
		this.text = text;
	}

	public final void run() {
	}

}
