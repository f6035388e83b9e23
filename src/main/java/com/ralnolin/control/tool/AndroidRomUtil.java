package com.ralnolin.control.tool;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which vendor system (ROM) the device runs; the status bar code needs it.
 */
public class AndroidRomUtil {

	/** true on Xiaomi's MIUI: the system property ro.miui.ui.version.name is set. */
	public static boolean isMIUI() {
		return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
	}

	/** true on Meizu's Flyme: the build's display id names it. */
	public static boolean isFlyme() {
		return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
	}

	/** A system property through the hidden android.os.SystemProperties; null when unreadable. */
	private static String systemProperty(String name) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			return (String) get.invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}
}
