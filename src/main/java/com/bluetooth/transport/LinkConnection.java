/*
 * Opens one of three transports and reports each result to a TransportListener instead of
 * returning it. connectClassic and connectSerial block on the caller's thread until the socket or
 * file opens, and report FAIL_TO_START_BTV2 on IOException. connectLowEnergy returns at once, and
 * the rest of its setup runs in GATT callbacks on the Bluetooth stack's threads. Over GATT, each
 * notified value is written into the PipeSource's sink, so the link reads the reader's bytes as
 * one stream from the source, and each finished write is signalled on a lock object made for that
 * connection.
 */
package com.bluetooth.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bluetooth.link.ErrorCode;
import com.bluetooth.link.TransportListener;
import com.bluetooth.pipe.PipeSource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Opens the link's transport: an RFCOMM socket, a GATT connection or a serial device.
 */
public final class LinkConnection {

	/** The setting that names the serial device, in the preferences "com.bluetooth.link". */
	public static final String SERIAL_DEVICE = "serialDevice";

	private final Context context;
	private final TransportListener listener;

	public LinkConnection(Context context, TransportListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * connect() blocks until the RFCOMM socket opens or fails; the listener is then called once,
	 * with either the socket or FAIL_TO_START_BTV2.
	 */
	public void connectClassic(BluetoothDevice target, UUID service) {
		try {
			BluetoothSocket socket = target.createRfcommSocketToServiceRecord(service);
			socket.connect();
			this.listener.onSocketConnected(target, socket);
		} catch (IOException e) {
			this.listener.onFailure(ErrorCode.FAIL_TO_START_BTV2);
		}
	}

	/**
	 * Connects over GATT: the first characteristic of services[0], with notifications on through
	 * its services[1] descriptor, written into the pipe; a finished write is reported under the write lock,
	 * which is then notified.
	 */
	public void connectLowEnergy(String address, String name, final PipeSource source, final UUID[] services) {
		// A new lock per connection; the listener gets this same object, and onCharacteristicWrite
		// notifies it after every write.
		final Object writeLock = new Object();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		device.connectGatt(this.context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				// Services can only be discovered once the connection is up; setup continues in
				// onServicesDiscovered.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A drop at any stage, even before discovery finishes, goes to the listener as
					// a disconnect.
					listener.onDisconnected();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				BluetoothGattService service = gatt.getService(services[0]);
				// A missing services[0] service, or one with no characteristics, fails with
				// FAIL_TO_START_BTV4, and onGattConnected is then never called.
				if (service == null || service.getCharacteristics().isEmpty()) {
					listener.onFailure(ErrorCode.FAIL_TO_START_BTV4);
					return;
				}
				BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(0);
				// Local notification setup alone does not make the peer send; the client
				// configuration descriptor, services[1], is also written when present.
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor config = characteristic.getDescriptor(services[1]);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(config);
				}
				// Called right after the descriptor write is queued, without waiting for it to
				// complete.
				listener.onGattConnected(gatt, characteristic, source, writeLock);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				try {
					// Values are appended in arrival order, so the link sees one continuous byte
					// stream from the source.
					source.sink.write(characteristic.getValue());
				} catch (IOException e) {
					// A failed pipe write is reported with the same code as a failed GATT setup.
					listener.onFailure(ErrorCode.FAIL_TO_START_BTV4);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Clearing the flag and notifying under the lock means a thread that checks the
				// flag while holding this lock can't miss the wake-up.
				synchronized (writeLock) {
					listener.onWriteComplete();
					writeLock.notifyAll();
				}
			}
		});
	}

	/** Opens the serial device that the SERIAL_DEVICE setting names. */
	public void connectSerial() {
		// The path comes from the "com.bluetooth.link" preferences, and is /dev/ttyS1 when no
		// SERIAL_DEVICE value is stored.
		String path = this.context.getSharedPreferences("com.bluetooth.link", Context.MODE_PRIVATE).getString(SERIAL_DEVICE, "/dev/ttyS1");
		try {
			// The same path is opened twice, once to read and once to write.
			this.listener.onSerialConnected(new FileInputStream(path), new FileOutputStream(path));
		} catch (IOException e) {
			this.listener.onFailure(ErrorCode.FAIL_TO_START_BTV2);
		}
	}
}
