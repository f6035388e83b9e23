package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnolin.fengwu.R;
import com.ralnolin.view.pullableview.PullableScrollView;

/**
 * ListView with pull-to-refresh at the top and load-more at the bottom.
 * <p>
 * The header row (always position 0, hidden by a negative top padding) is pulled down at half the
 * finger speed; released past its own height it calls OnRefreshListener.onRefresh, and
 * onRefreshFinish hides it again. The footer (added by initFooterView) stays shown while
 * onLoadFinish(true) says more data exists; when a scroll comes to rest with the footer in view,
 * OnRefreshListener.onLoadMoreData is called once, until the next onLoadFinish. onLoadFinish(false)
 * hides the footer.
 * <p>
 * Linked to a parent scroll layout with setParentScrollView, the list only scrolls itself after
 * setAllowListViewScroll(true); otherwise, and when it is at its top and pulled down, the parent
 * takes the drag.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefresh();

		/** 加载更多 */
		void onLoadMoreData();
	}

	/**
	 * Told the list's vertical scroll offset in px, estimated from the first visible row.
	 */
	public interface OnScrollYListener {
		void onScrollY(int scrollY);
	}

	private static final float MOVE_FACTOR = 0.5f; // 阻力系数

	private static final int STATE_PULL_TO_REFRESH = 0;
	private static final int STATE_RELEASE_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;

	private View headerView;
	private int headerViewHeight;
	private ImageView ivHeaderArrow;
	private ProgressBar pbHeader;
	private TextView tvHeader;

	private View footerView;
	private View footerContent;

	private String pullToRefreshText;
	private String releaseToRefreshText;
	private String refreshingText;

	private int refreshState = STATE_PULL_TO_REFRESH;
	private boolean isAllowRefresh = true;
	private boolean isLoadingMore;
	private boolean hasMore;

	private float downY = -1;
	private boolean isPulling; // this gesture pulls the header
	private int mTouchSlop;

	private ViewGroup mParentScrollView;
	private boolean isAllowListViewScroll;

	private OnRefreshListener mOnRefreshListener;
	private OnScrollYListener mOnScrollYListener;
	private PullableScrollView.OnScrollSlideListener mOnScrollSlideListener;

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullToRefreshText = context.getString(R.string.pull_to_refresh);
		releaseToRefreshText = context.getString(R.string.release_to_refresh);
		refreshingText = context.getString(R.string.refreshing);
		initHeaderView(context);
		super.setOnScrollListener(this);
	}

	private void initHeaderView(Context context) {
		headerView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		ivHeaderArrow = (ImageView) headerView.findViewById(R.id.refresh_header_arrow);
		pbHeader = (ProgressBar) headerView.findViewById(R.id.refresh_header_progress);
		tvHeader = (TextView) headerView.findViewById(R.id.refresh_header_text);
		// 先测量高度, 再用负的PaddingTop隐藏头布局
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerViewHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		addHeaderView(headerView, null, false);
		updateHeader();
	}

	/**
	 * 添加加载更多的脚布局；调用前列表没有脚布局，也就不会加载更多。
	 */
	public void initFooterView() {
		if (footerView != null) {
			return;
		}
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		footerContent = footerView.findViewById(R.id.refresh_footer_content);
		footerView.findViewById(R.id.refresh_footer_arrow).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh_footer_progress).setVisibility(View.VISIBLE);
		((TextView) footerView.findViewById(R.id.refresh_footer_text)).setText(R.string.loading);
		addFooterView(footerView, null, false);
		updateFooter();
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	public void setOnScrollYListener(OnScrollYListener l) {
		mOnScrollYListener = l;
	}

	/**
	 * onSlide when the user starts scrolling the list, onStop when it comes to rest.
	 */
	public void setOnScrollListener(PullableScrollView.OnScrollSlideListener l) {
		mOnScrollSlideListener = l;
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setAllowRefresh(boolean isAllow) {
		isAllowRefresh = isAllow;
		if (!isAllow && refreshState != STATE_REFRESHING) {
			resetHeader();
		}
	}

	public void setPullToRefreshText(String text) {
		pullToRefreshText = text;
		updateHeader();
	}

	public void setReleaseToRefreshText(String text) {
		releaseToRefreshText = text;
		updateHeader();
	}

	public void setRefreshingText(String text) {
		refreshingText = text;
		updateHeader();
	}

	/**
	 * 下拉刷新结束：隐藏头布局
	 */
	public void onRefreshFinish() {
		resetHeader();
	}

	/**
	 * 加载结束
	 *
	 * @param hasMore true: 还有数据，显示脚布局 / false: 没有更多数据，隐藏脚布局
	 */
	public void onLoadFinish(boolean hasMore) {
		this.hasMore = hasMore;
		isLoadingMore = false;
		updateFooter();
	}

	/**
	 * The parent scroll layout this list sits in; see setAllowListViewScroll.
	 */
	public void setParentScrollView(ViewGroup parentScrollView) {
		mParentScrollView = parentScrollView;
	}

	/**
	 * Only has an effect with a parent from setParentScrollView: false leaves every drag to the
	 * parent, true lets the list scroll itself.
	 */
	public void setAllowListViewScroll(boolean isAllow) {
		isAllowListViewScroll = isAllow;
	}

	private void resetHeader() {
		refreshState = STATE_PULL_TO_REFRESH;
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		updateHeader();
	}

	private void updateHeader() {
		switch (refreshState) {
		case STATE_RELEASE_TO_REFRESH:
			ivHeaderArrow.setVisibility(View.VISIBLE);
			ivHeaderArrow.setRotation(180);
			pbHeader.setVisibility(View.GONE);
			tvHeader.setText(releaseToRefreshText);
			break;
		case STATE_REFRESHING:
			ivHeaderArrow.setVisibility(View.GONE);
			pbHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(refreshingText);
			break;
		default:
			ivHeaderArrow.setVisibility(View.VISIBLE);
			ivHeaderArrow.setRotation(0);
			pbHeader.setVisibility(View.GONE);
			tvHeader.setText(pullToRefreshText);
			break;
		}
	}

	private void updateFooter() {
		if (footerContent != null) {
			footerContent.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isAtTop() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = getChildAt(0);
		return first == null || first.getTop() >= getListPaddingTop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		if (mParentScrollView != null) {
			boolean disallow = isAllowListViewScroll;
			if (disallow && ev.getAction() == MotionEvent.ACTION_MOVE && downY != -1
					&& ev.getY() - downY > mTouchSlop && isAtTop()) {
				// 列表在顶部继续下拉：交给外层滚动
				disallow = false;
			}
			mParentScrollView.requestDisallowInterceptTouchEvent(disallow);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mParentScrollView != null && !isAllowListViewScroll) {
				// Locked: the move is reported handled but the list does not scroll.
				return true;
			}
			if (downY == -1) {
				downY = ev.getY();
			}
			if (isAllowRefresh && refreshState != STATE_REFRESHING && !isLoadingMore) {
				int pull = (int) ((ev.getY() - downY) * MOVE_FACTOR);
				if (pull > 0 && isAtTop()) {
					isPulling = true;
					headerView.setPadding(0, pull - headerViewHeight, 0, 0);
					int state = pull >= headerViewHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
					if (state != refreshState) {
						refreshState = state;
						updateHeader();
					}
					setSelection(0);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// Only a release refreshes; a cancelled gesture just hides the header.
			if (refreshState == STATE_RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				refreshState = STATE_REFRESHING;
				headerView.setPadding(0, 0, 0, 0);
				updateHeader();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else if (refreshState != STATE_REFRESHING) {
				resetHeader();
			}
			if (isPulling) {
				isPulling = false;
				// The list saw no move of this gesture, so its UP would click the pressed row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				try {
					super.onTouchEvent(cancel);
				} catch (Exception e) {
				}
				cancel.recycle();
				return true;
			}
			break;
		default:
			break;
		}
		boolean result = false;
		try {
			result = super.onTouchEvent(ev);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollSlideListener != null) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				mOnScrollSlideListener.onSlide();
			} else if (scrollState == SCROLL_STATE_IDLE) {
				mOnScrollSlideListener.onStop();
			}
		}
		// 滚动停下且脚布局可见时加载更多
		if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& footerView != null && hasMore && !isLoadingMore
				&& refreshState != STATE_REFRESHING
				&& getLastVisiblePosition() == getCount() - 1) {
			isLoadingMore = true;
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onLoadMoreData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mOnScrollYListener != null) {
			View first = getChildAt(0);
			int scrollY = 0;
			if (first != null) {
				// Rows are taken to be as tall as the first visible one.
				scrollY = firstVisibleItem * first.getHeight() - first.getTop();
			}
			mOnScrollYListener.onScrollY(scrollY);
		}
	}
}
