/*
 * Parses a server reply into extras on an Intent that carries the action given to the constructor.
 * It passes that Intent to onParseOver for every flag, without switching threads. Status "ok" sets
 * status true and lets onReturnOk add data. Errors, exceptions and network or server flags set
 * status false and a msg.
 */
package com.ralnolin.control.tool;

import android.content.Intent;

import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.extend.InputStream2String;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MyDownloadListener1 implements DownloadListener {
		
		private String mAction;

		
		public MyDownloadListener1(String action) {
			mAction = action;
		}
		
		private void parse(int flag,InputStream stream){
			
			Intent outInent = new Intent(mAction);
			//-3,网络请求sucess
			if(-3==flag){
				try {
					InputStream2String convet = new InputStream2String(stream);
					String callback = convet.convert();
					JSONTokener jsontken = new JSONTokener(callback);
					JSONObject obj = (JSONObject) jsontken.nextValue();
					// getString throws when "status" is missing, so such a reply goes to the catch
					// and reports the generic message.
					String status = obj.getString("status");
					if("ok".equals(status)){
						outInent.putExtra("status",true);
						// If onReturnOk throws, the catch overwrites status with false and adds
						// the generic msg, so a failure in the subclass is reported as an error.
						onReturnOk(obj,outInent);
					}else if("error".equals(status)){
						String msg = obj.getString("msg");
						outInent.putExtra("status",false);
						outInent.putExtra("msg", msg);
					}
				} catch (Exception e) {
					outInent.putExtra("status",false);
					outInent.putExtra("msg", "~o~ 出错了");
					e.printStackTrace();
				}
			}//网络请求失败
			else if(-5==flag){
				outInent.putExtra("status",false);
				outInent.putExtra("msg","请检查网络连接！");
				// Only the network case also carries the flag. Flags other than -3, -4 and -5
				// leave the Intent with no status extra.
				outInent.putExtra("flag",flag);
			}else if(-4==flag){
				outInent.putExtra("status",false);
				outInent.putExtra("msg","服务器更新中，请稍候重试~");
			}
			onParseOver(outInent);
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

		public abstract void onReturnOk(JSONObject obj,Intent outInent)throws Exception;
		
		public abstract void onParseOver(Intent outInent);
	
	
}
