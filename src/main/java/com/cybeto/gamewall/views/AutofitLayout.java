/*
 * A frame layout that gives every child it receives an autofit helper, so each child's text size
 * is adjusted to fit. The enabled flag, minimum text size and precision are read once at
 * construction and applied to each helper as its child is added. Each helper is then kept in a
 * weak map keyed by its child.
 */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybeto.gamewall.R;

import java.util.WeakHashMap;

public class AutofitLayout extends FrameLayout {

    /**
     * Weak keys let an entry go once its child view is no longer referenced elsewhere, while the
     * map keeps each helper alive for as long as its view.
     */
    private WeakHashMap<View, AutofitHelper> helpers = new WeakHashMap<>();

    private boolean enabled;
    private float minTextSize;
    private float precision;

    public AutofitLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Get the XML attributes
        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
            enabled = array.getBoolean(R.styleable.AutofitTextView_bee7_sizeToFit, true);
            // A value of -1 marks the size or precision as unset, because addView applies these
            // only when they are positive.
            minTextSize = array.getDimensionPixelSize(R.styleable.AutofitTextView_bee7_minTextSize, -1);
            precision = array.getFloat(R.styleable.AutofitTextView_bee7_precision, -1);
            array.recycle();
        } else {
            enabled = true;
            minTextSize = -1;
            precision = -1;
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every child must be a TextView, since any other view makes this cast throw
        // ClassCastException after super.addView has already added it.
        TextView appNameView = (TextView) child;
        AutofitHelper helper = AutofitHelper.create(appNameView).setEnabled(enabled);
        if (precision > 0) {
            helper.setPrecision(precision);
        }
        if (minTextSize > 0) {
            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
        helpers.put(appNameView, helper);
    }
}
