package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * Keeps whether a soft view is shown and hands show, hide and back on to the view's own steps.
 */
public abstract class AbstractSoftViewHelper implements SoftViewHelper {

	private Dialog dialog;
	private boolean shown;

	protected abstract void showInternal();

	protected abstract void hideInternal();

	protected abstract boolean canShowInternal();

	protected abstract void cancelInternal();

	protected abstract boolean onBackPressedInternal();

	/** Logs an analytics event; does nothing unless overridden. */
	protected void logEvent(String name, Object... args) {
	}

	@Override
	public boolean canShow() {
		return !shown && canShowInternal();
	}

	@Override
	public void show() {
		shown = true;
		showInternal();
	}

	@Override
	public void hide() {
		if (shown) {
			shown = false;
			hideInternal();
		}
	}

	@Override
	public boolean onBackPressed() {
		return shown && onBackPressedInternal();
	}

	@Override
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public boolean isShown() {
		return shown;
	}
}
