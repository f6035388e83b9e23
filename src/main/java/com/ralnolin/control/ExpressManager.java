package com.ralnolin.control;

import android.content.Context;

import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;

/**
 * 快递: the user's express parcels waiting at the community (counts) and the delivery time the user
 * asks for.
 */
public class ExpressManager {

	private static ExpressManager mInstance;
	private Context mContext;

	private ExpressManager(Context context) {
		this.mContext = context.getApplicationContext();
	}

	public static ExpressManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (ExpressManager.class) {
				if (mInstance == null) {
					mInstance = new ExpressManager(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 加载快递个数. GET /ralnolin/rest/express/my?phone=&status=&isPick=&fromType=; the answer's data
	 * holds newNum (待认领) and sendingNum (待派送).
	 */
	public void loadMyExpress(String phone, String status, int isPick, int fromType, MyDownloadListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/express/my");
		sb.append("?phone=").append(phone);
		sb.append("&status=").append(status);
		sb.append("&isPick=").append(isPick);
		sb.append("&fromType=").append(fromType);
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadMyExpress";
		task.mId = "loadMyExpress" + phone;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * 提交配送时间. POST /ralnolin/rest/express/send_time with userId and sendTime ("yyyy-MM-dd HH:mm").
	 * Fails at once, with no request, when no user is signed in.
	 */
	public void submitSendTime(String time, MyDownloadListener listener) {
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			listener.onFail("请登录");
			return;
		}
		RequestParams mParams = new RequestParams();
		mParams.setPost(true);
		mParams.addBodyParameter("userId", user.getUserId());
		mParams.addBodyParameter("sendTime", time);
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = RalnolinApplication.BASE_URL + "/ralnolin/rest/express/send_time";
		task.mIsSimple = true;
		task.mTag = "submitSendTime";
		task.mId = "submitSendTime";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
}
