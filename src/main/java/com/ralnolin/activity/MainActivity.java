package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.activity.fragment.CategoryFragment;
import com.ralnolin.activity.fragment.HomeFragment;
import com.ralnolin.activity.fragment.MeFragment;
import com.ralnolin.activity.fragment.OrdersFragment;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.PromotionService;
import com.ralnolin.view.MyAlertDialog;
import com.easemob.chat.EMChatManager;

import java.util.List;

/**
 * 主界面: the four tabs (home, category, orders, me) above a bottom tab bar. Tab ids, as used by
 * the change_activity broadcast's changeActivityId extra: 0 home, 1 category, 2 orders, 3 me.
 * Fragments are added on first show and then shown or hidden.
 */
public class MainActivity extends BackBaseActivity {

	private static final int TAB_HOME = 0;
	private static final int TAB_CATEGORY = 1;
	private static final int TAB_ORDERS = 2;
	private static final int TAB_ME = 3;

	private static final String[] FRAGMENT_TAGS = { "home", "category", "orders", "me" };

	/** CategoryDetailsActivity 返回 "附近" 的结果码 */
	private static final int REQUEST_CATEGORY_DETAILS = 32112;
	private static final int RESULT_CATEGORY_NEAR = 12312;
	/** 商家版应用的包名 */
	private static final String MERCHANT_PACKAGE = "com.ralnolin.merchant";

	/** MeFragment 经由本界面打开钱包的请求码 */
	private static final int REQUEST_WALLET = 1029;

	private HomeFragment mHomeFragment;
	private CategoryFragment mCategoryFragment;
	private OrdersFragment mOrdersFragment;
	private MeFragment mMeFragment;
	private Fragment[] mTabFragments;

	private TextView[] mTabViews;
	/** 订单状态有变化时显示的红点 */
	private View mOrderPoint;

	private int mCurrentTab = -1;

	private MainBroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mTabViews = new TextView[] { (TextView) findViewById(R.id.main_tab_home),
				(TextView) findViewById(R.id.main_tab_category),
				(TextView) findViewById(R.id.main_tab_order),
				(TextView) findViewById(R.id.main_tab_me) };
		for (TextView tab : mTabViews) {
			tab.setOnClickListener(this);
		}
		mOrderPoint = findViewById(R.id.main_tab_order_point);

		// After a process restart the fragment manager restores the fragments itself, so they are
		// looked up by tag before new ones are made.
		FragmentManager fm = getSupportFragmentManager();
		mHomeFragment = (HomeFragment) fm.findFragmentByTag(FRAGMENT_TAGS[TAB_HOME]);
		if (mHomeFragment == null) {
			mHomeFragment = new HomeFragment();
		}
		mCategoryFragment = (CategoryFragment) fm.findFragmentByTag(FRAGMENT_TAGS[TAB_CATEGORY]);
		if (mCategoryFragment == null) {
			mCategoryFragment = new CategoryFragment();
		}
		mOrdersFragment = (OrdersFragment) fm.findFragmentByTag(FRAGMENT_TAGS[TAB_ORDERS]);
		if (mOrdersFragment == null) {
			mOrdersFragment = new OrdersFragment();
		}
		mMeFragment = (MeFragment) fm.findFragmentByTag(FRAGMENT_TAGS[TAB_ME]);
		if (mMeFragment == null) {
			mMeFragment = new MeFragment();
		}
		mTabFragments = new Fragment[] { mHomeFragment, mCategoryFragment, mOrdersFragment, mMeFragment };

