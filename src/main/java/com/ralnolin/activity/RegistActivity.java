package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;

import org.json.JSONObject;

/**
 * 注册: nick, phone, password and the SMS code. The nick is checked with the server when its field
 * loses focus, the phone before a code is sent to it. After the account is made the user is signed
 * in with phone and password, and the screen returns RESULT_OK. The "phoneNum" extra fills in the
 * phone.
 */
public class RegistActivity extends MyBaseActivity {

	/** 2-16 位中文、字母、数字或下划线 */
	private static final String NICK_REGEX = "^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}$";
	private static final String PHONE_REGEX = "^1[3-9]\\d{9}$";
	/** 6-20 位，不含空白 */
	private static final String PASSWORD_REGEX = "^\\S{6,20}$";

	private RegistEditText mNickEdit;
	private RegistEditText mPhoneEdit;
	private RegistEditText mPasswordEdit;
	private EditText mEditVerify;
	private Button btnVerify;

	private MyProgressBarDialog mProgressDialog;
	private MyBroadcastReceiver mReceiver;

	/** 服务器确认昵称已被使用 */
	private boolean isNickUsed;
	/** the phone a CHECK_PHONE request was sent for; the code goes to it when it is free */
	private String checkingPhone;

	private String phone;
	private String password;

	/**
	 * Countdown ticks from VerifyCodeUtil, msg.what being the seconds left. While positive the
	 * button is disabled and shows them.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int num = msg.what;
			if (btnVerify == null) {
				return;
			}
			if (num > 0) {
				btnVerify.setText(String.format(getString(R.string.regist_verify_again), num));
				btnVerify.setEnabled(false);
			} else {
				btnVerify.setText(R.string.regist_get_verify);
				btnVerify.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		mProgressDialog = new MyProgressBarDialog(this);

		mNickEdit = new RegistEditText(this, R.id.regist_edit_nick, R.id.regist_text_nick_hint,
				R.id.regist_btn_clean_nick);
		mPhoneEdit = new RegistEditText(this, R.id.regist_edit_phone, R.id.regist_text_phone_hint,
				R.id.regist_btn_clean_phone);
		mPasswordEdit = new RegistEditText(this, R.id.regist_edit_password,
				R.id.regist_text_password_hint, R.id.regist_btn_clean_password);
		mEditVerify = (EditText) findViewById(R.id.regist_edit_verify);
		btnVerify = (Button) findViewById(R.id.regist_btn_get_verify);

		btnVerify.setOnClickListener(this);
		findViewById(R.id.regist_btn_back).setOnClickListener(this);
		findViewById(R.id.regist_btn_regist).setOnClickListener(this);

		// A nick is checked with the server once its field loses focus.
		mNickEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkNick();
				}
			}
		});

		mPhoneEdit.setText(getIntent().getStringExtra("phoneNum"));

		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserManager.ACTION_USER_CHECK_NAME);
		filter.addAction(UserManager.ACTION_USER_CHECK_PHONE);
		filter.addAction(UserManager.ACTION_USER_REGIST);
		registerReceiver(mReceiver, filter);

		// A countdown still running from an earlier screen goes on here.
		if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum()) && VerifyCodeUtil.getRecLen() != 60) {
			VerifyCodeUtil.startCount(mHandler);
		}
	}

	private void checkNick() {
		String nick = mNickEdit.getText().trim();
		isNickUsed = false;
		if (!TextUtils.isEmpty(nick)
				&& mNickEdit.checkRight(NICK_REGEX, getString(R.string.regist_nick_wrong))) {
			UserManager.getInstance(this).checkName(nick);
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.regist_btn_back:
			CrashHandler.addTouchAction("RegistActivity : regist_btn_back");
			finish();
			break;
		case R.id.regist_btn_get_verify:
			CrashHandler.addTouchAction("RegistActivity : regist_btn_get_verify");
			if (mPhoneEdit.finishRight(this, PHONE_REGEX, getString(R.string.regist_phone_wrong),
					getString(R.string.regist_phone_empty))) {
				// The code is sent only to a number that has no account yet.
				checkingPhone = mPhoneEdit.getText();
				btnVerify.setEnabled(false);
				UserManager.getInstance(this).checkPhone(checkingPhone);
			}
			break;
		case R.id.regist_btn_regist:
			CrashHandler.addTouchAction("RegistActivity : regist_btn_regist");
			regist();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the fields in order (nick, phone, password, code); the first wrong one shows a toast
	 * and nothing is sent.
	 */
	private void regist() {
		if (!mNickEdit.finishRight(this, NICK_REGEX, getString(R.string.regist_nick_wrong),
				getString(R.string.regist_nick_empty))) {
			return;
		}
		if (isNickUsed) {
			MyToast.showToast(this, R.string.regist_nick_used);
			return;
		}
		if (!mPhoneEdit.finishRight(this, PHONE_REGEX, getString(R.string.regist_phone_wrong),
				getString(R.string.regist_phone_empty))) {
			return;
		}
		if (!mPasswordEdit.finishRight(this, PASSWORD_REGEX, getString(R.string.regist_password_wrong),
				getString(R.string.regist_password_empty))) {
			return;
		}
		String code = mEditVerify.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			MyToast.showToast(this, R.string.regist_verify_empty);
			return;
		}
		hideSoftInput();
		phone = mPhoneEdit.getText();
		password = mPasswordEdit.getText();
		mProgressDialog.show();
		UserManager.getInstance(this).regist(mNickEdit.getText().trim(), password, phone, code);
	}

	private void loadVerifyCode(String phoneNum) {
		VerifyCodeUtil.setPhoneNum(phoneNum);
		VerifyCodeUtil.startCount(mHandler);
		VerifyManager.getInstance(this).loadRegistVerification(phoneNum, false, false,
				new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						MyToast.showToast(RegistActivity.this, R.string.regist_verify_sent);
					}

					@Override
					public void onFail(String msg) {
						// Ends the countdown, so a new code can be asked for.
						VerifyCodeUtil.setRecLen((byte) -20);
						MyToast.showToast(RegistActivity.this, msg);
					}
				});
	}

	/**
	 * Signs the new account in with the phone and password it was made with.
	 */
	private void login() {
		UserManager.getInstance(this).login(phone, password, new UserManager.LoginListener() {
			@Override
			public void onSuccess(User user) {
				mProgressDialog.cancel();
				// A caller waiting for the result tells the main screen itself.
				if (getCallingActivity() == null) {
					sendBroadcast(new Intent("com.ralnolin.ralnolin.broadcast.main_reload_data"));
				}
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(RegistActivity.this, msg);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return RegistActivity.class.getSimpleName();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			if (UserManager.ACTION_USER_CHECK_NAME.equals(action)) {
				if (status) {
					isNickUsed = intent.getBooleanExtra("exist", false);
					mNickEdit.setRight(!isNickUsed, getString(R.string.regist_nick_used));
				}
			} else if (UserManager.ACTION_USER_CHECK_PHONE.equals(action)) {
				if (checkingPhone == null) {
					return;
				}
				String phoneNum = checkingPhone;
				checkingPhone = null;
				if (!status) {
					btnVerify.setEnabled(true);
					MyToast.showToast(RegistActivity.this, intent.getStringExtra("msg"));
				} else if (intent.getBooleanExtra("exist", false)) {
					btnVerify.setEnabled(true);
					mPhoneEdit.setRight(false, getString(R.string.Is_the_registered));
				} else {
					loadVerifyCode(phoneNum);
				}
			} else if (UserManager.ACTION_USER_REGIST.equals(action)) {
				if (status) {
					MyToast.showToast(RegistActivity.this, R.string.Registered_successfully);
					login();
				} else {
					mProgressDialog.cancel();
					String msg = intent.getStringExtra("msg");
					if (TextUtils.isEmpty(msg)) {
						msg = getString(R.string.Registration_failed);
					}
					MyToast.showToast(RegistActivity.this, msg);
				}
			}
		}
	}
}
