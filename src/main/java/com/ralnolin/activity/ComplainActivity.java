/*
 * Lets the user report another user. It reads the target id and nickname from saved state or the
 * launching intent, takes a reason from the radio group plus optional extra text, can block the
 * target through the EaseMob contact manager, and then sends the report through UserManager. A
 * broadcast with action ACTION_USER_REPORT_USER carrying a "status" flag is handled by
 * mBroadcastReceiver, which closes the progress dialog and either finishes the screen or shows an
 * error. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class ComplainActivity extends MyBaseActivity  {

	private EditText et;
	private TextView tv;
	private RadioGroup mRadioGroup;
	private String targetUserId;// 被举报用户的ID
	private String targetUserName;//被举报用户的昵称
	private MyProgressBarDialog pbDialog;
	private ImageButton ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// Saved state wins over the intent, so after the activity is recreated the target comes
		// from the keys written in onSaveInstanceState.
		if(savedInstanceState!=null){
			targetUserId = savedInstanceState.getString("targetUserId");
			targetUserName = savedInstanceState.getString("targetUserName");
		}else{
			targetUserId = getIntent().getStringExtra("targetUserId");
			targetUserName = getIntent().getStringExtra("targetUserName");
		}
		pbDialog = new MyProgressBarDialog(this);
		// Registering before the views are wired means the receiver is already listening before
		// any submit can start a report.
		initBroadcast();
		initView();
	}

	private void initBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_REPORT_USER");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void initView() {
		mRadioGroup = (RadioGroup) findViewById(R.id.report_radioGroup);
		et = (EditText) findViewById(R.id.report_et_supplement);
		tv = (TextView) findViewById(R.id.report_tv_text_count);
		ib = (ImageButton) findViewById(R.id.report_add_black_check);
		// The block option starts selected, so submitting without touching it also blocks the
		// target.
		ib.setSelected(true);
		findViewById(R.id.report_btn_back).setOnClickListener(this);
		findViewById(R.id.report_btn_submit).setOnClickListener(this);
		// The row layout and the button both lead to the same toggle in myOnClick.
		findViewById(R.id.report_add_black_check_layout).setOnClickListener(this);
		ib.setOnClickListener(this);

		et.addTextChangedListener(new MyTextWatcher());
	}

	@Override
	protected void myOnClick(final View v) {
		switch (v.getId()) {
		case R.id.report_btn_back:// 返回
			CrashHandler.addTouchAction("ComplainActivity : report_btn_back");
			finish();
			break;

		case R.id.report_btn_submit:// 提交
			CrashHandler.addTouchAction("ComplainActivity : report_btn_submit");
			submit();
			break;
		case R.id.report_add_black_check_layout:
		case R.id.report_add_black_check:
			CrashHandler.addTouchAction("ComplainActivity : report_add_black_check");
			ib.setSelected(!ib.isSelected());
			break;

		default:
			break;
		}
	}

	private void submit() {
		hideSoftInput();
		int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
		RadioButton rb = (RadioButton) mRadioGroup.findViewById(checkedRadioButtonId);
		String selectedTextContent = rb.getText().toString();//被勾选的选项文本
		String inputContent = et.getText().toString().trim();//输入框内容
		
		// If the target id is already in the EaseMob blacklist, only the confirmation toast is
		// shown and no second add is attempted.
		if(ib.isSelected()){//需要添加到黑名单
			List<String> blackList = EMContactManager.getInstance().getBlackListUsernames();
			boolean flag = false;
			for (String string : blackList) {
				if(string.equals(targetUserId)){
					flag = true;
					break;
				}
			}
			if(flag){
				MyToast.showToast(this, "你已屏蔽来自   "+targetUserName+" 的会话");
			}else{
				addUserToBlacklist();
			}
		}
		
		
		// The report is sent whether or not blocking worked; the dialog stays up until the
		// receiver cancels it.
		pbDialog.show();
		// The body is the reason text, the platform line separator, then the trimmed extra text,
		// e.g. "Spam" and "hello" give "Spam\nhello".
		UserManager.getInstance(this).reportUser(targetUserId,selectedTextContent+System.getProperty("line.separator")+inputContent);


	}

	
	/**
	 * 移入黑名单
	 */
	private void addUserToBlacklist() {
		try {
			EMContactManager.getInstance().addUserToBlackList(targetUserId, false);
			MyToast.showToast(this, "你已屏蔽来自   "+targetUserName+" 的会话");
		} catch (EaseMobException e) {
			e.printStackTrace();
			MyToast.showToast(this, "移入黑名单失败");
		}
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("targetUserId", targetUserId);
		outState.putString("targetUserName", targetUserName);
		super.onSaveInstanceState(outState);
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initBroadcast.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.ACTION_USER_REPORT_USER".equals(action)) {
				// A missing "status" extra counts as failure.
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					MyToast.showToast(context, "提交成功~");
					// Finishing after 1000 ms leaves the success toast on screen before the
					// activity closes.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 1000);
				} else {
					// A non-empty "msg" from the broadcast is shown; otherwise the generic error
					// string is used.
					String msg = intent.getStringExtra("msg");
					if (!TextUtils.isEmpty(msg)) {
						MyToast.showToast(context, msg);
					} else {
						MyToast.showToast(context, getResources().getString(R.string.error_prompt_text));
					}

				}
				// The dialog is closed on both success and failure.
				pbDialog.cancel();
			} 
		}
	};

	@Override
	protected String currentActivityName() {
		return ComplainActivity.class.getSimpleName();
	}

	private class MyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!TextUtils.isEmpty(s)) {
				// The counter shows the current length over 50, e.g. 12 characters gives "12/50".
				tv.setText(String.format("%d/50", s.length()));
			} else {
				tv.setText("0/50");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}


}
