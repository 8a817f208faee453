/*
 * Holds a swipe's encrypted fields, read either from the driver's card map or from a Parcel, and
 * sends them to the gateway. tokenize, chargeCard, authorizeCard and decrypt each wrap the same
 * field set as {"card": ...}. They post it through GatewayClient's static default client, so a
 * GatewayClient must be built before any of them runs. Each answer goes to a per-request callback
 * that is given this card and the app's handler.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;

import org.json.JSONObject;

import java.util.Map;

/**
 * A card read by the reader, with the requests the gateway takes for it. It holds the reader's
 * encrypted card data, never the card number itself.
 */
public final class Card implements Parcelable {

	public static final String TAG = "Card";

	public static final Parcelable.Creator CREATOR = new CardCreator();

	final String ksn;
	final String encCardData;
	final String encCardRandomNumber;
	final String encPan;
	final String encPanRandomNumber;
	final String expiryDate;

	/** A card from the reader's card data table. */
	Card(Map cardData) {
		// A missing key leaves its field null, and a value that is not a String throws
		// ClassCastException.
		this.ksn = (String) cardData.get("ksn");
		this.encCardData = (String) cardData.get("encCardData");
		this.encCardRandomNumber = (String) cardData.get("encCardRandomNumber");
		this.encPan = (String) cardData.get("encPan");
		this.encPanRandomNumber = (String) cardData.get("encPanRandomNumber");
		this.expiryDate = (String) cardData.get("expiryDate");
	}

	Card(Parcel parcel) {
		// Reads fields in the same order writeToParcel writes them; changing one order without the
		// other shifts every field.
		this.ksn = parcel.readString();
		this.encCardData = parcel.readString();
		this.encCardRandomNumber = parcel.readString();
		this.encPan = parcel.readString();
		this.encPanRandomNumber = parcel.readString();
		this.expiryDate = parcel.readString();
	}

	public String getExpiryDate() {
		return this.expiryDate;
	}

	private JSONObject toJson() {
		// Android's JSONObject.put drops a key whose value is null, so missing fields are simply
		// left out of the request.
		return GatewayClient.json("ksn", ksn, "encCardData", encCardData, "encCardRandomNumber", encCardRandomNumber,
				"encPan", encPan, "encPanRandomNumber", encPanRandomNumber, "expiryDate", expiryDate);
	}

	public void tokenize(CardFlightTokenizationHandler handler) {
		GatewayClient.post("/tokens", GatewayClient.json("card", toJson()), new TokenizeResponseCallback(this, handler));
	}

	public void chargeCard(double amount, CardFlightPaymentHandler handler) {
		// Here capture is true, which charges at once, while authorizeCard sends false; the amount
		// goes into the JSON as the given double.
		GatewayClient.post("/charges", GatewayClient.json("card", toJson(), "amount", amount, "capture", true),
				new CardChargeCallback(this, handler));
	}

	/** Authorizes the amount without capturing it; Charge.capture takes it later. */
	public void authorizeCard(double amount, CardFlightAuthHandler handler) {
		GatewayClient.post("/charges", GatewayClient.json("card", toJson(), "amount", amount, "capture", false),
				new CardAuthCallback(this, handler));
	}

	public void decrypt(CardFlightDecryptHandler handler) {
		GatewayClient.post("/decrypt", GatewayClient.json("card", toJson()), new DecryptResponseCallback(this, handler));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(ksn);
		parcel.writeString(encCardData);
		parcel.writeString(encCardRandomNumber);
		parcel.writeString(encPan);
		parcel.writeString(encPanRandomNumber);
		parcel.writeString(expiryDate);
	}
}
