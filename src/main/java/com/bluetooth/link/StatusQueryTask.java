/*
 * Resends the handshake frame one second after the streams open, unless a reply from the device
 * has cleared keepAlive by then.
 */
package com.bluetooth.link;

final class StatusQueryTask implements Runnable {

	private BluetoothLink link;
	
	protected StatusQueryTask(BluetoothLink link) {
		this.link = link;
	}
	
	@Override
	public final void run() {
		try { Thread.sleep(1000); } catch(InterruptedException ex) { }
		if(link.keepAlive) link.writeRaw(HexCodec.fromHex("5507003F0000000101B8"));
	}

}
