package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;

/**
 * A card read by the reader, with the requests the gateway takes for it.
 */
public final class Card implements Parcelable {

	public static final String TAG = "Card";

	public static final Parcelable.Creator CREATOR = new CardCreator();

	Card(Parcel parcel) {
	}

	public void tokenize(CardFlightTokenizationHandler handler) {
	}

	public void chargeCard(double amount, CardFlightPaymentHandler handler) {
	}

	public void authorizeCard(double amount, CardFlightAuthHandler handler) {
	}

	public void decrypt(CardFlightDecryptHandler handler) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}
}
