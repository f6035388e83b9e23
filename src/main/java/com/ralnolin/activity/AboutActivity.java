/*
 * Shows the app's label and installed version name, and closes when the back button is pressed.
 */
package com.ralnolin.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.fengwu.R;

/**
 * 关于: the app's name and the version name installed, read from the package manager.
 */
public class AboutActivity extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.about_back).setOnClickListener(this);
		TextView tvName = (TextView) findViewById(R.id.about_tv_app_name);
		TextView tvVersion = (TextView) findViewById(R.id.about_tv_version);

		// The label comes from ApplicationInfo through the package manager, not from a layout
		// string.
		tvName.setText(getApplicationInfo().loadLabel(getPackageManager()));
		// about_version is a format string whose placeholder gets the version name, or "" when the
		// package lookup fails.
		tvVersion.setText(String.format(getString(R.string.about_version), getVersionName()));
	}

	/**
	 * The installed version name, or "" if the package cannot be looked up.
	 */
	private String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.about_back:
			// Logs the tap with CrashHandler before closing, like the other click handlers of
			// these activities.
			CrashHandler.addTouchAction("AboutActivity : about_back");
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return AboutActivity.class.getSimpleName();
	}
}
