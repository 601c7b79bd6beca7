/* Stand-in for the Bee7 game wall's offline dialog: a plain alert saying there is no connection. */
package com.cybeto.gamewall.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogNoInternet extends AlertDialog {

	public DialogNoInternet(Context context) {
		super(context);
		setMessage("No internet connection. Please try again later.");
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
	}
}
