/*
 * Stand-in for the Facebook SDK's exception for an operation the user cancelled, such as a
 * declined login or a closed dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
