/*
 * Stand-in for the Bee7 game wall's text fitter: keeps a TextView's text on its width and its max
 * lines by shrinking the text size, measured with the view's own paint, from the size the view had
 * when the helper was made down to at most the min size, in steps of the precision. It fits again
 * whenever the text or the view's size changes.
 */
package com.cybeto.gamewall.views;

import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * create wires fit to text changes and to width changes, then enables it; fit steps the size down
 * from maxTextSize by precision in px (0.5 when precision is not positive) until fits passes,
 * floored at minTextSize, so 14 px with precision 0.5 tries 14, 13.5, 13 and so on; fitting keeps
 * fit from running again while it sets the size.
 */
public class AutofitHelper {

	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8;
	private static final float DEFAULT_PRECISION = 0.5f;

	private final TextView textView;
	private final TextPaint paint = new TextPaint();
	private final float maxTextSize;
	private float minTextSize;
	private float precision = DEFAULT_PRECISION;
	private boolean enabled;
	private boolean fitting;

	private AutofitHelper(TextView textView) {
		this.textView = textView;
		maxTextSize = textView.getTextSize();
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
				textView.getResources().getDisplayMetrics());
	}

	public static AutofitHelper create(TextView textView) {
		final AutofitHelper helper = new AutofitHelper(textView);
		textView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				helper.fit();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft) {
					helper.fit();
				}
			}
		});
		helper.enabled = true;
		helper.fit();
		return helper;
	}

	public AutofitHelper setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				fit();
			} else {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			}
		}
		return this;
	}

	public AutofitHelper setPrecision(float precision) {
		this.precision = precision;
		fit();
		return this;
	}

	public AutofitHelper setMinTextSize(int unit, float size) {
		minTextSize = TypedValue.applyDimension(unit, size, textView.getResources().getDisplayMetrics());
		fit();
		return this;
	}

	private void fit() {
		if (!enabled || fitting) {
			return;
		}
		int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
		if (width <= 0) {
			return;
		}
		CharSequence text = textView.getText();
		if (textView.getTransformationMethod() != null) {
			text = textView.getTransformationMethod().getTransformation(text, textView);
		}
		int maxLines = textView.getMaxLines();
		float size = maxTextSize;
		while (size > minTextSize && !fits(text, size, width, maxLines)) {
			size -= precision > 0 ? precision : DEFAULT_PRECISION;
		}
		size = Math.max(size, minTextSize);
		fitting = true;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		fitting = false;
	}

	private boolean fits(CharSequence text, float size, int width, int maxLines) {
		paint.set(textView.getPaint());
		paint.setTextSize(size);
		if (maxLines == 1) {
			return paint.measureText(text, 0, text.length()) <= width;
		}
		if (maxLines <= 0) {
			maxLines = Integer.MAX_VALUE;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
		return layout.getLineCount() <= maxLines;
	}
}
