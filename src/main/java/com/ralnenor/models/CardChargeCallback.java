package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

import sdk.common.util.DebugLogger;

/**
 * <p>When the card charge request has achieved a response from the server, manage the resulting transaction and callback.</p>
 * 
 */
final class CardChargeCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightPaymentHandler handler;
	
	/**
	 * The card argument is unused; only the handler is kept.
	 */
	CardChargeCallback(Card card, CardFlightPaymentHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Any response reaching here is already free of an "error" key, so it is treated as a
	 * completed charge.
	 */
	@Override
	public final void onResponse(final JSONObject response) {
		Charge charge;
		DebugLogger.debug("Card chargeCard successful");
		charge = new Charge(response);
		handler.transactionSuccessful(charge);
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.transactionFailed(error, code);
	}
	
}
