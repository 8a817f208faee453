package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * <p>Upon a call-complete, build the charge from the response and pass it to the payment handler.</p>
 * 
 */
final class PaymentCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightPaymentHandler handler;
	
	/**
	 * Unlike the other callbacks this one takes no model argument, only the handler.
	 */
	PaymentCallback(CardFlightPaymentHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Each successful response builds a new Charge rather than updating an existing one.
	 */
	@Override
	public final void onResponse(final JSONObject response) {
		final Charge charge = new Charge(response);
		handler.transactionSuccessful(charge);
	}
	
	@Override
	public final void onError(final String error, final int code) {
		handler.transactionFailed(error, code);
	}

}
