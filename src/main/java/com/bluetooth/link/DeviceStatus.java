/*
 * Empty public type; StatusMessageRunnable hands one, unread, to onStatusMessage.
 */
package com.bluetooth.link;

public class DeviceStatus {
}
