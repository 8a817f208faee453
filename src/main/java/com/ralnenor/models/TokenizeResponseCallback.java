package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.interfaces.CardFlightTokenizationHandler;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.common.util.DebugLogger;

/**
 * <p>When the tokenize request has achieved a response from the server, pass the token to the handler.</p>
 * 
 */
final class TokenizeResponseCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightTokenizationHandler handler;
	
	TokenizeResponseCallback(Card card, CardFlightTokenizationHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * A missing or non-string-convertible "token" is logged and reported as a failure with code -1.
	 */
	@Override
	public final void onResponse(final JSONObject response) {
		DebugLogger.debug("Card tokenize successful");
		try {
			String token = response.getString("token");
			handler.tokenizationSuccessful(token);
		} catch (JSONException ex) {
			Log.e(Card.TAG, ex.getMessage(), ex);
			handler.tokenizationFailed(ex.getMessage(), -1);
		}
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.tokenizationFailed(error, code);
	}
	
}
