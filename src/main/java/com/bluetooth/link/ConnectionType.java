/*
 * Names the transports; ConnectRunnable acts only on BLUETOOTH_2, BLUETOOTH_4 and SERIAL.
 */
package com.bluetooth.link;

public enum ConnectionType {

   NONE, 	 
   AUDIO,
   BLUETOOTH_2,
   BLUETOOTH_4,
   SERIAL;

}
