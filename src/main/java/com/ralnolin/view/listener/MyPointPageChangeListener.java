/*
 * Keeps page indicator dots in step with a ViewPager: each time a page is selected, every child of
 * the given layout is disabled, then the child at the selected index is enabled.
 */
package com.ralnolin.view.listener;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

/**
 * 小圆点listener
 */
public class MyPointPageChangeListener implements ViewPager.OnPageChangeListener {
	private LinearLayout	layout	= null;

	public MyPointPageChangeListener(LinearLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (layout != null) {
			final int count = layout.getChildCount();
			if (count == 0) return;
			for (int i = 0; i < count; i++) {
				layout.getChildAt(i).setEnabled(false);
			}
			// Assumes one dot per page, so the position must be below the child count.
			layout.getChildAt(position).setEnabled(true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
