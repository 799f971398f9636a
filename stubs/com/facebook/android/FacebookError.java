package com.facebook.android;

/**
 * STAND-IN for the Facebook SDK's error that Facebook itself reports.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's FacebookError also carries an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
