package com.bluetooth.link;

/**
 * Holds an argument array; run passes nothing on.
 */
final class ArgsRunnable implements Runnable {

	private final String[] args;

	ArgsRunnable(String[] args) {
		this.args = args;
	}
	
	public final void run() {
	}
}
