/*
 * Invokes onDisconnected on the shared static callback when run.
 */
package com.bluetooth.link;

final class DisconnectedRunnable implements Runnable {

	public final void run() {
		BluetoothCallback.callback.onDisconnected();
	}
}
