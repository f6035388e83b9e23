/*
 * A touch listener that returns false, so it never consumes events.
 */
package com.ralnolin.view.listener;

import android.view.MotionEvent;
import android.view.View;

public class MyBtnTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
