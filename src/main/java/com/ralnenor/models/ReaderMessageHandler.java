/*
 * Dispatches reader event messages to the reader's device handler on this Handler's thread,
 * logging each one first.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import sdk.common.util.DebugLogger;

final class ReaderMessageHandler extends Handler {
	
	/**
	 * Holding the reader weakly means queued messages do not keep it alive; once it is collected,
	 * later messages are ignored.
	 */
	private final WeakReference readerRef;

	public ReaderMessageHandler(BluetoothReader reader) {
		this.readerRef = new WeakReference(reader);
	}
	
	@Override
	public void handleMessage(Message msg) {
		BluetoothReader reader = (BluetoothReader) readerRef.get();
		if (reader != null) {
			DebugLogger.debug(new StringBuilder().append("handleMessage: ").append(msg.what).append(" : ").append(msg.toString()).toString());
			// msg.what carries the reader event code
			switch(msg.what)
			{
			case 0:
				DebugLogger.debug("Reader calls readerIsConnecting");
				reader.deviceHandler.readerIsConnecting();
				break;
				
			case 1:
				DebugLogger.debug("Reader calls readerIsAttached");
				reader.deviceHandler.readerIsConnected();
				break;
				
			case 2:
				DebugLogger.debug("Reader calls readerIsDisconnected");
				reader.deviceHandler.readerIsDisconnected();
				// Clears the shared static serial number, so after a disconnect it reads as empty
				// for every reader.
				BluetoothReader.serialNumber = "";
				break;
				
			case 4:
				// The message object must be a Card here; any other type throws ClassCastException
				// on the handler's thread.
				Card card = (Card)msg.obj;
				DebugLogger.debug("Reader calls readerCardResponse");
				reader.deviceHandler.readerCardResponse(card);
				break;
				
			case 5:
				DebugLogger.debug("Reader calls deviceSwipeFailed");
				reader.deviceHandler.deviceSwipeFailed();
				break;
				
			case 6:
				DebugLogger.debug("Reader calls deviceSwipeTimeout");
				reader.deviceHandler.deviceSwipeTimeout();
				break;
				
			case 7:
				DebugLogger.debug("Reader calls deviceNotSupported");
				reader.deviceHandler.deviceNotSupported();
				break;
				
			case 8:
				DebugLogger.debug("Reader calls readerTimeout");
				reader.deviceHandler.readerTimeout();
				break;
				
			case 12:
				DebugLogger.debug("Reader calls readerConnectionError");
				reader.deviceHandler.readerConnectionError();
				break;
				
			case 13:
				DebugLogger.debug("Reader calls deviceNotFound");
				reader.deviceHandler.deviceNotFound();
				break;
				
			case 14:
				DebugLogger.debug("Reader calls readerReset");
				reader.deviceHandler.readerReset();
				break;
				
			// Codes without a case, such as 3 or 9 through 11, end up here and throw
			// AssertionError on the handler's thread, but only while the reader is still
			// reachable.
			default:
				DebugLogger.debug("Reader throws Unknown handler");
				throw new AssertionError((new StringBuilder("Unknown handler message received: ")).append(msg.what).toString());
			}
		}
	}
	
}
