package com.bluetooth.transport;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bluetooth.link.TransportListener;
import com.bluetooth.pipe.PipeSource;

import java.util.UUID;

/**
 * Opens the link's transport: an RFCOMM socket, a GATT connection or a serial device.
 */
public final class LinkConnection {

	public LinkConnection(Context context, TransportListener listener) {
	}

	public void connectClassic(BluetoothDevice target, UUID service) {
	}

	public void connectLowEnergy(String address, String name, PipeSource source, UUID[] services) {
	}

	public void connectSerial() {
	}
}
