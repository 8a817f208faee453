/*
 * Converts a decrypt response into a flat map of strings for the decrypt handler, or forwards a
 * server error with its code.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightDecryptHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.common.util.DebugLogger;

/**
 * <p>When the card decrypt request has achieved a response from the server, manage the resulting transaction and callback.</p>
 * 
 */
final class DecryptResponseCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightDecryptHandler handler;
	
	DecryptResponseCallback(Card card, CardFlightDecryptHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onResponse(final JSONObject response) {
		DebugLogger.debug("Card decrypt successful");
		// Only string values survive as-is; any other value, such as a number or nested object, is
		// stored as "", so {"a":"x","b":5} reaches the handler as {a="x", b=""}.
		Map keys;
		try {
			HashMap hashMap = new HashMap();
			// When the response is JSONObject.NULL, the loop is skipped and the handler still gets
			// decryptSuccess, with an empty map.
			if (response != JSONObject.NULL) {
				keys = DebugLogger.toMap(response);
				for (Iterator iterator = keys.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					if (entry.getValue() instanceof String) {
						hashMap.put((String) entry.getKey(), (String) entry.getValue());
					} else {
						hashMap.put((String) entry.getKey(), "");
					}
				}
			}
			handler.decryptSuccess(hashMap);
		} catch (JSONException jsonexception) {
			jsonexception.printStackTrace();
		}
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.decryptFailed(error, code);
	}
	
}
