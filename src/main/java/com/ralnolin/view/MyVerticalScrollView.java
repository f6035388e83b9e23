package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll offset to a listener. With setAllowChangePage(true) it sits
 * inside a paging parent (the second page of SlidingChangeScrollView): it keeps the gesture while
 * it can scroll, and hands a downward drag at its top to the parent so the parent can go back to
 * the first page.
 */
public class MyVerticalScrollView extends ScrollView {

	/**
	 * 滚动监听
	 */
	public interface MyOnScrollChangeListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private MyOnScrollChangeListener mOnScrollChangeListener;
	private boolean isAllowChangePage;
	private int mTouchSlop;
	private float mDownY;

	public MyVerticalScrollView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MyVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMyOnScrollChangeListener(MyOnScrollChangeListener l) {
		mOnScrollChangeListener = l;
	}

	/**
	 * While true, a downward drag that starts with the content at its top goes to the parent.
	 * While false this is a plain ScrollView and the parent's interception is left alone.
	 */
	public void setAllowChangePage(boolean isAllow) {
		isAllowChangePage = isAllow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (isAllowChangePage && parent != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				// 先由自己处理滑动
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				// At the top and pulled down past the slop: the parent may take the gesture.
				if (getScrollY() == 0 && dy > mTouchSlop) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
