package com.ralnolin.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView whose single child is a ViewGroup with a header picture as its first child. At the
 * top, a downward drag stretches the header (at half the finger speed) and release pushes it back.
 * At the bottom, an upward drag pushes the content up elastically (setAllowPullUp), or, with
 * setAllowPageChange(true), is handed to the parent so a paging parent (SlidingChangeScrollView)
 * can turn the page. Scrolling reports an alpha from 0 to 255 for a floating title bar, and views
 * given to addStickyView stay pinned below the title bar once they reach it.
 */
public class PullPushLayout extends ScrollView {

	/**
	 * 头部图片拉伸和滚动的监听
	 */
	public interface OnTouchEventMoveListenre {

		/**
		 * 头部图片被推回（变矮）
		 */
		void onSlideUp(int mOriginalHeaderHeight, int mHeaderHeight);

		/**
		 * 头部图片被下拉（变高）
		 */
		void onSlideDwon(int mOriginalHeaderHeight, int mHeaderHeight);

		/**
		 * 透明度改变，用于实现浮动标题栏
		 */
		void onSlide(int alpha);
	}

	/**
	 * Told when the sticky views become pinned (true) or leave the pinned place (false).
	 */
	public interface OnShowShadowDrawable {
		void onShow(boolean isShow);
	}

	private static final float MAX_ALPHA = 255f;
	private static final float MOVE_FACTOR = 0.5f; // 阻力系数
	private static final long BACK_DURATION = 200;

	private OnTouchEventMoveListenre mOnTouchEventMoveListenre;
	private OnShowShadowDrawable mOnShowShadowDrawable;

	// Scroll distance at which the title bar is fully opaque is range - rangePercent.
	private int range;
	// Height of the title bar over the top edge; sticky views pin right below it.
	private int rangePercent;
	private List<View> stickyViews = new ArrayList<View>();
	private boolean isShowShadow;

	private boolean isAllowPullUp = true;
	private boolean isAllowPageChange;

	private int mTouchSlop;
	private float mDownY;
	private float mLastY;
	// A child asked to keep the current gesture (requestDisallowInterceptTouchEvent).
	private boolean isChildDisallow;

	private View mHeaderView;
	private int mOriginalHeaderHeight;
	private int mHeaderLayoutHeight;
	private float mPullOffset;
	private boolean isPulling;

	private float mPushOffset;
	private boolean isPushing;

	private ValueAnimator mBackAnimator;

	public PullPushLayout(Context context) {
		super(context);
		init(context);
	}

