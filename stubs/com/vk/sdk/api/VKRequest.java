/*
 * Stand-in for the VK SDK's API request. No network: with a current token and a local account
 * file, users.get, friends.get and groups.join are answered from the account; otherwise the answer
 * is error 5 (user authorization failed). The answer is delivered later on the main looper.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKUsersArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInAccount;

public class VKRequest {

	public enum HttpMethod {
		GET, POST
	}

	public abstract static class VKRequestListener {

		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}
	}

	private final String method;

	private final Class<?> modelClass;

	private final VKParser parser;

	public VKRequest(String method, VKParameters parameters, HttpMethod httpMethod, Class<?> modelClass,
			VKParser parser) {
		this.method = method;
		this.modelClass = modelClass;
		this.parser = parser;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(listener);
			}
		});
	}

	private void deliver(VKRequestListener listener) {
		JSONObject account = StandInAccount.load();
		if (VKSdk.getAccessToken() == null || account == null) {
			listener.onError(new VKError(VKError.USER_AUTHORIZATION_FAILED));
			return;
		}
		JSONObject json;
		Object model = null;
		try {
			json = answer(account);
			if (json != null && parser != null) {
				model = parser.parse(json);
			} else if (json != null && modelClass == VKUsersArray.class) {
				model = new VKUsersArray(json.getJSONObject("response").getJSONArray("items"));
			}
		} catch (JSONException e) {
			listener.onError(new VKError(VKError.VK_JSON_FAILED));
			return;
		}
		if (json == null) {
			listener.onError(new VKError(VKError.UNKNOWN_METHOD));
		} else {
			listener.onComplete(new VKResponse(json, model));
		}
	}

	/** The raw answer to this request from the account, or null for a method the stand-in lacks. */
	private JSONObject answer(JSONObject account) throws JSONException {
		switch (method) {
			case "users.get":
				return new JSONObject().put("response", new JSONArray().put(user(account)));
			case "friends.get":
				JSONArray friends = account.optJSONArray("friends");
				JSONArray items = new JSONArray();
				for (int i = 0; friends != null && i < friends.length(); i++) {
					items.put(user(friends.getJSONObject(i)));
				}
				JSONObject list = new JSONObject().put("count", items.length()).put("items", items);
				return new JSONObject().put("response", list);
			case "groups.join":
				return new JSONObject().put("response", 1);
			default:
				return null;
		}
	}

	private static JSONObject user(JSONObject person) throws JSONException {
		int id = Integer.parseInt(person.getString("id"));
		return new JSONObject().put("id", id).put("first_name", person.getString("first_name"))
				.put("last_name", person.getString("last_name"))
				.put("photo_200", "http://vk.example/photo/" + id + ".jpg");
	}
}
