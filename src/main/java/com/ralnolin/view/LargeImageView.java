package com.ralnolin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView for a tall picture drawn at full width, such as a long service description image.
 * One bitmap taller than the GPU texture limit would not be drawn, so a loaded bitmap is cut
 * into strips and drawn strip under strip; no strip is drawn higher than the piece height set with
 * setWH. Placeholders and other drawables are drawn as by a plain ImageView.
 * <p>
 * Sizes: setBitmapWH gives the picture's own size, setMinScale the view pixels per picture pixel.
 * The loaded bitmap may be smaller than the picture (the image loader can sample it down); it is
 * mapped onto the picture's size first. Example: a 750x1500 picture on a 1080 px screen has scale
 * 1.44 and is 2160 px high; with pieces of 1080x1080 it is drawn as two strips of 1080 px.
 */
public class LargeImageView extends ImageView {

	private int pieceWidth;
	private int pieceHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private float minScale;

	private List<Bitmap> strips = new ArrayList<Bitmap>();
	/** View pixels per pixel of the loaded bitmap. */
	private float drawScale;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect dst = new Rect();

	public LargeImageView(Context context) {
		super(context);
	}

	/**
	 * The size of one drawn piece in view pixels; the height is the most one strip may cover.
	 */
	public void setWH(int width, int height) {
		pieceWidth = width;
		pieceHeight = height;
	}

	/**
	 * The picture's own size in pixels.
	 */
	public void setBitmapWH(int width, int height) {
		bitmapWidth = width;
		bitmapHeight = height;
	}

	/**
	 * View pixels per picture pixel.
	 */
	public void setMinScale(float scale) {
		minScale = scale;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor can get here before the fields are set.
		if (strips == null) {
			return;
		}
		strips.clear();
		if (drawable instanceof BitmapDrawable) {
			cutStrips(((BitmapDrawable) drawable).getBitmap());
		}
		invalidate();
	}

	/**
	 * Cuts the bitmap into strips that each cover at most pieceHeight view pixels. A bitmap that
	 * fits in one piece is left to the plain ImageView drawing.
	 */
	private void cutStrips(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0) {
			return;
		}
		// Loaded bitmap pixels per picture pixel, 1 when the picture's size is unknown.
		float sample = bitmapWidth > 0 ? (float) bitmap.getWidth() / bitmapWidth : 1f;
		float scale = minScale;
		if (scale <= 0) {
			int width = pieceWidth > 0 ? pieceWidth : getResources().getDisplayMetrics().widthPixels;
			scale = (float) width / (bitmapWidth > 0 ? bitmapWidth : bitmap.getWidth());
		}
		drawScale = scale / sample;
		int viewHeight = (int) (bitmap.getHeight() * drawScale);
		if (pieceHeight <= 0 || viewHeight <= pieceHeight) {
			return;
		}
		int stripHeight = Math.max(1, (int) (pieceHeight / drawScale));
		for (int top = 0; top < bitmap.getHeight(); top += stripHeight) {
			int h = Math.min(stripHeight, bitmap.getHeight() - top);
			strips.add(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), h));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strips.isEmpty()) {
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				// A recycled bitmap: nothing to draw this time.
			}
			return;
		}
		// The strips fill the view's width; each one is as high as its share of the picture.
		float xScale = (float) getWidth() / strips.get(0).getWidth();
		float top = 0;
		for (Bitmap strip : strips) {
			if (strip.isRecycled()) {
				continue;
			}
			float bottom = top + strip.getHeight() * drawScale;
			dst.set(0, Math.round(top), Math.round(strip.getWidth() * xScale), Math.round(bottom));
			canvas.drawBitmap(strip, null, dst, paint);
			top = bottom;
		}
	}
}
