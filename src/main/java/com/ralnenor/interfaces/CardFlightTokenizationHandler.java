/*
 * Callbacks for tokenizing a card: the gateway's token string, or an error message and code.
 */
package com.ralnenor.interfaces;

public interface CardFlightTokenizationHandler {

	void tokenizationSuccessful(String token);

	void tokenizationFailed(String error, int code);
}
