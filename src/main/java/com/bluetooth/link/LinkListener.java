package com.bluetooth.link;

/**
 * @see DeviceCallback
 */
public interface LinkListener extends DeviceCallback {

}
