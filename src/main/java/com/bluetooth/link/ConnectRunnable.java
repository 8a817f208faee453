/*
 * Starts a connection on the transport returned by BluetoothCallback.getConnectionType. The new
 * LinkConnection goes into the shared static connection field, and connectStarted is set once a
 * connect call is issued. Each branch builds the connection from the application context and a
 * TransportListener around the shared event target. NONE and AUDIO match no branch and do nothing.
 */
package com.bluetooth.link;

import com.bluetooth.transport.LinkConnection;
import com.bluetooth.pipe.PipeSource;

final class ConnectRunnable implements Runnable {

	private BluetoothCallback link;
	
	ConnectRunnable(BluetoothCallback link) {
		this.link = link;
	}

	public final void run() {
		if (BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_2) {
			BluetoothCallback.connection = new LinkConnection(BluetoothCallback.appContext, new TransportListener(BluetoothCallback.eventTarget));
			BluetoothCallback.deviceSelector.prepare();
			BluetoothCallback.connection.connectClassic(BluetoothLink.classicTarget, BluetoothLink.classicOptions);
			BluetoothCallback.connectStarted = true;
		} else if (BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_4) {
			BluetoothCallback.connection = new LinkConnection(BluetoothCallback.appContext, new TransportListener(BluetoothCallback.eventTarget));
			PipeSource pipeSource;
			// With no selected device the method returns before connecting, so connectStarted
			// keeps its earlier value while connection already holds the new LinkConnection.
			if ((pipeSource = BluetoothCallback.deviceSelector.selectDevice()) == null)
				return;
			BluetoothCallback.connection.connectLowEnergy(BluetoothCallback.deviceSelector.selectedAddress, BluetoothCallback.deviceSelector.selectedName, pipeSource, BluetoothLink.leOptions);
			BluetoothCallback.connectStarted = true;
		} else if (BluetoothCallback.getConnectionType() == ConnectionType.SERIAL) {
			// Unlike the Bluetooth branches, this one sets connectStarted before the connect call.
			BluetoothCallback.connectStarted = true;
			BluetoothCallback.connection = new LinkConnection(BluetoothCallback.appContext, new TransportListener(BluetoothCallback.eventTarget));
			BluetoothCallback.connection.connectSerial();
		}
	}
}
