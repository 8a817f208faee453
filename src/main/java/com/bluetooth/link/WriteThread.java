package com.bluetooth.link;

import java.util.ArrayList;
import java.util.List;

final class WriteThread extends Thread {

	private BluetoothLink link;
	List queue = new ArrayList();
	
	WriteThread(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Only for android 4.3 (api 18) or later
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) return;
		
		while(link.connected) {
			synchronized (queue) {
				while(queue.size() <= 0 && link.connected) { try { queue.wait(); } catch(InterruptedException ex) { } }
			}
			
			if(link.connected) {
				byte[] packet;
				synchronized (queue) { packet = (byte[])queue.remove(0); }
				if(link.singleWrite) {
					// Waits until the transport reports the GATT write complete before sending the
					// next frame; the report may come before the wait, even within writeCharacteristic.
					synchronized (BluetoothLink.writeLock) {
						link.writing = true;
						link.characteristic.setValue(packet);
						if(!link.gatt.writeCharacteristic(link.characteristic)) link.writing = false;
						while(link.writing && link.connected) { try { BluetoothLink.writeLock.wait(); } catch(InterruptedException ex) { } }
					}
				}
				else {
					// Larger frames go out in chunks of at most 18 bytes with a 2 ms pause, e.g.
					// 40 bytes become 18, 18 and 4.
					for(int i=0;i<packet.length;i+=18) {
						byte[] buffer = new byte[Math.min(18, packet.length - i)];
						System.arraycopy(packet, i, buffer, 0, buffer.length);
						link.characteristic.setValue(buffer);
						link.gatt.writeCharacteristic(link.characteristic);
						try { Thread.sleep(2); } catch(InterruptedException ex) { }
					}
				}
			}
		}
	}

}
