/*
 * Touch handling in dispatchTouchEvent turns vertical finger moves into pullDownY or pullUpY and
 * moves state through changeState, which alone sets the header and footer arrows, progress views
 * and texts. Every offset change goes through onOffsetChanged, which requests a layout and reports
 * the sum; onLayout then shifts the Pullable child by that sum and places the header just above it
 * and the footer just below it. refreshFinish and loadmoreFinish post a Runnable on the Handler
 * that zeroes the offset after the result has been shown. All of this runs on the thread that
 * created the layout, and the shared offset fields are read in layout and written in touch
 * handling.
 */
package com.ralnolin.view.pullableview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

/**
 * 下拉刷新、上拉加载的布局. It adds its own header (above the top edge) and footer (below the
 * bottom edge) around the child that implements Pullable (e.g. PullableScrollView).
 * <p>
 * When the content says canPullDown, a downward drag moves the content and header down at half
 * the finger speed; released at least one header height down, the layout holds the header in
 * view and calls OnRefreshListener.onRefresh. refreshFinish(0) shows success, any other value
 * failure, and the header goes back up after a short pause (at once if it is not in view).
 * Pulling up at the bottom (canPullUp) works the same way with onLoadMore and loadmoreFinish,
 * unless setCanLoadMoer(false). OnRefreshListener.onScroll gets the offset of the content in px
 * (positive pulled down, negative pulled up) whenever it changes.
 */
public class PullToRefreshLayout extends RelativeLayout {

	/**
	 * 刷新、加载的回调
	 */
	public interface OnRefreshListener {
		/** 刷新操作 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 加载操作 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);

		/** 内容被拉动的距离 */
		void onScroll(float slideOffset);
	}

	// refreshFinish / loadmoreFinish: 0 成功，其他 失败
	private static final int SUCCEED = 0;

	private static final int INIT = 0; // 初始状态
	private static final int RELEASE_TO_REFRESH = 1; // 释放刷新
	private static final int REFRESHING = 2; // 正在刷新
	private static final int RELEASE_TO_LOAD = 3; // 释放加载
	private static final int LOADING = 4; // 正在加载
	private static final int DONE = 5; // 操作完毕

	/**
	 * A 40 px finger move shifts the content 20 px.
	 */
	private static final float MOVE_FACTOR = 0.5f; // 阻力系数
	/**
	 * Milliseconds the success or failure text stays before the header or footer goes back.
	 */
	private static final long RESULT_DURATION = 800; // 显示结果的时间

	/**
	 * Only changeState writes this, so the arrows and texts always match it.
	 */
	private int state = INIT;
	private OnRefreshListener mListener;

	/**
	 * pullDownY + pullUpY is the offset that onLayout applies and onScroll reports; the move
	 * handling changes only one of them while the other is 0.
	 */
	private float pullDownY; // 下拉的距离（正）
	private float pullUpY; // 上拉的距离（负）
	/**
	 * Y of the previous event, so each MOVE yields only the step since the last one.
	 */
	private float lastY;
	private boolean isPulling; // 本次手势在拉动布局，内容已收到CANCEL
	private boolean canLoadMore = true;

	private View refreshView;
	private View pullView;
	private View refreshingView;
	private TextView refreshStateTextView;

	private View loadmoreView;
	private View pullUpView;
	private View loadingView;
	private TextView loadStateTextView;

	private String pullToRefreshText;
	private String releaseToRefreshText;
	private String refreshingText;

