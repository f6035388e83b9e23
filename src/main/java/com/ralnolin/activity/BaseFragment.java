package com.ralnolin.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ralnolin.control.user.UserManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of every fragment of the app. A subclass names its page through currentPageName, which it
 * uploads as a screen event on resume. isLogin opens the login screen when no user is signed in.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * 页面名字（埋点）
	 */
	public abstract String currentPageName();

	/**
	 * Returns false with no user, after starting the login screen.
	 */
	protected boolean isLogin() {
		if (UserManager.getInstance(getActivity()).getUser() == null) {
			startActivity(new Intent(getActivity(), ThirdpartyLoginActivity.class));
			return false;
		}
		return true;
	}

	/**
	 * 统计点击事件
	 */
	protected void onEvent(String eventId) {
		MobclickAgent.onEvent(getActivity(), eventId);
	}
}
