package com.ralnolin.control;

import android.content.Context;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.tool.MD5Util;

import java.io.File;

/**
 * The app's folders and files, all under the app's external files folder, or its internal files
 * folder when there is no external storage. Folder paths end with "/", and each getter makes the
 * folders it names; the getters look the folder up at each call (MAIN_PATH keeps the one found
 * when the class loaded).
 */
public class Path {

	/** The app's own root folder, ending with "/", as found when the class loaded. */
	public static final String MAIN_PATH = mainPath();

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

	/** The crash log file (CrashHandler appends to it): mainPath() + "crash/crash.log". */
	public static String getCrashLogPath() {
		return folder(mainPath() + "crash/") + "crash.log";
	}

	/** Temporary pictures (camera shots, compressed copies): mainPath() + "cache/". */
	public static String getCachePath() {
		return folder(mainPath() + "cache/");
	}

	/** Files downloaded from web pages: mainPath() + "download/". */
	public static String getDownloadFile() {
		return folder(mainPath() + "download/");
	}

	/**
	 * Pictures taken or picked for a shop's upload: mainPath() + "serviceImg/" + the service id +
	 * "/" ("serviceImg/" alone for a service without an id).
	 */
	public static String getServiceUploadImg(Service1 service) {
		String id = service == null ? null : service.getId();
		return folder(mainPath() + "serviceImg/" + (id == null || id.length() == 0 ? "" : id + "/"));
	}

	/** The cached head picture of an icon URL: mainPath() + "userIcon/" + MD5 of the URL. */
	public static String getUserIcon(String url) {
		return folder(mainPath() + "userIcon/") + MD5Util.MD5(String.valueOf(url));
	}

	/**
	 * The cached picture of a user's picture URL: mainPath() + "userPic/" + user id + "/" + MD5 of
	 * the URL.
	 */
	public static String getUserPic(String userId, String url) {
		return folder(mainPath() + "userPic/" + userId + "/") + MD5Util.MD5(String.valueOf(url));
	}
}
