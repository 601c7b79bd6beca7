/*
 * Stand-in for the Facebook SDK's Graph object: a plain wrapper around a JSONObject.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	protected final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	/** The property's value (a JSONArray for lists), or null when absent. */
	public Object getProperty(String name) {
		return json.opt(name);
	}
}
