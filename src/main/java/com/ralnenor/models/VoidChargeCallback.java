package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * <p>Upon a call-complete, report the charge to the payment handler if the response marks it as voided, else a failure.</p>
 * 
 */
final class VoidChargeCallback implements com.ralnenor.interfaces.ResponseCallback {
	
	private CardFlightPaymentHandler handler;
	
	/**
	 * The charge argument is unused; only the handler is kept.
	 */
	VoidChargeCallback(Charge charge, CardFlightPaymentHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onResponse(final JSONObject response) {
		final Charge charge;
		// A success response without "voided" true, or with the key missing, fails with the body as
		// the message and -1 as the code, as an unreadable error does.
		if (response.optBoolean("voided")) {
			charge = new Charge(response);
			handler.transactionSuccessful(charge);
		} else {
			handler.transactionFailed(response.toString(), -1);
		}
	}
	
	@Override
	public final void onError(final String message, final int code) {
		handler.transactionFailed(message, code);
	}

}
