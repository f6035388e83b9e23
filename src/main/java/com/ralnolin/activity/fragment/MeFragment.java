/*
 * Shows the user's profile page inside MainActivity: a header with avatar, level and sex, money
 * totals, favourite and comment counts, a cart count, and shortcuts that open other screens.
 * onCreateView wires the views and a pull-to-refresh layout, then refreshMyData paints from the
 * user cached in UserManager. onStart asks the server for fresh user info through reloadUserInfo,
 * whose callbacks call refreshMyData again and end the pull-refresh. A scroll listener fades the
 * title bar in as the page scrolls and swaps icon variants halfway. Clicks all go through onClick,
 * where most entries first pass isLogin(), and the field me is re-read from UserManager on every
 * repaint.
 */
package com.ralnolin.activity.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.AddressListActivity;
import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.MeWalletActivity;
import com.ralnolin.activity.MsgListActivity;
import com.ralnolin.activity.MyCartActivity;
import com.ralnolin.activity.MyCollectionActivity;
import com.ralnolin.activity.MyCommentsActivity;
import com.ralnolin.activity.MyCouponsActivity;
import com.ralnolin.activity.MyGeneralizeActivity;
import com.ralnolin.activity.MyGetCouponActivity;
import com.ralnolin.activity.MyIncomeActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.SettingActivity;
import com.ralnolin.activity.ShopkeeperInfoActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Account;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.bean.Wallet;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.imageviewtool.CircleBitmapDisplayer;
import com.ralnolin.view.pullableview.PullToRefreshLayout;
import com.ralnolin.view.pullableview.PullableScrollView;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every tappable row, so each new clickable view must both be
 * registered in onCreateView and get a case in onClick.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

	private MyImageView imgHead;
	private ImageView imgLevel;
	private TextView textNick, tvSex,tvMsgNum,tvLevel;
	private TextView textShop;

	/**
	 * Holds the user last read from UserManager; it is saved in onSaveInstanceState and replaced
	 * on each refreshMyData.
	 */
	private User me;
	/**
	 * Display options for the avatar, built once in onCreate and reused for every load.
	 */
	private DisplayImageOptions options;

	private TextView textCouponsCount,textWallet, tvIncome;

	private TextView tvCollectionItem, tvCollectionShop, tvCommentsNum;

	private PullableScrollView meScrollView;
	private PullToRefreshLayout meRefreshLayout;
	private View rootView,statusbarLayout,bgNavBarDrawable,levelLayout;
	private TextView tvCartNum;
	private ImageView imgChat, imgSetting;
	private TextView tvTitle;
	/**
	 * Cleared by showGuest when non-null; nothing shown here fills it.
	 */
	private ArrayList<Price> moreServices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate rather than onCreateView so one options object survives view
		// recreation; it caches in memory and on disc and draws the avatar as a circle.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).displayer(new CircleBitmapDisplayer())
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a fresh start the user comes from UserManager; after a configuration change the
		// serialized copy saved in onSaveInstanceState is used, though refreshMyData at the end of
		// this method reads UserManager again.
		if (savedInstanceState==null) {
		 me = UserManager.getInstance(getActivity()).getUser();
		}else {
			me= (User) savedInstanceState.getSerializable("me");
		}
	      rootView = inflater.inflate(R.layout.activity_me, null);
		//滑块,白色状态栏适配
		if (Build.VERSION.SDK_INT>=19) {
			// The status-bar placeholders are shown on API 19+ only when the app uses dark
			// status-bar text or the device is API 23+. Both placeholders get the status-bar
			// height so content starts below the translucent bar.
			if (RalnolinApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT>=23) {
				View mainStatusbarLayout = rootView.findViewById(R.id.me_mystatusbar_bg);
				mainStatusbarLayout.setVisibility(View.VISIBLE);
				statusbarLayout = rootView.findViewById(R.id.me_title_mystatusbar_bg);
				statusbarLayout.setVisibility(View.VISIBLE);
				int statusbar = RalnolinApplication.getStatusHeight();
				// The app-wide cached height may be 0 when not yet measured, so Util reads it from
				// the activity; if that also gives 0 the layout heights are left as inflated.
				if (statusbar==0) {
					statusbar = Util.getStatusBarHeight(getActivity());
				}
				if (statusbar!=0) {
					mainStatusbarLayout.getLayoutParams().height = statusbar;
					statusbarLayout.getLayoutParams().height = statusbar;
				}
			}
		}
		bgNavBarDrawable = rootView.findViewById(R.id.me_nav_bar_bg);
		tvTitle = (TextView) rootView.findViewById(R.id.me_tv_title);
        imgChat= (ImageView) rootView.findViewById(R.id.me_image_chat);
        imgSetting = (ImageView) rootView.findViewById(R.id.me_image_setting);
		tvSex = (TextView) rootView.findViewById(R.id.me_text_sex);
		tvLevel = (TextView) rootView.findViewById(R.id.me_text_level);
		tvMsgNum = (TextView) rootView.findViewById(R.id.me_title_text_unread_msg);
		imgHead = (MyImageView) rootView.findViewById(R.id.me_img_me_head);
		imgLevel = (ImageView) rootView.findViewById(R.id.me_img_level);
		imgChat.setOnClickListener(this);
		imgSetting.setOnClickListener(this);
		levelLayout = rootView.findViewById(R.id.me_level_layout);
        textNick = (TextView) rootView.findViewById(R.id.me_text_me_nick);
		textShop = (TextView) rootView.findViewById(R.id.me_txt_shop);
		tvCartNum = (TextView) rootView.findViewById(R.id.me_text_my_cart_num);
		tvCollectionItem = (TextView) rootView.findViewById(R.id.me_tv_collection_item);
		tvCollectionShop = (TextView) rootView.findViewById(R.id.me_tv_collection_shop);
		tvCommentsNum = (TextView) rootView.findViewById(R.id.me_tv_comments_num);
		textWallet = (TextView) rootView.findViewById(R.id.me_text_my_wallet);
		textCouponsCount = (TextView) rootView.findViewById(R.id.me_text_my_coupons);
		tvIncome = (TextView) rootView.findViewById(R.id.me_text_my_account);

		// Each row registered here is dispatched by view id in onClick.
		rootView.findViewById(R.id.me_layout_my_cart).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_my_account).setOnClickListener(this);
		rootView.findViewById(R.id.rl_top).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_collection_item).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_collection_shop).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_my_comments).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_address).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_my_wallet).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_my_coupons).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_about_info_we).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_share).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_get_coupons).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_report).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_set).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_sjhs).setOnClickListener(this);
		rootView.findViewById(R.id.me_layout_shop).setOnClickListener(this);
		rootView.findViewById(R.id.me_order_tabwidget_1).setOnClickListener(this);
		rootView.findViewById(R.id.me_order_tabwidget_2).setOnClickListener(this);
		rootView.findViewById(R.id.me_order_tabwidget_3).setOnClickListener(this);
		rootView.findViewById(R.id.me_order_tabwidget_4).setOnClickListener(this);
		rootView.findViewById(R.id.me_order_tabwidget_5).setOnClickListener(this);
		
		meRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.me_refresh_layout);
		meScrollView = (PullableScrollView) rootView.findViewById(R.id.pullable_center_view);

		meRefreshLayout.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh));
		meRefreshLayout.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh));
		meRefreshLayout.setRefreshingText(getResources().getString(R.string.refreshing));
		// Only pull-down refresh is used; onLoadMore in the listener just finishes immediately.
		meRefreshLayout.setCanLoadMoer(false);
		meRefreshLayout.setOnRefreshListener(new MyListRefreshListener());

		// scrollViewSet must run after tvTitle, imgChat, imgSetting and tvMsgNum are found,
		// because it calls setTitleSlide(0), which touches them without null checks.
		scrollViewSet();
		refreshMyData();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this page always re-requests user info from the
		// server, while onResume repaints from the cache.
		reloadUserInfo();
		
	}

	@Override
	public void onResume() {
		// Reports this page by currentPageName on every resume.
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());

		User user = UserManager.getInstance(getActivity()).getUser();
		// Casting to MainActivity assumes the fragment is hosted there; with no logged-in user the
		// badge is forced to 0 and hidden.
		int unreadCount = user == null ? 0 : ((MainActivity) getActivity()).getUnreadMsgCount();
		showUnreadMsg(unreadCount);
		
		refreshMyData();
		refreshShopStatus();
		super.onResume();
	}

	private void scrollViewSet() {
		// Sets the scroll range of 98 dp over which the listener reports alpha values, which
		// setTitleSlide treats as 0 to 255.
		meScrollView.setRange(DisplayUtil.dip2px(getActivity(), 98));
		meScrollView.setOnTouchEventMoveListenre(new PullableScrollView.OnTouchEventMoveListenre() {
			private int currentAlpha;
			@Override
			public void onSlideUp(int mOriginalHeaderHeight, int mHeaderHeight) {
			}
			@Override
			public void onSlideDwon(int mOriginalHeaderHeight, int mHeaderHeight) {
			}
			@Override
			public void onSlide(int alpha) {
				// Skips repeated full-opacity events once the bar is already opaque, so resources
				// are not reloaded on every scroll step past the range.
				if(alpha == 255 && currentAlpha == 255){
					return;
				}
				currentAlpha = alpha;
				setTitleSlide(alpha);
			}
		});
		// Starts with a transparent title bar before any scroll event arrives.
		setTitleSlide(0);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleSlide(int alpha) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			float mAlpha = alpha;
			if(mAlpha > 230){
				mAlpha = 255;
			}
			if (bgNavBarDrawable != null) {
				bgNavBarDrawable.setAlpha(mAlpha / 255);
			}
			if (statusbarLayout != null) {
				statusbarLayout.setAlpha(mAlpha / 255);
			}
			tvTitle.setAlpha(mAlpha / 255);
			// Maps alpha to 0..2 so icons fade out on the first half and back in on the second.
			// For example, alpha 51 gives 0.4, so the light icons get alpha 0.6; alpha 204 gives
			// 1.6, so the dark icons get alpha 0.6; the switch happens at alpha 127.5.
			float alphaScaled = 2 * alpha / 255f;
			float alphaFadeIn = 1-alphaScaled;
			float alphaFadeOut = alphaScaled-1f;
			// Past the midpoint the bar is mostly opaque, so dark-coloured icons, badge and title
			// are used; before it the light variants are shown over the header.
			if(alphaScaled > 1){
				tvMsgNum.setAlpha(alphaFadeOut);
				tvMsgNum.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_2));
				tvMsgNum.setBackgroundResource(R.drawable.unread_count_bg_shape);
				tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				imgChat.setImageResource(R.drawable.btn_title_msg_1);
				imgChat.setAlpha(alphaFadeOut);
				imgSetting.setImageResource(R.drawable.img_me_top_setting1);
				imgSetting.setAlpha(alphaFadeOut);
			}else{
				tvMsgNum.setAlpha(alphaFadeIn);
				tvMsgNum.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				tvMsgNum.setBackgroundResource(R.drawable.msg_unread_count_bg_shape);
				tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_2));
				imgChat.setImageResource(R.drawable.btn_title_msg_0);
				imgChat.setAlpha(alphaFadeIn);
				imgSetting.setImageResource(R.drawable.img_me_top_setting);
				imgSetting.setAlpha(alphaFadeIn);
			}
		}
	}
	
	//下拉刷新
	private class MyListRefreshListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// With no user there is nothing to fetch, so the refresh ends at once with code 0.
			if (UserManager.getInstance(getActivity()).getUser()==null) {
				if (meRefreshLayout!=null) {
					meRefreshLayout.refreshFinish(0);
				}
			}else {
				reloadUserInfo();
			}
		}
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			if (meRefreshLayout!=null) {
				meRefreshLayout.loadmoreFinish(3);
			}
		}
		@Override
		public void onScroll(float scroll) {
		}
	}
	
	/**
	 * With no session user this tries the local login (with none saved, it shows the guest);
	 * otherwise it fetches the user info again.
	 * Success redraws through refreshMyData, which finishes the refresh with code 0. Failure
	 * finishes it with code 1.
	 */
	public void reloadUserInfo(){
		 // Reads the session user fresh from UserManager rather than using the field me.
		 User user = UserManager.getInstance(getActivity()).getUser();
		// 拉取网络最新
		if (user == null) {
			if (!UserManager.getInstance(getActivity()).loginFromLocal(new UserManager.LoginListener() {
				@Override
				public void onSuccess(User user) {
					refreshMyData();
				}
				@Override
				public void onFail(String msg) {
					if (meRefreshLayout!=null) {
						meRefreshLayout.refreshFinish(1);
					}
				}
			})) refreshMyData();
		} else {
			// The listener repaints from UserManager's cache on success, so loadUserInfo is
			// expected to have stored the fetched info there before calling onSuccess.
			UserManager.getInstance(getActivity()).loadUserInfo(user.getUserId(), 1, new UserManager.LoginListener() {
				@Override
				public void onSuccess(User user) {
					refreshMyData();
				}
				@Override
				public void onFail(String msg) {
					if (meRefreshLayout!=null) {
						meRefreshLayout.refreshFinish(1);
					}
				}
			});
		}
	}

	/**
	 * Ends any pull-refresh first with code 0, then paints the page. With no session user or no
	 * cached info for that user it shows the guest state. A user whose phone is not certified is
	 * logged out and nothing else is drawn in this call.
	 */
	private void refreshMyData() {
		if (meRefreshLayout!=null) {
			meRefreshLayout.refreshFinish(0);
		}
		me = UserManager.getInstance(getActivity()).getUser();
		if (me == null) {
			showGuest();
		} else {
			me = UserManager.getInstance(getActivity()).getUserInfo(me.getUserId());
			if (me == null) {
				showGuest();
			}else {
				if (!me.isPhoneCertified()) {
					UserManager.getInstance(getActivity()).logout();
				}else {
					// The shop label depends only on whether the user has at least one service.
					if (me.getServiceList()!=null && me.getServiceList().size()>0) {
						textShop.setText(R.string.me_shop);
					}else{
						textShop.setText(R.string.me_no_shop);
					}

					// Locale.US makes the decimal separator a dot, which the lastIndexOf(".") span
					// below relies on; the pattern always gives two decimals.
					DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
					Account av = me.getAv();
					String Income = "0.00";
					if (av != null) {
						// Income is the sum of four account totals. For example, 10 + 2.5 + 0 + 0
						// gives "12.50", and the 15sp span runs from index 2 to 5, covering ".50".
						double f = av.getTotalWithdraw() + av.getTotalBalance()
								+ av.getTotalReview() + av.getTotalPending();
						Income = df.format(f);
					}
					SpannableString moneys = new SpannableString(String.valueOf(Income));
					moneys.setSpan(new AbsoluteSizeSpan(
									DisplayUtil.sp2px(getActivity(), 15)),
							Income.lastIndexOf("."), Income.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvIncome.setText(moneys, TextView.BufferType.SPANNABLE);

					String url = me.getIconUrl();
					ImageLoader.getInstance().displayImage(url, imgHead,
							options);
					imgLevel.setVisibility(View.VISIBLE);
					setUserLevel(me.getLevel());
					textNick.setText(me.getNick());
					
					// Only value 1 shows the female label and icon; every other value, including
					// 0, shows male.
					if (me.getSex()==1) {
						tvSex.setText("女");
						Drawable sexictool = ContextCompat.getDrawable(getActivity(),R.drawable.img_me_sex_1);
						// setCompoundDrawables draws nothing unless bounds are set, so the icon's
						// own minimum size is used.
						sexictool.setBounds(0,0,sexictool.getMinimumWidth(),sexictool.getMinimumHeight());
						tvSex.setCompoundDrawables(sexictool, null, null, null);
					}else{
						tvSex.setText("男");
						Drawable sexictool = ContextCompat.getDrawable(getActivity(),R.drawable.img_me_sex_2);
						sexictool.setBounds(0,0,sexictool.getMinimumWidth(),sexictool.getMinimumHeight());
						tvSex.setCompoundDrawables(sexictool, null, null, null);
					}
					// Cart and shop status are refreshed only for a logged-in, certified user;
					// showGuest does not reset the cart badge.
					refreshCartGoodsCount();
					refreshShopStatus();
					levelLayout.setVisibility(View.VISIBLE);
					tvCollectionItem.setText(String.valueOf(me.getFavPriceCount()));
					tvCollectionShop.setText(String.valueOf(me.getFavServiceCount()));
					tvCommentsNum.setText(String.valueOf(me.getCommentCounts()));
					Wallet myWallet = me.getWallet();
					// A missing wallet shows 0.00, formatted and spanned the same way as the
					// income.
					double money = 0.00;
					if (myWallet!=null) {
						money = myWallet.getMoney();
					}
					String moneyString = df.format(money);
					SpannableString moneyspan = new SpannableString(String.valueOf(moneyString));
					moneyspan.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(getActivity(), 15)), moneyString.lastIndexOf("."), moneyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textWallet.setText(moneyspan, TextView.BufferType.SPANNABLE);

					textCouponsCount.setText(String.valueOf(me.getCouponCount()));
				}
			}
		}
	}

	/** Puts the header and counts back to the guest state the layout starts with. */
	private void showGuest() {
		levelLayout.setVisibility(View.GONE);
		imgLevel.setVisibility(View.GONE);
		if(moreServices!=null)moreServices.clear();
		imgHead.setImageResource(R.drawable.img_append_header_defult);
		textNick.setText(R.string.me_login);
		tvSex.setText("");
		tvSex.setCompoundDrawables(null, null, null, null);
		// Guest values are the plain text "0", not the two-decimal format used for a logged-in
		// user.
		for (TextView count : new TextView[] {tvIncome, tvCollectionItem, tvCollectionShop, tvCommentsNum, textWallet, textCouponsCount}) {
			count.setText("0");
		}
	}

	/**
	 * Exactly 100, 200, 300 and 400 map to named tiers with the level image disabled; any other
	 * value falls to the default tier, whose image is left enabled.
	 */
	private void setUserLevel(int level) {
		switch (level) {
			case 100:
				imgLevel.setImageResource(R.drawable.img_level_bronze);
				imgLevel.setEnabled(false);
				tvLevel.setText("青铜会员");
				break;
			case 200:
				imgLevel.setImageResource(R.drawable.img_level_silver);
				imgLevel.setEnabled(false);
				tvLevel.setText("白银会员");
				break;
			case 300:
				imgLevel.setImageResource(R.drawable.img_level_gold);
				imgLevel.setEnabled(false);
				tvLevel.setText("黄金会员");
				break;
			case 400:
				imgLevel.setImageResource(R.drawable.img_level_diamond);
				imgLevel.setEnabled(false);
				tvLevel.setText("钻石会员");
				break;
			default:
				imgLevel.setImageResource(R.drawable.img_level_none);
				imgLevel.setEnabled(true);
				tvLevel.setText("普通会员");
				break;
		}
	}

	//购物车
	private void refreshCartGoodsCount(){
		// Counts above 999 are capped to "999+" to keep the badge short; zero or negative shows
		// "0".
		int count = CartManager.getInstance(getActivity()).getGoodsTotalCount();
			if(count > 0){
				if(count>999){
					tvCartNum.setText("999+");
				}else{
					tvCartNum.setText(String.valueOf(count));
				}
			}else{
				tvCartNum.setText("0");
			}
	}
	
	private void refreshShopStatus(){
	}
	
	@Override
	public void onClick(View view) {
		if(!Util.isFastDoubleClick()){
			switch (view.getId()) {
				// Both the header area and the setting icon open the profile editor. It is started
				// through the activity with request code 300, so the result goes to the activity,
				// not to onActivityResult here.
				case R.id.rl_top:
				case R.id.me_image_setting:
					CrashHandler.addTouchAction("MeFragment : me_layout_info");
					if (isLogin()) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ShopkeeperInfoActivity.class);
						getActivity().startActivityForResult(intent,
								300);
					}
					break;
				case R.id.me_order_tabwidget_2:
					if (isLogin()) {
						((MainActivity) getActivity()).orderFragmentCheckTab(OrderManager.OrderState.PENDING_PAY);
					}
					break;
				case R.id.me_order_tabwidget_3:
					if (isLogin()) {
						((MainActivity) getActivity()).orderFragmentCheckTab(OrderManager.OrderState.ONGOING2);
					}
					break;
				case R.id.me_order_tabwidget_4:
					if (isLogin()) {
						((MainActivity) getActivity()).orderFragmentCheckTab(OrderManager.OrderState.COMPLETED);
					}
					break;
				case R.id.me_order_tabwidget_5:
					if (isLogin()) {
						((MainActivity) getActivity()).orderFragmentCheckTab(OrderManager.OrderState.PENDING_COMMENT);
					}
					break;
				case R.id.me_order_tabwidget_1:
					if (isLogin()) {
						((MainActivity) getActivity()).orderFragmentCheckTab(OrderManager.OrderState.ALL);
					}
					break;
				case R.id.me_layout_my_wallet:
					if (isLogin()) {
						Intent intent2 = new Intent();
						intent2.setClass(getActivity(), MeWalletActivity.class);
						// Request code 1029 is the one onActivityResult checks to reload user info
						// after the wallet closes.
						getActivity().startActivityForResult(intent2, 1029);
					}
					break;
				case R.id.me_layout_my_coupons:
					if (isLogin()) {
						Intent inten = new Intent(getActivity(), MyCouponsActivity.class);
						inten.putExtra("fromActivity", "MeFragment");
						getActivity().startActivity(inten);
					}
					break;
				case R.id.me_layout_my_account:
					if (isLogin()) {
						Intent intent5 = new Intent();
						intent5.setClass(getActivity(), MyIncomeActivity.class);
						getActivity().startActivity(intent5);
					}
					break;
				case R.id.me_layout_my_cart:
					if (isLogin()) {
						RalnolinApplication.setOrderClickAction("cart");
						getActivity().startActivity(new Intent(getActivity(), MyCartActivity.class));
					}
					break;
				case R.id.me_layout_collection_item:
					if (isLogin()) {
						Intent intent3 = new Intent();
						intent3.setClass(getActivity(), MyCollectionActivity.class);
						intent3.putExtra("type", "item");
						getActivity().startActivity(intent3);
						RalnolinApplication.setOrderClickAction("favorite");
					}
					break;
				case R.id.me_layout_collection_shop:
					if (isLogin()) {
						Intent intent3 = new Intent();
						intent3.setClass(getActivity(), MyCollectionActivity.class);
						intent3.putExtra("type", "shop");
						if (me != null) {
							// Passes both favourite counts as a two-element array, favourite
							// prices first, then favourite services.
							int num[] = {me.getFavPriceCount(), me.getFavServiceCount()};
							intent3.putExtra(
									"item_count", num);
						}
						getActivity().startActivity(intent3);
						RalnolinApplication.setOrderClickAction("favorite");
					}
					break;
				case R.id.me_layout_my_comments:
					if (isLogin()) {
						getActivity().startActivity(new Intent(getActivity(), MyCommentsActivity.class));
					}
					break;

				case R.id.me_layout_sjhs:
					// Opens service price details for a fixed id without a login check.
					Intent intent8 = new Intent(getActivity(),ServicePriceDetailsActivity.class);
					intent8.putExtra("id","2488224");
					getActivity().startActivity(intent8);
					break;
				case R.id.me_layout_address:
					if (isLogin()) {
						Intent intent6 = new Intent();
						intent6.setClass(getActivity(), AddressListActivity.class);
						getActivity().startActivity(intent6);
					}
					break;
				case R.id.me_layout_about_info_we:
					// Without a user this opens the login screen. With one it needs the system id:
					// from the cached config when present, otherwise from loadGeneralConfig, which
					// then continues to loadServiceInfo and the chat screen.
					if (UserManager.getInstance(getActivity()).getUser() == null) {
						startActivity(new Intent(getActivity(), ThirdpartyLoginActivity.class));
					} else {
						Config config = UserManager.getInstance(getActivity()).getConfig();
						if (config != null && !TextUtils.isEmpty(config.getSystemId())) {
							loadServiceInfo(config.getSystemId());
						} else {
							loadGeneralConfig();
						}
					}
					break;
				case R.id.me_layout_set:
					Intent intenti = new Intent();
					intenti.setClass(getActivity(), SettingActivity.class);
					getActivity().startActivity(intenti);
					break;
				case R.id.me_layout_get_coupons:
					if (isLogin()) {
						startActivity(new Intent(getActivity(), MyGetCouponActivity.class));
					}
					break;
				case R.id.me_layout_share:
					if (isLogin()) {
						startActivity(new Intent(getActivity(), MyGeneralizeActivity.class));
					}
					break;
				case R.id.me_layout_shop:
					((MainActivity) getActivity()).goToPlayShop();
					break;

				case R.id.me_layout_report:
					if (isLogin()) {
						User user = UserManager.getInstance(getActivity()).getUser();

						Intent intent1 = new Intent(getActivity(),BannerWebviewActivity.class);
						StringBuilder sb = new StringBuilder();
						sb.append("http://www.app-host.example/app/complaints/tousu.html");
						// If reading the user fails, the exception is dropped and the page opens
						// without the userId query.
						try {
							sb.append("?userId=").append(user.getUserId());
						} catch (Exception e) {}

						intent1.putExtra("url",sb.toString());
						getActivity().startActivity(intent1);
					}
					break;

				case R.id.me_image_chat://聊天消息
					if (isLogin()) {
						getActivity().startActivity(new Intent(getActivity(), MsgListActivity.class));
					}
					break;
				case R.id.me_layout_help:
					Intent intent9 = new Intent(getActivity(), BannerWebviewActivity.class);
					intent9.putExtra("url","http://www.app-host.example/app/help/index.html");
					startActivity(intent9);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fetches the general config, maps its "data" object to Config with Gson and goes on to
	 * loadServiceInfo with its system id. Any parse error, or a missing "data" object, is caught
	 * and dropped, and onFail does nothing, so in those cases no chat opens.
	 */
	private void loadGeneralConfig() {
		UserManager.getInstance(getActivity()).loadGeneralConfig(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					JSONObject data = obj.optJSONObject("data");
					String configData = data.toString();
					Gson gson = new Gson();
					Config config = gson.fromJson(configData, Config.class);
					loadServiceInfo(config.getSystemId());
				} catch (Exception e) {
				}
			}

			@Override
			public void onFail(String msg) {

			}
		});
	}
	
	/**
	 * Loads the service for the given id, maps "data" to Service1 and opens a chat with its owner.
	 * Parse errors are dropped; a server failure shows the message as a toast.
	 */
	private void loadServiceInfo(String serviceId){
		ServiceManager.getInstance(getActivity()).loadServiceInfo(serviceId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				try {
					Gson gson = new Gson();
					Service1 mServiceInfo = gson.fromJson(data.toString(), Service1.class);
					openChatActivity(mServiceInfo);
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
			}
		});
	}
	
	/**
	 * Sets a fixed height on a two-column GridView so it can sit inside a scroll view. It measures
	 * the first rows adapter items and adds 4 dp per row; for example 5 items give 5 % 2 = 1, so
	 * rows = 3 and the height is the three measured heights plus 12 dp.
	 */
	public void setGridViewHeightBasedOnChildren(Context context, GridView gridView) {
	    // 获取GridView对应的Adapter
	    ListAdapter listAdapter = gridView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }
	    int numColumnsNum = 2;
	    int verticalSpacing = DisplayUtil.dip2px(context, 4);
	    int rows;
	    //判断数据总数除以每行个数是否整除。不能整除代表有多余，需要加一行
	    if (listAdapter.getCount() % numColumnsNum > 0 ) {
	        rows = listAdapter.getCount() / numColumnsNum + 1;
	    } else {
	        rows = listAdapter.getCount() / numColumnsNum;
	    }
	    int totalHeight = 0;
	    for (int i = 0; i < rows; i++) {
	        View listItem = listAdapter.getView(i, null, gridView);
	        // measure(0, 0) asks each item for its unconstrained size, since the items are not
	        // attached yet.
	        listItem.measure(0, 0);
	        //计算子项View 的宽高
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    //最后加上分割线总高度
	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
	    params.height = totalHeight + (verticalSpacing * rows);
	    gridView.setLayoutParams(params);
	}
	
	private void openChatActivity(Service1 mServiceInfo){
		Intent intent = new Intent();
		intent.setClass(getActivity(),ChatActivity.class);
		// Opens the chat as chat type 1 with the service owner's user id, flags it as official and
		// passes the whole service object along.
		intent.putExtra("chatType", 1);
		intent.putExtra("userId", mServiceInfo.getOwner().getUserId());
		intent.putExtra("is_official", true);
		intent.putExtra("mService",mServiceInfo);// 传递商家信息
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results can arrive after the fragment is detached; without an activity the UserManager
		// calls below have no context.
		if(null == getActivity()){
			return;
		}
		// Code 1029 matches the wallet launch in onClick. That launch
		// goes through the activity, so the result reaches here only if the activity passes it on.
		if (requestCode == 1029 && resultCode == Activity.RESULT_OK) {
			reloadUserInfo();
		}
		// 修改登录用户信息后刷新
		if (requestCode == 456 && resultCode == Activity.RESULT_OK) {

			me = UserManager.getInstance(getActivity()).getUser();
			if (me!=null) {
					// Flags the community home data for reload, since the user's info changed.
					CommunityManager.getInstance(getActivity()).setRefreshHomeData(true);
					User me1 = UserManager.getInstance(getActivity()).getUserInfo(me.getUserId());
					// With no cached info, a load is started with a null listener, so this page is
					// only repainted later, for example by onResume.
					if (me1==null) {
						UserManager.getInstance(getActivity()).loadUserInfo(me.getUserId(), 1, null);
					}else{
						refreshMyData();
					}
				
			}
			
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String currentPageName() {
		// Used as the page name reported in onResume.
		return MeFragment.class.getSimpleName();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the current user so onCreateView can restore it after recreation; User must be
		// Serializable for this to work.
		outState.putSerializable("me",me);
		super.onSaveInstanceState(outState);
	}
	
	public void showUnreadMsg(int num) {
		// tvMsgNum is null until onCreateView runs, so a call before that returns without effect.
		if(null == tvMsgNum) {
			return;
		}
		if (num > 0){
			tvMsgNum.setVisibility(View.VISIBLE);
			tvMsgNum.setText(String.valueOf(num));
		} else{
			tvMsgNum.setVisibility(View.GONE);
		}
	}

}
