/*
 * Callbacks for an authorization: the authorized Charge, or an error message and code.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.Charge;

public interface CardFlightAuthHandler {

	void authValid(Charge charge);

	void authFailed(String error, int code);
}
