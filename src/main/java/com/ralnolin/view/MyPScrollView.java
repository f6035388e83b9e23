/*
 * A ScrollView meant to sit inside another scrollable parent, telling that parent on each touch
 * event whether it may intercept. It does this only after setAllowScroll(true). By default it asks
 * the parent not to intercept. It releases the parent only during a drag that has moved downward
 * past the touch slop while this view is scrolled to its top. If no parent is given through
 * setParentScrollView, the gesture is still tracked but no request is sent.
 */
package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class MyPScrollView extends ScrollView {

	private int mTouchSlop;
	private boolean mDragging = false;
	private float mLastMotionY;
	private float mStartMotionY;

	private ViewGroup mParentScrollView;
	private boolean mDisallow;

	public MyPScrollView(Context context) {
		super(context);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyPScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyPScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyPScrollView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * False by default, so touch events go straight to ScrollView with no tracking.
	 */
	private boolean isAllowScroll;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (isAllowScroll) {

			mDisallow = true;

			// The check uses the y values stored by earlier events, before this event's own y is
			// recorded. Example: start 100 and last 120 give distY = -20, which exceeds a slop of
			// 8 and is negative. If the scroll position is 0 and the child's top is 0, the parent
			// may intercept.
			if (mDragging) {
				final float distY = mStartMotionY - mLastMotionY;
				if (Math.abs(distY) > mTouchSlop && distY < 0
						&& getScrollY() == 0) {
					final View childView = getChildAt(0);
					if (null != childView && childView.getTop() == 0) {
						// child is not scrollable, allows its parent to
						// capture the touch event
						mDisallow = false;
					}
				}
			}

			switch (ev.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mLastMotionY = ev.getY();
				mStartMotionY = ev.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				mLastMotionY = ev.getY();
				if (!mDragging) {
					mDragging = true;
				}
				break;

			case MotionEvent.ACTION_UP:
			// The drag flag is cleared at the end of the gesture. mDisallow is recomputed at the
			// start of the next event.
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
			}

			if (null != mParentScrollView) {
				// All we need to do is to tell our parent if we can not
				// scroll, parent will control whether it will be scrolled
				System.out.println("InterceptTouch ::= " + mDisallow);
				mParentScrollView.requestDisallowInterceptTouchEvent(mDisallow);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public void setParentScrollView(ViewGroup parentScrollView) {
		mParentScrollView = parentScrollView;
	}
	
	public void setAllowScroll(boolean isAllowScroll) {
		this.isAllowScroll = isAllowScroll;
	}
	
}
