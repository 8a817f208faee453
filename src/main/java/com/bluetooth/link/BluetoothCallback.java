package com.bluetooth.link;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bluetooth.transport.LinkConnection;

import java.util.Arrays;
import java.util.Hashtable;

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

	private static ConnectionType connectionType = ConnectionType.NONE;
	private static int chunkSize;
	private PacketSender packetSender;
	private AudioReadThread audioReader;

	public void start(Context context, DeviceCallback deviceCallback) {
		callback = deviceCallback;
		appContext = context.getApplicationContext();
		mainHandler = new Handler(Looper.getMainLooper());
		eventTarget = new BluetoothLink(appContext, this);
		deviceSelector = eventTarget;
		PacketSender.link = this;
		this.packetSender = new PacketSender();
	}

	/**
	 * Connects over the given transport; the device is the reader for the two Bluetooth kinds.
	 * Audio needs no connection: the reader is heard being plugged in, and its answers in the
	 * microphone.
	 */
	public void connect(ConnectionType type, BluetoothDevice device) {
		setConnectionType(type);
		BluetoothLink.classicTarget = device;
		eventTarget.device = device;
		if (type == ConnectionType.AUDIO) {
			appContext.registerReceiver(eventTarget.headsetReceiver = new HeadsetPlugReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			this.audioReader = new AudioReadThread(this, this.packetSender);
			this.audioReader.start();
		} else {
			new Thread(new ConnectRunnable(this)).start();
		}
	}

	public void disconnect() {
		eventTarget.disconnect();
		eventTarget.forceClose();
		eventTarget.stopThreads();
		if (this.audioReader != null) {
			this.audioReader.stopRecording();
			this.audioReader = null;
		}
	}

	public boolean send(byte command, byte[] data) {
		return sendPacket(new CommandPacket(command, data));
	}

	/**
	 * Sends data in chunks of chunkSize bytes, one chunk each time the reader answers the last.
	 */
	public void sendData(byte[] data, int chunkSize) {
		// A refused call leaves the transfer in flight as it was.
		if (connectionType == ConnectionType.AUDIO ? packetSender.pendingCommand != null : eventTarget.currentPacket != null) {
			reportError(ErrorCode.DEVICE_BUSY);
			return;
		}
		transferData = data;
		chunkIndex = 0;
		BluetoothCallback.chunkSize = chunkSize;
		sendNextChunk();
	}

	private void sendNextChunk() {
		int offset = chunkIndex * chunkSize;
		int length = Math.min(chunkSize, transferData.length - offset);
		new SendChunkRunnable(this, chunkSize, Arrays.copyOfRange(transferData, offset, offset + length), length).run();
	}

	static ConnectionType getConnectionType() {
		return connectionType;
	}

	static void setConnectionType(ConnectionType type) {
		connectionType = type;
	}

	static void startVolume() {
		mainHandler.post(new DelayedBoolRunnable(false));
	}

	static void stopVolume() {
		mainHandler.post(new DelayedBoolRunnable(true));
	}

	/** A command or data frame from the reader: its type, command and data reach the app. */
	static void onCommandReceived(CommandPacket packet) {
		byte[] frame = packet.getData();
		Hashtable<String, String> table = new Hashtable<>();
		table.put("type", HexCodec.toHex(Arrays.copyOfRange(frame, 0, 1)));
		table.put("command", HexCodec.toHex(Arrays.copyOfRange(frame, 1, 2)));
		table.put("data", HexCodec.toHex(packet.getPayload()));
		mainHandler.post(new DataMapRunnable(table));
	}

	void reportError(final ErrorCode error) {
		mainHandler.post(() -> callback.onErrorCode(error));
	}

	void onDisconnected() {
		mainHandler.post(new DisconnectedRunnable());
	}

	void onConnected(BluetoothDevice device) {
		mainHandler.post(() -> callback.onConnected());
	}

	void onBleConnected() {
		onConnected(null);
	}

	void notifyListeners() {
		mainHandler.post(new DeviceCheckRunnable());
	}

	/** The reader's answer ends the pending command; an answer to a chunk sends the next one. */
	void onResponseReceived(ResponsePacket response) {
		eventTarget.cancelCommand(response);
		this.packetSender.onAck(response);
		mainHandler.post(new ReportResultRunnable(response.getStatus() == 0 ? ResultCode.SUCCESS : ResultCode.FAIL));
		if (response.getCommand() == 66 && transferData != null && chunkIndex * chunkSize < transferData.length) {
			sendNextChunk();
		}
	}

	void setReconnectStatus(boolean status) {
		mainHandler.post(new ActiveChangedRunnable(status));
	}

	/** Command 0x7E gave up: the same event as setReconnectStatus. */
	void setCommandFailed(boolean failed) {
		setReconnectStatus(failed);
	}

	void setRetryFlag(boolean flag) {
		mainHandler.post(new ReportBoolRunnable(flag));
	}

	boolean sendPacket(Packet packet) {
		if (connectionType == ConnectionType.AUDIO) {
			return this.packetSender.trySend(packet);
		}
		return eventTarget.sendPacket(packet);
	}
}
