/*
 * Lets the user enter an Alipay account and holder name, prefilled from an Account passed in the
 * launching intent, and binds it only after the phone verification code is checked. Sending a code
 * stores the phone in VerifyCodeUtil and starts a countdown that feeds mHandler, which drives the
 * send button and reveals the voice-code button at 45. Submitting copies the fields into account
 * and asks VerifyManager to verify the code. An ACTION_VERIFY success then calls
 * UserManager.changeBindingCard, and the ACTION_USER_BANK_CARD answer finishes the screen with the
 * account as result.
 */
package com.ralnolin.activity;

import android.app.Activity;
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

import com.ralnolin.bean.Account;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyToast;

import org.json.JSONObject;

/**
 * 
 * 设置--绑定支付宝界面
 */
public class BindingApliayActivity extends MyBaseActivity {

	private Button btnNum, btnBind;
	private EditText etName, etNameName, etPhone, etCode;
	private String phone;
	private Account account;
	private Button sendVoiceBtn;
	private MyBroadcastReceiver mReceiver;

	/**
	 * Countdown values from VerifyCodeUtil.startCount arrive as msg.what; e.g. what=30 shows
	 * "重新发送(30)" with the button disabled, and any value of zero or less restores the original
	 * label and re-enables it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int num = msg.what;
			if (num > 0) {
				btnNum.setText(String.format("重新发送(%d)", msg.what));
				btnNum.setEnabled(false);
				// 如果为45秒，显示语音验证码。
				if (num == 45) {
					sendVoiceBtn.setVisibility(View.VISIBLE);
					// The shared flag makes a later voice-button click request a voice code
					// instead of only showing the explanatory dialog.
					VerifyCodeUtil.setSendVoice(true);
				}
				
				
			} else {
				btnNum.setText("发送验证码");
				btnNum.setEnabled(true);
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_apliay);

		findViewById(R.id.ap_btn_back).setOnClickListener(this);
		etName = (EditText) findViewById(R.id.ap_name_et);
		etNameName = (EditText) findViewById(R.id.ap_name_et_name);
		etPhone = (EditText) findViewById(R.id.ap_phone_num);
		etCode = (EditText) findViewById(R.id.ap_phone_num_code);
		btnNum = (Button) findViewById(R.id.ap_phone_num_btn);
		sendVoiceBtn = (Button) findViewById(R.id.ap_send_voice_btn);
		btnBind = (Button) findViewById(R.id.binding_ap_btn);
		btnNum.setOnClickListener(this

		);
		sendVoiceBtn.setOnClickListener(this);
		btnBind.setOnClickListener(this);

		// The extra may be absent; then the fields stay empty and submit creates a fresh Account.
		account = (Account) getIntent().getSerializableExtra("account");
		if (account != null) {
			

			// Stored values of the literal text "null" are treated like empty ones and not shown.
			if (!TextUtils.isEmpty(account.getAlipayAccount())&&!TextUtils.equals("null", account.getAlipayAccount())) {
				etName.setText(account.getAlipayAccount());
			}

			if (!TextUtils.isEmpty(account.getAlipayName())&&!TextUtils.equals("null", account.getAlipayName())) {
				etNameName.setText(account.getAlipayName());
			}
			
		}

		// Both actions are needed because binding is two-step: first the verify answer, then the
		// binding answer.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_BANK_CARD");
		filter.addAction("com.ralnolin.ralnolin.ACTION_VERIFY");
		registerAppReceiver(mReceiver, filter);
	}

	@Override
	protected void myOnClick(View v) {

		switch (v.getId()) {
		case R.id.ap_btn_back:
			finish();
			break;
		case R.id.ap_phone_num_btn:

			etCode.requestFocus();

			phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				MyToast.showToast(this, "手机号为空");
			} else {
				// An invalid number is ignored here with no message; only an empty one gets a
				// toast.
				if (Util.isPhoneNumber(phone)) {

					// loadVerifyCode reads the phone from VerifyCodeUtil rather than from the
					// field, so it must be stored before the request.
					VerifyCodeUtil.setPhoneNum(phone);

					VerifyCodeUtil.startCount(mHandler);

					loadVerifyCode(false);
					btnNum.setEnabled(false);
					// Each new SMS send hides the voice button and clears its flag; the handler
					// shows both again when the count reaches 45.
					sendVoiceBtn.setVisibility(View.GONE);
					
					VerifyCodeUtil.setSendVoice(false);
				}
			}

			break;
		case R.id.ap_send_voice_btn:
			phone = etPhone.getText().toString().trim();
			if (Util.isPhoneNumber(phone)) {
				if (VerifyCodeUtil.isSendVoice()) {
					// Disabled until the listener callback re-enables it, in success or failure,
					// so repeated taps cannot stack requests.
					sendVoiceBtn.setEnabled(false);
					
					
					loadVerifyCode(true);

				}else {
					showVoiceVerifyDialog();
				}

			}

			break;
		case R.id.binding_ap_btn:
			submit();
			
			break;
		default:
			break;
		}

	}

	private void submit() {
		// 提交支付宝帐号
		String apliayAcount = etName.getText().toString().trim();
		String apliayAcountName = etNameName.getText().toString().trim();
		// The name is checked before the account, so with both empty only the name toast appears.
		if (TextUtils.isEmpty(apliayAcountName)) {
			MyToast.showToast(this, "请输入您的姓名");
			return;

		} else if (TextUtils.isEmpty(apliayAcount)) {
			MyToast.showToast(this, "请输入您的支付宝账号！");
			return;
		}

		// account is updated before verification, and the receiver passes this same object to
		// changeBindingCard.
		if (account == null) {
			account = new Account();
		}
		account.setAlipayAccount(apliayAcount);
		account.setAlipayName(apliayAcountName);
		
		// The code is checked first; the ACTION_VERIFY answer binds the account.
		VerifyManager.getInstance(this).verify(etCode.getText().toString().trim(),
				etPhone.getText().toString().trim());

	}

	private void loadVerifyCode(final boolean isVoice) {
		// Without a stored phone no request is made and the voice button is re-enabled at once.
		if (TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			sendVoiceBtn.setEnabled(true);
			return;
		} else {
			VerifyManager.getInstance(this).loadRegistVerification(VerifyCodeUtil.getPhoneNum(), isVoice,
					false, new MyDownloadListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							if (!isVoice) {
								MyToast.showToast(BindingApliayActivity.this, "验证短信已发送");
							} else {
								// Called before the flag is cleared, so the dialog picks the
								// voice_can_msg text.
								showVoiceVerifyDialog();
								VerifyCodeUtil.setSendVoice(false);

							}
							if (sendVoiceBtn != null) {
								sendVoiceBtn.setEnabled(true);
							}
						}

						@Override
						public void onFail(String msg) {
							// Failure writes -20 through VerifyCodeUtil.setRecLen, then shows the
							// server message.
							VerifyCodeUtil.setRecLen((byte) -20);
							
							MyToast.showToast(BindingApliayActivity.this, msg);
							
							if (sendVoiceBtn != null) {
								sendVoiceBtn.setEnabled(true);
							}
						}
					});

		}
	}
	
	
	/**
	 * Builds a confirm dialog whose text depends on the shared voice flag: voice_can_msg when
	 * true, voice_cannot_msg otherwise.
	 */
	private void showVoiceVerifyDialog() {
		MyConfirmDialog mDialog = new MyConfirmDialog(this);
		if (VerifyCodeUtil.isSendVoice()) {
			mDialog.setMessage(getResources().getString(R.string.voice_can_msg));
			
		}else {
			
			mDialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		
		mDialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);

	}
	
	
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Both branches read the same "status" extra with false as default, so a missing extra
			// counts as failure.
			boolean status = intent.getBooleanExtra("status", false);

			if ("com.ralnolin.ralnolin.ACTION_USER_BANK_CARD".equals(action)) {
				
				if (status) {
					MyToast.showToast(BindingApliayActivity.this, "支付宝绑定成功");
					

					// The received broadcast intent itself, with the updated account added,
					// becomes the result data for the caller.
					intent.putExtra("account", account);
					BindingApliayActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();

				} else {

					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);

				}
				
				
			} else if ("com.ralnolin.ralnolin.ACTION_VERIFY".equals(action)) {
				boolean isSucess = intent.getBooleanExtra("status", false);
				if (isSucess) {
					// Verification success starts the binding request, whose outcome comes back as
					// ACTION_USER_BANK_CARD.
					UserManager.getInstance(BindingApliayActivity.this).changeBindingCard(account);
					
				}else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(BindingApliayActivity.this, msg);
				}
				
			}
		}
	}

	@Override
	protected String currentActivityName() {
		return BindingApliayActivity.class.getSimpleName();
	}
}
