/*
 * Stand-in for the VK SDK's response parser: turns the raw response JSON into a model object.
 */
package com.vk.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKParser {

	public abstract Object parse(JSONObject response) throws JSONException;
}
