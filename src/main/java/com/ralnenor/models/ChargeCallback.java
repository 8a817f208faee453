/*
 * Turns a finished charge request into a payment handler call: a JSON response becomes a new
 * Charge passed to transactionSuccessful, and an error message with its code goes to
 * transactionFailed unchanged.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * <p>Respond to a charge once the request is completed by the server.</p>
 * 
 */
final class ChargeCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightPaymentHandler handler;
	
	ChargeCallback(Charge charge, CardFlightPaymentHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onResponse(final JSONObject response) {
		Charge charge = new Charge(response);
		handler.transactionSuccessful(charge);
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.transactionFailed(error, code);
	}
	
}
