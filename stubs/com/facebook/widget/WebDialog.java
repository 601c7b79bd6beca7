/*
 * Stand-in for the Facebook SDK's web dialog, here only the app request dialog. Once shown it
 * completes later on the main looper and dismisses itself: with an account and an opened session
 * the request goes to every account friend not in exclude_ids; otherwise it is cancelled.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import standin.StandInAccount;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}

	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.params = params;
		this.listener = listener;
		TextView text = new TextView(context);
		text.setText("Sending app requests...");
		text.setPadding(40, 40, 40, 40);
		// The SDK's dialog shows a web page where the user picks friends; here only a text label
		// is shown and no input is taken.
		setContentView(text);
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject account = StandInAccount.load();
				if (account != null && session != null && session.isOpened()) {
					complete(sentTo(account), null);
				} else {
					complete(null, new FacebookOperationCanceledException("User canceled request."));
				}
			}
		});
	}

	private Bundle sentTo(JSONObject account) {
		String exclude = params == null ? null : params.getString("exclude_ids");
		List<String> excluded = Arrays.asList(exclude == null ? new String[0] : exclude.split(","));
		Bundle values = new Bundle();
		// The SDK returns a request id from Facebook's servers; here it is made from the device
		// clock, so two sends in one millisecond get the same id.
		values.putString("request", "standin-request-" + System.currentTimeMillis());
		JSONArray friends = account.optJSONArray("friends");
		int count = 0;
		for (int i = 0; friends != null && i < friends.length(); i++) {
			String id = friends.optJSONObject(i).optString("id");
			if (!excluded.contains(id)) {
				values.putString("to[" + count++ + "]", id);
			}
		}
		return values;
	}

	private void complete(Bundle values, FacebookException error) {
		dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
