package com.ralnolin.control;

import android.content.Context;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.tool.MD5Util;

import java.io.File;

/**
 * The app's folders and files, all under the app's external files folder, or its internal files
 * folder when there is no external storage. Folder paths end with "/", and each getter makes the
 * folders it names.
 */
public class Path {

	/**
	 * The app's own root folder, ending with "/", found when the class loads (not final: a test
	 * host that gives each test a new application folder points it there again).
	 */
	public static String MAIN_PATH = mainPath();

	private static String mainPath() {
		Context context = RalnolinApplication.getContext();
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	private static String folder(String path) {
		new File(path).mkdirs();
		return path;
	}

	/** The crash log file (CrashHandler appends to it): MAIN_PATH + "crash/crash.log". */
	public static String getCrashLogPath() {
		return folder(MAIN_PATH + "crash/") + "crash.log";
	}

	/** Temporary pictures (camera shots, compressed copies): MAIN_PATH + "cache/". */
	public static String getCachePath() {
		return folder(MAIN_PATH + "cache/");
	}

	/** Files downloaded from web pages: MAIN_PATH + "download/". */
	public static String getDownloadFile() {
		return folder(MAIN_PATH + "download/");
	}

	/**
	 * Pictures taken or picked for a shop's upload: MAIN_PATH + "serviceImg/" + the service id +
	 * "/" ("serviceImg/" alone for a service without an id).
	 */
	public static String getServiceUploadImg(Service1 service) {
		String id = service == null ? null : service.getId();
		return folder(MAIN_PATH + "serviceImg/" + (id == null || id.length() == 0 ? "" : id + "/"));
	}

	/** The cached head picture of an icon URL: MAIN_PATH + "userIcon/" + MD5 of the URL. */
	public static String getUserIcon(String url) {
		return folder(MAIN_PATH + "userIcon/") + MD5Util.MD5(String.valueOf(url));
	}

	/**
	 * The cached picture of a user's picture URL: MAIN_PATH + "userPic/" + user id + "/" + MD5 of
	 * the URL.
	 */
	public static String getUserPic(String userId, String url) {
		return folder(MAIN_PATH + "userPic/" + userId + "/") + MD5Util.MD5(String.valueOf(url));
	}
}
