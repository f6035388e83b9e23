/*
 * Builds the URL for one page of a service's comments and starts it through the shared
 * DownloadCenter, which passes the result straight to the caller's listener. A single lazily
 * created instance keeps the application context used for the user lookup and the download center.
 */
package com.ralnolin.control.comment;

import android.content.Context;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

public class Comment2Manager {
	public static final String ACTION_COMMENT_OK = "com.ralnolin.ralnolin.ACTION_COMMENT_OK";
	public static final String FILTER = "serviceCommentFilter";
	
	public static final String TAG_ALL = "all";
	public static final String TAG_HAS_IMG = "hasImg";
	public static final String TAG_GOOD = "good";
	public static final String TAG_AVERAGE = "average";
	public static final String TAG_BAD = "bad";
	
	private static Comment2Manager mInstance;
	private Context mContext;
	
	private Comment2Manager(Context context){
		// The application context is kept so the long-lived instance does not hold on to the
		// Activity that first asked for it.
		this.mContext = context.getApplicationContext();
	}
	
	/**
	 * Not synchronized; the first caller's context is used and later contexts are ignored.
	 */
	public static Comment2Manager getInstance(Context context){
		if(mInstance==null){
			mInstance = new Comment2Manager(context);
		}
		return mInstance;
	}
	
	
	public void loadServiceComment(String serviceId,String priceId,int pageNow,String filterTag,MyDownloadListener listener){
		StringBuilder sb =  new StringBuilder();
	    sb.append(RalnolinApplication.BASE_URL);
	    sb.append("/ralnolin/rest/service/").append(serviceId).append("/comments");
	    // Example: serviceId "7", pageNow 0, filter "good", no user and an empty priceId give
	    // BASE_URL + "/ralnolin/rest/service/7/comments?start=0&size=20&filter=good". The size is
	    // fixed at 20.
	    sb.append("?start=").append(pageNow);
	    sb.append("&size=").append(20);
	    sb.append("&filter=").append(filterTag);
	    User user =UserManager.getInstance(mContext).getUser();
		if(user!=null)sb.append("&userId=").append(user.getUserId());
		if(!TextUtils.isEmpty(priceId))sb.append("&priceId=").append(priceId);
	    DownloadTask task =  new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadServiceComment";
		task.mId = "loadserviceComment"+filterTag;
		DownloadCenter.getInstance(mContext).start(task,listener);
	}
}
