/*
 * Hosts a DialogContent view in a full-screen themed dialog that outside touches do not cancel,
 * and forwards cancel and dismiss to that content. A full dismiss notifies the added dismiss
 * listeners in the order they were added, then drops both the listeners and the content. Any later
 * dismiss only closes the window.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.view.WindowManager;

import com.ixtenix.funnetworks.R;

import java.util.LinkedList;

/**
 * Style for this dialog is determined via theme.
 */

public class O7Dialog extends Dialog {
	
	DialogContent dialogView;
	
	private boolean softPause = false;
	private boolean intrusive = false;

	private LinkedList<OnDismissListener> dismissListeners = new LinkedList<Dialog.OnDismissListener>();
	
	public O7Dialog(final DialogContent dialogView) {
		super(dialogView.getDialogView().getContext(), R.style.O7DialogTheme);
		
		this.dialogView = dialogView;
		
		setContentView(dialogView.getDialogView());
		setCanceledOnTouchOutside(false);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public void cancel() {
		if (dialogView != null)
			dialogView.cancel();
		super.cancel();
	}
	
	@Override
	public void dismiss() {
		// The content is null once a full dismiss has completed, so a repeated dismiss skips the
		// content and the listeners.
		if (dialogView == null) {
			super.dismiss();
			return;
		}
		
		dialogView.dismiss();
		
		for (OnDismissListener dismissListener : dismissListeners) {
			dismissListener.onDismiss(this);
		}
		dismissListeners.clear();
		
		super.dismiss();
		
		dismissListeners = null;
		dialogView = null;
	}
	
	/**
	 * Only valid before the first full dismiss, which sets the list to null.
	 */
	public void addOnDismissListener(OnDismissListener dismissListener) {
		dismissListeners.add(dismissListener);
	}
	
	public void setSoftPause(boolean softPause) {
		this.softPause = softPause;
	}
	
	public void setIntrusive(boolean intrusive) {
		this.intrusive = intrusive;
	}
}
