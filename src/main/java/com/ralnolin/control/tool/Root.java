package com.ralnolin.control.tool;

import java.io.File;

/**
 * Tells whether the device is rooted.
 */
public class Root {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/bin/su", "/data/local/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su" };

	/** true when an su binary is found in one of the usual places. */
	public boolean isDeviceRooted() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
