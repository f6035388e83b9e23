/*
 * Shows one price item of a service on three swipeable pages (service page, price info, comments),
 * with a sliding tab cursor, a title bar that can swap to a second title, and a bottom bar for
 * buy, cart, favorite, shop and chat. The fragments send data back through setData, setImgList and
 * setLoadSuccess. setData stores the service and price that the buy, share, chat and favorite
 * actions read, and those actions return early while either is null. Swiping and tab clicks stay
 * blocked until setLoadSuccess(true) is called. Buying checks the shop's minimum order against the
 * cart before opening the purchase screen, and results from the purchase and comment screens
 * return through onActivityResult.
 */
package com.ralnolin.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnolin.activity.fragment.serviceInfoFragment.CommentFragment;
import com.ralnolin.activity.fragment.serviceInfoFragment.PriceInfoFragment;
import com.ralnolin.activity.fragment.serviceInfoFragment.ServiceFragment;
import com.ralnolin.adapter.FragmentServiceListAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Img;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyViewPager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class ServicePriceDetailsActivity extends MyBaseActivity {

	/**
	 * cursor is the underline that slides under the three tab labels; titleView1 holds those
	 * labels and titleView2 is the other title that showTitle swaps in.
	 */
	private View cursor, titleView1, titleView2;
	private MyViewPager mPager;
	private ArrayList<Fragment> fragmentList;
	/**
	 * Gates swiping and tab clicks; it stays false until a fragment calls setLoadSuccess(true).
	 */
	private boolean isLoadSuccess;
	private TextView view1, view2, view3;
	private Service1 mService;
	/**
	 * Horizontal distance in pixels between two tab positions, set in getLineWidth once the first
	 * tab is measured; it stays 0 until then, so the cursor does not move before that.
	 */
	private int offset;
	private int currIndex;
	/**
	 * False while showTitle(false) has the second title showing; myBack reads it to close the
	 * inner page before finishing.
	 */
	private boolean isShowTab = true;
	private PopupWindow mPopup;
	/**
	 * Set once in onCreate from whether any installed activity can handle a dial intent; myCall
	 * reads it before dialing.
	 */
	private boolean canCall;
	private View layoutBottomOnline;
	private Button btnBuy;
	private TextView tvBuyNum;
	private DecimalFormat df;
	private Price mPrice;
	private TextView tvFavorite;
	private ImageView ivCart, ivFavorite;
	private String appointTime;
	private boolean isPreview;
	private String mPriceId;
	private String referer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_price_details);
		
		mPriceId = getIntent().getStringExtra("id");
		referer = getIntent().getStringExtra("referer");
		df = Util.getDecimalFormat();
		
		// Only the tel scheme matters here: resolveActivity returns null when no dialer is
		// installed, so canCall reflects the device and not the number.
		Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + 123456));
		PackageManager pm = getPackageManager();
		ComponentName cn = call.resolveActivity(pm);
		if (cn == null) {
			canCall = false;
		} else {
			canCall = true;
		}

		initView();
		initViewPager();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume because the cursor width depends on the laid-out tab text.
		getLineWidth();
	}
	
	/**
	 * Retries every 100 ms until view1 has a measured width, then sizes the cursor to that width
	 * and sets offset to the width plus 20dp. For example, a 100 px tab on a density-2 screen
	 * gives 40 + 100 = 140 px per tab. If view1 is never laid out, the retries go on without end.
	 */
	private void getLineWidth(){
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int width = view1.getMeasuredWidth();
				if (width == 0) {
					getLineWidth();
				} else {
					offset = DisplayUtil.dip2px(ServicePriceDetailsActivity.this, 20) + width;
					ViewGroup.LayoutParams params = cursor.getLayoutParams();
					params.width = width;
					cursor.setLayoutParams(params);
				}
			}
		}, 100); // 延时等待布局测量完成
	}

	public void initView() {
		cursor = findViewById(R.id.cursor);
		findViewById(R.id.sp_details_btn_back).setOnClickListener(this);
		findViewById(R.id.sp_details_btn_menu).setOnClickListener(this);

		titleView1 = findViewById(R.id.sp_details_guid_layout);
		titleView2 = findViewById(R.id.sp_details_tv_title2);

		view1 = (TextView) findViewById(R.id.tv_guid1);
		view2 = (TextView) findViewById(R.id.tv_guid2);
		view3 = (TextView) findViewById(R.id.tv_guid3);
		// The index given to each listener is the page index in fragmentList, so the label order
		// must match the fragment order.
		view1.setOnClickListener(new txListener(0));
		view2.setOnClickListener(new txListener(1));
		view3.setOnClickListener(new txListener(2));

		layoutBottomOnline = findViewById(R.id.sp_details_layout_bottom_online);
		findViewById(R.id.sp_details_btn_cart).setOnClickListener(this);
		findViewById(R.id.sp_details_btn_goods_favorite).setOnClickListener(this);
		btnBuy = (Button) findViewById(R.id.sp_details_layout_buy);
		tvBuyNum = (TextView) findViewById(R.id.sp_details_tv_buy_count);
		ivCart = (ImageView) findViewById(R.id.sp_details_iv_shopping_cart);
		tvFavorite = (TextView) findViewById(R.id.sp_details_tv_goods_favorite);
		ivFavorite = (ImageView) findViewById(R.id.sp_details_iv_goods_favorite);
		
		btnBuy.setOnClickListener(this);
		findViewById(R.id.sp_details_btn_in_shop).setOnClickListener(this);
		findViewById(R.id.sp_details_btn_shop_call).setOnClickListener(this);
	}

	/**
	 * The three fragments are stored in a fixed order: 0 service, 1 price info, 2 comments.
	 * setData, setImgList, onActivityResult, myBack and the page listener all cast by these
	 * indexes, so reordering them breaks those casts.
	 */
	public void initViewPager() {
		mPager = (MyViewPager) findViewById(R.id.viewpager);

		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new ServiceFragment(mPriceId, referer));
		fragmentList.add(new PriceInfoFragment());
		fragmentList.add(new CommentFragment());

		mPager.setAdapter(new FragmentServiceListAdapter(getSupportFragmentManager(), fragmentList));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		refreshViewPagerStatus();
	}

	/**
	 * Called after the adapter is set and again from setLoadSuccess, so the pager's swipe state
	 * always follows isLoadSuccess.
	 */
	private void refreshViewPagerStatus() {
		// 服务模块加载完毕时,才能滑动
		mPager.setScanScroll(isLoadSuccess);
	}

	public void setLoadSuccess(boolean b) {
		isLoadSuccess = b;

		// 刷新ViewPager状态
		refreshViewPagerStatus();
	}

	/**
	 * Each branch returns early when its target view is already visible, so repeated calls do not
	 * replay the slide. The hidden view is set to GONE right after its slide-out starts, and the
	 * incoming view waits 100 ms. This also sets swiping to the flag's value, which overrides the
	 * load gate until setLoadSuccess is called again.
	 */
	public void showTitle(final boolean isShowTab) {
		this.isShowTab = isShowTab;
		mPager.setScanScroll(isShowTab);

		if (isShowTab) {
			if (titleView1.getVisibility() == View.VISIBLE) {
				return;
			}

			titleView1.setVisibility(View.VISIBLE);
			// Slides titleView1 down from one full height above its place while titleView2 slides
			// down out of view.
			TranslateAnimation animShow1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f);
			animShow1.setDuration(200);
			animShow1.setStartOffset(100);
			titleView1.startAnimation(animShow1);

			TranslateAnimation animHide2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
			animHide2.setDuration(200);
			titleView2.startAnimation(animHide2);

			titleView2.setVisibility(View.GONE);
		} else {
			if (titleView2.getVisibility() == View.VISIBLE) {
				return;
			}

			titleView2.setVisibility(View.VISIBLE);
			// Mirror of the branch above: titleView2 rises from below and titleView1 slides up out
			// of view.
			TranslateAnimation animShow2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0f);
			animShow2.setDuration(200);
			animShow2.setStartOffset(100);
			titleView2.startAnimation(animShow2);

			TranslateAnimation animHide1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
			animHide1.setDuration(200);
			titleView1.startAnimation(animHide1);

			titleView1.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the tap for crash reports even when the tap is ignored because the service page has
	 * not finished loading.
	 */
	public class txListener implements View.OnClickListener {
		private int index = 0;

		public txListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : btn_tab/" + index);
			
			if (isLoadSuccess) {
				mPager.setCurrentItem(index);
			}
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.sp_details_btn_back:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_back");
			
			myBack();
			break;
		case R.id.sp_details_btn_menu:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_menu");
			
			showMenuPopupWindow(v);
			break;
		case R.id.sp_details_btn_in_shop:// 进店
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_in_shop");

			if (mService != null) {
				Intent intent = new Intent();
				intent.setClass(this, ServiceDetailsActivity.class);
				intent.putExtra("service_id", mService.getId());
				startActivity(intent);
			}
			break;
		case R.id.sp_details_btn_shop_call:// 联系卖家
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_shop_call");

			// Both the service and the price must have arrived through setData before chat can
			// open.
			if (mService == null || mPrice == null) {
				return;
			}

			toChatPage();
			break;
		case R.id.sp_details_btn_goods_favorite:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_goods_favorite");

			if (!checkIsLogin()) {
				return;
			}

			favoriteGoods();
			break;
		case R.id.sp_details_btn_cart:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_btn_cart");

			if (!checkIsLogin()) {
				return;
			}
			startActivity(new Intent(this, MyCartActivity.class));
			break;
		case R.id.sp_details_layout_buy:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : sp_details_layout_buy");

			if (!checkIsLogin()) {
				return;
			}
			
			if (mService == null || mPrice == null) {
				return;
			}

			// isPreview is never set in this class, so it is false unless something else changes
			// it.
			if(isPreview){
				MyToast.showToast(this, "不能购买自己的服务！");
			}else{
				// Adds up price times quantity for each item of this shop already in the cart,
				// skipping zero or negative quantities.
				double totalPrice = 0;
				Service1 cartService = CartManager.getInstance(this).getCartService(mService);
				ArrayList<Price> priceList = cartService.getPrices();
				for (Price price : priceList) {
					int num = price.getQuantity();
					if (num > 0) {
						totalPrice += price.getPrice() * num;
					}
				}
				// Both differences are rounded to 2 decimals so that small floating-point error
				// does not flip the sign. Example: a 100 minimum, cart items 30 x 2 = 60, and this
				// item at 50 give diff -40 and nowDiff -50. Both are negative, so the dialog
				// reports 40 still needed.
				double diff = new BigDecimal(totalPrice - cartService.getMinBuyPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				double nowDiff = new BigDecimal(mPrice.getPrice() - cartService.getMinBuyPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				// 已添加购物车的服务满足起购额度
				// 或 此次添加的服务满足起购额度
				// 决定样式
				if (diff >= 0 || nowDiff >= 0) {
					// Goes straight to buying when either the cart total or this single item alone
					// reaches the shop minimum.
					toBuyActivity();
				} else {
					String willSub = df.format(mService.getMinBuyPrice());
					String total = df.format(Math.abs(diff));

					final MyAlertDialog mDialog = new MyAlertDialog(this);
					mDialog.setMessage(String.format("该店铺需满%s元起购，还差%s元即可下单哦", willSub, total));
					mDialog.setNegativeButton("去店铺凑单", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(ServicePriceDetailsActivity.this, ServiceDetailsActivity.class);
							intent.putExtra("service_id", mService.getId());
							startActivity(intent);
							mDialog.dismiss();
						}
					});
					mDialog.setPositiveButton("就买这个", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							toBuyActivity();
							mDialog.dismiss();
						}
					});
				}
			}
			break;
		
		// Menu菜单
		case R.id.btn_service_main:
			CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_main");
			openSplash();
			
			// Sends a broadcast with changeActivityId 0; whatever receives it picks which screen
			// to show. This case does not dismiss the popup.
			Intent intentb = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
			intentb.putExtra("changeActivityId", 0);
			sendBroadcast(intentb);
			break;
		case R.id.btn_service_share:
			CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_share");
			
			// Returns before the popup is dismissed, so the menu stays open when data is missing.
			if (mPrice == null || mService == null) {
				return;
			}
			
			MobclickAgent.onEvent(this, "share_shop");
			// The link carries the price id as code, the service title as shopName, and the
			// service id. The title is put in as it is, without URL encoding.
			String targetUrl = String.format("http://www.share-site.example/h5/detail.html?channel=app&code=%s&shopName=%s&id=%s", mPrice.getId(), mService.getTitle(), mService.getId());
			String title = String.format("%s - 到位直约上门服务 ", mPrice.getName());
			String content = "我在「到位」发现一个很有意思的服务，服务真到位，强烈推荐！";
			UMImage image = new UMImage(this, mPrice.getPicUrl());
			ShareManager.getInstance().openShareView(this, title, content, image, targetUrl, mPriceId);

			if (mPopup != null) {
				mPopup.dismiss();
			}
			break;
		case R.id.btn_service_search:
			CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_search");
			
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			
			if (mPopup != null) {
				mPopup.dismiss();
			}
			break;
		case R.id.btn_service_collection:
			CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_collection");
			
			if(checkIsLogin()){
				Intent intent2 = new Intent(this, MyCollectionActivity.class);
				startActivity(intent2);
			}

			if (mPopup != null) {
				mPopup.dismiss();
			}
			break;
		case R.id.btn_service_comment:
			CrashHandler.addTouchAction("ServicePriceDetailsActivity : btn_service_comment");
			
			if (checkIsLogin()) {
				if (mService == null) {
					return;
				}

				// Asks the server whether the user may comment on this service, and opens the
				// comment screen only on success. Request code 103 makes onActivityResult reload
				// the comment list when that screen returns RESULT_OK.
				UserManager.getInstance(this).commentOk(mService.getId(), new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						Intent intent = new Intent(ServicePriceDetailsActivity.this, CommentOrderActivity.class);
						intent.putExtra("service_id", mService.getId());
						intent.putExtra("serviceTitle", mService.getTitle());
						// Catches a null or empty image list so the screen still opens, just
						// without the image extra.
						try {
							intent.putExtra("serviceImgUrl", mService.getImgs().get(0).getUrl());
						} catch (Exception e) {
						}
						startActivityForResult(intent, 103);
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(ServicePriceDetailsActivity.this, msg);
					}
				});
			}

			if (mPopup != null) {
				mPopup.dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 处理返回
	 */
	public void myBack(){
		// Handles back in three steps: return to the first page, then close the service page's
		// inner view and bring back the tabs, and only then finish. onKeyDown sends the hardware
		// back key here as well.
		if (mPager.getCurrentItem() != 0) {
			mPager.setCurrentItem(0);
		} else if(!isShowTab) {
			((ServiceFragment) fragmentList.get(0)).closePage2();
			showTitle(true);
		} else {
			finish();
		}
	}
	
	public void toBuyActivity(){
		// A minimum buy count that is null or not an integer counts as 1.
		int buyMin = 1;
		// If parsing fails, buyMin stays 1.
		try {
			buyMin = Integer.parseInt(mPrice.getMinBuyNum());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Raises the quantity to the minimum when it is below it. For example, minimum "3" and
		// quantity 0 give 3; an unparsable minimum and quantity 0 give 1 through the first branch.
		// The num == 0 branch is reached only when the parsed minimum is 0 or less.
		int num = mPrice.getQuantity();
		if(buyMin > num){
			mPrice.setQuantity(buyMin);
		}else if(num == 0){
			mPrice.setQuantity(1);
		}
		
		// The adjusted quantity is written to the cart before the service is passed on, so the buy
		// screen sees the same counts.
		CartManager.getInstance(ServicePriceDetailsActivity.this).refreshServicePriceCount(mService);
		
		MobclickAgent.onEvent(ServicePriceDetailsActivity.this, "buy");
		Intent intent = new Intent(ServicePriceDetailsActivity.this, BuyActivity.class);
		intent.putExtra("mService", mService);
		intent.putExtra("priceId", mPrice.getId());
		intent.putExtra("appointTime", appointTime);
		// Request code 101 has no case in onActivityResult; it only reaches the share API
		// forwarding there.
		startActivityForResult(intent, 101);
	}

	/**
	 * The two paths go through different requests. Removing uses ServiceManager, while adding
	 * builds a POST to the favorites endpoint with the user id (only when logged in), the service
	 * id and the price id. Both change the local flag and icon only after the server reports
	 * success.
	 */
	private void favoriteGoods(){
		if(mPrice == null){
			return;
		}
		
		if(mPrice.isFavorite()){
			ServiceManager.getInstance(this).loadDelCollectionPrices(mPrice.getId(), new MyDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					MyToast.showToast(ServicePriceDetailsActivity.this, "已取消关注");
					mPrice.setFavorite(false);
					refreshFavoriteStatus();
				}
				
				@Override
				public void onFail(String msg) {
					MyToast.showToast(ServicePriceDetailsActivity.this, msg);
				}
			});
		} else {
			User user = UserManager.getInstance(this).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			if (user != null) {
				params.addBodyParameter("userId",user.getUserId());
			}
			params.addBodyParameter("serviceId", mPrice.getServiceId());
			params.addBodyParameter("priceId", mPrice.getId());
			 
			DownloadTask task = new DownloadTask();
			task.mUrl = RalnolinApplication.BASE_URL + "/ralnolin/rest/favorites";
			task.mIsSimple = true;
			task.requestParams = params;
			task.mTag = "addfavoriteGoods";
			task.mId = "addfavoriteGoods";
			task.isPost = true;
			// Cookie status and path are passed to DownloadCenter so the request carries the
			// stored session cookie under that name.
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					MyToast.showToast(ServicePriceDetailsActivity.this, "已关注");
					mPrice.setFavorite(true);
					refreshFavoriteStatus();
				}
				
				@Override
				public void onFail(String msg) {
					MyToast.showToast(ServicePriceDetailsActivity.this, msg);
				}
			});
		}
	}
	
	/**
	 * 商家电话
	 */
	private void myCall() {
		// Does nothing for an empty phone number. When a user is logged in, the call is reported
		// to the server before the dialer opens.
		final String phoneNum = mService.getPhone();

		// 拨打电话
		if (!TextUtils.isEmpty(phoneNum)) {
			if (canCall) {

				// 上传拨打电话事件
				User user = UserManager.getInstance(this).getUser();
				if (user != null) {
					UserManager.getInstance(this).uploadUserCallAction(user.getUserId(), mService.getId(), phoneNum);
				}

				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				MyToast.showToast(this, "无法调用拨号界面");
			}
		}
	}
	
	private void toChatPage(){
		// Logged-in state is checked after the owner check, so a service without an owner never
		// asks the user to log in.
		if (mService == null || mService.getOwner() == null) {
			return;
		}
		
		if(!checkIsLogin()){
			return;
		}
		
		String userId = mService.getOwner().getUserId();
		// Stops the seller from chatting with themselves when the logged-in user owns the service.
		if(TextUtils.equals(userId, UserManager.getInstance(this).getUser().getUserId())){
			MyToast.showToast(this, "不能和自己聊天！");
			return;
		}
		
		String itemName = "";
		// The try leaves itemName as an empty string when mPrice is null.
		try {
			itemName = mPrice.getName();
		} catch (Exception e) {
		}
		
		Intent intent = new Intent();
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("easeMobId", mService.getOwner().getEaseMobId());
		intent.putExtra("subItemNum", itemName);
		intent.putExtra("title", mService.getTitle());
		startActivity(intent);
	}
	
	/**
	 * 刷新购买状态
	 */
	public void refreshBuyState(){
		// Shows the appointment label when the service supports appointments and this price is at
		// least the service's appointment minimum (minimum minus price is 0 or less). Otherwise it
		// shows the buy label. The badge shows the total number of goods in the cart and is hidden
		// at zero.
		if(mService != null){
			if(mService.getSupportAppointment() == 1 && ArithTool.sub(mService.getAppointmentMinBill(), mPrice.getPrice()) <= 0){
				btnBuy.setText("快速预约");
			}else{
				btnBuy.setText("立即购买");
			}
			
			int num = CartManager.getInstance(this).getGoodsTotalCount();
			if (num > 0) {
				tvBuyNum.setText(String.valueOf(num));
				if (tvBuyNum.getVisibility() != View.VISIBLE) {
					tvBuyNum.setVisibility(View.VISIBLE);
				}
			} else {
				tvBuyNum.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String currentActivityName() {
		return null;
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// Slides the cursor from the old tab's x (currIndex times offset) to the new one.
			// fillAfter keeps it there because the view's real position never changes. Going from
			// tab 0 to 2 with a 140 px offset moves it from 0 to 280 px.
			Animation animation = new TranslateAnimation(currIndex * offset, offset * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(200);
			cursor.startAnimation(animation);
			
			// The price info page reloads its data each time it is selected.
			if(index == 1){
				((PriceInfoFragment)fragmentList.get(index)).refreshData();
			}
		}
	}
	
	/**
	 * Whichever fragment calls this supplies both the service and the price, and price is read
	 * without a check whenever service is non-null. The bottom bar becomes visible only when a
	 * service arrives.
	 */
	public void setData(Service1 service, Price price) {
		mService = service;
		mPrice = price;

		// Tells the comment page which service and price to load comments for.
		if (mService != null) {
			((CommentFragment) fragmentList.get(2)).setSerivceId(mService.getId(), mPrice.getPriceId());

			layoutBottomOnline.setVisibility(View.VISIBLE);
			
			// Passes the price description, service time, coverage area and ordering notice to the
			// price page; the value named phoneNum here is the service description.
			String priceNum = mPrice.getDescription();
			String svcTime = mPrice.getServiceTime();
			String area = mService.getCoverArea();
			String notice = mService.getOrderingNotice();
			String phoneNum = mService.getDescription();
			((PriceInfoFragment) fragmentList.get(1)).setTextStr(priceNum, svcTime, area, "", notice, phoneNum);
			// The price page shows its badge only when the tag string contains "bao"; a null tag
			// string counts as no badge.
			String tags = mService.getTags();
			((PriceInfoFragment) fragmentList.get(1)).setShowBao(tags == null ? false : tags.contains("bao"));

			//上报服务价目表被预览
			UserManager.getInstance(this).uploadPostEvent("ItemView", "priceId", mPrice.getId());
		}
		// Runs even when service is null, but does nothing until a price has been set.
		refreshFavoriteStatus();
	}
	
	private void refreshFavoriteStatus(){
		if(mPrice != null){
			if(mPrice.isFavorite()){
				tvFavorite.setText("已关注");
				ivFavorite.setImageResource(R.drawable.img_goods_favorite_1);
			}else{
				tvFavorite.setText("关注");
				ivFavorite.setImageResource(R.drawable.img_goods_favorite_2);
			}
		}
	}

	private void showMenuPopupWindow(View parentView) {
		// No menu is shown before setData provides a service.
		if (mService == null) {
			return;
		}

		View v = View.inflate(this, R.layout.layout_service_details_menu_view, null);
		v.findViewById(R.id.btn_service_main).setOnClickListener(this);
		Button btnShare = (Button) v.findViewById(R.id.btn_service_share);
		Button btnSearch = (Button) v.findViewById(R.id.btn_service_search);
		v.findViewById(R.id.btn_service_collection).setOnClickListener(this);
		// The same menu layout has a chat entry, which is hidden on this screen, and a search
		// entry, which is shown.
		v.findViewById(R.id.btn_service_search_line).setVisibility(View.VISIBLE);
		v.findViewById(R.id.btn_service_chat_line).setVisibility(View.GONE);
		v.findViewById(R.id.btn_service_chat).setVisibility(View.GONE);

		btnShare.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnShare.setText("分享好友");
		btnSearch.setText("搜索");
		btnSearch.setVisibility(View.VISIBLE);

		Config config = UserManager.getInstance(this).getConfig();
		// The comment entry appears only when the server config has comments turned on.
		if (config != null && config.isOpen_comment()) {
			View topComment = v.findViewById(R.id.btn_service_comment);
			View line = v.findViewById(R.id.btn_service_comment_line);
			topComment.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			topComment.setOnClickListener(this);
		}

		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background together with outside-touchable and focusable lets a tap
		// outside or the back key close the popup.
		mPopup.setBackgroundDrawable(new ColorDrawable(0x0000000));
		mPopup.setOutsideTouchable(true);
		mPopup.setFocusable(true);

		int[] location = new int[2];
		parentView.getLocationInWindow(location);
		// Places the popup just below the menu button, 15 px from the right edge of the window.
		int y = location[1] + parentView.getHeight();
		mPopup.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT, 15, y);

		// 动画
		ScaleAnimation sa = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		// The menu grows from 20% size with its pivot at the top-right corner, so it appears to
		// open out of the menu button.
		sa.setDuration(250);
		v.startAnimation(sa);
	}
	
	/**
	 * Writes the cart icon's window x and y into the caller's array, which must hold at least two
	 * ints.
	 */
	public void setLocation(int[] end_location) {
		ivCart.getLocationInWindow(end_location);// ivCart是购物车图标
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so share flows started from the menu get their results whatever the
		// request code.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		
		// 103 is the comment screen started from the menu: on RESULT_OK the comment list reloads.
		if(requestCode == 103 && resultCode == RESULT_OK){
			((CommentFragment) fragmentList.get(2)).loadComment(true);
		}else if(requestCode == 22 && resultCode == RESULT_OK && data != null){
			// Request code 22 returns a reply count for one comment, and the comment page updates
			// that row in place.
			int num = data.getIntExtra("reply_num", 0);
			String id = data.getStringExtra("comment_id");
			((CommentFragment) fragmentList.get(2)).refreshAdapter(id, num);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down half of a back press goes to myBack, and it is consumed so the system
		// never finishes the activity directly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			myBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public void setImgList(ArrayList<Img> imgList) {
		// Guards against calls made before initViewPager has built the fragment list.
		if(fragmentList != null){
			((PriceInfoFragment) fragmentList.get(1)).setImgList(imgList);
		}
	}

	public void changeTab(int index) {
		if(mPager != null){
			// 0 to 2 are the only valid page indexes; other values are ignored. Unlike tab clicks,
			// this does not check isLoadSuccess.
			if (index >= 0 && index <= 2) {
				mPager.setCurrentItem(index);
			}
		}
	}

}
