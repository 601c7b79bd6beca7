/*
 * Stand-in for the Facebook SDK's login button. A click opens the active session (creating one
 * first if there is none, or only a closed one); the session decides the outcome from the run's
 * account file and reports it to its status callbacks.
 */
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions;

	public LoginButton(Context context) {
		super(context);
		setText("Log in with Facebook");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				session.open();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
