/*
 * Sends encoded packets while tracking at most one CommandPacket that awaits acknowledgement.
 * sendPacket encodes a packet, plays the bytes on a new thread through PlayRunnable, and records a
 * command as pendingCommand. onAck or clearPending releases the command. retry or a
 * ResponseTimeout thread resends it and counts attempts in retryCount, which ResponseTimeout reads
 * and updates directly.
 */
package com.bluetooth.link;

import android.media.AudioTrack;

import java.util.ArrayList;

final class PacketSender {

    protected static final byte[] signature = new byte[] {100, 100, 105, 110, 103, 0};

    static {
        byte[] message = new byte[] {-60, 75, -122, 110};
    }

    // Link notified when retries are exhausted.
    static BluetoothCallback link;

    // Recently sent packets, at most 20 kept.
    private static final ArrayList<Packet> sentPackets = new ArrayList<Packet>();

    CommandPacket pendingCommand = null;
    int retryCount = 0;
    
    ResponseTimeout responseTimeout;

    AudioTrack track;

    /**
     * A new CommandPacket is refused while another awaits acknowledgement, but non-command packets
     * are always sent. An accepted send restarts the retry count at 0.
     */
    protected final boolean trySend(Packet paramPacket)
    {
      if (this.pendingCommand != null && paramPacket instanceof CommandPacket)
        return false;

      this.retryCount = 0;
      sendPacket(paramPacket);
      return true;
    }

	final void sendPacket(Packet packet) {
		
		if (this.responseTimeout != null) {
			this.responseTimeout.cancelled = true;
			this.responseTimeout = null;
		}
		
		if (packet instanceof CommandPacket)
        	this.pendingCommand = (CommandPacket)packet;
		
		byte[] payload = packet.encode();
		new Thread(new PlayRunnable(this, payload)).start();

        // The history list is static, so every sender shares it. Adding the 21st packet drops the
        // oldest, leaving 20.
        sentPackets.add(packet);
        if (sentPackets.size() > 20)
           sentPackets.remove(0);
	}

    protected final byte getCommandCode()
    {
      // Returns -1 when no command is pending.
      byte b = -1;
      if (this.pendingCommand != null)
        b = this.pendingCommand.getCode();
      return b;
    }

    protected final void clearPending()
    {
      this.pendingCommand = null;
      if (this.responseTimeout != null)
      {
        this.responseTimeout.cancelled = true;
        this.responseTimeout = null;
      }
    }

    protected final void onAck(ResponsePacket response) {
    	
		// Precedence groups this as (pending command with matching code) or status -15, so a -15
		// status clears the pending command even without a match.
		if (this.pendingCommand != null && response.getCode() == this.pendingCommand.getCode() || response.getStatus() == -15) {
			clearPending();
		}
    }
    
    protected final void retry() {
    	
	    if (this.pendingCommand != null) {
		
			if (this.responseTimeout != null) {
				this.responseTimeout.cancelled = true;
				this.responseTimeout = null;
		    }
			
		    CommandPacket lastCommand = this.pendingCommand;
		    
		    clearPending();

			// Once four retries are spent, this call reports CRC_ERROR instead of resending; the
			// pending command was already cleared above.
			if (this.retryCount >= 4) {
				link.reportError(ErrorCode.CRC_ERROR);
				return;
			}
			
			this.retryCount++;
		    sendPacket(lastCommand);
	    }
    }

    // Replaces any running timeout with one for a copy of the packet, marked with flag 1.
    void startResponseTimeout(CommandPacket packet) {
		if (this.responseTimeout != null) {
			this.responseTimeout.cancelled = true;
			this.responseTimeout = null;
		}
		CommandPacket copy = (CommandPacket) packet.copy();
		copy.setFlag((byte) 1);
		this.responseTimeout = new ResponseTimeout(this, copy);
		this.responseTimeout.start();
    }
}
