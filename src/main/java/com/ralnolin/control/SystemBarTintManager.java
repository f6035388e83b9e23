package com.ralnolin.control;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnolin.activity.MainActivity;

/**
 * 状态栏着色: puts a coloured view behind the (translucent) status bar, and one behind the
 * navigation bar, at the top and bottom of the window's decor view. Both are hidden until enabled.
 * The status bar's view is as tall as the window's status bar inset, and the content is kept below
 * it (MainActivity's tabs draw their own status bar spacer instead).
 */
public class SystemBarTintManager {

	private View mStatusBarTintView;
	private View mNavBarTintView;

	public SystemBarTintManager(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		Resources res = activity.getResources();

		mStatusBarTintView = new View(activity);
		FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getSystemDimen(res, "status_bar_height"));
		statusParams.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(statusParams);
		mStatusBarTintView.setVisibility(View.GONE);
		decorView.addView(mStatusBarTintView);
		final boolean fitContent = !(activity instanceof MainActivity);
		ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				mStatusBarTintView.getLayoutParams().height = insets.getSystemWindowInsetTop();
				((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0).setFitsSystemWindows(fitContent);
				return ViewCompat.onApplyWindowInsets(v, insets);
			}
		});

		mNavBarTintView = new View(activity);
		FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getSystemDimen(res, "navigation_bar_height"));
		navParams.gravity = Gravity.BOTTOM;
		mNavBarTintView.setLayoutParams(navParams);
		mNavBarTintView.setVisibility(View.GONE);
		decorView.addView(mNavBarTintView);
	}

	/** A system dimension in px, such as the status bar height, or 0 if the system has none. */
	private static int getSystemDimen(Resources res, String name) {
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * 是否显示状态栏的颜色
	 */
	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * 是否显示导航栏的颜色
	 */
	public void setNavigationBarTintEnabled(boolean enabled) {
		mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarAlpha(float alpha) {
		mStatusBarTintView.setAlpha(alpha);
	}

	/**
	 * 设置状态栏的颜色（颜色或图片资源）
	 */
	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}
}
