package com.bluetooth.link;

/**
 * Holds an argument array; run passes nothing on.
 */
final class ArgsRunnable2 implements Runnable {

	private final String[] args;
	
	ArgsRunnable2(String[] args) {
		this.args = args;
	}
	
	public final void run() {
	}
}
