/*
 * Runs a three-step password reset: the user enters a registered phone number, types a four-digit
 * code sent by SMS or voice call, then sets and confirms a new password. Requests go out through
 * UserManager and VerifyManager, and their results come back as broadcasts. MyBroadcastReceiver
 * turns those broadcasts into step changes, so it is where mStep, the visible panel and the title
 * move forward, while back() moves them back. Two Handlers run on the main thread: one slides the
 * phone field by changing its padding on timer ticks, and the other shows the resend countdown fed
 * by VerifyCodeUtil. After a successful password change the activity logs in with the new
 * password, sets RESULT_OK and finishes.
 */
package com.ralnolin.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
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
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Finishes itself with RESULT_OK once the reset and the automatic login succeed, and also finishes
 * when a VERIFY_PHONE request returns RESULT_OK.
 */
public class ForgetPasswordActivity extends MyBaseActivity {

	/**
	 * Request code checked in onActivityResult; a RESULT_OK for it closes this screen too.
	 */
	private static final int VERIFY_PHONE = 25;
	private static final int MOVE_VALUE = 100;

	/**
	 * Current panel of the flow; back() reads it to decide whether to return one panel or leave
	 * the activity.
	 */
	private OptionStep mStep;
	private TextView tvTitle;
	// 输入手机号
	private View inputPhoneLayout;
	private View btnNext1;
	private EditText mEditPhone;
	private View phoneClear;
	private View editPhoneLayout;
	private String phoneNum;

	// 输入验证码
	private View verifyLayout;
	private View verifyCodeLayout;
	private Button btnResend;
	private EditText etCode1, etCode2, etCode3, etCode4; // 验证码输入框
	private View sendVoiceLayout;
	private TextView btnSendVoice;

	// 重設密碼
	private View setPswLayout;
	private EditText mEditPassword;
	private EditText mEditPasswordConfirm;
	private View passwordClear;
	private View passwordConfirmClear;
	private View btnCompleted;
	/**
	 * Account id returned with a successful code check; the new password is submitted only once
	 * this is set.
	 */
	private String userId;

