/*
 * Parses each HTTP reply body as JSON and routes it either to the response callback or to
 * GatewayClient's error handling.
 */
package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>An asynchronous response handler specific to building json objects from response calls.</p>
 * 
 */
final class JsonResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
	
	private GatewayClient client;
	private com.ralnenor.interfaces.ResponseCallback callback;
	
	JsonResponseHandler(GatewayClient client, com.ralnenor.interfaces.ResponseCallback callback) {
		super();
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public final void onSuccess(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			// A body that parses but carries an "error" key counts as a failure even though the
			// HTTP call succeeded; the raw text, not the parsed object, is passed on.
			if (responseJson.has("error")) {
				GatewayClient.handleError(client, response, callback);
				return;
			}
			// With no callback, a successful response is silently dropped.
			if (callback != null) {
				callback.onResponse(responseJson);
			}
		} catch (final JSONException ex) {
			GatewayClient.handleError(client, response, callback);
		}
	}
	
	@Override
	public final void onFailure(Throwable error, String content) {
		// The error content string, not the Throwable, is what reaches the error path.
		GatewayClient.handleError(client, content, callback);
	}
	
}
