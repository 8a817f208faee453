package com.ralnenor.models;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnenor.interfaces.ResponseCallback;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Sends the SDK's requests to the payment gateway: JSON posts to the app's base URL, with its API
 * key. The last client made is the one the SDK's requests use.
 */
public final class GatewayClient {

	static GatewayClient defaultClient;

	private final String baseUrl;
	private final AsyncHttpClient http = new AsyncHttpClient();

	public GatewayClient(String baseUrl, String apiKey) {
		this.baseUrl = baseUrl;
		this.http.addHeader("Authorization", "Bearer " + apiKey);
		defaultClient = this;
	}

	/**
	 * Posts body to the path; the answer reaches the callback on the calling thread's looper.
	 */
	static void post(String path, JSONObject body, ResponseCallback callback) {
		GatewayClient client = defaultClient;
		StringEntity entity;
		try {
			entity = new StringEntity(body.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		client.http.post(null, client.baseUrl + path, entity, "application/json", new JsonResponseHandler(client, callback));
	}

	/** A JSON object of the given keys and values. */
	static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	/**
	 * Reads {"error": {"message", "code"}} from the body, or takes the body as the message and -1
	 * as the code, and tells the callback.
	 */
	static void handleError(GatewayClient client, String body, ResponseCallback callback) {
		ErrorDetails details = new ErrorDetails(body, -1);
		if (body != null) {
			try {
				JSONObject error = new JSONObject(body).getJSONObject("error");
				details = new ErrorDetails(error.getString("message"), error.optInt("code", -1));
			} catch (JSONException e) {
			}
		}
		if (callback != null) {
			callback.onError(details.getMessage(), details.getCode());
		}
	}
}
