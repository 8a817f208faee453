/*
 * Passes the stored ResultCode, SUCCESS or FAIL, to the shared callback's onResultCode.
 */
package com.bluetooth.link;

final class ReportResultRunnable implements Runnable {

	private final ResultCode result;
	
	ReportResultRunnable(ResultCode resultCode) {
		this.result = resultCode;
	}
	
	public final void run() {
		BluetoothCallback.callback.onResultCode(this.result);
	}
	
}
