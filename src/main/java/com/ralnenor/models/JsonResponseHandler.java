package com.ralnenor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>An asynchronous response handler specific to building json objects from response calls.</p>
 * 
 */
final class JsonResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
	
	private GatewayClient client;
	private com.ralnenor.interfaces.ResponseCallback l;
	
	JsonResponseHandler(GatewayClient client, com.ralnenor.interfaces.ResponseCallback l) {
		super();
		this.client = client;
		this.l = l;
	}
	
	@Override
	public final void onSuccess(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			if (responseJson.has("error")) {
				GatewayClient.handleError(client, response, l);
				return;
			}
			if (l != null) {
				l.onResponse(responseJson);
			}
		} catch (final JSONException ex) {
			GatewayClient.handleError(client, response, l);
		}
	}
	
	@Override
	public final void onFailure(Throwable error, String content) {
		GatewayClient.handleError(client, content, l);
	}
	
}
