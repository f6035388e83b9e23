/*
 * Makes a ListView whose scrolling can be switched off. While isAllowScroll is false, move events
 * are taken from child views and consumed without reaching ListView's own handling, so the list
 * stays still. Other events pass through normally.
 */
package com.ralnolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BanSlidingListView extends ListView
{
	private boolean isAllowScroll = false;
	public BanSlidingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAllowScroll(boolean isAllow){
		isAllowScroll = isAllow;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == (MotionEvent.ACTION_MOVE) && !isAllowScroll){				
			return true;
		}
		return super.onInterceptTouchEvent(ev);		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isDo = false;
		if(ev.getAction() == (MotionEvent.ACTION_MOVE) && !isAllowScroll){				
			isDo = true;
		}else{
			// An exception from the base handler is swallowed, and the event is then reported as
			// unhandled.
			try{
				isDo = super.onTouchEvent(ev);
			}catch(Exception e){
			}
		}
		return isDo;
	}
}
