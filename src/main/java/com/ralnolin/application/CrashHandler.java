package com.ralnolin.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralnolin.control.Path;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 异常捕获：keeps the user's most recent touch actions and, when an exception is not caught,
 * appends them with the exception's trace to the crash log file, then hands the exception on to
 * the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/** 保留的最近操作数 */
	private static final int MAX_TOUCH_ACTIONS = 30;

	private static final LinkedList<String> touchActions = new LinkedList<String>();

	private static CrashHandler mInstance;

	private Context mContext;

	/** 系统默认的异常处理 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	/**
	 * Installs this handler as the default one. The handler found there is kept and called after
	 * the log is written; a second init keeps the first one's predecessor.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * 记录用户操作，例如 "HomeFragment : home_btn_select_city". Only the latest
	 * MAX_TOUCH_ACTIONS are kept, each with the time it happened.
	 */
	public static void addTouchAction(String action) {
		String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
		synchronized (touchActions) {
			touchActions.addLast(time + " " + action);
			while (touchActions.size() > MAX_TOUCH_ACTIONS) {
				touchActions.removeFirst();
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashLog(thread, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Appends one record to the crash log: time, app version, device, the recent touch actions
	 * (oldest first) and the stack trace.
	 */
	private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
		List<String> actions;
		synchronized (touchActions) {
			actions = new ArrayList<String>(touchActions);
		}

		File logFile = new File(Path.getCrashLogPath());
		File dir = logFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		PrintWriter pw = new PrintWriter(new FileWriter(logFile, true));
		try {
			pw.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			pw.println("version: " + getVersionName());
			pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
					+ Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
			pw.println("thread: " + thread.getName());
			pw.println("touch actions:");
			for (String action : actions) {
				pw.println("  " + action);
			}
			pw.println("exception:");
			ex.printStackTrace(pw);
			pw.println();
		} finally {
			pw.close();
		}
	}

	private String getVersionName() {
		if (mContext == null) {
			return "";
		}
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
