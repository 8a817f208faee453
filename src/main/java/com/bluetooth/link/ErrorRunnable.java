/*
 * Invokes onError on the shared static callback, carrying no details.
 */
package com.bluetooth.link;

final class ErrorRunnable implements Runnable {

	public final void run() {
		BluetoothCallback.callback.onError();
	}
}
