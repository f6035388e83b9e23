/*
 * Parses a Baidu map API reply delivered by DownloadCenter and reports it on the main thread
 * through onSuccess or onFail. onDownloadOver hands the flag and stream to parse; the start,
 * progress and pause callbacks do nothing.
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

public abstract class MyBaiduApiDownloadListener implements DownloadListener {


		/**
		 * Flag -3 carries a body, and flags -5 and -4 map to fixed failure messages. Any other
		 * flag calls neither callback.
		 */
		private void parse(final int flag,InputStream stream){
			//-3,网络请求sucess
			if(-3==flag){
				try {
					InputStream2String convet = new InputStream2String(stream);
					String callback = convet.convert();
					JSONTokener jsontken = new JSONTokener(callback);
					final JSONObject object = (JSONObject) jsontken.nextValue();
					// optInt yields 0 when "status" is missing or not numeric, so such replies
					// also count as success. A non-zero status calls onFail with an empty message.
					int status = object.optInt("status");
					if(status==0){
						// Posting to the main looper lets subclasses update views. The object is
						// final so the Runnable can capture it.
						new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onSuccess(object);
							}
						});
					}else {
						new Handler(RalnolinApplication.getContext().getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onFail("");
							}
						});
					}
				} catch (final Exception e) {
					// An unreadable stream, bad JSON and a top-level array (the cast fails) all
					// end here with the generic message.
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
	
	
	

	
	
}
