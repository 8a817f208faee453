package com.ralnenor.models;

import android.content.Context;

import com.ralnenor.interfaces.DeviceHandler;

/**
 * The SDK's reader: it turns the driver's events into calls of the app's DeviceHandler.
 */
public final class BluetoothReader {

	static String serialNumber = "";

	final Context context;
	final DeviceHandler deviceHandler;

	public BluetoothReader(Context context, DeviceHandler deviceHandler) {
		this.context = context;
		this.deviceHandler = deviceHandler;
	}

	public void startAudio() {
	}

	public void startLinkingWizard() {
	}

	static void onLastPageSelected(BluetoothReader reader) {
	}
}
