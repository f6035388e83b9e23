package com.ralnolin.view;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark or light status-bar icons on Flyme (Meizu). Flyme adds the flag
 * MEIZU_FLAG_DARK_STATUS_BAR_ICON and the int field meizuFlags to WindowManager.LayoutParams; on
 * any other ROM those fields are missing and the call changes nothing.
 */
public class MeizuStatusbarColorUtils {

	/**
	 * Sets (dark is true) or clears only the dark-icon bit of the window's meizuFlags.
	 */
	public static void setStatusBarDarkIcon(Activity activity, boolean dark) {
		if (activity == null || activity.getWindow() == null) {
			return;
		}
		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			Field darkFlag = WindowManager.LayoutParams.class
					.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			int newValue = dark ? (value | bit) : (value & ~bit);
			if (newValue != value) {
				meizuFlags.setInt(lp, newValue);
				activity.getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
			// Not Flyme: nothing to set.
		}
	}
}
