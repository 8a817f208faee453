package com.bluetooth.link;

/**
 * Tells the callback the link disconnected.
 */
final class CallbackRunnable implements Runnable {

	public final void run() {
		BluetoothCallback.callback.onDisconnected();
	}
}
