package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * <p>Upon a call-complete, report the charge to the payment handler if the response marks it as voided.</p>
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
		// A success response without "voided" true, or with the key missing, produces no callback
		// at all.
		if (response.optBoolean("voided")) {
			charge = new Charge(response);
			handler.transactionSuccessful(charge);
		}
	}
	
	@Override
	public final void onError(final String message, final int code) {
		handler.transactionFailed(message, code);
	}

}
