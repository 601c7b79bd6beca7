/* Stand-in for the mopub-based SDK's exception thrown by a display factory that cannot make its display. */
package com.WelreNex.mopub.sdk;

public class FactoryException extends Exception {

	public FactoryException(String message) {
		super(message);
	}
}