		int tab = TAB_HOME;
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt("currentTab", TAB_HOME);
		}
		setCurrentTab(tab);

		mReceiver = new MainBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.broadcast.change_activity");
		filter.addAction("com.ralnolin.ralnolin.broadcast.main_reload_data");
		filter.addAction("com.ralnolin.ralnolin.broadcast.message_item_click");
		filter.addAction(OrderManager.ACTION_IS_ORDER_STATUS_CHANGE);
		registerReceiver(mReceiver, filter);
		// A guest gets the floating promotion.
		if (UserManager.getInstance(this).getUser() == null) {
			startService(new Intent(this, PromotionService.class));
		}

		// A recreated screen has handled its intent already.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Reached again from the welcome, guide or login screens: back to the home tab.
		if (intent.getBooleanExtra("isFromWelcome", false)) {
			setCurrentTab(TAB_HOME);
		}
		handleIntent(intent);
	}

	/**
	 * WelcomeActivity passes on "orderReminder" (open the orders) or "url" (open that page, or the
	 * app link it names).
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.hasExtra("orderReminder")) {
			intent.removeExtra("orderReminder");
			if (checkIsLogin()) {
				orderFragmentCheckTab(OrderManager.OrderState.ALL);
			}
		}
		String url = intent.getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			intent.removeExtra("url");
			if (url.startsWith("app")) {
				try {
					new MyUriParseUtil(this).parserUri(url);
				} catch (Exception e) {
				}
			} else {
				Intent web = new Intent(this, BannerWebviewActivity.class);
				web.putExtra("url", url);
				startActivity(web);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshOrderPoint();
		// Asks the server whether the user's orders changed; the answer comes back as
		// ACTION_IS_ORDER_STATUS_CHANGE.
		OrderManager.getInstance(this).loadIsOrderStatusChange();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", mCurrentTab);
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Shows the fragment of tab index and hides the others. An index outside 0-3 is ignored.
	 */
	private void setCurrentTab(int index) {
		if (index < 0 || index >= mTabFragments.length) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mTabFragments.length; i++) {
			Fragment f = mTabFragments[i];
			if (i == index) {
				if (f.isAdded()) {
					ft.show(f);
				} else {
					ft.add(R.id.main_fragment_container, f, FRAGMENT_TAGS[i]);
				}
			} else if (f.isAdded()) {
				ft.hide(f);
			}
			mTabViews[i].setSelected(i == index);
			mTabViews[i].setTextColor(getResources().getColor(i == index ? R.color.text_5 : R.color.text_2));
		}
		// Run at once, so a caller can talk to the shown fragment right after this returns.
		ft.commitNowAllowingStateLoss();
		mCurrentTab = index;
		if (index == TAB_ORDERS) {
			// The changes are seen now, as OrdersFragment does when it starts.
			User user = UserManager.getInstance(this).getUser();
			if (user != null) {
				user.setShowOrderChangeRedPoint(false);
			}
		}
		refreshOrderPoint();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_home:
			CrashHandler.addTouchAction("MainActivity : main_tab_home");
			setCurrentTab(TAB_HOME);
			break;
		case R.id.main_tab_category:
			CrashHandler.addTouchAction("MainActivity : main_tab_category");
			change2CategoryFragment();
			break;
		case R.id.main_tab_order:
			CrashHandler.addTouchAction("MainActivity : main_tab_order");
			// The orders of a guest cannot be loaded, so the login screen opens instead.
			if (checkIsLogin()) {
				setCurrentTab(TAB_ORDERS);
			}
			break;
		case R.id.main_tab_me:
			CrashHandler.addTouchAction("MainActivity : main_tab_me");
			setCurrentTab(TAB_ME);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换到服务分类
	 */
	public void change2CategoryFragment() {
		setCurrentTab(TAB_CATEGORY);
	}

	/**
	 * Switches to the category tab and scrolls its left list to the category named by the
	 * "categoryId" extra of data.
	 */
	public void openCategoryService(Intent data) {
		change2CategoryFragment();
		if (data != null) {
			mCategoryFragment.openServiceCategory(data.getStringExtra("categoryId"));
		}
	}

	/**
	 * Switches to the orders tab and selects the tab of state there.
	 */
	public void orderFragmentCheckTab(OrderManager.OrderState state) {
		if (mOrdersFragment.isAdded()) {
			setCurrentTab(TAB_ORDERS);
			mOrdersFragment.checkTab(state);
		} else {
			// Not shown yet: the state is set first, so the fragment's first load is for it.
			mOrdersFragment.checkTab(state);
			setCurrentTab(TAB_ORDERS);
		}
	}

	/**
	 * Unread chat messages of the signed-in user; 0 for a guest.
	 */
	public int getUnreadMsgCount() {
		if (UserManager.getInstance(this).getUser() == null) {
			return 0;
		}
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * Redraws the cart badge of the orders tab after the cart changed.
	 */
	public void refreshCartGoodsCount() {
		if (mOrdersFragment.isAdded() && mOrdersFragment.getView() != null) {
			mOrdersFragment.refreshCartGoodsCount();
		}
	}

	/**
	 * Passes the unread message count to every tab whose views exist.
	 */
	private void refreshUnreadMsg() {
		int count = getUnreadMsgCount();
		if (mHomeFragment.isAdded()) {
			mHomeFragment.showUnreadMsg(count);
		}
		if (mCategoryFragment.isAdded()) {
			mCategoryFragment.showUnreadMsg(count);
		}
		if (mOrdersFragment.isAdded() && mOrdersFragment.getView() != null) {
			mOrdersFragment.showUnreadMsg(count);
		}
		if (mMeFragment.isAdded()) {
			mMeFragment.showUnreadMsg(count);
		}
	}

	/**
	 * The orders tab shows its point while the user has order changes not yet seen; OrdersFragment
	 * clears the flag when it starts.
	 */
	private void refreshOrderPoint() {
		User user = UserManager.getInstance(this).getUser();
		boolean show = user != null && user.isShowOrderChangeRedPoint() && mCurrentTab != TAB_ORDERS;
		mOrderPoint.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the merchant app if it is installed. Otherwise it goes to its app-store page, and if
	 * no store app can handle that, it offers the download page.
	 */
	public void goToPlayShop() {
		String packageName = MERCHANT_PACKAGE;
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
		if (packageInfo != null && launch != null) {
			startActivity(launch);
		} else {
			Intent market = new Intent(Intent.ACTION_VIEW);
			market.setData(Uri.parse("market://details?id=" + packageName));
			if (checkHasApp(market)) {
				startActivity(market);
			} else {
				final MyAlertDialog mDialog = new MyAlertDialog(this);
				mDialog.setTitle("请先下载“商家版”");
				mDialog.setNegativeButton("取消", null);
				mDialog.setPositiveButton("去下载", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashHandler.addTouchAction("MainActivity : goToPlayShop_download");
						Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" + MERCHANT_PACKAGE);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
						mDialog.dismiss();
					}
				});
			}
		}
	}

	private boolean checkHasApp(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);
		return list != null && list.size() > 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super passes the results of requests started by a fragment back to that fragment.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CATEGORY_DETAILS && resultCode == RESULT_CATEGORY_NEAR) {
			// CategoryDetailsActivity.jumpNearFragment hands back a categoryId.
			openCategoryService(data);
		} else if (requestCode == REQUEST_WALLET && mMeFragment.isAdded()) {
			// MeFragment opens the wallet through this activity and waits for its result.
			mMeFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected String currentActivityName() {
		return MainActivity.class.getSimpleName();
	}

	private class MainBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.broadcast.change_activity".equals(action)) {
				setCurrentTab(intent.getIntExtra("changeActivityId", TAB_HOME));
			} else if ("com.ralnolin.ralnolin.broadcast.main_reload_data".equals(action)) {
				// A user signed in or out: the tabs that show the user redraw, and the promotion
				// bubble comes back for a guest or stops itself for a user.
				startService(new Intent(MainActivity.this, PromotionService.class));
				if (mHomeFragment.isAdded() && mHomeFragment.getView() != null) {
					mHomeFragment.refreshHongbaoStatus();
				}
				if (mMeFragment.isAdded() && mMeFragment.getView() != null) {
					mMeFragment.reloadUserInfo();
				}
				refreshUnreadMsg();
				refreshOrderPoint();
			} else if ("com.ralnolin.ralnolin.broadcast.message_item_click".equals(action)) {
				refreshUnreadMsg();
			} else if (OrderManager.ACTION_IS_ORDER_STATUS_CHANGE.equals(action)) {
				User user = UserManager.getInstance(MainActivity.this).getUser();
				if (intent.getBooleanExtra("status", false) && user != null
						&& intent.getBooleanExtra("buy", false)) {
					user.setShowOrderChangeRedPoint(true);
				}
				refreshOrderPoint();
			}
		}
	}
}
