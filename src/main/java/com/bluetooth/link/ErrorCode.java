/*
 * Failure kinds for TransportListener.onFailure; LinkConnection raises the two start failures.
 */
package com.bluetooth.link;

public enum ErrorCode {

   FAIL_TO_START_BTV2,
   FAIL_TO_START_BTV4,
   CRC_ERROR,
   TIMEOUT,
   DEVICE_BUSY;

}
