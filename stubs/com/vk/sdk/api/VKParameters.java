/*
 * Stand-in for the VK SDK's request parameters: a plain map of names to values.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

	/** New parameters holding the one pair. */
	public static VKParameters a(String key, Object value) {
		VKParameters parameters = new VKParameters();
		parameters.put(key, value);
		return parameters;
	}
}
