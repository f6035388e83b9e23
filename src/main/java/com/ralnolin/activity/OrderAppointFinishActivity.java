/*
 * Confirms a completed appointment and offers three exits. Back closes the screen; the main button
 * calls openSplash and broadcasts change_activity with changeActivityId 0; the order button opens
 * GuestOrderActivity for this order.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.fengwu.R;

/**
 * 预约完成
 */
public class OrderAppointFinishActivity extends MyBaseActivity {
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is read from the "orderId" extra but passed on under "myOrderId", the key
		// GuestOrderActivity is given elsewhere too.
		orderId = getIntent().getStringExtra("orderId");
		setContentView(R.layout.activity_order_appoint_finish);
		findViewById(R.id.appoint_back).setOnClickListener(this);
		findViewById(R.id.appoint_btn_main).setOnClickListener(this);
		findViewById(R.id.appoint_btn_to_order).setOnClickListener(this); 
        
	}

	@Override
	protected void myOnClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.appoint_back://返回
			CrashHandler.addTouchAction("OrderAppointFinishActivity : appoint_back");
			finish();
		break;
		case R.id.appoint_btn_main://推荐
			CrashHandler.addTouchAction("OperationCompleteActivity : appoint_btn_main");
			openSplash();
			intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
			intent.putExtra("changeActivityId", 0);
			sendBroadcast(intent);
		break;
		case R.id.appoint_btn_to_order://查看预约	
			CrashHandler.addTouchAction("OrderAppointFinishActivity : appoint_btn_to_order");
			intent = new Intent();
			intent.setClass(this, GuestOrderActivity.class);
			intent.putExtra("myOrderId", orderId);
			// isBuyOrder is set to true, and this screen then finishes so it is not left behind
			// the order screen.
			intent.putExtra("isBuyOrder", true);
			startActivity(intent);
			finish();
		break;
		default:
			break;
		}
	}
	@Override
	protected String currentActivityName() {
		return OrderAppointFinishActivity.class.getSimpleName();
	}
}
