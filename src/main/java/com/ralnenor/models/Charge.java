package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * A charge the gateway made.
 */
public final class Charge {

	Charge(JSONObject response) {
	}

	public void capture(double amount, CardFlightPaymentHandler handler) {
	}

	public void voidCharge(CardFlightPaymentHandler handler) {
	}

	public static void chargeToken(String token, double amount, CardFlightPaymentHandler handler) {
	}
}
