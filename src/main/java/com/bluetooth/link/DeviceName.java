/*
 * Empty public type; NamedMessageRunnable hands one, unread, to onNamedMessage.
 */
package com.bluetooth.link;

public class DeviceName {
}
