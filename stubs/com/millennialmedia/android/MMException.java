/* Stand-in for the Millennial Media request error; it carries the SDK's error code (14 is no fill). */
package com.millennialmedia.android;

public class MMException extends Exception {

	private final int code;

	public MMException(int code) {
		super("Millennial Media error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
