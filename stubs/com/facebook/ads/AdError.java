/* Stand-in for the Facebook Audience Network error: NO_FILL is the one instance, compared by identity. */
package com.facebook.ads;

public class AdError {

	public static final AdError NO_FILL = new AdError("No fill");

	private final String errorMessage;

	private AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
