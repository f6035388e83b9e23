/*
 * Lets the user enter a phone number, request an SMS or voice code for it and submit the code.
 * Sending starts a countdown kept in VerifyCodeUtil, whose ticks reach mHandler as msg.what; they
 * drive the resend button label and, at 45, reveal the voice button. Request results arrive both
 * through the listener in loadVerifyCode and through broadcasts handled by mBroadcastReceiver,
 * which is registered in onCreate and unregistered in onDestroy. Submitting either calls
 * UserManager.loginForVerify, which finishes with result code 222, or VerifyManager.verify, whose
 * ACTION_VERIFY broadcast finishes with RESULT_OK and the number. The back paths finish with
 * RESULT_CANCELED.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;

import org.json.JSONObject;

/**
 * 验证手机号界面
 *
 */
public class VerifyPhoneNumActivity extends MyBaseActivity {

    private EditText etPhone;
    private Button btn;
    private EditText inputCode;
    private MyProgressBarDialog pb;
    private View clear;
    /**
     * The number a code was last requested for. submit falls back to the typed number when this is
     * empty, and it is returned in the result on successful verification.
     */
    private String phone;
    private View btnSendVoice;
    /**
     * When this is non-null and login_phone is set, submit logs in instead of plain verification.
     */
    private String userId; // 用户userId
    /**
     * Taken from the data.login_phone flag of the last successful code request; it picks submit's
     * path.
     */
    private boolean login_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone_num);
        String str = getIntent().getStringExtra("phoneNum");
        userId = getIntent().getStringExtra("userId");

        clear = findViewById(R.id.verity_phone_btn_clear);
        etPhone = (EditText) findViewById(R.id.verity_phone_num);
        inputCode = (EditText) findViewById(R.id.verity_phone_num_code);
        btn = (Button) findViewById(R.id.verity_phone_num_btn);
        pb = new MyProgressBarDialog(this);
        btnSendVoice = findViewById(R.id.verify_send_voice_btn);

        etPhone.addTextChangedListener(new MyTextWatcher());
        findViewById(R.id.verity_btn_finish).setOnClickListener(this);
        findViewById(R.id.verity_btn_back).setOnClickListener(this);
        btn.setOnClickListener(this);
        clear.setOnClickListener(this);
        btnSendVoice.setOnClickListener(this);

        initBroadcast();

        // The "phoneNum" extra is filled in unless it is empty or the literal text "null", and the
        // cursor is moved to its end.
        if (!TextUtils.isEmpty(str) && !"null".equals(str)) {
            etPhone.setText(str);
            Editable etext = etPhone.getText();
            if (etext instanceof Spannable) {
                Spannable spanText = etext;
                Selection.setSelection(spanText, etext.length());
            }
        }

        // If an earlier send stored a number in VerifyCodeUtil, the countdown is reattached to
        // this screen's handler unless the stored count equals 60.
        String num = VerifyCodeUtil.getPhoneNum();
        if (!TextUtils.isEmpty(num)) {
            if (VerifyCodeUtil.getRecLen() != 60)
                VerifyCodeUtil.startCount(mHandler);
        }
    }

    /**
     * Listens for three results: a finished code request, a verification result and a
     * phone-existence check.
     */
    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnolin.ralnolin.ACTION_VERIFICATION_LOAD_OVER");
        intentFilter.addAction("com.ralnolin.ralnolin.ACTION_VERIFY");
        intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_CHECK_PHONE");
        registerAppReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, with repeat count 0, so a held key does not repeat the
        // finish; the result is cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.verity_btn_back:
                CrashHandler.addTouchAction("VerifyPhoneNumActivity : verity_btn_back");
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.verity_phone_btn_clear:
                CrashHandler.addTouchAction("VerifyPhoneNumActivity : verity_phone_btn_clear");
                etPhone.setText("");
                break;
            case R.id.verity_phone_num_btn:
                CrashHandler.addTouchAction("VerifyPhoneNumActivity : verity_phone_num_btn");
                inputCode.requestFocus();
                phone = etPhone.getText().toString().trim();
                // For a valid number this stores it, starts the countdown, requests an SMS code,
                // locks the button and hides the voice option. It also clears the voice flag, so
                // voice becomes available again only at the next 45 tick.
                if (Util.isPhoneNumber(phone)) {
                    VerifyCodeUtil.setPhoneNum(phone);
                    VerifyCodeUtil.startCount(mHandler);
                    loadVerifyCode(false);
                    btn.setEnabled(false);
                    btnSendVoice.setVisibility(View.GONE);
                    VerifyCodeUtil.setSendVoice(false);
                } else {
                    showToast("请输入正确的手机号码！");
                }
                break;
            case R.id.verity_btn_finish:
                CrashHandler.addTouchAction("VerifyPhoneNumActivity : verity_btn_finish");
                submit();
                break;
            case R.id.verify_send_voice_btn: // 发送语音验证按钮
                CrashHandler.addTouchAction("VerifyPhoneNumActivity : verify_send_voice_btn");
                phone = etPhone.getText().toString().trim();
                if (Util.isPhoneNumber(phone)) {
                    // The voice flag is set by mHandler at 45 and cleared after a successful voice
                    // request or a new SMS send. While it is clear, only the explanation dialog is
                    // built.
                    if (VerifyCodeUtil.isSendVoice()) {
                        // Disabled until the load-over broadcast enables it again.
                        btnSendVoice.setEnabled(false);
                        loadVerifyCode(true);
                    } else {
                        showVoiceVerifyDialog();
                    }
                } else {
                    showToast("请输入正确的手机号码！");
                }
                break;
        }
    }

    // 展示语音验证对话框
    private void showVoiceVerifyDialog() {
        MyConfirmDialog mDialog = new MyConfirmDialog(VerifyPhoneNumActivity.this);
        // The message depends on the current voice flag.
        if (VerifyCodeUtil.isSendVoice()) {
            mDialog.setMessage(getResources().getString(R.string.voice_can_msg)); // 能发送，提示语
        } else {
            mDialog.setMessage(getResources().getString(R.string.voice_cannot_msg)); // 不能发送，提示语
        }
        mDialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Outcome of a code request. A missing "isVoice" extra counts as a voice request.
            if ("com.ralnolin.ralnolin.ACTION_VERIFICATION_LOAD_OVER".equals(action)) {
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    // 获取验证码的请求返回成功，
                    boolean isVoice = intent.getBooleanExtra("isVoice", true);
                    if (!isVoice) {
                        showToast("验证短信已发送");
                    } else {
                        // 语音验证的请求返回，showDialog
                        showVoiceVerifyDialog();
                        VerifyCodeUtil.setSendVoice(false);
                    }
                } else {
                    // On failure the shared count is set to -20, and the server message or a
                    // default text is shown. Both outcomes then enable the voice button again.
                    VerifyCodeUtil.setRecLen((byte) -20);
                    String msg = intent.getStringExtra("msg");
                    msg = TextUtils.isEmpty(msg) ? "获取验证码失败，请重试一下" : msg;
                    MyToast.showToast(context, msg);
                }
                if (btnSendVoice != null)
                    btnSendVoice.setEnabled(true);
            } else if ("com.ralnolin.ralnolin.ACTION_VERIFY".equals(action)) {
                // Result of VerifyManager.verify. Success returns RESULT_OK with the number the
                // code was sent to. The progress dialog is cancelled here only on failure; on
                // success the screen just finishes.
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    showToast("验证成功");
                    loginTOF = true;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("phoneNum", phone);
                    VerifyPhoneNumActivity.this.setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    pb.cancel();
                    showToast(intent.getStringExtra("msg"));
                }
            } else if ("com.ralnolin.ralnolin.ACTION_USER_CHECK_PHONE".equals(action)) {
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    // A missing "exist" extra counts as existing. In that case the send button is
                    // enabled again and the count is set to -1.
                    boolean bl = intent.getBooleanExtra("exist", true);
                    if (bl) {
                        showToast("手机号码已存在！");
                        btn.setEnabled(true);
                        VerifyCodeUtil.setRecLen((byte) -1);
                    }
                } else {
                    showToast(intent.getStringExtra("msg"));
                }
            }
        }
    };

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The clear button shows only while the field has text.
            if (TextUtils.isEmpty(s)) {
                clear.setVisibility(View.INVISIBLE);
            } else {
                clear.setVisibility(View.VISIBLE);
            }
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the countdown value. For example, 30 shows "重新发送(30)" with the
            // button disabled; at 45 the voice button also appears; 0 or below restores "发送验证码"
            // and enables the button.
            int num = msg.what;
            if (num > 0) {
                btn.setText(String.format("重新发送(%d)", num));
                btn.setEnabled(false);
                if (num == 45) {
                    // 显示发送语音验证的button
                    btnSendVoice.setVisibility(View.VISIBLE);
                    VerifyCodeUtil.setSendVoice(true);
                }
            } else {
                btn.setText("发送验证码");
                btn.setEnabled(true);
            }
        }
    };

    private void loadVerifyCode(final boolean isVoice) {
        // Uses the number stored in VerifyCodeUtil, not the phone field, and sends nothing if none
        // is stored.
        if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
            VerifyManager.getInstance(this).loadVerification(VerifyCodeUtil.getPhoneNum(), isVoice, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject obj) {
                    JSONObject jObj = obj.optJSONObject("data");
                    // A response without a data object leaves login_phone false.
                    login_phone = jObj == null ? false : jObj.optBoolean("login_phone", false);
                    if (!isVoice) {
                        showToast("验证短信已发送");
                    } else {
                        // 语音验证的请求返回，showDialog
                        showVoiceVerifyDialog();
                        VerifyCodeUtil.setSendVoice(false);
                    }
                }

                @Override
                public void onFail(String msg) {
                    // Same failure handling as the load-over broadcast: the count is set to -20
                    // and the message, or a default, is shown.
                    VerifyCodeUtil.setRecLen((byte) -20);
                    String errorMsg = msg;
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "获取验证码失败，请重试一下";
                    }
                    MyToast.showToast(VerifyPhoneNumActivity.this, errorMsg);
                }
            });
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void submit() {
        String pNum = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(pNum)) {
            showToast("请输入手机号码！");
            return;
        }
        if (!Util.isPhoneNumber(pNum)) {
            showToast("手机号码不正确!");
            return;
        }
        // phone keeps the number the code was sent to, even if the field was edited afterwards; it
        // is filled from the field only when no code was requested on this screen.
        if (TextUtils.isEmpty(phone))
            phone = pNum;
        String code = inputCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showToast("请输入验证码！");
            return;
        }

        // The code must be 1 to 8 digits: "123456" passes, while "12a4" or nine digits fail.
        if (Util.isPhoneNumberValid(code, "^[0-9]{1,8}$")) {
            pb.show();
            // The login path uses the typed number pNum and reports to the listener. The verify
            // path uses phone and reports through the ACTION_VERIFY broadcast.
            if (login_phone && userId != null) {
                UserManager.getInstance(VerifyPhoneNumActivity.this).loginForVerify(userId, pNum, code, new UserManager.LoginListener() {
                    @Override
                    public void onSuccess(User user) {
                        if (pb != null) {
                            pb.cancel();
                        }
                        setResult(222);
                        finish();
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(VerifyPhoneNumActivity.this, msg);
                        if (pb != null) {
                            pb.cancel();
                        }
                    }
                });
            } else {
                VerifyManager.getInstance(this).verify(code, phone);
            }
        } else {
            showToast("验证码不正确");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initBroadcast.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        return VerifyPhoneNumActivity.class.getSimpleName();
    }

}
