package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * The app's handler of reader events, called on the main thread.
 */
public interface DeviceHandler {

	void readerIsConnecting();

	void readerIsConnected();

	void readerIsDisconnected();

	void readerCardResponse(Card card);

	void deviceSwipeFailed();

	void deviceSwipeTimeout();

	void deviceNotSupported();

	void readerTimeout();

	void readerConnectionError();

	void deviceNotFound();

	void readerReset();
}
