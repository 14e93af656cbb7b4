/*
 * Shrinks a TextView's text size one pixel at a time until its text fits on one line in the width
 * left after padding, recomputed whenever the view's size changes.
 */
package com.beldero.elseplatform.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until its text fits its width on one line.
 */
public class FontFitTextView extends TextView {

	/**
	 * Lower bound in pixels; the loop stops once the size no longer exceeds it, even if the text
	 * still doesn't fit.
	 */
	private static final float MIN_TEXT_SIZE = 8;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		refitText(width);
	}

	private void refitText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Skips a width of zero or less, which leaves no room to fit anything.
		if (available <= 0) {
			return;
		}
		// A copy, so measuring at trial sizes doesn't change the view's own paint.
		Paint paint = new Paint(getPaint());
		float size = getTextSize();
		String text = getText().toString();
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Set in pixels because getTextSize returns pixels; for example, 20px text that first fits
		// at 16px is set to 16px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
