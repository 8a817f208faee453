package com.bluetooth.link;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.bluetooth.transport.LinkConnection;

/**
 * The link's hub: an app starts it with its DeviceCallback and hears every event there, on the
 * main thread.
 */
public abstract class BluetoothCallback {

	static DeviceCallback callback;
	static Context appContext;
	static Handler mainHandler;
	static BluetoothLink eventTarget;
	static BluetoothLink deviceSelector;
	static LinkConnection connection;
	static boolean connectStarted;
	static int chunkHeader;
	static byte[] transferData;
	static int chunkIndex;
	static byte deviceId;
	static boolean silentDisconnect;
	static boolean crcFailed;

	public void start(Context context, DeviceCallback deviceCallback) {
	}

	public void connect(ConnectionType type, BluetoothDevice device) {
	}

	public void disconnect() {
	}

	public boolean send(byte command, byte[] data) {
		return false;
	}

	public void sendData(byte[] data, int chunkSize) {
	}

	static ConnectionType getConnectionType() {
		return ConnectionType.NONE;
	}

	static void setConnectionType(ConnectionType type) {
	}

	static void startVolume() {
	}

	static void stopVolume() {
	}

	static void onCommandReceived(CommandPacket packet) {
	}

	void reportError(ErrorCode error) {
	}

	void onDisconnected() {
	}

	void onConnected(BluetoothDevice device) {
	}

	void onBleConnected() {
	}

	void notifyListeners() {
	}

	void onResponseReceived(ResponsePacket response) {
	}

	void setReconnectStatus(boolean status) {
	}

	void setCommandFailed(boolean failed) {
	}

	void setRetryFlag(boolean flag) {
	}

	boolean sendPacket(Packet packet) {
		return false;
	}
}
