/*
 * Gives a ListView an elastic overscroll look by stretching an invisible spacer at the top or
 * bottom while the finger drags. The header and footer spacers are measured once at construction
 * and hidden with a negative padding equal to their measured height. The list registers itself as
 * its own scroll listener: onScroll records whether the first item is showing and whether the last
 * item is visible. onTouchEvent uses those flags to stretch one spacer by 0.3 of the drag
 * distance, then snaps it back on release or cancel.
 */
package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class MyFlexibleListView extends ListView implements AbsListView.OnScrollListener {

	private View headerView; // 头布局
	private int headerViewHeight; // 头布局高度
	private View footerView;
	private int footerViewHeight;
	/**
	 * -1 means no press has been recorded. A move arriving without a preceding down uses its own y
	 * as the start, so the first stretch is zero.
	 */
	private int downY = -1; // 按下时y坐标
	/**
	 * Resistance applied to the drag: a 100 px drag changes the spacer padding by 30 px.
	 */
	private static final float MOVE_FACTOR = 0.3f; // 阻力系数

	/**
	 * Written only by onScroll. The value 0 means the header row is at the top, which enables
	 * header stretching.
	 */
	private int firstVisibleItem;
	private boolean isScroll2Bottom = false;
	private Context context;
	private int scrollIndex;

	public MyFlexibleListView(Context context) {
		super(context);
		this.context = context;
		initHeaderView();
		initFooterView();
		setOnScrollListener(this);
	}

	public MyFlexibleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initHeaderView();
		initFooterView();
		setOnScrollListener(this);
	}

	/**
	 * The footer is hidden by setting its bottom padding to minus its measured height. It is
	 * disabled so it cannot be selected as a row.
	 */
	private void initFooterView() {
		footerView = new View(context);
		footerView
				.setBackgroundResource(android.R.color.transparent);
		// 先测量高度, 才能设置PaddingBottom
		measureView(footerView);
		// 根据测量结果获取高度, 用于移动和隐藏布局
		footerViewHeight = footerView.getMeasuredHeight();
		// 设置PaddingBottom为负的View高度,隐藏布局
		footerView.setPadding(0, 0, 0, -footerViewHeight);
		footerView.setEnabled(false);
		addFooterView(footerView);
	}

	private void initHeaderView() {
		headerView = new View(context);
		headerView
				.setBackgroundResource(android.R.color.transparent);

		// 先测量高度, 才能设置PaddingTop
		measureView(headerView);

		// 根据测量结果获取高度, 用于移动和隐藏布局
		headerViewHeight = headerView.getMeasuredHeight();

		// 设置PaddingTop为负的View高度,隐藏布局
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		headerView.setEnabled(false);

		addHeaderView(headerView);
	}

	// 负责测量

	private void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		int width = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int height = lp.height;
		int childHeightSpec;
		if (height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		view.measure(width, childHeightSpec);
	}

	// 重写onTouch事件处理上下拉伸的弹性效果

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY == -1) {
				downY = (int) ev.getY();
			}
			// With the header at its hidden padding of -h, dragging down 100 px gives -h + 30. The
			// footer uses the opposite sign, so dragging up 100 px gives -f + 30.
			int moveY = (int) ev.getY();
			int headerPaddingTop = -headerViewHeight
					+ (int) ((moveY - downY) * MOVE_FACTOR);
			int footPaddingBottom = -footerViewHeight
					+ (int) (MOVE_FACTOR * (downY - moveY));
			// The header takes priority: when the list is at the top, the footer is not stretched
			// even if the last item is also visible.
			if (firstVisibleItem == 0) {
				headerView.setPadding(0, headerPaddingTop, 0, 0);
			} else if (isScroll2Bottom) {
				footerView.setPadding(0, 0, 0, footPaddingBottom);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1; // 重置
			// Both spacers may be reset here, because a short list can be at the top and at the
			// bottom at once.
			if (firstVisibleItem == 0) {
				// 将headerView隐藏
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			}
			if (isScroll2Bottom) {
				// 将footerView隐藏
				footerView.setPadding(0, 0, 0, -footerViewHeight);
			}
			break;
		default:
			break;
		}
		// Any exception thrown by ListView's own handling is caught and reported as an unhandled
		// event by returning false.
		boolean result = false;
		try {
			result = super.onTouchEvent(ev);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// The counts include the header and footer spacers, so being at the bottom means the
		// footer spacer's slot is in view.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			isScroll2Bottom = true;
		} else {
			isScroll2Bottom = false;
		}
	}

	/**
	 * Scrolls so the given position lands at the top edge with zero offset, taking 100 ms.
	 */
	public void mySmoothScrollToPositionFromTop(int position) {
		scrollIndex = position;
		smoothScrollToPositionFromTop(position, 0, 100);
	}
}
