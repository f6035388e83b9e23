/*
 * Takes a password typed into two fields, checks it on the device and posts it to the server for
 * the logged-in user. onCreate connects both fields, their clear buttons, the back button and the
 * submit button to myOnClick. Submit runs updatePassword, which validates the input, shows a
 * progress dialog and starts a DownloadCenter task. The listener closes the dialog on either
 * outcome. On success it also stores the user with the new password through DB.saveUser and
 * finishes the screen one second later.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyTextWatcher;
import com.ralnolin.view.MyToast;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ModifyPasswordActivity extends MyBaseActivity{
	private EditText et_old,et_new; 
	private MyProgressBarDialog mProgressDialog;
	private ImageView btnClean1,btnClean2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		
		et_old = (EditText)findViewById(R.id.modify_psw_edit_1);
		et_new = (EditText)findViewById(R.id.modify_psw_edit_2);
		btnClean1 = (ImageView)findViewById(R.id.modify_btn_clean_1);
		btnClean2 = (ImageView)findViewById(R.id.modify_btn_clean_2);
		findViewById(R.id.modify_btn_submit).setOnClickListener(this);
		findViewById(R.id.modify_psw_btn_back).setOnClickListener(this);
		btnClean1.setOnClickListener(this);
		btnClean2.setOnClickListener(this);
		
		mProgressDialog = new MyProgressBarDialog(this);
		// Each MyTextWatcher is given its field and that field's clear button, which pairs et_old
		// with btnClean1 and et_new with btnClean2.
		et_old.addTextChangedListener(new MyTextWatcher(this, et_old, btnClean1));
		et_new.addTextChangedListener(new MyTextWatcher(this, et_new, btnClean2));
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.modify_psw_btn_back:
			// Every branch logs "ModifyPasswordActivity : <view id name>" through CrashHandler
			// before it acts.
			CrashHandler.addTouchAction(currentActivityName() + " : " + "modify_psw_btn_back");
			finish();
			break;
		case R.id.modify_btn_clean_1:
			CrashHandler.addTouchAction(currentActivityName() + " : " + "modify_btn_clean_1");
			et_old.setText("");
			break;
		case R.id.modify_btn_clean_2:
			CrashHandler.addTouchAction(currentActivityName() + " : " + "modify_btn_clean_2");
			et_new.setText("");
			break;
		case R.id.modify_btn_submit:
			CrashHandler.addTouchAction(currentActivityName() + " : " + "modify_btn_submit");
			updatePassword();
			break;
		default:
			break;
		}
	}
	
	private void updatePassword(){
		String psw_old = et_old.getText().toString().trim();
		if(TextUtils.isEmpty(psw_old)){
			MyToast.showToast(this, "请输入密码");
			return;
		}
		final String psw_new = et_new.getText().toString().trim();
		// The trimmed value must be non-empty and at least six characters long, so "abc12" stops
		// here with a toast.
		if(TextUtils.isEmpty(psw_new) || psw_new.length()<6){
			MyToast.showToast(this, "密码长度为6-20位");
			return;
		}
		// The request goes ahead only when both fields hold identical trimmed text; "abc123"
		// against "abc124" stops here.
		if(!TextUtils.equals(psw_old, psw_new)){
			MyToast.showToast(this, "两次密码不一致！");
			return;
		}
		
		// Without a stored user nothing is sent, because the user id is needed for both the URL
		// and the body.
		final User user = UserManager.getInstance(this).getUser();
		if(user==null){
			MyToast.showToast(this, "请重新登录后再试");
			return;
		}
		
		// The dialog is shown only after every check has passed, so each early return leaves it
		// hidden.
		mProgressDialog.show();
		
		RequestParams params = new RequestParams();
		params.setRequestMethod("POST");
		params.addBodyParameter("userId", user.getUserId());
		try {
			params.addBodyParameter("new_pwd", URLEncoder.encode(psw_new, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		// The user id is sent twice, once as the last path segment and once as the "userId" body
		// parameter.
		final String url = RalnolinApplication.BASE_URL+"/ralnolin/rest/user/modify_password/"+user.getUserId();
		final String urlKey="updatePassword";
		DownloadTask task = new DownloadTask();
		task.mUrl =url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams=params;
		// Tag and id both use the key "updatePassword".
		task.mTag = urlKey;
		task.mId = urlKey;
		task.cookieStatus=2;
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				// user and psw_new are final locals so this callback can reach them after
				// updatePassword has returned.
				DB.saveUser(ModifyPasswordActivity.this, user, psw_new);
				if (null != mProgressDialog)
					mProgressDialog.cancel();
				MyToast.showToast(ModifyPasswordActivity.this, "修改成功");
				// The 1000 ms delay keeps the screen open long enough for the success toast to be
				// seen before finish.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ModifyPasswordActivity.this.finish();
					}
				}, 1000);
			}
			@Override
			public void onFail(String error) {
				if (null != mProgressDialog)
					mProgressDialog.cancel();
				MyToast.showToast(ModifyPasswordActivity.this, error);
			}
		});
	}

	@Override
	protected String currentActivityName() {
		// This name is the prefix of every touch-action log entry written in myOnClick.
		return ModifyPasswordActivity.class.getSimpleName();
	}

}
