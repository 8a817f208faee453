package com.bluetooth.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.bluetooth.pipe.PipeSink;
import com.bluetooth.pipe.PipeSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Bluetooth 2.0/4.0 connection handling
 */
final class BluetoothLink {
	
	private Context context;
    
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID BLE_SERVICE_UUID = UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
    private static final UUID BLE_CHAR_1 = UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
    private static final UUID BLE_CHAR_2 = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
    private static final UUID BLE_CHAR_3 = UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
    private static final UUID BLE_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    
    // Sequence of the last received data frame
    /*package*/ int lastSequence;
    
    // Current sequence ID
    /*package*/ int sequence;
    
    // True while connected
    protected boolean connected = false;
    
    protected static final byte[] HEARTBEAT = { 0x73, 0x16, 0x0B, (byte) 0xC3 };
    
	/*package*/ BluetoothDevice device = null;
	
	private BluetoothAdapter bluetoothAdapter;
	
	protected static BluetoothSocket socket;
	
	protected BluetoothGatt gatt;
	
	protected BluetoothGattCharacteristic characteristic;
	
	private static final Object lock = new Object();
	
	protected static Object writeLock;
	
	// True from a GATT write until the transport reports it complete; guarded by writeLock
	boolean writing;
	
	boolean secure;
	
	/*package*/ InputStream inputStream;
	
	private OutputStream outputStream;
	
	private ReadThread reader = new ReadThread(this);
	private WriteThread writer;
	
	private SendThread sender = new SendThread(this);
	
	private ResponseTimer timer;
	
	/**
	 * Connection state code
	 */
	private int state;
	
	/*package*/ ArrayList sendQueue = new ArrayList();
	
	/*package*/ Object queueLock = new Object();
	
	BluetoothCallback callback;
	
	protected static BluetoothDevice connectedDevice = null;
	
	/*package*/ boolean awaitingAck = false;
	
	/*package*/ boolean keepAlive = false;
	
	/*package*/ boolean singleWrite = true;
	
	// The headset receiver the hub registered for audio mode, unregistered on disconnect
	BroadcastReceiver headsetReceiver;
	
	private PipeSink pipeSink;
	private PipeSource pipeSource;
	
	// What ConnectRunnable hands to the connection: the classic device, the RFCOMM service and
	// the GATT service with its notification descriptor.
	static BluetoothDevice classicTarget;
	static UUID classicOptions = SPP_UUID;
	static UUID[] leOptions = { BLE_SERVICE_UUID, BLE_CONFIG_UUID };
	
	// Address and name of the device chosen for a GATT connection
	String selectedAddress;
	String selectedName;
	
	protected BluetoothLink(Context context, BluetoothCallback callback) {
		this.callback = callback;
		this.context = context;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Update the connection state
	 * @param state State
	 */
	private synchronized void setState(int state) {
		this.state = state;
	}
	
	protected final synchronized void onSocketConnected(BluetoothDevice connectedDevice, BluetoothSocket socket) {
		this.secure = true;
		BluetoothLink.connectedDevice = connectedDevice;
		BluetoothLink.socket = socket;
		openStreams(socket);
	}
	
	protected final synchronized void onGattConnected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipeSource source, Object writeLock) {
		if(this.bluetoothAdapter == null) {
			this.callback.reportError(ErrorCode.FAIL_TO_START_BTV4);
			return;
		}
		
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.singleWrite = this.characteristic.getUuid().equals(BLE_CHAR_2);
		
		this.inputStream = source;
		
		BluetoothLink.writeLock = writeLock;
		
		// Set before starting the read, send and write threads, which exit at once if connected
		// is false.
		this.connected = true;
		this.secure = true;
		this.keepAlive = true;
		
		this.sequence = 0;
		this.lastSequence = -1;
		
		this.reader = new ReadThread(this);
		// Start reading only once the GATT stream is assigned, since the read thread loops only
		// while connected is true and reads inputStream.
		this.reader.start();
		
		// A fresh sender is needed because a finished Thread cannot be started again.
		this.sender = new SendThread(this);
		this.sender.start();
		
		this.writer = new WriteThread(this);
		this.writer.start();
		
		// Initial handshake frame
		this.characteristic.setValue(HexCodec.fromHex("5507003F0000000101B8"));
		this.gatt.writeCharacteristic(this.characteristic);
	}
	
