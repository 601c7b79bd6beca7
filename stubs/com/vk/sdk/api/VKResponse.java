/*
 * Stand-in for the VK SDK's response: b is the raw JSON, d the parsed model (or null).
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

	public JSONObject b;

	public Object d;

	public VKResponse(JSONObject json, Object model) {
		b = json;
		d = model;
	}
}
