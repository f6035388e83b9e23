package com.ralnolin.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * The app's toast. Only one is on screen at a time: a new message cancels the one still showing,
 * so quick repeats do not queue up.
 */
public class MyToast {

	private static Toast mToast;

	public static void showToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		showToast(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
	}

	/**
	 * A null context or an empty text shows nothing.
	 * 
	 * @param duration
	 *            Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public static void showToast(Context context, String text, int duration) {
		if (context == null || TextUtils.isEmpty(text)) {
			return;
		}
		if (mToast != null) {
			mToast.cancel();
		}
		// The application context keeps the toast from holding on to a finished activity.
		Context appContext = context.getApplicationContext();
		mToast = Toast.makeText(appContext != null ? appContext : context, text, duration);
		mToast.show();
	}
}
