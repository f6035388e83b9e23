/*
 * Zoomable image view. mBaseMatrix fits the drawable into the view, mSuppMatrix collects pinch,
 * double-tap and drag, and applyMatrix first corrects mSuppMatrix with checkBounds and then sets
 * base followed by supp as the image matrix. Scale limits are read from mSuppMatrix, so 1 means
 * the fitted size. A new drawable or view size rebuilds the base and drops any zoom.
 * canScrollHorizontally exposes the pan room to a parent pager.
 */
package com.ralnolin.view.simpletouchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 可缩放的图片: the image is fitted to the view and centred; a pinch zooms it between 1x and 3x, a
 * double tap toggles 2x at the tapped point and 1x, and a drag pans a zoomed image (never past its
 * edges). A single tap on the image calls OnPhotoTapListener.onPhotoTap with the tap's place as a
 * fraction (0..1) of the shown image's width and height; a long press performs the long click.
 */
public class MyPhotoView extends ImageView {

	/**
	 * Relative to the fitted size in mBaseMatrix, not to bitmap pixels.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix mBaseMatrix = new Matrix(); // 适应控件并居中
	private final Matrix mSuppMatrix = new Matrix(); // 用户的缩放和平移
	/**
	 * Scratch matrix rebuilt by both applyMatrix and getDisplayRect.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * getDisplayRect returns this same object each time, so a caller must not keep it across
	 * calls.
	 */
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private PhotoViewAttacher.OnPhotoTapListener mPhotoTapListener;

	private int mTouchSlop;
	private float mLastX;
	private float mLastY;
	private boolean isDragging;

	public MyPhotoView(Context context) {
		super(context);
		init(context);
	}

	public MyPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						if (scale * factor > MAX_SCALE) {
							factor = MAX_SCALE / scale;
						} else if (scale * factor < MIN_SCALE) {
							factor = MIN_SCALE / scale;
						}
						mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = getDisplayRect();
				// Taps on the empty bands beside a fitted image fall outside rect and are not
				// reported.
				if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					// For example, rect.left 0, width 400 and a tap at x 100 give 0.25.
					mPhotoTapListener.onPhotoTap(MyPhotoView.this, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
					return true;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Below 2, the factor reaches exactly 2 around the tap (1.5 gives 1.333). At 2 or
				// more, including a pinch to 3, the reset returns to the fitted, centred image.
				if (getScale() < DOUBLE_TAP_SCALE) {
					float factor = DOUBLE_TAP_SCALE / getScale();
					mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
				} else {
					mSuppMatrix.reset();
				}
				applyMatrix();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * Every call is ignored; init set MATRIX through super.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		// Always MATRIX: the zoom lives in the image matrix.
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBaseMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	/** Fits the drawable into the view, centred, and drops any zoom. */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// The ImageView constructor can set a drawable before this class's fields are assigned;
		// then this returns, and onSizeChanged fits the image later.
		if (d == null || mSuppMatrix == null) {
			return;
		}
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		mBaseMatrix.reset();
		// An unlaid-out view or a drawable without intrinsic size leaves the base as identity.
		if (viewWidth > 0 && viewHeight > 0 && dw > 0 && dh > 0) {
			// CENTER keeps the aspect ratio and centres. For example, 2000x1000 in a 1000x1000
			// view scales by 0.5 to 1000x500 at y 250.
			mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, viewWidth, viewHeight),
					Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		applyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// mSuppMatrix only gets equal-factor scales, translations and resets, so MSCALE_X is the
		// zoom.
		return mValues[Matrix.MSCALE_X];
	}

	private void applyMatrix() {
		// Runs before the matrix is set, so an out-of-bounds image is never drawn.
		checkBounds();
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}

	/** The shown image's rectangle in view coordinates, or null without a drawable. */
	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		// Rebuilt here, not read from the last set matrix, because checkBounds calls this before
		// applyMatrix has combined the new supp.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/** Keeps a small side centred and a large side covering the view. */
	private void checkBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float deltaX = 0;
		float deltaY = 0;
		// A side no larger than the view is centred. For example, a 500 px tall image in a 1000 px
		// view moves so its top is at 250.
		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		// Added to mSuppMatrix, so the correction persists into later gestures.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		// A zoomed image pans before the pager may turn the page.
		if (direction < 0) {
			// The 0.5 px margin keeps float rounding on an image flush with the edge from counting
			// as room to pan.
			return rect.left < -0.5f;
		}
		return rect.right > getWidth() - getPaddingLeft() - getPaddingRight() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a drawable, plain ImageView handling such as clicks applies.
		if (getDrawable() == null) {
			return super.onTouchEvent(ev);
		}
		// Both detectors see every event, and the scale detector goes first so isInProgress is
		// current for this MOVE.
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			isDragging = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 双指缩放时不让父控件翻页
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps a parent such as a pager from taking the pinch as a page swipe.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a one-finger move outside a pinch pans. Otherwise the last position is still
			// tracked, so a later drag has no jump.
			if (ev.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				float dx = ev.getX() - mLastX;
				float dy = ev.getY() - mLastY;
				if (!isDragging) {
					// Measured from the DOWN point. For example, with a 16 px slop, a move of 10,
					// 10 is 14.1 px and is not yet a drag.
					isDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
				}
				if (isDragging) {
					// checkBounds in applyMatrix undoes any move past the edges, so a fitted image
					// at 1x does not move.
					mSuppMatrix.postTranslate(dx, dy);
					applyMatrix();
					mLastX = ev.getX();
					mLastY = ev.getY();
				}
			} else {
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on screen continues the drag from where it is.
			int index = ev.getActionIndex() == 0 ? 1 : 0;
			mLastX = ev.getX(index);
			mLastY = ev.getY(index);
			break;
		default:
			break;
		}
		// Returning true keeps the whole gesture here; the long press comes from the gesture
		// detector.
		return true;
	}
}
