package com.ralnenor.models;

import com.ralnenor.interfaces.ResponseCallback;

/**
 * Sends the SDK's requests to the payment gateway.
 */
public final class GatewayClient {

	static GatewayClient defaultClient;

	public GatewayClient(String baseUrl, String apiKey) {
		defaultClient = this;
	}

	static void handleError(GatewayClient client, String body, ResponseCallback callback) {
	}
}
