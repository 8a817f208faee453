/*
 * Two-valued outcome that ReportResultRunnable delivers to the callback.
 */
package com.bluetooth.link;

public enum ResultCode {

   SUCCESS,
   FAIL;

}
