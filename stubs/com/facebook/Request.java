/*
 * Stand-in for the Facebook SDK's Graph request. Nothing goes over the network: requests are
 * answered later on the main looper from the run's account file (standin.StandInAccount), "me"
 * with the user and "me/friends" with {"data": [friends]}. Without an account or an opened
 * session, or for any other path, the response has no graph object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInAccount;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		});
	}

	public static void executeBatchAsync(Request... requests) {
		for (final Request request : requests) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Response response = new Response(request.answer());
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			});
		}
	}

	private GraphObject answer() {
		JSONObject account = StandInAccount.load();
		if (account == null || session == null || !session.isOpened()) {
			return null;
		}
		String fields = parameters == null ? null : parameters.getString("fields");
		try {
			if ("me".equals(graphPath)) {
				return new GraphUser(pick(account, fields, "id,first_name,middle_name,last_name"));
			}
			if ("me/friends".equals(graphPath)) {
				JSONArray friends = account.optJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; friends != null && i < friends.length(); i++) {
					data.put(pick(friends.getJSONObject(i), fields, "id,first_name,last_name,installed"));
				}
				return new GraphObject(new JSONObject().put("data", data));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad account file", e);
		}
		return null;
	}

	/** A copy of the given fields (comma-separated) that the source has. */
	private static JSONObject pick(JSONObject source, String fields, String defaultFields)
			throws JSONException {
		JSONObject result = new JSONObject();
		for (String field : (fields != null ? fields : defaultFields).split(",")) {
			String name = field.trim();
			if (source.has(name)) {
				result.put(name, source.get(name));
			}
		}
		return result;
	}
}
