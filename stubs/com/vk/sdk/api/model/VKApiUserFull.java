/*
 * Stand-in for the VK SDK's user model: H id, b first name, c last name, h photo URL (photo_200).
 */
package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiUserFull {

	public int H;

	public String b;

	public String c;

	public String h;

	public VKApiUserFull(JSONObject user) throws JSONException {
		H = user.getInt("id");
		b = user.getString("first_name");
		c = user.getString("last_name");
		h = user.optString("photo_200", null);
	}
}
