/*
 * Receives the events the link layer reports. Many small Runnables in this package each invoke one
 * of these methods on the static BluetoothCallback.callback, so an implementation runs on whatever
 * thread executes that Runnable.
 */
package com.bluetooth.link;

import java.util.ArrayList;
import java.util.Hashtable;

public interface DeviceCallback {

	void onEvent(DeviceEvent event);

	void onConnected();

	void onDisconnected();

	void onDeviceReport(DeviceStatus deviceStatus, Hashtable table);

	void onPlugChanged(boolean plugged);

	void onDataMap(Hashtable payload);

	void onUpdate(Update serviceUpdate);

	void onMessage(String message);

	void onWarning(String message);

	/**
	 * DelayedBoolRunnable calls this after a 100 ms pause.
	 */
	void onMuteChanged(boolean muted);

	void onMapReport(ReportTable reportTable, Hashtable payload);

	/**
	 * ReportResultRunnable delivers SUCCESS or FAIL here.
	 */
	void onResultCode(ResultCode result);

	void onMapChanged(Hashtable payload);

	void onTypeChanged(ReportType responseType);

	void onTypeMessage(ReportType responseType, String message);

	void onEnabledChanged(boolean enabled);

	void onActiveChanged(boolean active);

	void onNamedMessage(DeviceName deviceName, String message);

	void onFlagMessage(boolean flag, String message);

	void onFlagWarning(boolean flag, String message);

	/**
	 * ReportStringRunnable delivers its text here.
	 */
	void onStatus(String text);

	void onStatusMessage(DeviceStatus status, String message);

	void onList(ArrayList array);

	void onStart();

	void onStop();

	void onInfo(String message);

	void onIdle();

	void onData(DeviceData data);

	void onReset();

	void onReady();

	void onDebug(String message);

	void onProgress(int value, boolean flag);

	void onError();

	void onDevice(DeviceInfo info);

	void onClosed();

	/**
	 * PacketSender and ResponseTimeout pass codes such as CRC_ERROR or TIMEOUT through the link.
	 */
	void onErrorCode(ErrorCode result);
}
