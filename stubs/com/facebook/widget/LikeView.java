/*
 * Stand-in for the Facebook SDK's like view: a plain Facebook-blue "Like" button. A click only
 * prints the liked object id; the auxiliary view (like count, social sentence) is left out.
 */
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {

	public enum AuxiliaryViewPosition {
		BOTTOM,
		INLINE,
		TOP
	}

	private String objectId;

	public LikeView(Context context) {
		super(context);
		Button button = new Button(context);
		button.setText("Like");
		button.setTextColor(0xffffffff);
		button.setBackgroundColor(0xff3b5998);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.out.println("LikeView like " + objectId);
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/** There is no auxiliary view in the stand-in, so the position is ignored. */
	public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
	}

	/** Colours the auxiliary view in the SDK; there is none here, so it is ignored. */
	public void setForegroundColor(int color) {
	}
}
