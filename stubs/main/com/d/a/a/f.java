/*
 * Stand-in for a renamed response-handler base class of the async HTTP library
 * (com.loopj.android:android-async-http). It adapts that library's TextHttpResponseHandler:
 * a success hands the body to a(String), a failure hands the error and body to a(Throwable, String).
 */
package com.d.a.a;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class f extends TextHttpResponseHandler {

	public abstract void a(String response);

	public abstract void a(Throwable error, String content);

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		a(responseString);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		a(throwable, responseString);
	}
}
