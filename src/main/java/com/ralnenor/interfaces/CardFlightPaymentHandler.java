/*
 * Callbacks for a charge, capture or void: the resulting Charge, or an error message and code.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.Charge;

public interface CardFlightPaymentHandler {

	void transactionSuccessful(Charge charge);

	void transactionFailed(String error, int code);
}
