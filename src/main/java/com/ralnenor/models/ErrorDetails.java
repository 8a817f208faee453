/*
 * Immutable pair of an error message and its numeric code, both set once at construction.
 */
package com.ralnenor.models;

public final class ErrorDetails {
	
	private int code;
	private String message;
	
	public ErrorDetails(String message, int code) {
		this.message = message;
		this.code = code;
	}
	
	public final int getCode() {
		return code;
	}
	
	public final String getMessage() {
		return message;
	}
	
}
