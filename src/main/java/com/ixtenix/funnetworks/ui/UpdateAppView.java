/*
 * Fills an update banner once its layout is inflated. Title, action text and icon name come from
 * GridManager when all three are set; otherwise it falls back to bundled strings and the app icon.
 * Child views are looked up in onFinishInflate, and the other methods use the fields set there.
 * Click listeners go to the inner layout, and background images are applied to both the background
 * ImageView and the inner layout. destroyView drops those drawables along with the icon.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridManager;

/**
 * RelativeLayout view containing the update app widgets.
 */

public class UpdateAppView extends RelativeLayout {
    
    // ======================================== FIELDS

    private TextView textNewUpdateAvailable;
    private TextView textUpdateNow;
    private ImageView backgroundImage;
    private ImageView icon;

    private View innerLayout;

    /**
     * Kept from the constructor and passed to every GridManager lookup in onFinishInflate.
     */
    private Context context;

    // ======================================== CONSTRUCTORS

    public UpdateAppView(Context context) {
        super(context);
        this.context = context;
    }

    public UpdateAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public UpdateAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    // ======================================== METHODS
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textNewUpdateAvailable = (TextView) findViewById(R.id.update_app_text_new_update_available);
        textUpdateNow = (TextView) findViewById(R.id.update_app_text_update_now);
        backgroundImage = (ImageView) findViewById(R.id.update_app_background);
        icon = (ImageView) findViewById(R.id.update_app_icon);
        innerLayout = findViewById(R.id.update_app_inner_layout);
        // Custom content is used only when title, action and icon name are all non-empty. If any
        // one is missing or empty, all three fall back to the defaults in the else branch, so a
        // GridManager title is never paired with the default icon.
        if (!TextUtils.isEmpty(GridManager.getUpdateTitle(context)) && !TextUtils.isEmpty(GridManager
                .getUpdateAction(context)) && !TextUtils.isEmpty(GridManager.getUpdateIcon(context))) {
            // The icon arrives as a drawable resource name and is resolved at run time.
            // getIdentifier returns 0 when no drawable of that name exists in this package; the
            // icon is then hidden while the custom texts are still shown.
            int resId = getResources().getIdentifier(GridManager.getUpdateIcon(context), "drawable",
                    getContext().getPackageName());
            if (resId == 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageDrawable(getResources().getDrawable(resId));
                icon.setVisibility(View.VISIBLE);
            }
            getTextNewUpdateAvailable().setText(GridManager.getUpdateTitle(context));
            getTextUpdateNow().setText(GridManager.getUpdateAction(context));
        } else {
            textNewUpdateAvailable.setText(getResources().getString(R.string.app_update_dialog_title));
            textUpdateNow.setText(getResources().getString(R.string.app_update_dialog_button));
            icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
            icon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Releases the images held by the banner so their bitmaps are no longer referenced from these
     * views; the text views keep their text.
     */
    public void destroyView() {
        backgroundImage.setImageDrawable(null);
        innerLayout.setBackgroundDrawable(null);
        icon.setImageDrawable(null);
    }

    /**
     * The listener is attached to the inner layout instead of this view, so only taps inside that
     * area trigger it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        innerLayout.setOnClickListener(l);
    }
    
    // ======================================== GETTERS - SETTERS

    public TextView getTextUpdateNow() {
        return textUpdateNow;
    }

    public void setTextUpdateNow(String text) {
        textUpdateNow.setText(text);
    }

    public void setTextUpdateNow(int resId) {
        textUpdateNow.setText(resId);
    }
    
    public TextView getTextNewUpdateAvailable() {
        return textNewUpdateAvailable;
    }

    public void setTextNewUpdateAvailable(String text) {
        textNewUpdateAvailable.setText(text);
    }

    public void setTextNewUpdateAvailable(int resId) {
        textNewUpdateAvailable.setText(resId);
    }
    
    public ImageView getBackgroundImage() {
        return backgroundImage;
    }
    

    /**
     * The same bitmap becomes both the ImageView content and the inner layout background.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        backgroundImage.setImageBitmap(bitmap);
        innerLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    public void setBackgroundImage(int resId) {
        backgroundImage.setImageResource(resId);
        innerLayout.setBackgroundResource(resId);
    }

    /**
     * Replaces only the field; the given view is not added to the layout, but getIcon and
     * destroyView act on it from then on.
     */
    public void setIcon(ImageView icon) {
        this.icon = icon;
    }
    
    public ImageView getIcon() {
        return icon;
    }
    
    public View getInnerLayout() {
        return innerLayout;
    }

    /**
     * After this, setOnClickListener, setBackgroundImage and destroyView act on the given view,
     * which is not added to the layout here.
     */
    public void setInnerLayout(View innerLayout) {
        this.innerLayout = innerLayout;
    }
}
