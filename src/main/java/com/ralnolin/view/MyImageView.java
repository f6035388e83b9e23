package com.ralnolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for list rows whose images are loaded and recycled by the image loader. A row can
 * still be drawn after its bitmap was recycled; that draw throws, and the exception is dropped so
 * the frame is simply skipped instead of crashing the list.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			// "trying to use a recycled bitmap": nothing to draw this time.
		}
	}
}