	protected final synchronized void openStreams(BluetoothSocket socket) {
		try {
			BluetoothLink.socket = socket;
			openStreams(socket.getInputStream(), socket.getOutputStream());
		}
		catch(IOException ex) {
			BluetoothCallback.setConnectionType(ConnectionType.NONE);
			// disconnect returns early on a link that never opened, so the socket is closed here.
			this.disconnect();
			try { socket.close(); } catch(IOException ex2) { }
			try { this.context.unregisterReceiver(headsetReceiver); } catch(Exception ex2) { }
			device = null;
			callback.reportError(ErrorCode.FAIL_TO_START_BTV2);
		}
	}
	
	// Streams of a socket or a serial device
	final synchronized void openStreams(InputStream input, OutputStream output) {
		inputStream = input;
		outputStream = output;
		
		connected = true;
		this.keepAlive = true;
		
		// State 5 marks the link as open, so a later disconnect will no longer return early on
		// state 0.
		setState(5);
		
		// Send frames in order
		this.sequence = 0;
		this.lastSequence = -1;
		
		// Start read thread
		reader = new ReadThread(this);
		reader.start();
		
		// Start send thread
		sender = new SendThread(this);
		sender.start();
		
		// Initial handshake frame
		this.writeRaw(HexCodec.fromHex("5507003F0000000101B8"));
		
		// Repeats the handshake after one second if no ACK has cleared keepAlive.
		new Thread(new StatusQueryTask(this)).start();
	}
	
	/**
	 * Send a packet to the device
	 * @param packet Packet to send
	 * @return True if the packet is queued, false if not
	 */
	protected final boolean sendPacket(Packet packet) {
		// Only one command may wait for a response at a time; a second command is refused rather
		// than queued.
		if(this.currentPacket != null && packet instanceof CommandPacket) return false;
		
		// A newly queued packet starts with a fresh retry budget, unless a command still awaits its
		// response and keeps its timer.
		if(this.currentPacket == null) {
			// Clear timeout timer
			this.cancelResponseTimer();
			this.retries = 0;
		}
		
		// Add the packet into the send queue
		synchronized (this.sendQueue) {
			this.sendQueue.add(packet);
		}
		
		// Continue the send thread
		synchronized (queueLock) {
			queueLock.notify();
		}
		
		return true;
	}
	
	protected final void cancelResponseTimer() {
		// Cancel response timeout timer
		if(timer != null) {
			timer.cancelled = true;
			timer = null;
		}
	}
	
	protected final void clearPendingPacket() {
		currentPacket = null;
		cancelResponseTimer();
	}
	
	private static byte computeChecksum(byte[] data) {
		int total = 0;
		for(int i=0;i<data.length;i++) total += data[i];
		// Sum is taken over signed bytes; the checksum makes (total + checksum) end in 0x55 mod
		// 256, e.g. total 0x30 gives 0x25.
		byte checksum = (byte)(0x55 - (total & 0xFF));
		return checksum;
	}
	
	private static byte computeComplementChecksum(byte[] data) {
		int total = 0;
		for(int i=0;i<data.length;i++) total += data[i];
		// Each length is added twice before subtracting from 0x75, e.g. 2 bytes summing 0x10 give
		// 0x75 - 0x14 = 0x61.
		byte checksum = (byte)(0x75 - ((total + data.length + data.length) & 0xFF));
		return checksum;
	}
	
	// Number of retries performed so far
	/*package*/ int retries;
	
	// Packet awaiting a response from the device
	/*package*/ Packet currentPacket;
	
