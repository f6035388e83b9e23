/*
 * Runs a login screen with two in-app modes, phone plus SMS or voice verification code and user
 * name plus password, and also login through QQ or WeChat via UMShareAPI. A successful login on
 * any path goes to phoneVerify. That method either completes the login, starting
 * EMChatLoginService and calling myFinish, or opens VerifyPhoneNumActivity with request code
 * 12300, whose result onActivityResult handles. The code-button countdown comes from
 * VerifyCodeUtil, which posts ticks to mHandler. loginSource is set before each login call and
 * read later inside the platform callback. The screen starts on the verification-code tab.
 */
package com.ralnolin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.EMChatLoginService;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class ThirdpartyLoginActivity extends MyBaseActivity {

	/**
	 * goToLogin reads mEditPhone and mEditVerify when loginLayout2 is visible, and mEditNick and
	 * mEditPsw otherwise.
	 */
	private EditText mEditPhone;
	private EditText mEditVerify;
	private EditText mEditNick;
	private EditText mEditPsw;
	private View loginLayout1;
	private View loginLayout2;
	private Button btnVerify;
	private View btnSendVoice;
	private CheckBox cbSee;
	private View registLayout;
	private View vForget;
	private View vSm;
	private TextView tvTab1;
	private TextView tvTab2;

	private ImageView ivPswClear;
	private ImageView ivNameClear;
	/**
	 * The "from" intent extra. When it equals "GuideActivity", both back and myFinish open
	 * MainActivity instead of just closing this screen.
	 */
	private String strFrom;
	/**
	 * The last trimmed phone entry, read by the two code-button handlers; goToLogin uses its own
	 * local copy instead.
	 */
	private String phone;
	private User user;

	/**
	 * Set to "ralnolin" for in-app login, or to "qq", "wx" or "weibo" for platform login.
	 * onComplete reads it as the channel, and "wx" switches the id key from "uid" to "unionid".
	 */
	private String loginSource;

	private MyProgressBarDialog mProgressBar;

	private LinearLayout loginWX;
	private LinearLayout loginQQ;
	private ImageView imageQQ;
	private ImageView imageWX;

	public static final String DESCRIPTOR = "com.umeng.login";
	

	/**
	 * Receives countdown ticks from VerifyCodeUtil.startCount, where msg.what is the value left. A
	 * positive value shows it on the disabled button, for example 30 shows "重新获取(30)". Zero or
	 * below restores the "获取验证码" label and re-enables the button.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int num = msg.what;
			if(num > 0){
				btnVerify.setText(String.format("重新获取(%d)", num));
				btnVerify.setEnabled(false);
				
				// Only a tick whose value is exactly 45 reveals the voice button and allows voice
				// codes, so a countdown that never hits 45 never offers one.
				if(num==45){
					btnSendVoice.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}
				
			}else{
				btnVerify.setText("获取验证码");
				btnVerify.setEnabled(true);
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginnew);
		strFrom = getIntent().getStringExtra("from");
		initView();
	}

	/**
	 * Runs each time the screen becomes visible, so installing or removing QQ or WeChat while away
	 * is picked up. A missing app's icon is dimmed with a translucent white filter and disabled.
	 * The click handler on the surrounding layout checks installation again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)) {
			imageQQ.setColorFilter(Color.parseColor("#99FFFFFF"));
			imageQQ.setEnabled(false);
		} else {
			imageQQ.clearColorFilter();
			imageQQ.setEnabled(true);
		}
		if (!UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
			imageWX.setColorFilter(Color.parseColor("#99FFFFFF"));
			imageWX.setEnabled(false);
		} else {
			imageWX.clearColorFilter();
			imageWX.setEnabled(true);
		}
	};

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Builds the progress dialog as non-cancelable, so it closes only through the cancel calls in
	 * the login callbacks. It then wires every button to myOnClick, attaches the text watchers and
	 * restores the saved phone.
	 */
	private void initView() {
		mProgressBar = new MyProgressBarDialog(this);
		mProgressBar.setCancelable(false);
		mProgressBar.setAutoDismiss(true);

		loginWX = (LinearLayout)findViewById(R.id.login_layout_WX);
		loginQQ = (LinearLayout)findViewById(R.id.login_layout_QQ);
		loginQQ.setOnClickListener(this);
		loginWX.setOnClickListener(this);

		imageQQ = (ImageView)findViewById(R.id.login_iv_qq);
		imageWX = (ImageView)findViewById(R.id.login_iv_wx);

		tvTab1 = (TextView) findViewById(R.id.login_btn_tab1);
		tvTab2 = (TextView) findViewById(R.id.login_btn_tab2);
		tvTab1.setOnClickListener(this);
		tvTab2.setOnClickListener(this);
		tvTab1.setSelected(true);
		loginLayout1 = findViewById(R.id.login_layout_1);
		loginLayout2 = findViewById(R.id.login_layout_2);
		
		btnVerify = (Button)findViewById(R.id.login_verify_phone_num_btn);
		btnSendVoice = findViewById(R.id.login_verify_send_voice_btn);
		registLayout = findViewById(R.id.login_text_regist);
		vForget = findViewById(R.id.login_text_forget_password);
		vSm = findViewById(R.id.login_text_verify_sm);

		findViewById(R.id.login_btn_login).setOnClickListener(this);
		findViewById(R.id.login_btn_back).setOnClickListener(this);
		registLayout.setOnClickListener(this);
		vForget.setOnClickListener(this);
		btnVerify.setOnClickListener(this);
		btnSendVoice.setOnClickListener(this);

		mEditPhone = (EditText) findViewById(R.id.login_edit_user_name_2);
		mEditVerify = (EditText) findViewById(R.id.login_edit_verify);
		mEditNick = (EditText) findViewById(R.id.login_edit_user_name);
		mEditPsw = (EditText) findViewById(R.id.login_edit_password);
		ivNameClear = (ImageView) findViewById(R.id.regist_btn_clean_user_nick);
		ivPswClear = (ImageView) findViewById(R.id.regist_btn_clean_user_psw);
		cbSee = (CheckBox) findViewById(R.id.login_password_btn_check_see);
		// The name watcher also empties the password field whenever the name changes, so a stale
		// password is never submitted with a different name.
		mEditNick.addTextChangedListener(new MyNickTextWatcher());
		mEditPsw.addTextChangedListener(new MyPswTextWatcher());
		mEditPsw.setOnEditorActionListener(new MyOnEditorActionListener());
		ivNameClear.setOnClickListener(this);
		ivPswClear.setOnClickListener(this);

		// Toggles between plain and masked password text. Changing the transformation method can
		// move the cursor, so it is put back at the end of the text afterwards.
		cbSee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isSee) {
				if (isSee) {
					mEditPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mEditPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				mEditPsw.postInvalidate();
				CharSequence charSequence = mEditPsw.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}
		});
		// Starts with the password masked; CompoundButton fires the listener only if this actually
		// changes the checked state.
		cbSee.setChecked(false);

		// The stored phone fills both the name field and the phone field. Setting the name runs
		// MyNickTextWatcher, which shows the clear icon and empties the password.
		String loadUserPhone = DB.loadUserPhone(this);
		if (!TextUtils.isEmpty(loadUserPhone)) {
			mEditNick.setText(loadUserPhone);
			mEditPhone.setText(loadUserPhone);
		}
		// Selects the verification-code tab, using the same view states as the login_btn_tab2 case
		// in myOnClick; keep the two in step.
		tvTab1.setSelected(false);
		tvTab2.setSelected(true);
		vSm.setVisibility(View.VISIBLE);
		loginLayout1.setVisibility(View.GONE);
		loginLayout2.setVisibility(View.VISIBLE);
		vForget.setVisibility(View.GONE);
		registLayout.setVisibility(View.GONE);
	}

	/**
	 * Coming from the guide, it opens MainActivity. Otherwise it broadcasts a main-data reload and
	 * returns RESULT_OK to the caller before closing.
	 */
	private void myFinish() {
		if(TextUtils.equals(strFrom, "GuideActivity")){
			startMainActivity();
		}else{
			Intent mIntent=new Intent("com.ralnolin.ralnolin.broadcast.main_reload_data");
			sendBroadcast(mIntent);

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Takes the current user from UserManager, and does nothing if there is none. It reloads the
	 * user by id to read the current isPhoneCertified. An uncertified user is sent to
	 * VerifyPhoneNumActivity with an empty phone number under request code 12300. A certified user
	 * gets loginTOF set to true, a success toast, the chat login service and myFinish.
	 */
	private void phoneVerify() {

		user = UserManager.getInstance(this).getUser();
		if (user != null) {

			user = UserManager.getInstance(this).getUserInfo(user.getUserId());

			if (!user.isPhoneCertified()) {
				Intent intent = new Intent(this, VerifyPhoneNumActivity.class);

				intent.putExtra("phoneNum", "");
				intent.putExtra("userId", user.getUserId());
				startActivityForResult(intent, 12300);

			} else {
				loginTOF = true;

				Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
				// 登录到环信
				this.startService(new Intent(this,EMChatLoginService.class));
				myFinish();
			}
		}

	}

	/**
	 * Each case first records the touch with CrashHandler.addTouchAction and then acts. The two
	 * tab cases swap which layout, link and register views are visible.
	 */
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_back:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_btn_back");
			if(TextUtils.equals(strFrom, "GuideActivity")){
				startMainActivity();
			}else{
				finish();
			}
			break;
		case R.id.login_btn_tab1:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_btn_tab1");
			tvTab1.setSelected(true);
			tvTab2.setSelected(false);
			vSm.setVisibility(View.GONE);
			loginLayout1.setVisibility(View.VISIBLE);
			loginLayout2.setVisibility(View.GONE);
			vForget.setVisibility(View.VISIBLE);
			registLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.login_btn_tab2:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_btn_tab2");
			tvTab1.setSelected(false);
			tvTab2.setSelected(true);
			vSm.setVisibility(View.VISIBLE);
			loginLayout1.setVisibility(View.GONE);
			loginLayout2.setVisibility(View.VISIBLE);
			vForget.setVisibility(View.GONE);
			registLayout.setVisibility(View.GONE);
			break;
		case R.id.regist_btn_clean_user_nick:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : regist_btn_clean_user_nick");
			mEditNick.setText("");
			break;
		case R.id.regist_btn_clean_user_psw:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : regist_btn_clean_user_psw");
			mEditPsw.setText("");
			break;
		case R.id.login_verify_phone_num_btn:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_verify_phone_num_btn");
			mEditVerify.requestFocus();
			// The trimmed phone must pass Util.isPhoneNumber. It is then stored in VerifyCodeUtil,
			// which loadVerifyCode reads, before the countdown starts. The voice button is hidden
			// and voice is disallowed until the tick with value 45.
			phone = mEditPhone.getText().toString().trim();
			if(Util.isPhoneNumber(phone)){
				VerifyCodeUtil.setPhoneNum(phone);
				VerifyCodeUtil.startCount(mHandler);
				loadVerifyCode(false);
				btnVerify.setEnabled(false);
				
				btnSendVoice.setVisibility(View.INVISIBLE);
				VerifyCodeUtil.setSendVoice(false);
			}else{
				MyToast.showToast(this, "请输入正确的手机号码！");
			}
			break;
		case R.id.login_verify_send_voice_btn:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_verify_send_voice_btn");
			// Voice codes go out only after tick 45 has set isSendVoice; otherwise a dialog
			// explains. loadVerifyCode sends to the number stored by the last SMS request, not to
			// the phone read here.
			phone = mEditPhone.getText().toString().trim();
			if(Util.isPhoneNumber(phone)){
				if(VerifyCodeUtil.isSendVoice()){
					btnSendVoice.setEnabled(false);
					loadVerifyCode(true);
				}else{
					showVoiceVerifyDialog();
				}
			}else{
				MyToast.showToast(this, "请输入正确的手机号码！");
			}
			break;
		case R.id.login_btn_login:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_btn_login");
			goToLogin();
			break;
		case R.id.login_text_regist:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_text_regist");
			Intent intent = new Intent();
			intent.setClass(this, RegistActivity.class);
			// Request code 100 with RESULT_OK ends this screen in onActivityResult. Code 101 has
			// no branch there.
			startActivityForResult(intent, 100);
			break;
		case R.id.login_text_forget_password:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_text_forget_password");
			Intent intent2 = new Intent();
			intent2.setClass(this, ForgetPasswordActivity.class);
			startActivityForResult(intent2, 101);
			break;

		case R.id.login_layout_WB:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_layout_WB");

			// loginSource must be set before getUserInfo, because the platform callback reads it
			// to pick the channel and id key.
			loginSource = "weibo";
			getUserInfo(SHARE_MEDIA.SINA);

			break;
		case R.id.login_layout_QQ:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_layout_QQ");

			if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)) {

				loginSource = "qq";
				getUserInfo(SHARE_MEDIA.QQ);
			} else {
				Toast.makeText(this, "请先安装QQ", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.login_layout_WX:
			CrashHandler.addTouchAction("ThirdpartyLoginActivity : login_layout_WX");
			if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
				loginSource = "wx";

				getUserInfo(SHARE_MEDIA.WEIXIN);
			} else {
				Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}
	
	/**
	 * Opens MainActivity with isFromWelcome set and closes this screen, so back does not return
	 * here.
	 */
	private void startMainActivity(){
		Intent intent = new Intent();
		intent.putExtra("isFromWelcome", true);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The message depends on VerifyCodeUtil.isSendVoice. After a voice request succeeds, this is
	 * called before the flag is cleared, so that dialog uses voice_can_msg.
	 */
	private void showVoiceVerifyDialog(){
		MyConfirmDialog mDialog = new MyConfirmDialog(this);
		if(VerifyCodeUtil.isSendVoice()){
			mDialog.setMessage(getResources().getString(R.string.voice_can_msg));
		}else{
			mDialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		mDialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
	}

	/**
	 * Does nothing while VerifyCodeUtil holds no phone. isVoice selects a voice call or an SMS.
	 * Both callbacks re-enable btnSendVoice, which the voice handler disables before calling here.
	 */
	private void loadVerifyCode(final boolean isVoice) {
		if(!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())){
			VerifyManager.getInstance(this).loadRegistVerification(VerifyCodeUtil.getPhoneNum(), isVoice, true, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					if(!isVoice){
						MyToast.showToast(ThirdpartyLoginActivity.this, "验证短信已发送");
					}else{
						showVoiceVerifyDialog();
						VerifyCodeUtil.setSendVoice(false);
					}
					if(btnSendVoice != null){
						btnSendVoice.setEnabled(true);
					}
				}
				@Override
				public void onFail(String obj) {
					VerifyCodeUtil.setRecLen((byte)-20);
					MyToast.showToast(ThirdpartyLoginActivity.this, obj);
					if(btnSendVoice != null){
						btnSendVoice.setEnabled(true);
					}
				}
			});
		}
	}

	private void goToLogin() {
		// Overwrites any platform value left in loginSource. The mode is chosen by which layout is
		// visible, not by which tab is selected.
		loginSource = "ralnolin";
		mProgressBar.show();
		boolean isVerify = loginLayout2.getVisibility() == View.VISIBLE;
		if(isVerify){
			String phone = mEditPhone.getText().toString().trim();
			String code = mEditVerify.getText().toString().trim();
			// Both login calls share the same handling: each callback cancels the progress dialog,
			// failure shows the server message, and success continues to phoneVerify.
			UserManager.getInstance(this).loginForVerify(phone, code, new UserManager.LoginListener() {
				@Override
				public void onSuccess(User data) {
					if (mProgressBar != null) {
						mProgressBar.cancel();
					}

					phoneVerify();
				}
				@Override
				public void onFail(String msg) {
					MyToast.showToast(ThirdpartyLoginActivity.this, msg);
					if (mProgressBar != null) {
						mProgressBar.cancel();
					}
				}
			});
		}else{
			String userName = mEditNick.getText().toString().trim();
			String password = mEditPsw.getText().toString().trim();

			UserManager.getInstance(this).login(userName, password, new UserManager.LoginListener() {
				@Override
				public void onSuccess(User data) {
					if (mProgressBar != null) {
						mProgressBar.cancel();
					}

					phoneVerify();
				}
				@Override
				public void onFail(String msg) {
					MyToast.showToast(ThirdpartyLoginActivity.this, msg);
					if (mProgressBar != null) {
						mProgressBar.cancel();
					}
				}
			});
		}
	}

	/**
	 * 获取第三方平台用户信息并登录
	 */
	private void getUserInfo(SHARE_MEDIA platform) {

		// The dialog stays up through platform authorization. onCancel, onError and the null-info
		// branch close it; otherwise the server-login callbacks close it.
		mProgressBar.show();

		UMShareAPI.get(this).getPlatformInfo(this, platform, new UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				MyToast.showToast(ThirdpartyLoginActivity.this, "已取消");
				mProgressBar.cancel();
			}

			@Override
			public void onComplete(SHARE_MEDIA share_media, int status, Map<String, String> info) {
				if (info != null) {

					String channel = loginSource;
					String uid;
					// WeChat is identified by its "unionid" entry, and every other platform by
					// "uid". Gender, avatar, screen name and access token are passed to
					// thirdpartyLogin as they are.
					if ("wx".equals(channel)) {
						uid = info.get("unionid");
					} else {
						uid = info.get("uid");
					}
					String gender = info.get("gender");
					String img = info.get("profile_image_url");
					String des = info.get("screen_name");

					String access_token = info.get("access_token");

					mProgressBar.show();

					UserManager.getInstance(ThirdpartyLoginActivity.this).thirdpartyLogin(channel, access_token, gender, img, des, uid, new UserManager.LoginListener() {
						@Override
						public void onSuccess(User data) {
							if (mProgressBar != null) {
								mProgressBar.cancel();
							}

							phoneVerify();
						}
						@Override
						public void onFail(String msg) {
							MyToast.showToast(ThirdpartyLoginActivity.this, msg);
							if (mProgressBar != null) {
								mProgressBar.cancel();
							}
						}
					});

				} else {
					mProgressBar.cancel();
					Toast.makeText(ThirdpartyLoginActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
				mProgressBar.cancel();
				Toast.makeText(ThirdpartyLoginActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The result is forwarded to UMShareAPI first, so the SDK receives the authorization result
	 * from QQ or WeChat.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

		// 电话验证
		if (requestCode == 12300 && resultCode == RESULT_OK) {
			Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
			this.startService(new Intent(this,EMChatLoginService.class));
			UserManager.getInstance(this).getUser().setPhoneCertified(true);
			UserManager.getInstance(this).getUser().setPhoneCertified(1);
			myFinish();
		} else if (requestCode == 12300 && resultCode == 222) {
			myFinish();
		} else if (requestCode == 12300 && resultCode == RESULT_CANCELED) {
			loginTOF = false;
			UserManager.getInstance(this).logout();
		} else if (requestCode == 100 && resultCode == RESULT_OK) {
			myFinish();
		}

	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the clear icon only while the name is non-empty, fading it over 100 ms. On an empty
	 * name, the icon is made invisible before the fade-out starts.
	 */
	private class MyNickTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {
			if (TextUtils.isEmpty(s)) {
				ivNameClear.setVisibility(View.INVISIBLE);
				MyAnimationUtils.fadeOutAnim(ivNameClear, 100);
			} else {
				if (ivNameClear.getVisibility() == View.INVISIBLE) {
					MyAnimationUtils.fadeInAnim(ivNameClear, 100);
				}
				ivNameClear.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(mEditPsw.getText())){
				mEditPsw.setText("");
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Fades the password clear icon only on a real transition: out when text empties while the
	 * icon is visible, in when text appears while it is invisible.
	 */
	private class MyPswTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {
			if (TextUtils.isEmpty(s)) {
				if (ivPswClear.getVisibility() == View.VISIBLE) {
					MyAnimationUtils.fadeOutAnim(ivPswClear, 100);
				}
				ivPswClear.setVisibility(View.INVISIBLE);
			} else {

				if (ivPswClear.getVisibility() == View.INVISIBLE) {
					MyAnimationUtils.fadeInAnim(ivPswClear, 100);
				}
				ivPswClear.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	public class MyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animData) {
		}

		@Override
		public void onAnimationRepeat(Animation animData) {
		}

		/**
		 * When the animation ends, it toggles the soft keyboard with HIDE_NOT_ALWAYS and sets a
		 * black no-title theme on the activity.
		 */
		@Override
		public void onAnimationEnd(Animation anim) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			ThirdpartyLoginActivity.this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}
	}

	private class MyOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The IME Done action, or IME_NULL from an Enter key, submits the login. Both paths
			// return false, so the default editor handling still runs.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
				goToLogin();
				return false;
			}
			return false;
		}
	}

	@Override
	protected String currentActivityName() {
		return ThirdpartyLoginActivity.class.getSimpleName();
	}
}
