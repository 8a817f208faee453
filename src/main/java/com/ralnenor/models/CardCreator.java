/*
 * Lets Android rebuild Card objects from a Parcel and allocate typed Card arrays when
 * unmarshalling.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CardCreator implements Parcelable.Creator {
	
	@Override
	public final Object[] newArray(int size) {
		return new Card[size];
	}
	
	public final Object createFromParcel(Parcel parcel) {
		return new Card(parcel);
	}
	
}
