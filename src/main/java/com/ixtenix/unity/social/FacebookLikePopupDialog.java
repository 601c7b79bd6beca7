/*
 * Builds a full-screen popup holding a Facebook LikeView and reports what the user does to Unity.
 * The constructor applies the theme and window flags and then calls setup. setup inflates
 * facebook_like_popup, styles its text, adds the LikeView into the
 * FacebookClickInterceptRelativeLayout wrapper and wires the close button. The wrapper reports
 * touches on the like button, and dismissal reports that the dialog was cancelled.
 */
package com.ixtenix.unity.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.widget.LikeView;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

/**
 * The Activity is kept separately from the dialog's themed context, because the LikeView is
 * created with the Activity.
 */
public class FacebookLikePopupDialog extends Dialog {
    private final Activity mActivity;

    public FacebookLikePopupDialog(Activity context) {
        super(context, R.style.O7DialogTheme);

        mActivity = context;
        // Touches outside the dialog do not close it, so the close button, or any other dismiss
        // call, is the way out.
        setCanceledOnTouchOutside(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setup();
    }

    /**
     * Needs the facebook_like_popup layout to contain facebookLikePopupText, buttonClose and a
     * facebookLikeButtonWrapper2 of the wrapper type; otherwise the lookups or the cast fail.
     */
    public void setup() {
        setContentView(R.layout.facebook_like_popup);

        // Setup font
        final Typeface myTypeface = Typeface.createFromAsset(this.getContext().getAssets(),
                "Expressway-Bold.ttf");

        TextView facebookLikePopupText = (TextView) this.findViewById(R.id.facebookLikePopupText);
        facebookLikePopupText.setTypeface(myTypeface);

        // Create Facebook like button
        final LikeView likeButton = new LikeView(mActivity);

        likeButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The object to like comes from the facebook_like_object_id string resource. The like
        // count shows below the button, in opaque black.
        likeButton.setObjectId(getContext().getResources().getString(R.string.facebook_like_object_id));
        likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);
        likeButton.setForegroundColor(0xFF000000);

        // Stick it onscreen
        FacebookClickInterceptRelativeLayout facebookLinkButtonWrapper = (FacebookClickInterceptRelativeLayout) this
                .findViewById(R.id.facebookLikeButtonWrapper2);
        // Placing the button inside the intercepting wrapper is what lets its touches be reported
        // to Unity.
        facebookLinkButtonWrapper.addView(likeButton);

        // Setup callback
        this.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        // Setup callback
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
            }
        });
    }

    /**
     * Must be referenced from the layout, so it keeps the three standard View constructors that
     * layout inflation uses.
     */
    public static class FacebookClickInterceptRelativeLayout extends RelativeLayout {

        public FacebookClickInterceptRelativeLayout(Context context) {
            super(context);
        }
        
        public FacebookClickInterceptRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        public FacebookClickInterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Sends LikeButtonPressed on every touch release anywhere inside the wrapper, before
            // the LikeView handles it. It reports a press, not a confirmed like, and passing the
            // event on keeps the button working.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                UnityHelper.unitySendMessageFB("LikeButtonPressed", "true");
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
