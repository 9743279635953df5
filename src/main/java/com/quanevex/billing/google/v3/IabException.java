/*
 * A checked exception wrapping an IabResult built from a response code and message; the message
 * becomes the exception message, and a cause is optional.
 */
package com.quanevex.billing.google.v3;

public class IabException extends Exception {
	IabResult result;
	
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	
	public IabException(int response, String message, Exception causingEx) {
		this(new IabResult(response, message), causingEx);
	}
	
	private IabException(IabResult r) {
		this(r, null);
	}
	
	private IabException(IabResult r, Exception causingEx) {
		super(r.message, causingEx);
		this.result = r;
	}
}