	// Send packet task
	void transmitPacket(Packet packet) {
		if(packet == null) return;
		
		// Obtain packet data to send
		byte[] data = packet.getData();
		
		// Only commands are tracked for a response; other packets are sent without a timer or
		// retry.
		if(packet instanceof CommandPacket) {
			// Remember the command until it is answered
			currentPacket = (CommandPacket)packet;
			
			// Set up timeout timer
			this.cancelResponseTimer();
			timer = new ResponseTimer(this);
			timer.start();
		}
		
		// Blocks the send thread in secure mode until the ACK for the current sequence arrives.
		this.awaitingAck = true;
		
		// Wrap the data into a secured frame
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(this.secure) {
			stream.write(0x55);
			// Length byte counts the 14 header bytes after it plus the payload, excluding the two
			// checksums; the reader expects byte[1] + 3 bytes per frame.
			stream.write((byte)(data.length + 14));
			stream.write(0);
			stream.write(0x43);
			stream.write((byte)(this.sequence >> 8));
			stream.write((byte)(this.sequence));
			stream.write(0);
			stream.write(1);
			stream.write((byte)0x95);
			stream.write(0x19);
			// Inner length covers the payload plus its eight-byte inner header and trailing
			// checksum region.
			stream.write((byte)(data.length + 8));
			stream.write(0x1B);
			stream.write(0x12);
			stream.write((byte)0x82);
			stream.write((byte)data.length);
			stream.write(data, 0, data.length);
			stream.write(computeComplementChecksum(data));
			// Outer checksum is computed over everything written so far, including the payload
			// checksum.
			stream.write(computeChecksum(stream.toByteArray()));
			this.writeRaw(stream.toByteArray());
		}
		else {
			this.writeRaw(data);
		}
	}
	
