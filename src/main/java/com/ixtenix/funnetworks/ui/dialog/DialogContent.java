package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * The body of an O7Dialog, told when the dialog is cancelled or dismissed.
 */
public interface DialogContent {
	public View getDialogView();

	public void cancel();

	public void dismiss();
}
