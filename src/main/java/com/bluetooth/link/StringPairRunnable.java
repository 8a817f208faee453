package com.bluetooth.link;

/**
 * Holds a result code and message; run passes nothing on.
 */
final class StringPairRunnable implements Runnable {

	private final ResultCode resultCode;
	private final String message;

	StringPairRunnable(ResultCode resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}
	
	public final void run() {
	}

}
