package com.bluetooth.link;

/**
 * Holds a result code and message; run reads them but calls nothing on the callback.
 */
final class StringPairRunnable implements Runnable {

	private final ResultCode resultCode;
	private final String message;

	StringPairRunnable(ResultCode resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}
	
	public final void run() {
		DeviceCallback callback = BluetoothCallback.callback;
		ResultCode resultCode = this.resultCode;
		String message = this.message;
	}

}
