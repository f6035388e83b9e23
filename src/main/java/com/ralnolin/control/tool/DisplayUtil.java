package com.ralnolin.control.tool;

import android.content.Context;

/**
 * Conversions between dp/sp and pixels.
 */
public class DisplayUtil {

	/** dp to pixels, rounded. */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/** sp to pixels, rounded. */
	public static int sp2px(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}
}
