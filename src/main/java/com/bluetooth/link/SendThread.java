package com.bluetooth.link;

/**
 * Standard frame sending thread
 */
final class SendThread extends Thread {

	private BluetoothLink link;
	
	SendThread(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		// Run while connected
		while(link.connected) {
			// Wait until the pending frame is responded
			synchronized (link.queueLock) {
				while(((link.sendQueue.size() <= 0 || (link.secure && link.awaitingAck) || (!link.secure && link.currentPacket != null)) && link.connected))
					try { link.queueLock.wait(); } catch(InterruptedException ex) { }
			}
			
			if(link.connected) {
				// Pick a packet to transmit
				Packet packet;
				synchronized (link.sendQueue) {
					packet = (Packet)link.sendQueue.remove(0);
				}
				
				// Process command
				link.transmitPacket(packet);
			}
		}
	}

}