	/**
	 * Shared by both slide directions. The padding handler cancels and clears it when a slide
	 * ends, and cancelling a Timer drops every task scheduled on it.
	 */
	private Timer mTimer;
	/**
	 * Slide progress from 0 to 100 in steps of 5; both handler branches read and update it.
	 */
	private int moveValue;
	/**
	 * One twentieth of 70 dp in pixels, so the twenty steps of a slide add up to about 70 dp of
	 * padding.
	 */
	private int dp50;
	// 1: 手机号输入框移回原位, 2: 手机号输入框移开
	private Handler doActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;
			switch (msgId) {
			// Counts up from 0: the left padding grows from 0 while the right shrinks, ending at
			// 19 and 1 units when moveValue is 95.
			case 1:
				if (100 - moveValue > 0) {
					editPhoneLayout.setPadding(dp50 * (moveValue / 5), 0, dp50
							* ((100 - moveValue) / 5), 0);
					moveValue = moveValue + 5;
				} else {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
				}
				break;
			// Counts down from 100: the left padding shrinks from 20 units toward 1 while the
			// right padding grows.
			case 2:
				if (moveValue > 0) {
					editPhoneLayout.setPadding(dp50 * (moveValue / 5), 0, dp50
							* ((100 - moveValue) / 5), 0);
					moveValue = moveValue - 5;
				} else {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
				}
				break;
			}
		}
	};
	// 重新发送倒计时
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int num = msg.what;
			if (num > 0) {
				btnResend.setText(String.format("%ds后可重新发送", num));
				btnResend.setEnabled(false);
				// At 45 the voice-code option appears and is flagged as allowed, so the voice
				// button can then request a call instead of only showing the dialog.
				if (num == 45) {
					sendVoiceLayout.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}
			} else {
				btnResend.setText("点击这里重新发送");
				btnResend.setEnabled(true);
			}
		}
	};
	private MyBroadcastReceiver mReceiver;
	private MyProgressBarDialog mProgressDialog;
	private int screenWidth;
	private int verifyCodeViewWH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		mStep = OptionStep.PHONE_NUM;
		dp50 = DisplayUtil.dip2px(this, 70) / 20;
		screenWidth = Util.getScreenWidth(this);
		// Four square code boxes share the width left after 54 dp. For example, a 1080 px screen
		// at density 3 gives (1080 - 162) / 4 = 229 px per box.
		verifyCodeViewWH = (screenWidth - DisplayUtil.dip2px(this, 54)) / 4;
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_CHECK_NAME");
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_CHECK_PHONE");
		filter.addAction("com.ralnolin.ralnolin.ACTION_VERIFY");
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_MODIFY_INFO");
		// Results of the phone check, the code check and the profile change arrive as these
		// broadcasts and are handled in MyBroadcastReceiver.
		registerAppReceiver(mReceiver, filter);
		mProgressDialog = new MyProgressBarDialog(this);
		// initView must run before the countdown resumes and before the editor listener is set,
		// since both use views it looks up.
		initView();
		// 是否已经发送验证码
		String vcuNum = VerifyCodeUtil.getPhoneNum();
		// The countdown state is kept in VerifyCodeUtil rather than in this activity. A stored
		// number with a length other than 60 is taken as a countdown still running, so it is
		// resumed here to keep the resend button disabled and its label current.
		if (!TextUtils.isEmpty(vcuNum) && VerifyCodeUtil.getRecLen() != 60) {
			VerifyCodeUtil.startCount(mHandler);
		}
		mEditPassword.setOnEditorActionListener(new MyOnEditorActionListener());
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.forget_title);
		tvTitle.setText("输入手机号");

		inputPhoneLayout = findViewById(R.id.forget_layout_phone);
		btnNext1 = findViewById(R.id.forget_phone_btn_next);
		mEditPhone = (EditText) findViewById(R.id.forget_edit_phone);
		editPhoneLayout = findViewById(R.id.forget_edit_phone_layout);
		phoneClear = findViewById(R.id.forget_btn_clean_phone);

		inputPhoneLayout.setVisibility(View.VISIBLE);
		CheckBox cbSee = (CheckBox) findViewById(R.id.forget_password_btn_check_see);
		CheckBox cbSeeS = (CheckBox) findViewById(R.id.forget_password_confirm_btn_check_see);
		cbSee.setOnCheckedChangeListener(new MyPasswordOnCheckedChangeListener());
		cbSeeS
				.setOnCheckedChangeListener(new MyPasswordOnCheckedChangeListener2());

		cbSee.setChecked(false);
		cbSeeS.setChecked(false);

		verifyLayout = findViewById(R.id.forget_verify_layout);
		verifyCodeLayout = findViewById(R.id.forget_verify_code_layout);
		btnResend = (Button) findViewById(R.id.forget_verify_btn_resend);
		btnSendVoice = (TextView) findViewById(R.id.forget_verify_send_voice_btn);
		btnSendVoice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sendVoiceLayout = findViewById(R.id.forget_verify_send_voice_layout);
		etCode1 = (EditText) findViewById(R.id.forget_verify_tv_code1);
		etCode2 = (EditText) findViewById(R.id.forget_verify_tv_code2);
		etCode3 = (EditText) findViewById(R.id.forget_verify_tv_code3);
		etCode4 = (EditText) findViewById(R.id.forget_verify_tv_code4);

		// 验证码输入框大小
		ViewGroup.LayoutParams layoutParams = etCode1.getLayoutParams();
		layoutParams.width = verifyCodeViewWH;
		layoutParams.height = verifyCodeViewWH;
		etCode1.setLayoutParams(layoutParams);
		etCode2.setLayoutParams(layoutParams);
		etCode3.setLayoutParams(layoutParams);
		etCode4.setLayoutParams(layoutParams);

		setPswLayout = findViewById(R.id.forget_set_password_layout);
		mEditPassword = (EditText) findViewById(R.id.forget_edit_password);
		mEditPasswordConfirm = (EditText) findViewById(R.id.forget_edit_password_confirm);
		passwordClear = findViewById(R.id.forget_btn_clean_password);
		passwordConfirmClear = findViewById(R.id.forget_btn_clean_password_confirm);
		btnCompleted = findViewById(R.id.forget_btn_completed);

		findViewById(R.id.forget_btn_back).setOnClickListener(this);
		phoneClear.setOnClickListener(this);
		btnNext1.setOnClickListener(this);
		btnResend.setOnClickListener(this);
		btnSendVoice.setOnClickListener(this);
		passwordClear.setOnClickListener(this);
		passwordConfirmClear.setOnClickListener(this);
		btnCompleted.setOnClickListener(this);

		mEditPhone.addTextChangedListener(new MyPhoneTextWatcher());
		mEditPassword.addTextChangedListener(new MyPswTextWatcher());
		mEditPasswordConfirm.addTextChangedListener(new MyPsw2TextWatcher());
		// Each code box gets a text watcher that moves focus forward, and a key listener that
		// moves focus back when delete is pressed in an empty box.
		etCode1.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode1));
		etCode2.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode2));
		etCode3.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode3));
		etCode4.addTextChangedListener(new MyVerifyCodeTextWatcher(etCode4));
		etCode1.setOnKeyListener(new MyEditorOnKeyListener(etCode1));
		etCode2.setOnKeyListener(new MyEditorOnKeyListener(etCode2));
		etCode3.setOnKeyListener(new MyEditorOnKeyListener(etCode3));
		etCode4.setOnKeyListener(new MyEditorOnKeyListener(etCode4));
	}

	/**
	 * Every click is first recorded with CrashHandler under the activity name, then handled.
	 */
	@Override
	protected void myOnClick(View view) {
		switch (view.getId()) {
		case R.id.forget_btn_back:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_btn_back");
			back();
			break;
		case R.id.forget_btn_clean_phone:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_btn_clean_phone");
			// Clearing the text fires MyPhoneTextWatcher, which hides the clear button and slides
			// the field back if the next button was showing; the next button is then taken out of
			// the layout.
			mEditPhone.setText("");
			MyAnimationUtils.fadeOutAnim(btnNext1, 300);
			btnNext1.setVisibility(View.GONE);
			break;
		case R.id.forget_phone_btn_next:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_phone_btn_next");
			// Only a number accepted by Util.isPhoneNumber is checked; the answer comes back as
			// ACTION_USER_CHECK_PHONE.
			phoneNum = mEditPhone.getText().toString().trim();
			if (!Util.isPhoneNumber(phoneNum)) {
				showToast("手机号码不正确!");
				return;
			}
			UserManager.getInstance(this).checkPhone(phoneNum);
			break;
		case R.id.forget_verify_btn_resend:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_verify_btn_resend");
			// Resending stores the current number, because loadVerifyCode reads the stored one,
			// then restarts the countdown and hides the voice option until mHandler shows it again
			// at 45.
			VerifyCodeUtil.setPhoneNum(phoneNum);
			VerifyCodeUtil.startCount(mHandler);
			loadVerifyCode(false);
			btnResend.setEnabled(false);
			sendVoiceLayout.setVisibility(View.GONE);
			VerifyCodeUtil.setSendVoice(false);
			break;
		case R.id.forget_verify_send_voice_btn:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_verify_send_voice_btn");
			if (VerifyCodeUtil.isSendVoice()) {
				// The button stays disabled until the request's success or failure callback
				// re-enables it, so repeated taps cannot send more requests in the meantime.
				btnSendVoice.setEnabled(false);
				loadVerifyCode(true);
			} else {
				showVoiceVerifyDialog();
			}
			break;
		case R.id.forget_btn_clean_password:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_btn_clean_password");
			mEditPassword.setText("");
			view.setVisibility(View.INVISIBLE);
			break;
		case R.id.forget_btn_clean_password_confirm:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_btn_clean_password_confirm");
			mEditPasswordConfirm.setText("");
			view.setVisibility(View.INVISIBLE);
			break;
		case R.id.forget_btn_completed:
			CrashHandler.addTouchAction(currentActivityName()
					+ " : forget_btn_completed");
			checkInputAndforget();
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the message according to whether a voice code may be requested now.
	 */
	private void showVoiceVerifyDialog() {
		MyConfirmDialog mDialog = new MyConfirmDialog(this);
		if (VerifyCodeUtil.isSendVoice()) {
			mDialog.setMessage(getResources().getString(R.string.voice_can_msg));
		} else {
			mDialog.setMessage(getResources().getString(
					R.string.voice_cannot_msg));
		}
		mDialog.setPositiveButton(getResources()
				.getString(R.string.dialog_know), null);
	}

	/**
	 * Undoes one step. Each case slides the current panel out to the right and the previous one in
	 * from the left. Leaving the password panel also empties both password fields. On the phone
	 * panel it hides the keyboard and closes the activity.
	 */
	private void back() {
		switch (mStep) {
		case PHONE_NUM:
			hideSoftInput();
			finish();
			break;
		case VERIFY:
			mStep = OptionStep.PHONE_NUM;
			tvTitle.setText("输入手机号");
			MyAnimationUtils.translateAnim(inputPhoneLayout, -screenWidth, 0,
					0, 0);
			MyAnimationUtils.translateAnim(verifyLayout, 0, screenWidth, 0, 0);
			verifyLayout.setVisibility(View.GONE);
			inputPhoneLayout.setVisibility(View.VISIBLE);
			break;
		case COMPLETED:
			mStep = OptionStep.VERIFY;
			tvTitle.setText("输入手机验证码");
			MyAnimationUtils.translateAnim(verifyLayout, -screenWidth, 0, 0, 0);
			MyAnimationUtils.translateAnim(setPswLayout, 0, screenWidth, 0, 0);
			setPswLayout.setVisibility(View.GONE);
			verifyLayout.setVisibility(View.VISIBLE);
			mEditPassword.setText("");
			mEditPasswordConfirm.setText("");
			break;
		default:
			break;
		}
	}

	// 手机号已注册则进入验证码输入
	private void checkPhoneHave(boolean b) {
		// On true, moves to the code panel and starts a new countdown and SMS request only when
		// the stored length is 60, which is taken as no countdown running. On false it only shows
		// a toast.
		if (b) {
			mStep = OptionStep.VERIFY;
			MyAnimationUtils.translateAnim(inputPhoneLayout, 0, -screenWidth,
					0, 0);
			MyAnimationUtils.translateAnim(verifyLayout, screenWidth, 0, 0, 0);
			inputPhoneLayout.setVisibility(View.GONE);
			verifyLayout.setVisibility(View.VISIBLE);
			if (VerifyCodeUtil.getRecLen() == 60) {
				VerifyCodeUtil.startCount(mHandler);
				loadVerifyCode(false);
			}
			etCode1.requestFocus(100);
		} else {
			MyToast.showToast(ForgetPasswordActivity.this, "该手机号未注册");
		}
	}

	/**
	 * Password as last read by checkInputAndforget.
	 */
	private String psw;

	/**
	 * Validates in this order: password present, password length 6 to 20, confirmation present,
	 * confirmation length 6 to 20, then equality. The first failure shows its toast and stops.
	 * Example: a five-character password shows the 6-20 length message, and the confirmation is
	 * never checked. Lengths come from Util.length.
	 */
	private void checkInputAndforget() {
		psw = mEditPassword.getText().toString().trim();
		String psw2 = mEditPasswordConfirm.getText().toString().trim();
		int pswLen = Util.length(psw);
		if (pswLen == 0) {
			showToast("请输入密码!");
		} else if (pswLen < 6 || pswLen > 20) {
			showToast("密码为6-20位");
		} else {
			int psw2Len = Util.length(psw2);
			if (psw2Len == 0) {
				showToast("请输入确认密码!");
			} else if (psw2Len < 6 || psw2Len > 20) {
				showToast("确认密码为6-20位");
			} else {
				if (!TextUtils.equals(psw, psw2)) {
					showToast("两次密码不一致！");
					return;
				}
				// userId is set only after a successful code check, so before that nothing is
				// sent; the result arrives as ACTION_USER_MODIFY_INFO.
				if (!TextUtils.isEmpty(userId)) {
					UserManager.getInstance(this).modifyUserInfo(userId, null,
							psw);
				}
			}
		}
	}

	/**
	 * Shown instead of sending a new code when the checked number is the one a code was already
	 * sent to.
	 */
	private void showFrequentlyDialog() {
		final Dialog mDialog = new Dialog(this, R.style.dialog_no_title);
		mDialog.setContentView(R.layout.verify_code_alert_view);
		mDialog.findViewById(R.id.but_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashHandler
								.addTouchAction("ForgetPasswordActivity : mDialog/but_confirm");
						mDialog.dismiss();
					}
				});
		mDialog.show();
	}

	/**
	 * Each of the four boxes flies in from the right edge while turning -540 degrees, one and a
	 * half turns, around its own centre. Boxes 2 to 4 stop 50, 80 and 120 px left of their places,
	 * and a second slide brings them back. Durations rise from 600 to 900 ms, so the boxes arrive
	 * one after another. Example: box 4 ends its flight at 900 ms and settles after another 300
	 * ms.
	 */
	private void playVerifyCodeViewAnim() {
		TranslateAnimation translate1 = new TranslateAnimation(
				Animation.ABSOLUTE, screenWidth, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		RotateAnimation rotate1 = new RotateAnimation(0, -540,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet set1 = new AnimationSet(true);
		set1.addAnimation(rotate1);
		set1.addAnimation(translate1);
		set1.setDuration(600);
		set1.setInterpolator(new AccelerateDecelerateInterpolator());
		etCode1.startAnimation(set1);

		TranslateAnimation translate2 = new TranslateAnimation(
				Animation.ABSOLUTE, screenWidth, Animation.ABSOLUTE, -50,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		RotateAnimation rotate2 = new RotateAnimation(0, -540,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet set2 = new AnimationSet(true);
		set2.addAnimation(rotate2);
		set2.addAnimation(translate2);
		set2.setDuration(650);
		set2.setInterpolator(new AccelerateDecelerateInterpolator());
		set2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs when the fly-in ends and slides box 2 from its overshoot back to its place.
				TranslateAnimation ta = new TranslateAnimation(-50, 0, 0, 0);
				ta.setDuration(200);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode2.startAnimation(ta);
			}
		});
		etCode2.startAnimation(set2);

		TranslateAnimation translate3 = new TranslateAnimation(
				Animation.ABSOLUTE, screenWidth, Animation.ABSOLUTE, -80,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		RotateAnimation rotate3 = new RotateAnimation(0, -540,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet set3 = new AnimationSet(true);
		set3.addAnimation(rotate3);
		set3.addAnimation(translate3);
		set3.setDuration(750);
		set3.setInterpolator(new AccelerateDecelerateInterpolator());
		set3.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation ta = new TranslateAnimation(-80, 0, 0, 0);
				ta.setDuration(250);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode3.startAnimation(ta);
			}
		});
		etCode3.startAnimation(set3);

		TranslateAnimation translate4 = new TranslateAnimation(
				Animation.ABSOLUTE, screenWidth, Animation.ABSOLUTE, -120,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		RotateAnimation rotate4 = new RotateAnimation(0, -540,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet set4 = new AnimationSet(true);
		set4.addAnimation(rotate4);
		set4.addAnimation(translate4);
		set4.setDuration(900);
		set4.setInterpolator(new AccelerateDecelerateInterpolator());
		set4.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TranslateAnimation ta = new TranslateAnimation(-120, 0, 0, 0);
				ta.setDuration(300);
				ta.setInterpolator(new DecelerateInterpolator());
				etCode4.startAnimation(ta);
			}
		});
		etCode4.startAnimation(set4);
	}

	// 获取验证码
	private void loadVerifyCode(final boolean isVoice) {
		// Requests an SMS code, or a voice call when isVoice is true, for the number stored in
		// VerifyCodeUtil rather than the field text. With no stored number nothing is sent. Both
		// callbacks re-enable the voice button.
		if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			VerifyManager.getInstance(ForgetPasswordActivity.this)
					.loadRegistVerification(VerifyCodeUtil.getPhoneNum(),
							isVoice, false, new MyDownloadListener() {
								@Override
								public void onSuccess(JSONObject obj) {
									if (!isVoice) {
										showToast("验证短信已发送");
									} else {
										// After a voice call is placed the voice flag is cleared,
										// so the next voice request waits until the countdown
										// allows it again.
										showVoiceVerifyDialog();
										VerifyCodeUtil.setSendVoice(false);
									}
									if (btnSendVoice != null) {
										btnSendVoice.setEnabled(true);
									}
								}

								@Override
								public void onFail(String msg) {
									VerifyCodeUtil.setRecLen((byte) -20);
									showToast(msg);
									if (btnSendVoice != null) {
										btnSendVoice.setEnabled(true);
									}
								}
							});
		}
	}

	/**
	 * Slides the phone field by counting moveValue down from 100 through message 2, starting at
	 * once.
	 */
	private void movePhoneEditText() {
		moveValue = 100;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				doActionHandler.sendMessage(message);
			}
		}, 0, 10);
	}

	/**
	 * Slides it back by counting moveValue up from 0 through message 1, starting after 200 ms.
	 */
	private void resetPhoneEditText() {
		moveValue = 0;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				doActionHandler.sendMessage(message);
			}
		}, 200, 10);
	}

	/**
	 * Shows the clear button whenever there is text. The next button appears and the field slides
	 * only at exactly 11 characters. Any other length hides the next button and slides the field
	 * back, but only if the button was showing.
	 */
	private class MyPhoneTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s)) {
				if (phoneClear.getVisibility() == View.GONE) {
					MyAnimationUtils.fadeInAnim(phoneClear, 100);
				}
				phoneClear.setVisibility(View.VISIBLE);
				if (s.length() == 11) {
					movePhoneEditText();
					MyAnimationUtils.fadeInAnim(btnNext1, 500);
					btnNext1.setVisibility(View.VISIBLE);
				} else {
					if (btnNext1.getVisibility() == View.VISIBLE) {
						MyAnimationUtils.fadeOutAnim(btnNext1, 300);
						resetPhoneEditText();
						btnNext1.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				phoneClear.setVisibility(View.GONE);
				MyAnimationUtils.fadeOutAnim(phoneClear, 100);
				if (btnNext1.getVisibility() == View.VISIBLE) {
					MyAnimationUtils.fadeOutAnim(btnNext1, 300);
					resetPhoneEditText();
					btnNext1.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Advances focus to the next box when a box gets text, and returns to the previous box, with
	 * the cursor after its character, when a box is emptied. inputVerifyCodeNum counts boxes that
	 * got text minus boxes that were emptied. When it reaches 4, the four box texts are joined in
	 * order and sent with phoneNum for checking; for example, boxes holding 1, 2, 3 and 4 send
	 * 1234.
	 */
	private class MyVerifyCodeTextWatcher implements TextWatcher {

		private EditText mEditText;

		public MyVerifyCodeTextWatcher(EditText et) {
			mEditText = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s)) {
				inputVerifyCodeNum++;
				switch (mEditText.getId()) {
				case R.id.forget_verify_tv_code1:
					etCode2.requestFocus(50);
					break;
				case R.id.forget_verify_tv_code2:
					etCode3.requestFocus(50);
					break;
				case R.id.forget_verify_tv_code3:
					etCode4.requestFocus(50);
					break;
				default:
					break;
				}
			} else {
				inputVerifyCodeNum--;
				switch (mEditText.getId()) {
				case R.id.forget_verify_tv_code2:
					etCode1.requestFocus();
					if (etCode1.getText().length() > 0) {
						etCode1.setSelection(1);
					}
					break;
				case R.id.forget_verify_tv_code3:
					etCode2.requestFocus();
					if (etCode2.getText().length() > 0) {
						etCode2.setSelection(1);
					}
					break;
				case R.id.forget_verify_tv_code4:
					etCode3.requestFocus();
					if (etCode3.getText().length() > 0) {
						etCode3.setSelection(1);
					}
					break;
				default:
					break;
				}
			}
			if (inputVerifyCodeNum == 4) {
				String code = etCode1.getText().toString();
				code += etCode2.getText().toString();
				code += etCode3.getText().toString();
				code += etCode4.getText().toString();
				VerifyManager.getInstance(ForgetPasswordActivity.this).verify(
						code, phoneNum);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Shared by all four code-box watchers; set back to 0 after a successful check.
	 */
	private int inputVerifyCodeNum;

	/**
	 * Enables the completed button only when this field and the confirmation both have at least
	 * six characters. Below six it disables the button, and it shows the clear button only while
	 * there is text.
	 */
	private class MyPswTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s) && s.length() >= 6) {
				if (mEditPasswordConfirm.getText().toString().length() >= 6) {
					btnCompleted.setEnabled(true);
				} else {
					btnCompleted.setEnabled(false);
				}
			} else {
				if (TextUtils.isEmpty(s)) {
					passwordClear.setVisibility(View.INVISIBLE);
					MyAnimationUtils.fadeOutAnim(passwordClear, 100);
				} else {
					if (passwordClear.getVisibility() == View.INVISIBLE) {
						MyAnimationUtils.fadeInAnim(passwordClear, 100);
					}
					passwordClear.setVisibility(View.VISIBLE);
				}
				btnCompleted.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Same rule as MyPswTextWatcher with the two fields swapped, so typing in either field
	 * re-evaluates the button.
	 */
	private class MyPsw2TextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(s) && s.length() >= 6) {
				if (mEditPassword.getText().toString().length() >= 6) {
					btnCompleted.setEnabled(true);
				} else {
					btnCompleted.setEnabled(false);
				}
			} else {
				if (TextUtils.isEmpty(s)) {
					passwordConfirmClear.setVisibility(View.INVISIBLE);
					MyAnimationUtils.fadeOutAnim(passwordConfirmClear, 100);
				} else {
					if (passwordConfirmClear.getVisibility() == View.INVISIBLE) {
						MyAnimationUtils.fadeInAnim(passwordConfirmClear, 100);
					}
					passwordConfirmClear.setVisibility(View.VISIBLE);
				}
				btnCompleted.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Handles delete in an empty box, which changes no text and so never reaches the text watcher:
	 * focus moves to the previous box with the cursor at its end. Returning false lets the box
	 * still process the key.
	 */
	private class MyEditorOnKeyListener implements View.OnKeyListener {

		private EditText mEditText;

		public MyEditorOnKeyListener(EditText et) {
			mEditText = et;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (mEditText == etCode2) {
					if (etCode2.length() == 0) {
						etCode1.requestFocus();
						etCode1.setSelection(etCode1.length());
					}
				} else if (mEditText == etCode3) {
					if (etCode3.length() == 0) {
						etCode2.requestFocus();
						etCode2.setSelection(etCode2.length());
					}
				} else if (mEditText == etCode4) {
					if (etCode4.length() == 0) {
						etCode3.requestFocus();
						etCode3.setSelection(etCode3.length());
					}
				}
			}
			return false;
		}

	}

	/**
	 * Attached to the first password field. The done action, or IME_NULL as from an enter key,
	 * runs the same checks as the completed button, and returning false keeps the default editor
	 * handling.
	 */
	private class MyOnEditorActionListener implements
			TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int action,
				KeyEvent keyEvent) {
			if (action == EditorInfo.IME_ACTION_DONE
					|| action == EditorInfo.IME_NULL) {
				checkInputAndforget();
			}
			return false;
		}

	}

	/**
	 * HideReturnsTransformationMethod shows the password as plain text, and
	 * PasswordTransformationMethod masks it.
	 */
	private class MyPasswordOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
			if (isChecked) {
				// 显示成明文
				mEditPassword.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				// 显示成暗文
				mEditPassword.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			mEditPassword.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence = mEditPassword.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
		}

	}

	private class MyPasswordOnCheckedChangeListener2 implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
			if (isChecked) {
				// 显示成明文
				mEditPasswordConfirm
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				// 显示成暗文
				mEditPasswordConfirm
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			mEditPasswordConfirm.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence = mEditPasswordConfirm.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
		}

	}

	/**
	 * Plays the shake animation resource on the given view; the receiver uses it to flag a wrong
	 * code.
	 */
	private void playAnim(View v) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);// 加载动画资源文件
		v.startAnimation(shake); // 给组件播放动画效果
	}

	private void showToast(String text) {
		MyToast.showToast(ForgetPasswordActivity.this, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (VERIFY_PHONE == requestCode && RESULT_OK == resultCode) {
			finish();
		}
	}

	/**
	 * The back key is consumed and routed to back(), so on the code or password panel it returns
	 * one step instead of closing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		mEditPhone = null;
		mEditPassword = null;
		mEditPasswordConfirm = null;
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Prefix for the touch actions logged through CrashHandler in myOnClick.
	 */
	@Override
	protected String currentActivityName() {
		return ForgetPasswordActivity.class.getSimpleName();
	}

	/**
	 * Advances the flow from the results of the requests this screen makes. Each broadcast carries
	 * a status flag that counts as false when missing, and failures show the msg extra.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			if ("com.ralnolin.ralnolin.ACTION_USER_CHECK_PHONE".equals(action)) {
				if (status) {
					boolean exist = intent.getBooleanExtra("exist", false);
					// A registered number moves the flow to the code panel and plays the box
					// animation.
					if (exist) {
						mStep = OptionStep.VERIFY;
						tvTitle.setText("输入手机验证码");
						MyAnimationUtils.translateAnim(inputPhoneLayout, 0,
								-screenWidth, 0, 0);
						MyAnimationUtils.translateAnim(verifyLayout,
								screenWidth, 0, 0, 0);
						inputPhoneLayout.setVisibility(View.GONE);
						verifyLayout.setVisibility(View.VISIBLE);
						playVerifyCodeViewAnim();
						// 是否已经发送验证码
						String currNum = VerifyCodeUtil.getPhoneNum();
						// A new code is requested only when the stored number differs from this
						// one. The length is reset to 60 and the number is stored before the count
						// and the request start, because loadVerifyCode reads the stored number.
						if (!TextUtils.equals(currNum, phoneNum)) {
							VerifyCodeUtil.setRecLen((byte) 60);
							VerifyCodeUtil.setPhoneNum(phoneNum);
							VerifyCodeUtil.startCount(mHandler);
							loadVerifyCode(false);
						} else {
							showFrequentlyDialog();
						}
						etCode1.requestFocus(100);
					} else {
						MyToast.showToast(ForgetPasswordActivity.this,
								"该手机号未注册");
					}
				} else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(ForgetPasswordActivity.this, msg);
				}
			} else if ("com.ralnolin.ralnolin.ACTION_VERIFY".equals(action)) {
				mProgressDialog.dismiss();
				if (status) {
					showToast("验证成功");
					tvTitle.setText("重设密码");
					mStep = OptionStep.COMPLETED;
					MyAnimationUtils.translateAnim(verifyLayout, 0,
							-screenWidth, 0, 0);
					MyAnimationUtils.translateAnim(setPswLayout, screenWidth, 0,
							0, 0);
					verifyLayout.setVisibility(View.GONE);
					setPswLayout.setVisibility(View.VISIBLE);
					mEditPassword.requestFocus(100);
					// Account id from the check, kept for the password change.
					userId = intent.getStringExtra("id");
					// 清掉验证码
					etCode1.setText("");
					etCode2.setText("");
					etCode3.setText("");
					etCode4.setText("");
					etCode1.requestFocus(100);
					// Emptying the boxes fired their watchers, which decremented the counter and
					// moved focus. The counter is set to 0 here so counting restarts from four
					// empty boxes.
					inputVerifyCodeNum = 0;
				} else {
					// A failed check shakes the code boxes, and a missing message falls back to
					// the default wrong-code text.
					playAnim(verifyCodeLayout);
					String msg = intent.getStringExtra("msg");
					if (TextUtils.isEmpty(msg)) {
						msg = "验证码不正确！";
					}
					MyToast.showToast(context, msg);
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_MODIFY_INFO".equals(action)) {
				if (!status) {
					mProgressDialog.dismiss();
					showToast(intent.getStringExtra("msg"));
					return;
				}
				// After the password change succeeds, logs in with the phone number and the new
				// password from the field; a successful login returns RESULT_OK and closes the
				// screen.
				UserManager.getInstance(ForgetPasswordActivity.this).login(
						phoneNum,
						mEditPassword.getText().toString().trim(),
						new UserManager.LoginListener() {

							@Override
							public void onSuccess(User user) {
								mProgressDialog.dismiss();
								ForgetPasswordActivity.this.setResult(RESULT_OK);
								finish();
							}

							@Override
							public void onFail(String msg) {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								Toast.makeText(ForgetPasswordActivity.this,
										msg, Toast.LENGTH_SHORT).show();
							}
						});
			}
		}
	}

	/**
	 * Panels of the flow; back() handles PHONE_NUM, VERIFY and COMPLETED.
	 */
	private enum OptionStep {
		PHONE_NUM, LOGIN, VERIFY, COMPLETED
	}

}
