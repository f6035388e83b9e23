/*
 * Shows two full-height pages stacked vertically and snaps between them: page one is a
 * PullPushLayout, page two is a content view, and both are children of one LinearLayout. onMeasure
 * sizes both pages to mScreenHeight once. When the finger lifts, onTouchEvent snaps to scroll
 * offset 0 or mScreenHeight using a 60dp threshold. dispatchTouchEvent swallows mostly horizontal
 * drags. ispageOne records the current page, and openMenu, closeMenu and toggleMenu switch pages
 * in code, each notifying the OnPageChangeListener.
 */
package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.control.tool.DisplayUtil;

public class SlidingChangeScrollView extends ScrollView {
	/**
	 * Distance a drag must cover, in pixels, before release moves to the other page.
	 */
	private int mSlidingOffset;

	private PullPushLayout wrapperMenu;

	private View wrapperContent;

	private boolean isSetted = false;

	/**
	 * Height of each page; scroll offset 0 shows page one and this value shows page two.
	 */
	private int mScreenHeight;

	private GestureDetector mGestureDetector;
	private float start_X;
	private float start_Y;
	/**
	 * True while page one is showing; onLayout, onTouchEvent and the menu methods read and update
	 * it.
	 */
	private boolean ispageOne = true;

	public interface OnPageChangeListener {
		void onChange(boolean isOnepage);
	}

	private OnPageChangeListener onPageChangeListener;

	public SlidingChangeScrollView(Context context) {
		this(context, null);
	}

	public SlidingChangeScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingChangeScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// With a known status bar height, the page is the screen height minus 94dp and the status
		// bar; otherwise 119dp is subtracted instead.
		if (RalnolinApplication.getStatusHeight() != 0) {
			mScreenHeight = outMetrics.heightPixels
					- DisplayUtil.dip2px(context, 94)
					- RalnolinApplication.getStatusHeight();
		} else {
			mScreenHeight = outMetrics.heightPixels
					- DisplayUtil.dip2px(context, 119);
		}

		mSlidingOffset = DisplayUtil.dip2px(context, 60);

		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isResult = true;
		try {
			// Evaluated as (super && detector) || detector, so the result follows whether the
			// detector saw a mostly vertical scroll; if anything throws, isResult stays true and
			// the event is intercepted.
			isResult = super.onInterceptTouchEvent(ev)
					&& mGestureDetector.onTouchEvent(ev)
					|| mGestureDetector.onTouchEvent(ev);
		} catch (Exception e) {
		}
		return isResult;
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Reports a scroll only when vertical movement outweighs horizontal, which is what
			// makes the detector return true.
			return Math.abs(distanceY) > Math.abs(distanceX);

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs on the first measure only. It requires a LinearLayout as the single child, with a
		// PullPushLayout first and a content view second, or the casts fail.
		if (!isSetted) {
			LinearLayout wrapper = (LinearLayout) getChildAt(0);
			wrapperMenu = (PullPushLayout) wrapper.getChildAt(0);
			wrapperContent = wrapper.getChildAt(1);

			wrapperMenu.getLayoutParams().height = mScreenHeight;
			wrapperContent.getLayoutParams().height = mScreenHeight;
			isSetted = true;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// After a layout change, returns to the offset of the current page so a resize does
			// not leave the view between pages.
			this.scrollTo(0, ispageOne ? 0 : mScreenHeight);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean result;
		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Start coordinates are reset to 0 so the first move of each gesture records the new
			// start point.
			start_X = 0;
			start_Y = 0;
			result = super.dispatchTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			float now_Y = ev.getY();
			float now_X = ev.getX();
			if (start_X == 0 && start_Y == 0) {
				start_X = now_X;
				start_Y = now_Y;
			}

			// Horizontal travel that exceeds vertical travel by more than 50px is consumed without
			// dispatching to this view or its children; e.g. dx 80 and dy 20 gives 20 + 50 < 80,
			// so the move is swallowed.
			if (Math.abs(now_Y - start_Y) + 50 < Math.abs(now_X - start_X)) {
				result = true;
			} else {
				result = super.dispatchTouchEvent(ev);
			}
			break;

		default:
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isResult = true;
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			// On release, the scroll offset decides the page; e.g. if 60dp is 180px, releasing
			// page one at scrollY 150 snaps back and at 200 moves to page two.
			int scrollY = this.getScrollY();
			if (ispageOne) {
				if (scrollY <= mSlidingOffset) {
					this.smoothScrollTo(0, 0);
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(true);
					}
				} else {
					this.smoothScrollTo(0, mScreenHeight);
					this.setFocusable(false);
					ispageOne = false;
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(false);
					}
				}
			} else {
				// On page two, the pull distance is measured up from page two's top; pulling at
				// least mSlidingOffset returns to page one.
				int scrollpadding = mScreenHeight - scrollY;
				if (scrollpadding >= mSlidingOffset) {
					this.smoothScrollTo(0, 0);
					ispageOne = true;
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(true);
					}
				} else {
					this.smoothScrollTo(0, mScreenHeight);
					if (onPageChangeListener != null) {
						onPageChangeListener.onChange(false);
					}
				}
			}
			// Lifting the finger is handled only here and never passed to ScrollView, so the snap
			// scroll replaces any fling.
			break;
		default:
			isResult = super.onTouchEvent(ev);
		}

		return isResult;
	}

	/**
	 * 关闭首页菜单
	 */

	public void closeMenu() {
		// Does nothing if page one is already showing, so the listener fires only on a real
		// change.
		if (!ispageOne) {
			this.smoothScrollTo(0, 0);
			ispageOne = true;
			if (onPageChangeListener != null) {
				onPageChangeListener.onChange(true);
			}
		}

	}

	/**
	 * 打开首页菜单
	 */

	public void openMenu() {
		if (ispageOne) {
			this.smoothScrollTo(0, mScreenHeight);
			ispageOne = false;
			if (onPageChangeListener != null) {
				onPageChangeListener.onChange(false);
			}
		}

	}

	/**
	 * 切换menu 打开/关闭
	 */

	public void toggleMenu() {
		if (ispageOne) {
			openMenu();

		} else {
			closeMenu();
		}

	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}
}
