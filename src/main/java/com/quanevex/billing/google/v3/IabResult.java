/*
 * Pairs a response code with its message. toString gives, for example, "-1005 purchase screen
 * closed: The purchase screen was closed." for logs.
 */
package com.quanevex.billing.google.v3;

/**
 * Outcome of a billing call: the response code (0 is success) and a message.
 */
public class IabResult {
	public int response;
	public String message;
	
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	
	public boolean isSuccess() {
		return response == 0;
	}
	
	@Override
	public String toString() {
		return response + " " + IabHelper.getResponseDesc(response) + ": " + message;
	}
}
