/*
 * Stand-in for the Facebook SDK's Graph user: a JSONObject-backed Graph object with name getters
 * (null for an absent name).
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getMiddleName() {
		return json.optString("middle_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}
}
