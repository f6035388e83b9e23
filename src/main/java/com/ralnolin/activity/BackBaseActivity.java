/*
 * Makes the back key exit only when pressed a second time within two seconds; a single press only
 * shows a toast asking for another press.
 */
package com.ralnolin.activity;

import android.view.KeyEvent;

import com.ralnolin.view.MyToast;

public abstract class BackBaseActivity extends MyBaseActivity
{

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			mFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void mFinish()
	{
		if(isDoubleClick(2000)){
			finish();
		}else{
			MyToast.showToast(this, "再按一次退出应用");
		}
	}
	private long lastClickTime;
	
	/**
	 * lastClickTime starts at 0, so the first press fails; presses at 10000 and 11500 ms give a
	 * gap of 1500, under 2000, so the activity finishes.
	 */
	private boolean isDoubleClick(int time) {
		long t = System.currentTimeMillis();
		long timeD = t - lastClickTime;
		lastClickTime = t;
		if (0 < timeD && timeD < time) {
			return true;
		}
		return false;
	}
}
