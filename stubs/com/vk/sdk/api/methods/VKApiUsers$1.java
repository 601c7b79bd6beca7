/*
 * Stand-in for the VK SDK's users.get parser (named as in the obfuscated SDK the caller was built
 * against): turns {"response":[user, ...]} into a VKList of VKApiUserFull.
 */
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiUsers$1 extends VKParser {

	public VKApiUsers$1(VKApiUsers users) {
	}

	@Override
	public Object parse(JSONObject response) throws JSONException {
		JSONArray array = response.getJSONArray("response");
		VKList<VKApiUserFull> users = new VKList<>();
		for (int i = 0; i < array.length(); i++) {
			users.add(new VKApiUserFull(array.getJSONObject(i)));
		}
		return users;
	}
}
