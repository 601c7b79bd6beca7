/* Stand-in for the Torroza SDK's banner switcher: a frame that shows each newly loaded ad in place of the one before. */
package com.torroza.android.internal;

import android.content.Context;
import android.widget.FrameLayout;

public class TorrozaAdSwitcher extends FrameLayout {

	public TorrozaAdSwitcher(Context context) {
		super(context);
	}

	public void addAdView(TorrozaAdLayout layout) {
		if (layout.getParent() == this) {
			return;
		}
		removeAllViews();
		addView(layout);
	}
}
