package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * A view shown over the game, in a placeholder of the activity or of a full-screen dialog.
 */
public interface SoftViewHelper {
	public boolean canShow();

	public void show();

	public void hide();

	public boolean onBackPressed();

	public void setDialog(Dialog dialog);
}
