package com.ralnolin.control.tool;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * View animations used across the screens. The callers set the final visibility themselves.
 */
public class MyAnimationUtils {

	/** Duration of translateAnim without a duration, in ms. */
	private static final long TRANSLATE_DURATION = 300;
	/** Duration of startScaleAnimation, in ms. */
	private static final long SCALE_DURATION = 300;

	private static int sAnimLayoutId;

	/** Fades the view in (alpha 0 to 1). */
	public static void fadeInAnim(View view, long duration) {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	/** Fades the view out (alpha 1 to 0). */
	public static void fadeOutAnim(View view, long duration) {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	/** Moves the view from (fromX, fromY) to (toX, toY), offsets in pixels, in 300 ms. */
	public static void translateAnim(View view, float fromX, float toX, float fromY, float toY) {
		translateAnim(view, TRANSLATE_DURATION, fromX, toX, fromY, toY);
	}

	/** Moves the view from (fromX, fromY) to (toX, toY), offsets in pixels, in duration ms. */
	public static void translateAnim(View view, long duration, float fromX, float toX, float fromY, float toY) {
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		anim.setDuration(duration);
		view.startAnimation(anim);
	}

	/** A short pop: the view shrinks from 1.5 times its size back to normal, about its center. */
	public static void startScaleAnimation(View view) {
		ScaleAnimation anim = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(SCALE_DURATION);
		view.startAnimation(anim);
	}

	/**
	 * The transparent full-screen layer (a FrameLayout) over the activity's window where flying
	 * views (the add-to-cart ball) are placed; made once per window and then reused.
	 */
	public static ViewGroup createAnimLayout(Activity activity) {
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		if (sAnimLayoutId == 0) {
			sAnimLayoutId = View.generateViewId();
		}
		View old = root.findViewById(sAnimLayoutId);
		if (old instanceof ViewGroup) {
			return (ViewGroup) old;
		}
		FrameLayout layer = new FrameLayout(activity);
		layer.setId(sAnimLayoutId);
		layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layer.setBackgroundResource(android.R.color.transparent);
		root.addView(layer);
		return layer;
	}

	/**
	 * Places the view, already added to the layer, at the window position location ({x, y}).
	 * @return the view
	 */
	public static View addViewToAnimLayout(ViewGroup layer, View view, int[] location) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		lp.leftMargin = location[0];
		lp.topMargin = location[1];
		view.setLayoutParams(lp);
		return view;
	}
}
