/*
 * Clips an ImageView's drawing to the largest circle centred in the view, then lets ImageView draw
 * inside it.
 */
package com.beldero.elseplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle (avatars).
 */
public class RoundedImageView extends ImageView {

	private final Path mCircle = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCircle.reset();
		// The radius is half the shorter side; for example, a 100 by 60 view gives a circle of
		// radius 30 at (50, 30). The path is rebuilt on each draw so it follows size changes.
		mCircle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(mCircle);
		super.onDraw(canvas);
	}
}
