package com.ralnolin.control.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Facts about the device and the app's manifest.
 */
public class DevicesInfoUtil {

	/**
	 * The device's id: Settings.Secure.ANDROID_ID, or, when there is none, the MD5 of the Build
	 * brand, device, model, product and manufacturer.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = MD5Util.MD5(Build.BRAND + Build.DEVICE + Build.MODEL + Build.PRODUCT + Build.MANUFACTURER);
		}
		return id;
	}

	/**
	 * A meta-data value of the application in the manifest, as text; null when it is missing.
	 */
	public static String getAppMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
