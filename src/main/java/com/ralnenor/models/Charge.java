package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightPaymentHandler;

import org.json.JSONObject;

/**
 * A charge the gateway made: its id and status ("authorized", "captured" or "voided").
 */
public final class Charge {

	private final String id;
	private final String status;

	Charge(JSONObject response) {
		this.id = response.optString("id");
		this.status = response.optString("status");
	}

	public String getId() {
		return this.id;
	}

	public String getStatus() {
		return this.status;
	}

	/** Captures an authorized charge. */
	public void capture(CardFlightPaymentHandler handler) {
		GatewayClient.post("/charges/" + this.id + "/capture", new JSONObject(), new ChargeCallback(this, handler));
	}

	public void voidCharge(CardFlightPaymentHandler handler) {
		GatewayClient.post("/charges/" + this.id + "/void", new JSONObject(), new VoidChargeCallback(this, handler));
	}

	/** Charges a card saved earlier as a token. */
	public static void chargeToken(String token, double amount, CardFlightPaymentHandler handler) {
		GatewayClient.post("/charges", GatewayClient.json("token", token, "amount", amount, "capture", true), new PaymentCallback(handler));
	}
}
