package com.bluetooth.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bluetooth.pipe.PipeSource;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes the transport's results and failures on to the link.
 */
public final class TransportListener {

	private final BluetoothLink link;

	TransportListener(BluetoothLink link) {
		this.link = link;
	}

	public void onSocketConnected(BluetoothDevice device, BluetoothSocket socket) {
		this.link.onSocketConnected(device, socket);
	}

	public void onGattConnected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipeSource source, Object writeLock) {
		this.link.onGattConnected(gatt, characteristic, source, writeLock);
	}

	/** A serial device carries the secured protocol, as a socket does. */
	public void onSerialConnected(InputStream input, OutputStream output) {
		this.link.secure = true;
		this.link.openStreams(input, output);
	}

	/** The GATT connection dropped: the link disconnects as when the reader asks it to. */
	public void onDisconnected() {
		new Thread(new DisconnectTask(this.link)).start();
	}

	/** A GATT write completed; called holding the write lock, which is then notified. */
	public void onWriteComplete() {
		this.link.writing = false;
	}

	public void onFailure(ErrorCode error) {
		this.link.callback.reportError(error);
	}
}
