package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightAuthHandler;

import org.json.JSONObject;

import sdk.common.util.DebugLogger;

/**
 * <p>When the card auth request has achieved a response from the server, manage the resulting transaction and callback.</p>
 * 
 */
final class CardAuthCallback implements com.ralnenor.interfaces.ResponseCallback {

	private CardFlightAuthHandler handler;
	
	/**
	 * The card argument is unused; only the handler is kept.
	 */
	CardAuthCallback(Card card, CardFlightAuthHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Reaching onResponse means the body had no "error" key, which is taken as a valid auth.
	 */
	@Override
	public final void onResponse(final JSONObject response) {
		Charge charge;
		DebugLogger.debug("Card auth successful");
		charge = new Charge(response);
		handler.authValid(charge);
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.authFailed(error, code);
	}
	
}