	final synchronized void writeRaw(byte[] data) {
		try {
			if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_2 || BluetoothCallback.getConnectionType() == ConnectionType.SERIAL) {
				outputStream.write(data, 0, data.length);
				outputStream.flush();
			}
			else if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_4) {
				// Write to gatt
				synchronized (writer.queue) {
					writer.queue.add(data);
					writer.queue.notify();
				}
			}
		}
		catch(IOException ex) {
			// Runs separately because disconnect joins the read and send threads, which write here.
			new Thread(new DisconnectTask(this)).start();
		}
	}
	
	/**
	 * Unregister the receiver and stop the read and send threads
	 */
	protected final void stopThreads() {
		try { this.context.unregisterReceiver(headsetReceiver); } catch(Exception ex2) { }
		
		// Cleared before joining so the read loop and send loop can end.
		connected = false;
		
		if(reader != null) {
			try {
				reader.join();
			}
			catch(Exception ex) { ex.printStackTrace(); }
			
			reader = null;
		}
		
		// Wakes the sender from its wait so it sees connected is false and exits.
		synchronized (queueLock) {
			queueLock.notify();
		}
		
		if(sender != null) {
			try { sender.join(); }
			catch(Exception ex) { ex.printStackTrace(); }
			
			sender = null;
		}
	}
	
	// Stops discovery, which slows a connection down
	final void prepare() {
		if(bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
	}
	
	// The pipe for the chosen device, or null when none is chosen
	final PipeSource selectDevice() {
		if(device == null) return null;
		selectedAddress = device.getAddress();
		selectedName = device.getName();
		return createStreamPair();
	}
	
	protected final PipeSource createStreamPair() {
		try { pipeSink = new PipeSink(); pipeSource = new PipeSource(pipeSink); return pipeSource; }
		catch(Exception ex) { this.callback.reportError(ErrorCode.FAIL_TO_START_BTV4); if(gatt != null) { gatt.disconnect(); gatt.close(); gatt = null; } }
		return null;
	}
	
	/**
	 * Close the connection
	 */
	protected final synchronized void disconnect() {
		// Nothing to do if already closed or not started
		if(state == 7 || state == 0) return;
		
		connected = false;
		// Wakes the send thread so it can leave its wait before being joined below.
		synchronized (queueLock) { queueLock.notify(); }
		
		setState(7);
		
		// Close streams if they are not closed
		if(outputStream != null) {
			// Closing streams first lets a blocked read fail so the read thread can be joined.
			try { outputStream.close(); }
			catch(IOException ex) { ex.printStackTrace(); }
		}
		
		if(inputStream != null) {
			try { inputStream.close(); }
			catch(IOException ex) { ex.printStackTrace(); }
		}
		
		if(reader != null) {
			try {
				reader.join();
			}
			catch(Exception ex) { ex.printStackTrace(); }
			
			reader = null;
		}
		
		if(sender != null) {
			try {
				sender.join();
			}
			catch(Exception ex) { ex.printStackTrace(); }
			
			sender = null;
		}
		
		if(socket != null) {
			try {
				socket.close();
			}
			catch(IOException ex) { ex.printStackTrace(); }
		}
		
		setState(0);
		
		if(!BluetoothCallback.silentDisconnect) callback.onDisconnected();
	}

	protected final synchronized void forceClose() {
		connected = false;
		setState(0);
		if(gatt != null) gatt.disconnect();
	}
	
	protected final void startReconnect() {
		new Thread(new TimeoutTask(this)).start();
	}
	
	protected final void cancelCommand(ResponsePacket packet) {
		if(currentPacket != null && packet.getCommand() == currentPacket.getCommand()) {
			currentPacket = null;
			cancelResponseTimer();
		}
	}
	
	protected final byte currentCommandId() {
		if(currentPacket != null)
			return currentPacket.getCommand();
		else
			return -1;
	}
	
	// Parse a standard frame from the device
	final void parseFrame(byte[] data) {
		// Remove frame markers and escape bytes
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if((data[i] == (byte)0xAA) || (data[i] == (byte)0xBB)) continue;
			else if(data[i] == (byte)0xCC) { i++; }
			stream.write(data[i]);
		}
		data = stream.toByteArray();
		
		// Error code, 0 = success, -2 = CRC failure, -3 = invalid length
		int errorCode = 0;
		
		// Check whether it is a legal packet
		if(data.length >= 4) {
			// Status packets, ignore length
			if(data[0] == (byte)0xf1) {
				// Status frames are four bytes: three data bytes and their checksum at index 3.
				byte[] fdata = new byte[3];
				System.arraycopy(data, 0, fdata, 0, fdata.length);
				if(Checksum.compute(fdata) != data[fdata.length]) {
					byte[] ndata = new byte[4];
					System.arraycopy(data, 0, ndata, 0, ndata.length);
					data = ndata;
					errorCode = -2;
				}
				else {
					byte[] ndata = new byte[4];
					System.arraycopy(data, 0, ndata, 0, ndata.length);
					data = ndata;
				}
			}
			else {
				// Legal commands
				// Check for length
				if(data.length >= 5) {
					// Fetch length of the packet
					int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
					// Check if there are sufficient bytes to handle the packet
					if(data.length >= (length + 5)) {
						// CRC check
						byte[] fdata = new byte[4 + length];
						System.arraycopy(data, 0, fdata, 0, fdata.length);
						if(Checksum.compute(fdata) != data[fdata.length]) {
							byte[] ndata = new byte[5 + length];
							System.arraycopy(data, 0, ndata, 0, ndata.length);
							data = ndata;
							errorCode = -2;
						}
						else {
							byte[] ndata = new byte[5 + length];
							System.arraycopy(data, 0, ndata, 0, ndata.length);
							data = ndata;
						}
					}
					else {
						errorCode = -3;
					}
				}
				else {
					errorCode = -3;
				}
			}
		}
		else {
			errorCode = -3;
		}
		
		// Log data
		try {
			String strdata = HexCodec.toHex(data);
			if(errorCode == -2) {
				// CRC failure
				callback.notifyListeners();
				Logger.log();
			}
			else if(errorCode == -3) {
				// Wrong length
				callback.notifyListeners();
				Logger.log();	
			}
			else {
				// CRC success
				callback.notifyListeners();
				Logger.log();
			}
		}
		catch(Exception ex) { }
		
		// Parse packet
		if(errorCode != -3 && errorCode != -2) {
			// Check if it is a response packet
			if(data[0] == (byte)0xF1) callback.onResponseReceived(new ResponsePacket(data[1], data[2]));
			else {
				try {
					// Command packet
					byte type = data[0];
					byte command = data[1];
					int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
					byte[] payload = new byte[length];
					System.arraycopy(data, 4, payload, 0, payload.length);
					BluetoothCallback.onCommandReceived(new CommandPacket(type, command, payload));
				}
				catch(Exception ex) { }
			}
		}
	}
	
	static void handleFrame(BluetoothLink link, byte[] data) {
		try {
			if(link.secure) {
				// CRC check
				byte[] fdata = new byte[data.length - 1];
				System.arraycopy(data, 0, fdata, 0, fdata.length);
				// In secure mode the last byte must be the outer checksum of all preceding bytes,
				// or the frame is dropped.
				if(BluetoothLink.computeChecksum(fdata) != data[fdata.length]) return;
			}
			
			if(!link.secure) {
				link.parseFrame(data);
				// In legacy mode a received frame may release the send thread waiting on a pending
				// command.
				synchronized (link.queueLock) { link.queueLock.notify(); }
				return;
			}
			
			// 0x66 ends the secured session: the link falls back to legacy mode and sends a
			// disconnect command.
			if(data[0] == 0x66) {
				link.currentPacket = null;
				link.cancelResponseTimer();
				link.keepAlive = false;
				link.callback.notifyListeners();
				link.setState(6);
				connectedDevice = null;
				link.device = null;
				link.secure = false;
				
				byte[] disconnect = new byte[3];
				disconnect[0] = BluetoothCallback.deviceId;
				disconnect[2] = (byte)0xfa;
				link.transmitPacket(new CommandPacket((byte)0x50, disconnect));
			}
			else if(data[0] == 0x77) {
				new Thread(new DisconnectTask(link)).start();
			}
			else if(data[3] == 0x02) {
				link.currentPacket = null;
				link.cancelResponseTimer();
				link.keepAlive = false;
				if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_2 || BluetoothCallback.getConnectionType() == ConnectionType.SERIAL) link.callback.onConnected(null);
				else if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_4) { link.callback.onBleConnected(); }
				link.callback.notifyListeners();
				link.setState(6);
				connectedDevice = null;
				link.device = null;
			}
			else if(data[3] == 0x41) {
				// ACK
				int sequence = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
				// ACKs for any sequence but the current one are ignored, so stale ACKs cannot
				// advance the counter.
				if(sequence != link.sequence) return;
				
				link.awaitingAck = false;
				// Sequence wraps at 16 bits, e.g. 0xFFFF becomes 0.
				link.sequence = (link.sequence + 1) % 0x10000;
				// The first ACK after connecting completes the handshake and is reported once.
				if(link.keepAlive) {
					link.keepAlive = false;
					
					// Signal handshake as success
					if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_2 || BluetoothCallback.getConnectionType() == ConnectionType.SERIAL) link.callback.onConnected(null);
					else if(BluetoothCallback.getConnectionType() == ConnectionType.BLUETOOTH_4) { link.callback.onBleConnected(); }
					link.callback.notifyListeners();
					link.setState(6);
					connectedDevice = null;
					link.device = null;
				}
				
				synchronized (link.queueLock) { link.queueLock.notify(); }
				return;
			}
			else if(data[3] == 0x42) {
				// Receive data
				// Check length
				int length = data[15] & 0xFF;
				int sequence = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
				
				// Extract payload
				byte[] payload = new byte[length];
				System.arraycopy(data, 16, payload, 0, payload.length);
				
				// Check for CRC
				if(computeComplementChecksum(payload) != data[length + 16]) return;
				
				// Send ACK
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(0x55);
				stream.write(6);
				stream.write(0);
				stream.write(2);
				// The ACK echoes the received sequence bytes so the device can match it.
				stream.write(data[4]);
				stream.write(data[5]);
				stream.write(0);
				stream.write(0x42);
				stream.write(computeChecksum(stream.toByteArray()));
				link.writeRaw(stream.toByteArray());
				
				// Duplicate packets will be ignored
				if(link.lastSequence == sequence) return;
				link.lastSequence = sequence;
				
				// Parse frame
				link.parseFrame(payload);
			}
		}
		catch(Exception ex) { }
	}
}
