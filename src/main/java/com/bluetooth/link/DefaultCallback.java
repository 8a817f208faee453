package com.bluetooth.link;

/**
 * Empty implementation of the callback
 */
public final class DefaultCallback extends BluetoothCallback {
	
}
