package com.facebook.android;

/**
 * STAND-IN for the Facebook SDK's error of its sign-in dialog.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's DialogError also holds an error code and the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
