/*
 * Parses the app server's JSON reply delivered by DownloadCenter and reports it on the main
 * thread. Status "ok" or "success" calls onSuccess. Status "error" calls onFail with the server
 * message and then onReturnStatus("error"). Network (-5) and server (-4) flags give fixed
 * messages. onDownloadOver is the only DownloadListener callback that does anything.
 */
package com.ralnolin.control.tool;

import android.os.Handler;

import com.ralnolin.application.RalnolinApplication;
import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.extend.InputStream2String;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MyDownloadListener implements DownloadListener {

		private void parse(final int flag,InputStream stream){
			//-3,网络请求sucess
			if(-3==flag){
				try {
					InputStream2String convet = new InputStream2String(stream);
					String callback = convet.convert();
					JSONTokener jsontken = new JSONTokener(callback);
					final JSONObject object = (JSONObject) jsontken.nextValue();
					String status = object.optString("status");
					// Any other status, including a missing one (optString gives ""), calls no
					// callback at all.
					if("ok".equals(status)||"success".equals(status)){
						new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onSuccess(object);
							}
						});
					}else if("error".equals(status)){
						new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// optString yields "" when msg is missing. onFail runs before
								// onReturnStatus, so the hook runs after the failure has already
								// been reported.
								String msg = object.optString("msg");
								onFail(msg);
								onReturnStatus("error");
							}
						});
					}
				} catch (final Exception e) {
					// Conversion errors, malformed JSON and a top-level value that is not an
					// object all report the generic message here.
					new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
								onFail("~o~ 出错了");
						}
					});	
					e.printStackTrace();
				}
			}//网络请求失败
			else if(-5==flag){
				new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onFail( "请检查网络连接！");
					}
				});
			}else if(-4==flag){
				new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onFail( "服务器更新中，请稍候重试~");
					}
				});
			}
		};

		@Override
		public void onDownloadStart(DownloadTask t) {

		}

		@Override
		public void onDownloadRefresh(DownloadTask t, int percent) {

		}

		@Override
		public void onDownloadPause(DownloadTask t) {

		}

		@Override
		public void onDownloadOver(int flag, DownloadTask t,InputStream stream) {
			parse(flag, stream);
		}

		public abstract void onSuccess(JSONObject obj);
		public abstract void onFail(String msg);
		/**
		 * An optional hook, empty by default, for subclasses that need to react to an error
		 * status.
		 */
		public void onReturnStatus(String msg){};
	
	
	

	
	
}
