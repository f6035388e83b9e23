/*
 * Extends ScrollView so that vertical drags are taken by the scroll view while mostly horizontal
 * drags pass on, and reports scroll progress to two optional listeners. dispatchTouchEvent records
 * the down point and fires onSlide once a drag passes 50 pixels vertically. On release it starts a
 * 300 ms polling loop on the handler, which calls onStop once the scroll position stops changing.
 * onScrollChanged feeds that loop through moveY. While the offset is within range, it also turns
 * the offset into a 0–255 alpha and into up/down calls carrying a tracked header height.
 */
package com.ralnolin.view.pullableview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.ralnolin.control.tool.Util;

/**
 * 可判断 横向或纵向拖动
 */
public class PullableScrollView extends ScrollView implements Pullable {

	private static final float	MAX_ALPHA			= 255f;

	/**
	 * Change in scroll offset since the last in-range scroll event; positive means the view
	 * scrolled further down.
	 */
	private int					deltaTranslationY;
	private int					lastTranslationY;
	/**
	 * Starts at range and loses each in-range delta, so from a fresh start it equals range minus
	 * the last in-range offset, e.g. range 1080, offset 300 gives 780.
	 */
	private int					mHeaderHeight;
	private int					mAlpha				= 0;

	// 事件滑动监听回调
	private OnTouchEventMoveListenre	mOnTouchEventMoveListenre;

	// 标记 顶部标题高度
	private int					range;
	/** 纵向滚动探测 */
	private GestureDetector		mGestureDetector;

	// ////////////////////////以下标记滑动状态/////////////////////////
	/** 事件监听 */
	private OnScrollSlideListener mOnScrollListener;

	// 判断触摸事件
	private float				startY;
	private float				startX;

	// 用于判断滚动是否停止
	private int					lastY				= 0;
	private int					moveY				= 0;
	// 是否接收滚动
	private boolean				isSlide;

	public PullableScrollView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	// 滚动事件监听器
	public static interface OnScrollSlideListener {

		/**
		 * 接收滚动回调
		 */
		public void onSlide();

		public void onStop();
	}

	/**
	 * 头部主题事件监听
	 */
	public static interface OnTouchEventMoveListenre {

		/**
		 * 向下滚动
		 */
		public void onSlideDwon(int range, int height);

		/**
		 * 向上滚动
		 */
		public void onSlideUp(int range, int height);

		/**
		 * 透明度改变 ， 用于实现 浮动导航条
		 */
		public void onSlide(int alpha);
	}

	// 设置滑动事件监听器
	public void setOnTouchEventMoveListenre(OnTouchEventMoveListenre l) {
		this.mOnTouchEventMoveListenre = l;
	}

	public void setOnScrollListener(OnScrollSlideListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	/** 纵向滑动时拦截事件 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// If anything below throws, this default stands and the event is intercepted.
		boolean intercept = true;
		try {
			// Either way, the outcome comes from the gesture detector, which reports true for a
			// step that is more vertical than horizontal.
			if (!(super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev))) {
				intercept = mGestureDetector.onTouchEvent(ev);
			}
		} catch (Exception e) {}
		return intercept;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setVerticalScrollBarEnabled(false);// 不显示右侧滚动条
		initDefult();
	}

	private void initDefult() {
		// Sets the scroll distance over which alpha rises from 0 to 255.
		this.range = Util.getScreenWidth(getContext());
		this.mHeaderHeight = range;
	}

	public void setRange(int range) {
		this.range = range;
		this.mHeaderHeight = range;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			startX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isSlide && mOnScrollListener != null) {
				// Starts the settle check; the handler compares positions every 300 ms.
				handler.sendMessageDelayed(handler.obtainMessage(0), 300);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// For a mostly horizontal move the ScrollView still gets the event, but this method
			// returns early and skips the onSlide check. The +10 biases the test, e.g. dy 20 and
			// dx 40 gives 30 < 40.
			if (Math.abs(ev.getY() - startY + 10) < Math.abs(ev.getX() - startX)) {
				super.dispatchTouchEvent(ev);
				return true;
			}
			// onSlide fires once per gesture; isSlide stays set until the handler sees the scroll
			// settle.
			if (!isSlide && mOnScrollListener != null && Math.abs(ev.getY() - startY) > 50) {
				isSlide = true;
				mOnScrollListener.onSlide();
			}
			break;
		default:
			break;
		}
		try {
			// An exception here is swallowed, and the event is reported as unhandled.
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {}
		return result;
	}

	Handler	handler	= new Handler() {
						public void handleMessage(android.os.Message msg) {
							super.handleMessage(msg);
							if (msg.what == 0) {
								// The scroll counts as settled when moveY hasn't changed since the
								// last poll. For example, after a release at moveY 400 with lastY
								// 0, the first poll reschedules, and the next poll at 400 fires
								// onStop.
								if (lastY == moveY) {
									handler.removeMessages(0);
									if (mOnScrollListener != null) {
										mOnScrollListener.onStop();
									}
									isSlide = false;
								} else {
									handler.sendMessageDelayed(handler.obtainMessage(0), 300);// 发送消息
									lastY = moveY;
								}
							}
						};
					};

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Read by the handler's settle check.
		moveY = t;
		// Past range or at the bottom, alpha is pinned at 255 and delta tracking is skipped, so
		// lastTranslationY keeps its last in-range value.
		if (t > range) {
			if (mOnTouchEventMoveListenre != null) mOnTouchEventMoveListenre.onSlide((int) MAX_ALPHA);
		} else if (canPullUp()) {
			if (mOnTouchEventMoveListenre != null) mOnTouchEventMoveListenre.onSlide((int) MAX_ALPHA);
		} else {
			float scale = animateScroll(t);
			deltaTranslationY = t - lastTranslationY;
			lastTranslationY = t;
			scrollListen(scale);
		}
	}

	private void scrollListen(float scale) {
		mHeaderHeight = mHeaderHeight - deltaTranslationY;
		if (mOnTouchEventMoveListenre != null) {
			// For example, range 1000 and offset 250 give scale 0.25 and alpha 63.
			mAlpha = (int) (scale * MAX_ALPHA);
			// A zero delta calls neither direction callback.
			if (deltaTranslationY < 0) {
				mOnTouchEventMoveListenre.onSlideDwon(range, mHeaderHeight);
			} else if (deltaTranslationY > 0) {
				mOnTouchEventMoveListenre.onSlideUp(range, mHeaderHeight);
			}

			// A header back at full height forces alpha to 0.
			if (mHeaderHeight == range) {
				mAlpha = 0;
			}
			if (mAlpha > (int) MAX_ALPHA) {
				mAlpha = (int) MAX_ALPHA;
			} else if (mAlpha < 0) {
				mAlpha = 0;
			}
			mOnTouchEventMoveListenre.onSlide(mAlpha);
		}
	}

	private float animateScroll(int y) {
		float scale = (float) y / range;
		// The scale is capped so offsets beyond range still give 1.
		scale = scale > 1 ? 1 : scale;
		return scale;
	}

	@Override
	public boolean canPullDown() {
		// True only at the very top.
		if (getScrollY() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean canPullUp() {
		// True at or past the bottom, i.e. scrollY at least the child's height minus the visible
		// height; requires a first child.
		if (getScrollY() >= (getChildAt(0).getHeight() - getMeasuredHeight())) return true;
		else {
			return false;
		}

	}

	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		// Returning 0 stops the ScrollView from auto-scrolling to bring a focused child's
		// rectangle on screen.
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
	}

	// //////////////////////自定义//////////////////////////////////

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Only a step whose vertical distance exceeds its horizontal one counts as handled.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}
}
