/*
 * Requests a set of runtime permissions and reports the outcome to the caller as the result code
 * PERMISSIONS_GRANTED or PERMISSIONS_DENIED. Callers start it through a static
 * startActivityForResult, which packs the permissions and optional dialog texts into the intent;
 * onCreate rejects any other launch and presets the denied result. Each onResume checks the
 * permissions and either requests the missing ones or finishes as granted. A denial shows a dialog
 * that either finishes as denied or opens the app's settings page, and the isRequireCheck flag
 * decides whether the following onResume checks again.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;

public class PermissionsActivity extends Activity {

	public static final int PERMISSIONS_GRANTED = 0; // 权限授权
	public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

	private static final int PERMISSION_REQUEST_CODE = 104; // 权限请求码
	private static final String EXTRA_PERMISSIONS = "ralnolin.permission.extra_permission"; // 权限参数
	private static final String PACKAGE_URL_SCHEME = "package:"; // 方案

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_NO_BUTTON = "negative_button";
	public static final String EXTRA_YES_BUTTON = "positive_button";
	
	private PermissionsChecker mChecker; // 权限检测器
	/**
	 * False only between a denied request and the next onResume, so that resume skips the check
	 * instead of requesting again straight away.
	 */
	private boolean isRequireCheck; // 是否需要系统权限检测

	private MyAlertDialog pBuilder;

	/**
	 * 启动当前权限页面的公开接口
	 */
	public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
		// Passing null for the dialog texts makes the missing-permission dialog use its built-in
		// defaults.
		PermissionsActivity.startActivityForResult(activity, null, requestCode, permissions);
	}
	/**
	 * 启动当前权限页面的公开接口
	 */
	public static void startActivityForResult(Activity activity,String[] sp, int requestCode, String... permissions) {
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		if(null != sp){
			// The entries are, in order, title, message, negative button and positive button, and
			// any other length throws. Empty entries are left out of the intent, so the defaults
			// in showMissingPermissionDialog apply to them.
			if(sp.length != 4){
				throw new RuntimeException("对话框参数数组长度为4!");
			}
			
			if(!TextUtils.isEmpty(sp[0])){intent.putExtra(EXTRA_TITLE, sp[0]);}
			if(!TextUtils.isEmpty(sp[1])){intent.putExtra(EXTRA_MESSAGE, sp[1]);}
			if(!TextUtils.isEmpty(sp[2])){intent.putExtra(EXTRA_NO_BUTTON, sp[2]);}
			if(!TextUtils.isEmpty(sp[3])){intent.putExtra(EXTRA_YES_BUTTON, sp[3]);}
		}
		ActivityCompat.startActivityForResult(activity, intent,
				requestCode, null);
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(null == getIntent() || !getIntent().hasExtra(EXTRA_PERMISSIONS)){
			throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
		}
		setContentView(R.layout.activity_permissions);
		// 初始化
		mChecker = new PermissionsChecker(this);
		isRequireCheck = true;
		// Presetting the denied result means any finish that does not go through
		// allPermissionsGranted, including back, reports denied.
		setResult(PERMISSIONS_DENIED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isRequireCheck) {
			String[] permissions = getPermissions();
			if (mChecker.lacksPermissions(permissions)) {
				requestPermissions(permissions); // 请求权限
			} else {
				allPermissionsGranted(); // 全部权限都已获取
			}
		} else {
			// This resume follows the system prompt after a denial and only re-arms the flag, so
			// returning later from the settings page triggers a fresh check.
			isRequireCheck = true;
		}
	}

	private String[] getPermissions() {
		return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
	}

	// 请求权限兼容低版本
	private void requestPermissions(String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// With a String array and an int, this call resolves to the platform Activity method
			// rather than back to this varargs helper; older versions go through ActivityCompat
			// instead.
			requestPermissions(permissions, PERMISSION_REQUEST_CODE);
		} else {
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
		}
	}

	// 全部权限均已获取
	private void allPermissionsGranted() {
		setResult(PERMISSIONS_GRANTED);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
			isRequireCheck = true;
			allPermissionsGranted();
		} else {
			isRequireCheck = false;
			showMissingPermissionDialog();
		}
	}

	// 含有全部的权限
	// An empty array means the request was interrupted, so it counts as not granted.
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			// A single denied entry makes the whole set count as not granted.
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	// 显示缺失权限提示
	private void showMissingPermissionDialog() {

		// 解析参数
		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);
		if(TextUtils.isEmpty(title)){
			title = "提示";
		}
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		if(TextUtils.isEmpty(message)){
			message = "当前应用缺少权限";
		}
		String nBtn = intent.getStringExtra(EXTRA_NO_BUTTON);
		if(TextUtils.isEmpty(nBtn)){
			nBtn = "返回";
		}
		String yBtn = intent.getStringExtra(EXTRA_YES_BUTTON);
		if(TextUtils.isEmpty(yBtn)){
			yBtn = "去设置";
		}
		
		// The dialog and its two listeners are built only once; the texts are applied again on
		// every show.
		if (null == pBuilder) {// 弹出对话框
			pBuilder = new MyAlertDialog(this);
			pBuilder.setNegativeButton(nBtn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(PERMISSIONS_DENIED);
					finish();
				}
			});

			pBuilder.setPositiveButton(yBtn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The activity stays open behind the settings page, so on return onResume
					// checks the permissions again.
					startAppSettings(); // 启动app详情页
					pBuilder.dismiss();
				}
			});
		}
		pBuilder.setTitle(title);
		pBuilder.setMessage(message);
		pBuilder.setNegativeButtonText(nBtn);
		pBuilder.setPositiveButtonText(yBtn);

		pBuilder.show();
	}

	// 启动应用的设置
	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The data URI is "package:" followed by this app's package name, which selects this app's
		// details page.
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		startActivity(intent);
	}
}
