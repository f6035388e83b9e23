/*
 * Requests SMS or voice verification codes and checks them against the server's verify REST
 * endpoints; each call builds a URL from the application's base URL and hands a simple
 * DownloadTask to the shared DownloadCenter. The two request methods add a sign computed over the
 * phone number followed by the device id, and they report through the caller's MyDownloadListener.
 * The two validation methods build a MyDownloadListener1 with this class's action string, and its
 * onParseOver broadcasts the resulting intent, so screens learn the outcome by listening for
 * ACTION_VERIFY or ACTION_VERIFY_REGIST.
 */
package com.ralnolin.control.verify;

import android.content.Context;
import android.content.Intent;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.DevicesInfoUtil;
import com.ralnolin.control.tool.MD5Util;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.user.UserManager;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import org.json.JSONObject;

/**
 * 说明：验证码管理器
 */
public class VerifyManager {
	// 广播
	public static final String ACTION_VERIFICATION_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_VERIFICATION_LOAD_OVER";
	/**
	 * Action that verify's listener is built with; verify also broadcasts it with no extras when
	 * building or starting the request throws.
	 */
	public static final String ACTION_VERIFY = "com.ralnolin.ralnolin.ACTION_VERIFY";
	public static final String ACTION_VERIFY_REGIST = "com.ralnolin.ralnolin.ACTION_VERIFY_REGIST";

	/**
	 * Created by the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static VerifyManager mInstance;
	private Context mContext;

	private VerifyManager(Context context) {
		// The application context is kept because this instance sits in a static field for the
		// life of the process and sends broadcasts after the calling screen may be gone.
		mContext = context.getApplicationContext();
	}

	public static VerifyManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new VerifyManager(context);
		}
		return mInstance;
	}

	/**
	 * @param mobiPhone 手机号码
	 * @param voice 是否使用语音接收
	 * @param listener
	 */
	public void loadVerification(String mobiPhone, boolean voice,
			MyDownloadListener listener) {
		User user = UserManager.getInstance(mContext).getUser();
		String devicesId = DevicesInfoUtil.getDeviceId(mContext);
		StringBuilder builder = new StringBuilder();
		builder.append(RalnolinApplication.BASE_URL)
				.append("/ralnolin/rest/verify/obtain");
		builder.append("?phone=").append(mobiPhone);
		builder.append("&voice=").append(voice);
		// The sign input is the phone number joined directly to the device id, e.g. phone 138 and
		// device id ab are signed as the string 138ab.
		builder.append("&sign=").append(MD5Util.sign(mobiPhone + devicesId));
		// With no logged-in user the userId parameter is left out entirely.
		if (user != null) {
			builder.append("&userId=").append(user.getUserId());
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = builder.toString();
		task.mIsSimple = true;
		task.mId = "loadVerification";
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * @param phone
	 * @param voice 是否使用语音接收
	 * @param isLogin 登陆验证码时填true
	 * @param listener
	 */
	public void loadRegistVerification(String phone, boolean voice,
			boolean isLogin, MyDownloadListener listener) {
		String devicesId = DevicesInfoUtil.getDeviceId(mContext);
		StringBuilder builder = new StringBuilder();
		builder.append(RalnolinApplication.BASE_URL).append(
				"/ralnolin/rest/verify/pure_obtain");
		builder.append("?phone=").append(phone);
		builder.append("&voice=").append(voice);
		builder.append("&sign=").append(MD5Util.sign(phone + devicesId));
		// Only login codes carry purpose=login; registration requests send no purpose parameter.
		if (isLogin) {
			builder.append("&purpose=login");
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = builder.toString();
		task.mIsSimple = true;
		task.mId = "loadRegistVerification";
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 验证
	 * 
	 * @param code
	 */
	public void verify(String code, String phone) {
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_VERIFY) {

			@Override
			public void onReturnOk(JSONObject response, Intent intent)
					throws Exception {
				// A response without a data object makes getJSONObject throw, which leaves
				// onReturnOk before any extra is set.
				JSONObject data = response.getJSONObject("data");
				// A missing userId gives an empty id extra, and a missing flag gives false.
				String id = data.optString("userId", "");
				boolean integratedFlag = data.optBoolean(
						"personalInfoCompleted", false);
				// 放入广播
				intent.putExtra("id", id);
				intent.putExtra("personalInfoCompleted", integratedFlag);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		// An empty userId is sent when nobody is logged in, rather than leaving the parameter out
		// as loadVerification does.
		String id = "";
		User user = UserManager.getInstance(mContext).getUser();
		if (user != null) {
			id = user.getUserId();
		}
		String url;
		try {
			url = new StringBuilder(String.valueOf(RalnolinApplication.BASE_URL))
					.append("/ralnolin/rest/verify/validate?phone=")
					.append(phone).append("&userId=").append(id)
					.append("&code=").append(code).toString();
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "loadVerification";
			// The code is part of the id, so checking a second code gives a different task id
			// while the tag stays shared.
			task.mId = "loadVerification" + code;
			task.cookieStatus = 1;
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (Exception e) {
			// Receivers get this intent with no id or personalInfoCompleted extras.
			mContext.sendBroadcast(new Intent(ACTION_VERIFY));
			e.printStackTrace();
		}
	}

	/**
	 * 验证注册帐号
	 * @param code
	 * @param phone
	 */
	public void verify4Regist(String code, String phone) {
		MyDownloadListener1 listener = new MyDownloadListener1(
				ACTION_VERIFY_REGIST) {

			// Nothing is added to the intent here, so the registration broadcast carries only what
			// MyDownloadListener1 itself puts in.
			@Override
			public void onReturnOk(JSONObject response, Intent intent)
					throws Exception {
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		String url;
		// Unlike verify, this path sends no userId and has no try block, so an exception while
		// building or starting the task reaches the caller.
		url = new StringBuilder(String.valueOf(RalnolinApplication.BASE_URL))
				.append("/ralnolin/rest/verify/pure_validate?phone=")
				.append(phone).append("&code=").append(code).toString();
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadVerification";
		task.mId = "loadVerification" + code;
		task.cookieStatus = 1;
		DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
}
