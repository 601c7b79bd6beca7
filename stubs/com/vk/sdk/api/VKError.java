/*
 * Stand-in for the VK SDK's error: e is the error code (VK API codes, or negative SDK codes).
 */
package com.vk.sdk.api;

public class VKError {

	/** SDK: the user cancelled the authorization. */
	public static final int VK_CANCELED = -102;

	/** SDK: the answer could not be built or parsed. */
	public static final int VK_JSON_FAILED = -104;

	/** VK API: unknown method; user authorization failed. */
	public static final int UNKNOWN_METHOD = 3, USER_AUTHORIZATION_FAILED = 5;

	public int e;

	public VKError(int code) {
		e = code;
	}

	@Override
	public String toString() {
		String what = e == VK_CANCELED ? "authorization cancelled" : e == VK_JSON_FAILED ? "bad JSON"
				: e == UNKNOWN_METHOD ? "unknown method" : e == USER_AUTHORIZATION_FAILED
						? "user authorization failed" : "error";
		return "VKError{code=" + e + ", " + what + "}";
	}
}
