package com.ralnolin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that turns its own pages on a timer once startAutoScroll is called: every interval it
 * moves to the next page, and from the last page back to the first. A finger on the pager holds
 * the timer until it is lifted, and the timer also rests while the pager is off the window. Each
 * automatic page turn lasts the pager's usual settle time times the scroll factor, so it glides
 * instead of snapping; swipes by hand keep the normal speed.
 */
public class AutoScrollViewPager extends ViewPager {

	private static final int MSG_SCROLL = 0;

	private long interval;
	private boolean isAutoScroll = false;
	private boolean isStoppedByTouch = false;
	private double scrollFactor = 1;
	private DurationScroller scroller;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SCROLL && isAutoScroll) {
				scrollOnce();
				sendScrollMessage();
			}
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setViewPagerScroller();
	}

	/**
	 * Starts (or restarts) turning pages; the first turn comes one interval from now.
	 * 
	 * @param delayTimeInMills
	 *            time between page turns
	 */
	public void startAutoScroll(int delayTimeInMills) {
		interval = delayTimeInMills;
		isAutoScroll = true;
		sendScrollMessage();
	}

	/**
	 * Makes automatic page turns this many times slower than the pager's own settle animation.
	 */
	public void setScrollFactgor(double factor) {
		scrollFactor = factor;
	}

	private void sendScrollMessage() {
		handler.removeMessages(MSG_SCROLL);
		handler.sendEmptyMessageDelayed(MSG_SCROLL, interval);
	}

	/**
	 * Goes to the next page; with fewer than two pages there is nowhere to go.
	 */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			next = 0;
		}
		if (scroller != null) {
			scroller.factor = scrollFactor;
		}
		setCurrentItem(next, true);
		if (scroller != null) {
			scroller.factor = 1;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (isAutoScroll) {
				isStoppedByTouch = true;
				handler.removeMessages(MSG_SCROLL);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (isStoppedByTouch) {
				isStoppedByTouch = false;
				if (isAutoScroll) {
					sendScrollMessage();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isAutoScroll) {
			sendScrollMessage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(MSG_SCROLL);
		super.onDetachedFromWindow();
	}

	/**
	 * Swaps the pager's private scroller for one whose durations can be stretched. When the field
	 * cannot be reached the pager keeps its own scroller and the factor has no effect.
	 */
	private void setViewPagerScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			scroller = new DurationScroller(getContext(),
					(Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			scroller = null;
		}
	}

	private static class DurationScroller extends Scroller {

		private double factor = 1;

		DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