	/**
	 * Created on the constructing thread's looper. refreshFinish and loadmoreFinish remove a
	 * pending post before posting again, so a second call restarts the pause.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Zeroing pullDownY before onOffsetChanged makes the next layout put the header back above the
	 * top edge, and INIT restores its arrow and text.
	 */
	private Runnable hideRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			pullDownY = 0;
			changeState(INIT);
			onOffsetChanged();
		}
	};

	/**
	 * Same as for the header: the footer drops back below the content and INIT restores its arrow
	 * and text.
	 */
	private Runnable hideLoadRunnable = new Runnable() {
		@Override
		public void run() {
			pullUpY = 0;
			changeState(INIT);
			onOffsetChanged();
		}
	};

	public PullToRefreshLayout(Context context) {
		super(context);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		pullToRefreshText = context.getString(R.string.pull_to_refresh);
		releaseToRefreshText = context.getString(R.string.release_to_refresh);
		refreshingText = context.getString(R.string.refreshing);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as root with attachToRoot false gives the header layout params from its XML
		// without adding it. addView at index 0 then makes it the first child.
		refreshView = inflater.inflate(R.layout.refresh_header, this, false);
		pullView = refreshView.findViewById(R.id.refresh_header_arrow);
		refreshingView = refreshView.findViewById(R.id.refresh_header_progress);
		refreshStateTextView = (TextView) refreshView.findViewById(R.id.refresh_header_text);
		addView(refreshView, 0);

		loadmoreView = inflater.inflate(R.layout.refresh_footer, this, false);
		pullUpView = loadmoreView.findViewById(R.id.refresh_footer_arrow);
		loadingView = loadmoreView.findViewById(R.id.refresh_footer_progress);
		loadStateTextView = (TextView) loadmoreView.findViewById(R.id.refresh_footer_text);
		addView(loadmoreView);

		// Sets both arrows, including the footer's 180° turn, and both texts before any touch.
		changeState(INIT);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 是否允许上拉加载
	 */
	public void setCanLoadMoer(boolean canLoadMore) {
		// With false, the pull-up branch in dispatchTouchEvent is never taken and the footer is
		// hidden.
		this.canLoadMore = canLoadMore;
		loadmoreView.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
	}

	public void setPullToRefreshText(String text) {
		pullToRefreshText = text;
		// Re-applying the current state shows the new text at once if that state uses it.
		changeState(state);
	}

	public void setReleaseToRefreshText(String text) {
		releaseToRefreshText = text;
		changeState(state);
	}

	public void setRefreshingText(String text) {
		refreshingText = text;
		changeState(state);
	}

	/**
	 * 完成刷新
	 *
	 * @param refreshResult 0 成功，其他 失败
	 */
	public void refreshFinish(int refreshResult) {
		mHandler.removeCallbacks(hideRefreshRunnable);
		// pullDownY > 0 means the header is still in view. For example, refreshFinish(1) while
		// refreshing shows the fail text, and the header hides 800 ms later.
		if (pullDownY > 0) {
			changeState(DONE);
			refreshStateTextView.setText(refreshResult == SUCCEED ? R.string.refresh_succeed
					: R.string.refresh_fail);
			mHandler.postDelayed(hideRefreshRunnable, RESULT_DURATION);
		} else if (state == REFRESHING || state == DONE) {
			changeState(INIT);
		}
	}

	/**
	 * 完成加载
	 *
	 * @param loadResult 0 成功，其他 失败
	 */
	public void loadmoreFinish(int loadResult) {
		mHandler.removeCallbacks(hideLoadRunnable);
		// pullUpY < 0 means the footer is in view; it is handled the same way as refreshFinish
		// handles the header.
		if (pullUpY < 0) {
			changeState(DONE);
			loadStateTextView.setText(loadResult == SUCCEED ? R.string.load_succeed
					: R.string.load_fail);
			mHandler.postDelayed(hideLoadRunnable, RESULT_DURATION);
		} else if (state == LOADING || state == DONE) {
			changeState(INIT);
		}
	}

	/**
	 * INIT sets every view of both header and footer. The release, refreshing and loading cases
	 * change only their own arrow, progress view or text, relying on INIT for the rest. DONE hides
	 * all arrows and progress views and leaves the text for the finish methods to set.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			pullView.setVisibility(View.VISIBLE);
			pullView.setRotation(0);
			refreshingView.setVisibility(View.GONE);
			refreshStateTextView.setText(pullToRefreshText);
			pullUpView.setVisibility(View.VISIBLE);
			// The footer arrow points up.
			pullUpView.setRotation(180);
			loadingView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			pullView.setRotation(180);
			refreshStateTextView.setText(releaseToRefreshText);
			break;
		case REFRESHING:
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshStateTextView.setText(refreshingText);
			break;
		case RELEASE_TO_LOAD:
			// Half a turn back from the 180° that INIT sets, so the arrow flips when release would
			// load.
			pullUpView.setRotation(0);
			loadStateTextView.setText(R.string.release_to_load);
			break;
		case LOADING:
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadStateTextView.setText(R.string.loading);
			break;
		case DONE:
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.GONE);
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/** The child that implements Pullable, or null. */
	private View getPullableView() {
		// Looked up on every touch event and layout: the first child that is neither the header
		// nor the footer and implements Pullable. With none, pulls are ignored.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != refreshView && child != loadmoreView && child instanceof Pullable) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View content = getPullableView();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// isPulling is cleared, so a new pulling gesture sends its content a fresh CANCEL.
			lastY = ev.getY();
			isPulling = false;
			break;
		case MotionEvent.ACTION_MOVE: {
			float dy = ev.getY() - lastY;
			// Updated even when this move is no pull, so a pull that starts later has no jump.
			lastY = ev.getY();
			if (content == null) {
				break;
			}
			Pullable pullable = (Pullable) content;
			// A pull-down already under way continues in either direction. A new one needs a
			// downward move, no pull-up, no loading, and content that says it can be pulled down.
			if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && state != LOADING && pullable.canPullDown())) {
				// Clamped at 0, so dragging back never pushes the header past its rest. For
				// example, pullDownY 10 and dy -30 give -5, which becomes 0.
				pullDownY = Math.max(0, pullDownY + dy * MOVE_FACTOR);
				float refreshDist = refreshView.getMeasuredHeight();
				// Only INIT and RELEASE_TO_REFRESH switch here; while refreshing or done, the
				// header moves without a state change. refreshDist > 0 keeps an unmeasured header
				// from meaning release at once. For example, a 60 px header and a 120 px finger
				// move give pullDownY 60, so RELEASE_TO_REFRESH.
				if (state == INIT || state == RELEASE_TO_REFRESH) {
					changeState(pullDownY >= refreshDist && refreshDist > 0 ? RELEASE_TO_REFRESH : INIT);
				}
				startPulling(ev);
				onOffsetChanged();
				// The move is kept from the content, which has already been sent a CANCEL.
				return true;
			}
			if (canLoadMore && (pullUpY < 0 || (dy < 0 && pullDownY == 0 && state != REFRESHING
					&& pullable.canPullUp()))) {
				// pullUpY is negative, so min clamps it at 0 and -pullUpY is the distance pulled.
				pullUpY = Math.min(0, pullUpY + dy * MOVE_FACTOR);
				float loadmoreDist = loadmoreView.getMeasuredHeight();
				if (state == INIT || state == RELEASE_TO_LOAD) {
					changeState(-pullUpY >= loadmoreDist && loadmoreDist > 0 ? RELEASE_TO_LOAD : INIT);
				}
				startPulling(ev);
				onOffsetChanged();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL
					&& (state == RELEASE_TO_REFRESH || state == RELEASE_TO_LOAD)) {
				// Only a release starts a refresh or load; a cancelled pull goes back.
				changeState(INIT);
			}
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				// 保持头部显示
				pullDownY = refreshView.getMeasuredHeight();
				// The offset snaps to exactly the header height, whatever was pulled. For example,
				// 90 px pulled with a 60 px header goes back to 60.
				onOffsetChanged();
				if (mListener != null) {
					// State and offset are set before the callback, so onRefresh may call
					// refreshFinish straight away.
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				pullUpY = -loadmoreView.getMeasuredHeight();
				onOffsetChanged();
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else if (state == INIT && (pullDownY != 0 || pullUpY != 0)) {
				pullDownY = 0;
				pullUpY = 0;
				onOffsetChanged();
			} else if (state == REFRESHING && pullDownY > refreshView.getMeasuredHeight()) {
				pullDownY = refreshView.getMeasuredHeight();
				onOffsetChanged();
			} else if (state == LOADING && -pullUpY > loadmoreView.getMeasuredHeight()) {
				pullUpY = -loadmoreView.getMeasuredHeight();
				onOffsetChanged();
			}
			// The content already got a CANCEL for this gesture, so the UP is kept from it.
			if (isPulling) {
				isPulling = false;
				return true;
			}
			break;
		default:
			break;
		}
		// Moves that are not pulls, and every other event, reach the children as usual.
		return super.dispatchTouchEvent(ev);
	}

	/** The content saw the DOWN: it gets a CANCEL once, so it neither scrolls nor clicks. */
	private void startPulling(MotionEvent ev) {
		if (!isPulling) {
			isPulling = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			// super skips this class's dispatchTouchEvent, so the CANCEL does not run the release
			// handling above. The copy from obtain is recycled afterwards.
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
	}

	private void onOffsetChanged() {
		// onLayout applies the new offset.
		requestLayout();
		if (mListener != null) {
			mListener.onScroll(pullDownY + pullUpY);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The cast truncates toward zero. For example, 30.7 becomes 30 and -30.7 becomes -30.
		int offset = (int) (pullDownY + pullUpY);
		View content = getPullableView();
		int contentBottom = b - t;
		if (content != null) {
			// super.onLayout put the content at its rest position, so it is shifted by the offset
			// afterwards.
			content.layout(content.getLeft(), content.getTop() + offset, content.getRight(),
					content.getBottom() + offset);
			// The footer's top follows the moved content. For example, pulling up 50 lifts the
			// footer 50 px into view.
			contentBottom = content.getBottom();
		} else {
			contentBottom += offset;
		}
		// The header's bottom sits at the offset. At rest its top is negative and it is off
		// screen. With a 60 px pull and a 60 px header, it fills 0..60.
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(),
				refreshView.getMeasuredWidth(), offset);
		loadmoreView.layout(0, contentBottom, loadmoreView.getMeasuredWidth(),
				contentBottom + loadmoreView.getMeasuredHeight());
	}
}
