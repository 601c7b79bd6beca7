/*
 * Stand-in for the VK SDK's list of users, built from a JSON array of user objects.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;

public class VKUsersArray extends VKList<VKApiUserFull> {

	public VKUsersArray(JSONArray items) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			add(new VKApiUserFull(items.getJSONObject(i)));
		}
	}
}
