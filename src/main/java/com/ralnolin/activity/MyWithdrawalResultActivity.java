/*
 * Confirms a withdrawal request. It shows the summary line passed as the "tag" extra together with
 * the current local time in the yyyy-MM-dd HH:mm pattern.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提现申请收到通知
 */
public class MyWithdrawalResultActivity extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawal_result);
		String tag = getIntent().getStringExtra("tag");
		TextView tvName = (TextView) findViewById(R.id.withdrawal_result_tv_tag);
		TextView tvTime = (TextView) findViewById(R.id.withdrawal_result_tv_time);
		// Without a tag the screen closes at once, and the back listener is never attached.
		if(TextUtils.isEmpty(tag)){
			finish();
		}else{
			tvName.setText(tag);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm")
			.format(new Date());
			tvTime.setText(time);
			findViewById(R.id.withdrawal_result_back).setOnClickListener(this);
		}
		
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.withdrawal_result_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return MyWithdrawalResultActivity.class.getSimpleName();
	}

}
