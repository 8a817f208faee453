package com.ralnenor.interfaces;

import org.json.JSONObject;

/**
 * The answer to one gateway request.
 */
public interface ResponseCallback {

	void onResponse(JSONObject response);

	void onError(String error, int code);
}
