package com.bluetooth.link;

import java.io.ByteArrayOutputStream;

/**
 * Packet read thread
 */
final class ReadThread extends Thread {

	BluetoothLink link;
	
	/**
	 * Holds unparsed bytes between reads so a frame split over several reads is joined.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	ReadThread(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Incoming data
		byte[] data;
		
		// Receive data from the device
		while(link.connected) {
			try {
				int size = 0;
				// Reads only what is available, so the loop polls instead of blocking and can
				// notice a disconnect.
				if((size = link.inputStream.available()) > 0) {
					// Create buffer to store the data received from bluetooth connection
					data = new byte[size];
					
					// Read data from bluetooth connection
					int readBytes = link.inputStream.read(data, 0, data.length);
					
					// Adjust buffer size to data length
					if(data.length != readBytes) {
						byte[] buffer = new byte[readBytes];
						System.arraycopy(data, 0, buffer, 0, buffer.length);
						data = buffer;
					}
					
					buffer.write(data, 0, data.length);
					data = buffer.toByteArray();
					
					if(!link.secure) {
						// Legacy protocol
						while(data != null && data.length >= 7) {
							// Unescaped frame starting with two zero bytes
							if(data[0] == 0 && data[1] == 0) {
								int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
								if(data.length >= (length + 5)) {
									byte[] frame = new byte[length + 4];
									System.arraycopy(data, 0, frame, 0, frame.length);
									if(Checksum.compute(frame) == data[frame.length]) {
										buffer.reset();
										// Bytes after this frame stay in the buffer for the next
										// read.
										if(frame.length + 1 < data.length) buffer.write(data, frame.length + 1, data.length - frame.length - 1);
										frame = new byte[length + 5];
										System.arraycopy(data, 0, frame, 0, frame.length);
										// Escape the frame and wrap it in start/end markers
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										stream.write((byte)0xAA);
										for (int i = 0; i < frame.length; i++) {
											if(frame[i] == (byte)0xAA || frame[i] == (byte)0xBB || frame[i] == (byte)0xCC) stream.write((byte)0xCC);
											stream.write(frame[i]);
										}
										stream.write((byte)0xBB);
										link.parseFrame(stream.toByteArray());
										break;
									}
								}
							}
							
							// Skip bytes before the frame start marker
							int start = 0;
							// Bytes before the first 0xAA are dropped, since they cannot start a
							// frame.
							for(int i=0;i<data.length;i++) if(data[i] == (byte)0xAA) break; else start++;
							if(start > 0) {
								buffer.reset();
								buffer.write(data, start, data.length - start);
								data = buffer.toByteArray();
							}
							
							boolean found = false;
							for(int i=1;i<data.length;i++) {
								if(data[i] == (byte)0xBB) {
									int ccCount = 0;
									for (int j = i - 1; j >= 0; j--) {
										if(data[j] == (byte)0xCC) { ccCount++; } else { break; }
									}
									
									// A 0xBB after an odd number of 0xCC is escaped data, not the
									// end marker.
									if((ccCount % 2) == 0) {
										// Handle frame
										found = true;
										byte[] frame = new byte[i + 1];
										System.arraycopy(data, 0, frame, 0, frame.length);
										BluetoothLink.handleFrame(link, frame);
										buffer = new ByteArrayOutputStream();
										if(data.length == frame.length) data = null;
										else {
											buffer.write(data, frame.length, data.length - frame.length);
											data = buffer.toByteArray();
										}
										break;
									}
								}
							}
							
							// Without a complete frame the remaining bytes wait in the buffer for
							// more data.
							if(!found) break;
						}
					}
					else if(data.length > 1) {
						// Secured protocol
						// A lone byte left after a frame waits in the buffer for the rest of its frame.
						while(data.length > 1 && (data[1] & 0xFF) + 3 <= data.length) {
							byte[] frame = new byte[(data[1] & 0xFF) + 3];
							System.arraycopy(data, 0, frame, 0, frame.length);
							BluetoothLink.handleFrame(link, frame);
							buffer = new ByteArrayOutputStream();
							// The buffer is empty after a frame that used every byte, so no data
							// carries over.
							if(data.length == frame.length) break;
							buffer.write(data, frame.length, data.length - frame.length);
							data = buffer.toByteArray();
						}
					}
				}
			} catch(Exception ex) {
				if(link.connected) {
					link.connected = false;
					// Runs separately because disconnect joins this thread, which would block if
					// called from it.
					new Thread(new ReconnectTask(this)).start();
				}
			}
			
			// Sleeps between polls to avoid a busy loop on available().
			if(link.connected) try { Thread.sleep(50); } catch(InterruptedException ex) { }
		}
	}
}