	public PullPushLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullPushLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setVerticalScrollBarEnabled(false);
	}

	public void setOnTouchEventMoveListenre(OnTouchEventMoveListenre l) {
		mOnTouchEventMoveListenre = l;
	}

	public void setOnShowShadowDrawable(OnShowShadowDrawable l) {
		mOnShowShadowDrawable = l;
	}

	/**
	 * Height of the header area in px; with setRangePercent it sets where the title bar becomes
	 * fully opaque.
	 */
	public void setRange(int range) {
		this.range = range;
	}

	/**
	 * Height in px of the title bar that covers the top of this layout.
	 */
	public void setRangePercent(int rangePercent) {
		this.rangePercent = rangePercent;
		updateStickyViews();
	}

	/**
	 * Pins the view (a descendant of this layout) below the title bar once scrolling brings it
	 * there. A view outside this layout is ignored.
	 */
	public void addStickyView(View view) {
		if (view != null && !stickyViews.contains(view)) {
			stickyViews.add(view);
			updateStickyViews();
		}
	}

	/**
	 * Whether an upward drag at the bottom pushes the content up elastically. On by default.
	 */
	public void setAllowPullUp(boolean isAllow) {
		isAllowPullUp = isAllow;
	}

	/**
	 * Whether an upward drag at the bottom goes to the parent, to turn to the next page.
	 */
	public void setAllowPageChange(boolean isAllow) {
		isAllowPageChange = isAllow;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		isChildDisallow = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mBackAnimator != null && mBackAnimator.isRunning()) {
				mBackAnimator.end();
			}
			isChildDisallow = false;
			mDownY = ev.getY();
			mLastY = mDownY;
			// The gesture stays here until this layout decides to give it to the parent.
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getY();
			float dy = y - mLastY;
			mLastY = y;
			if (isPulling) {
				pullHeader(dy);
				return true;
			}
			if (isPushing) {
				pushContent(dy);
				return true;
			}
			if (isChildDisallow) {
				break;
			}
			if (getScrollY() == 0 && dy > 0 && y - mDownY > mTouchSlop && findHeader() != null) {
				// 顶部下拉：拉伸头部图片
				cancelChildren(ev);
				isPulling = true;
				mHeaderView = findHeader();
				mOriginalHeaderHeight = mHeaderView.getHeight();
				mHeaderLayoutHeight = mHeaderView.getLayoutParams().height;
				mPullOffset = 0;
				pullHeader(dy);
				return true;
			}
			if (getChildCount() > 0 && !canScrollVertically(1) && dy < 0 && mDownY - y > mTouchSlop) {
				// 底部上拉
				if (isAllowPageChange) {
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(false);
					}
				} else if (isAllowPullUp) {
					cancelChildren(ev);
					isPushing = true;
					mPushOffset = 0;
					pushContent(dy);
					return true;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isPulling) {
				backHeader();
				return true;
			}
			if (isPushing) {
				backContent();
				return true;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** The header is the first child of this layout's single child. */
	private View findHeader() {
		View content = getChildAt(0);
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
			return ((ViewGroup) content).getChildAt(0);
		}
		return null;
	}

	/** Children that already saw the DOWN get a CANCEL, so no click fires after a pull. */
	private void cancelChildren(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private void pullHeader(float dy) {
		mPullOffset += dy * MOVE_FACTOR;
		if (mPullOffset <= 0) {
			// Pushed all the way back: the gesture ends as a pull.
			mPullOffset = 0;
			setHeaderHeight(0);
			restoreHeader();
			if (mOnTouchEventMoveListenre != null) {
				mOnTouchEventMoveListenre.onSlideUp(mOriginalHeaderHeight, mOriginalHeaderHeight);
			}
			return;
		}
		int height = setHeaderHeight((int) mPullOffset);
		if (mOnTouchEventMoveListenre != null) {
			if (dy > 0) {
				mOnTouchEventMoveListenre.onSlideDwon(mOriginalHeaderHeight, height);
			} else if (dy < 0) {
				mOnTouchEventMoveListenre.onSlideUp(mOriginalHeaderHeight, height);
			}
		}
	}

	private int setHeaderHeight(int extra) {
		int height = mOriginalHeaderHeight + extra;
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
		return height;
	}

	private void restoreHeader() {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = mHeaderLayoutHeight;
		mHeaderView.setLayoutParams(lp);
		isPulling = false;
	}

	/** 松手后头部图片回弹 */
	private void backHeader() {
		mBackAnimator = ValueAnimator.ofFloat(mPullOffset, 0);
		mBackAnimator.setDuration(BACK_DURATION);
		mBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPullOffset = (Float) animation.getAnimatedValue();
				int height = setHeaderHeight((int) mPullOffset);
				if (mOnTouchEventMoveListenre != null) {
					mOnTouchEventMoveListenre.onSlideUp(mOriginalHeaderHeight, height);
				}
			}
		});
		mBackAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mPullOffset = 0;
				restoreHeader();
			}
		});
		mBackAnimator.start();
	}

	private void pushContent(float dy) {
		mPushOffset += dy * MOVE_FACTOR;
		if (mPushOffset > 0) {
			mPushOffset = 0;
		}
		getChildAt(0).setTranslationY(mPushOffset);
		if (mPushOffset == 0) {
			isPushing = false;
		}
	}

	/** 松手后内容回弹 */
	private void backContent() {
		final View content = getChildAt(0);
		mBackAnimator = ValueAnimator.ofFloat(mPushOffset, 0);
		mBackAnimator.setDuration(BACK_DURATION);
		mBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				content.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
		mBackAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				content.setTranslationY(0);
				mPushOffset = 0;
				isPushing = false;
			}
		});
		mBackAnimator.start();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnTouchEventMoveListenre != null) {
			// Example: range 154dp and title bar 44dp give full opacity 110dp down.
			int span = range - rangePercent;
			float scale;
			if (span > 0) {
				scale = (float) t / span;
			} else {
				scale = t > 0 ? 1 : 0;
			}
			if (scale > 1) {
				scale = 1;
			} else if (scale < 0) {
				scale = 0;
			}
			mOnTouchEventMoveListenre.onSlide((int) (scale * MAX_ALPHA));
		}
		updateStickyViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateStickyViews();
	}

	private void updateStickyViews() {
		// Before the first layout every top reads 0.
		if (stickyViews.isEmpty() || !ViewCompat.isLaidOut(this)) {
			return;
		}
		boolean show = false;
		int stickTop = getScrollY() + rangePercent;
		for (View v : stickyViews) {
			int top = getTopInContent(v);
			if (top < 0) {
				continue;
			}
			if (top < stickTop) {
				v.setTranslationY(stickTop - top);
				// Drawn above the siblings that scroll under it.
				ViewCompat.setTranslationZ(v, 1);
				show = true;
			} else {
				v.setTranslationY(0);
				ViewCompat.setTranslationZ(v, 0);
			}
		}
		if (show != isShowShadow) {
			isShowShadow = show;
			if (mOnShowShadowDrawable != null) {
				mOnShowShadowDrawable.onShow(show);
			}
		}
	}

	/** Top of the view in this layout's content, without translation; -1 if not inside it. */
	private int getTopInContent(View v) {
		int top = 0;
		View view = v;
		while (view != null && view != this) {
			top += view.getTop();
			ViewParent p = view.getParent();
			if (p == this) {
				return top;
			}
			view = p instanceof View ? (View) p : null;
		}
		return -1;
	}
}
