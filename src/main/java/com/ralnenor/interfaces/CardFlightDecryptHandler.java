/*
 * Callbacks for a decrypt request: the result as a raw HashMap, or an error message and code.
 */
package com.ralnenor.interfaces;

import java.util.HashMap;

public interface CardFlightDecryptHandler {

	void decryptSuccess(HashMap data);

	void decryptFailed(String error, int code);
}
