/*
 * Shows one order's details to the buyer and lets them act on it according to its numeric status.
 * The order id comes from the launch intent or from saved state. Each onStart registers a receiver
 * and calls loadOrderInfo, which parses the server reply into orderDetails, sets the action
 * buttons through setOrderStatus and paidTOF, draws the item and fee rows, and then chains
 * loadOrderTrack to fill mLists for the slide-in track list drawn by MyAdapter. The click handler
 * myOnClick switches on view ids to open dialogs or other screens, or to send cancel, confirm,
 * delete, reminder, remark and append-bill requests; several of these reload the order on success.
 * orderDetails stays null until the first load succeeds.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.AgainOrder;
import com.ralnolin.bean.OrderAction;
import com.ralnolin.bean.OrderDetails;
import com.ralnolin.bean.OrderDetails.AppendOrder;
import com.ralnolin.bean.OrderExpressItem;
import com.ralnolin.bean.OrderExpressItem.TracesEntity;
import com.ralnolin.bean.OrderStatusItem;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WXPrepay;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.user.UserManager.LoginListener;
import com.ralnolin.fengwu.R;
import com.ralnolin.fengwu.wxapi.WXpayment;
import com.ralnolin.view.ActionSheet;
import com.ralnolin.view.ActionSheet.ActionSheetListener;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyMoneyTextWatcher;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.pullableview.PullToRefreshLayout;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buyer-side order screen; the activity itself is the click listener for its buttons and the
 * item-click listener for the reason list in the cancel dialog.
 */
public class GuestOrderActivity extends MyBaseActivity implements OnItemClickListener {
	private MyProgressBarDialog mProgressDialog;
	/**
	 * Order id from the intent extra or, after recreation, from the saved bundle; the detail,
	 * cancel, confirm, delete, refund and remark requests use it.
	 */
	private String mOrderId;
	/**
	 * True when opened right after buying; back then also calls openSplash and sends the
	 * change_activity broadcast with id 2.
	 */
	private boolean isBuyOrder;
	private TextView guestTxt1, hydgLayout;
	private TextView timeTxt1;
	private ShareManager sManager;
	private LinearLayout itemLayout, bottomLayout;

	private TextView tv_detailsTitle, tv_extra_name;
	private TextView tv_detailsAddress;
	private TextView tv_detailsContact, tv_detailsPayStatus, tv_extra, text_actual, tv_actual_money;
	private TextView tv_bcj, tv_coupon, tv_refund;

	private ImageView iv_suijilifan;
	private View qtLayout1;
	private View layout_extra;
	private View layout_bcj;
	private View layout_coupon_bill;
	private View layout_refund;

	private Button btn_bcj;
	private View refund_layout;
	private Button mBtnCancelOrder, mBtnApliy, mBtnOrderComment, mBtnOrderDelete, mBtnRefund, mBtnCancl,
			mBtnOrderReminder;

	/**
	 * Preset cancellation reasons shown by NoteAdapter; onItemClick reads it by the clicked row
	 * id.
	 */
	private ArrayList<String> noteList;

	private TextView tvSelectedReason;
	private MyFlexibleListView refuseOrderListView;
	private Button mBtnCompletedOrder;

	private Button mBtnCompletedOrderAgain;
	private DisplayImageOptions options;

	/**
	 * Amount computed in initSubItems as total price minus coupon; it can be negative, and it is
	 * handed to the payment and refund screens.
	 */
	private double totalMoneyAll;

	/**
	 * Gate for the service-info branch of MyBroadcastReceiver, which acts only while this is true;
	 * the comment button sets it to false.
	 */
	private boolean isThisBroadcast = false;

	/**
	 * Track entries for the slide-in list; each successful loadOrderTrack refills this same list
	 * object, so the adapter keeps reading it.
	 */
	private ArrayList<OrderStatusItem> mLists;

	private MyFlexibleListView mListView;

	private MyAdapter mAdapter;

	private View btnModifyRemark;

	private View titleBarLayout;

	private ImageButton mBtnChatSeller;

	private EditText et_detailsRemark;

	/**
	 * Parsed result of the last successful detail load; null before that.
	 */
	private OrderDetails orderDetails;

	/**
	 * Inside the service-info broadcast branch, chooses between the buy-again path and the
	 * official chat path.
	 */
	private boolean isServiceId;

	private ImageView mBtnOrderShare;

	/**
	 * Set once in onCreate; it decides whether the seller phone is offered in the chat action
	 * sheet and whether myCall opens the dialer.
	 */
	private boolean canCall;

	/**
	 * Created anew on each onStart and unregistered in onStop.
	 */
	private MyBroadcastReceiver mReceiver;

	/**
	 * Screen width in pixels, used as the slide distance for the track view animations.
	 */
	private int screenWidth;

	private PullToRefreshLayout mRefreshLayout;

	/**
	 * Formatter created on first use for express trace times, with the time on the first line and
	 * the date on the second.
	 */
	private SimpleDateFormat sdf;

	/**
	 * Width available for a trace title, computed once as screen width minus 128dp; 0 means it has
	 * not been computed yet.
	 */
	private int textViewWidth;

	/**
	 * Formatter shared by the header action time and by each track row time.
	 */
	SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_guest);

		// A saved bundle takes precedence over the intent so that a recreated activity shows the
		// same order; isBuyOrder below is read from the intent in both cases.
		if (savedInstanceState != null) {
			mOrderId = savedInstanceState.getString("myOrderId");
		} else {
			mOrderId = getIntent().getStringExtra("myOrderId");
		}
		isBuyOrder = getIntent().getBooleanExtra("isBuyOrder", false);
		screenWidth = Util.getScreenWidth(this);

		// Item images show the default picture while loading, for an empty URL and on failure;
		// they are cached on disk only and drawn with 3dp rounded corners.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(false).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3.0F))).build();

		// Checks whether a dialer app is available on this device
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "123456"));
		PackageManager pm = getPackageManager();
		ComponentName cn = intent.resolveActivity(pm);
		// No resolving component means no dialer is present; openChatActivity and myCall reuse
		// this result.
		canCall = !(cn == null);

		// Views are bound before anything writes into them; the progress dialog is created here,
		// and onStart shows it first through loadOrderInfo.
		initView();
		initNoteData();
		sManager = ShareManager.getInstance();
		mProgressDialog = new MyProgressBarDialog(this);
	}

	private void initView() {
		guestTxt1 = (TextView) findViewById(R.id.order_details_tv_status);
		timeTxt1 = (TextView) findViewById(R.id.order_details_tv_time);
		itemLayout = (LinearLayout) findViewById(R.id.order_details_layout_sub_service);
		bottomLayout = (LinearLayout) findViewById(R.id.order_guest_bottom_layout);

		tv_detailsTitle = (TextView) findViewById(R.id.order_details_text_titel);
		tv_extra_name = (TextView) findViewById(R.id.order_details_text_extra_name);
		tv_extra = (TextView) findViewById(R.id.order_details_text_extra);

		findViewById(R.id.order_guest_btn_back).setOnClickListener(this);
		findViewById(R.id.order_guest_btn_back2).setOnClickListener(this);

		findViewById(R.id.order_details_btn_open_order_info).setOnClickListener(this);
		findViewById(R.id.order_linearlayout_shop).setOnClickListener(this);

		tv_detailsAddress = (TextView) findViewById(R.id.order_details_text_address);
		tv_detailsContact = (TextView) findViewById(R.id.order_details_text_contact);
		et_detailsRemark = (EditText) findViewById(R.id.order_details_text_remark);
		tv_detailsPayStatus = (TextView) findViewById(R.id.order_details_text_pay_status);
		refund_layout = findViewById(R.id.order_details_refund_text_layout);
		btnModifyRemark = findViewById(R.id.order_details_btn_modify_remark);
		btnModifyRemark.setOnClickListener(this);
		qtLayout1 = findViewById(R.id.order_details_qt_layout_1);

		text_actual = (TextView) findViewById(R.id.order_details_textview_actual_money);
		tv_actual_money = (TextView) findViewById(R.id.order_details_tv_actual_money);

		tv_bcj = (TextView) findViewById(R.id.order_details_tv_bcj);
		tv_coupon = (TextView) findViewById(R.id.order_details_tv_coupon);
		tv_refund = (TextView) findViewById(R.id.order_details_tv_refund);

		layout_bcj = findViewById(R.id.order_details_layout_bcj);
		layout_coupon_bill = findViewById(R.id.order_details_layout_coupon_bill);
		layout_refund = findViewById(R.id.order_details_layout_refund);

		layout_extra = findViewById(R.id.order_details_text_extra_layout);

		btn_bcj = (Button) findViewById(R.id.order_details_btn_bcj);
		iv_suijilifan = (ImageView) findViewById(R.id.order_details_iv_suijilifan);
		hydgLayout = (TextView) findViewById(R.id.order_details_text_hydg);

		mBtnCancelOrder = (Button) findViewById(R.id.order_guest_btn_cancel_order);
		mBtnApliy = (Button) findViewById(R.id.order_btn_apliy);
		mBtnRefund = (Button) findViewById(R.id.order_btn_completed_refund);

		mBtnCancl = (Button) findViewById(R.id.order_btn_completed_cancl);

		mBtnChatSeller = (ImageButton) findViewById(R.id.order_guest_btn_chat_seller);
		mBtnOrderComment = (Button) findViewById(R.id.order_guest_btn_order_comment);

		mBtnOrderDelete = (Button) findViewById(R.id.order_guest_btn_order_delete);
		mBtnOrderShare = (ImageView) findViewById(R.id.order_guest_btn_order_share);

		mBtnOrderReminder = (Button) findViewById(R.id.order_status_btn_order_reminder);

		titleBarLayout = findViewById(R.id.order_guest_layout_statusbar2);

		mBtnCompletedOrder = (Button) findViewById(R.id.order_btn_completed_order);
		mBtnCompletedOrderAgain = (Button) findViewById(R.id.order_btn_completed_order_again);

		mListView = (MyFlexibleListView) findViewById(R.id.order_status_listview);
		mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.order_guest_refresh_view);
		mRefreshLayout.setOnRefreshListener(new MyScorllViewRefreshListener());
		// Only pull-down refresh is used; load-more is switched off, and onLoadMore just finishes.
		mRefreshLayout.setCanLoadMoer(false);

		mBtnOrderDelete.setOnClickListener(this);
		mBtnCancelOrder.setOnClickListener(this);
		mBtnApliy.setOnClickListener(this);
		mBtnChatSeller.setOnClickListener(this);
		mBtnOrderComment.setOnClickListener(this);
		mBtnOrderShare.setOnClickListener(this);
		mBtnOrderReminder.setOnClickListener(this);
		mBtnRefund.setOnClickListener(this);
		mBtnCancl.setOnClickListener(this);

		btn_bcj.setOnClickListener(this);

		mBtnCompletedOrder.setOnClickListener(this);
		mBtnCompletedOrderAgain.setOnClickListener(this);

	}

	/**
	 * Clears and refills the list, so repeated calls do not duplicate the three reasons.
	 */
	private void initNoteData() {
		if (noteList == null) {
			noteList = new ArrayList<String>();
		} else {
			noteList.clear();
		}
		noteList.add("不想要了/买错了");
		noteList.add("商家超过24小时未发货");
		noteList.add("商家让我取消的");
	}

	/**
	 * Listens for the WX prepay result, the share upload result and the service-info load result,
	 * all handled in MyBroadcastReceiver.
	 */
	private void initBroadcast() {
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER");
		filter.addAction("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG");
		filter.addAction("com.ralnolin.ralnolin.ACTION_SERVICE_INFO_LOAD_OVER");

		registerAppReceiver(mReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering and reloading here rather than in onCreate means that returning from the
		// payment, refund or comment screens redraws the order with fresh server data.
		initBroadcast();
		loadOrderInfo();
		hideSoftInput();
	}

	/**
	 * Shows the progress dialog and fetches the order. On success it parses the data object with
	 * Gson into orderDetails, redraws status and amounts, and starts the track load. The
	 * pull-to-refresh view is finished with 0 on success and with 1 on failure.
	 */
	private void loadOrderInfo() {
		mProgressDialog.show();
		OrderManager.getInstance(this).loadOrderDetails(mOrderId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				orderDetails = new Gson().fromJson(data.toString(), OrderDetails.class);
				// Hides the pay-related buttons first, so a status with no matching case in
				// setOrderStatus does not keep buttons left over from the previous load.
				resetButtonVisibility();
				setOrderDataStatus();
				// The track list reloads each time the details reload, using the id from the
				// server reply.
				loadOrderTrack(orderDetails.getOrderId());
				mProgressDialog.cancel();
				mRefreshLayout.refreshFinish(0);
			}

			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(GuestOrderActivity.this, msg);
				mRefreshLayout.refreshFinish(1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * GET of the order's track. With no cached user it logs in from local storage and calls itself
	 * again once login succeeds; if login fails it calls openSplash.
	 */
	private void loadOrderTrack(final String orderId) {
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			UserManager.getInstance(this).loginFromLocal(new LoginListener() {
				@Override
				public void onSuccess(User user) {
					loadOrderTrack(orderId);
				}

				@Override
				public void onFail(String msg) {
					openSplash();
				}
			});
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/order/").append(orderId).append("/track");
			// The user id goes in the query string, and the request uses the named cookie file.
			sb.append("?user_id=").append(user.getUserId());

			DownloadTask task = new DownloadTask();
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			task.mUrl = sb.toString();

			task.mIsSimple = true;
			task.mTag = "loadOrderTrack";
			// mId carries the order id, so tasks for different orders have different ids.
			task.mId = "loadOrderTrack" + orderId;
			DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					// A missing data array yields an empty list, which empties the track view.
					JSONArray jArr = obj.optJSONArray("data");
					ArrayList<OrderStatusItem> arrayList = new ArrayList<OrderStatusItem>();
					if (jArr != null) {
						Gson gson = new Gson();
						for (int i = 0; i < jArr.length(); i++) {
							OrderStatusItem fromJson = gson.fromJson(jArr.opt(i).toString(), OrderStatusItem.class);
							arrayList.add(fromJson);
						}
					}
					// The same list object is kept because MyAdapter reads mLists directly; the
					// adapter is created on the first result and only notified after that.
					if (mLists == null) {
						mLists = new ArrayList<OrderStatusItem>();
					} else {
						mLists.clear();
					}
					mLists.addAll(arrayList);
					if (mAdapter == null) {
						mAdapter = new MyAdapter();
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
				}

				@Override
				public void onFail(String msg) {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					MyToast.showToast(GuestOrderActivity.this, msg);
				}
			});
		}
	}

	/**
	 * POSTs a reminder with userId and orderId in the body, using the same login-retry pattern as
	 * loadOrderTrack.
	 */
	private void requestOrderReminder(final String orderId) {
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			UserManager.getInstance(this).loginFromLocal(new LoginListener() {
				@Override
				public void onSuccess(User user) {
					requestOrderReminder(orderId);
				}

				@Override
				public void onFail(String msg) {
					openSplash();
				}
			});
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/order/").append(orderId).append("/reminder");

			RequestParams mParams = new RequestParams();
			mParams.addBodyParameter("userId", user.getUserId());
			mParams.addBodyParameter("orderId", orderId);
			mParams.setPost(true);

			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.requestParams = mParams;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			task.mUrl = sb.toString();

			task.mIsSimple = true;
			// Tag and id are the same as those of the track request for this order.
			task.mTag = "loadOrderTrack";
			task.mId = "loadOrderTrack" + orderId;
			DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					// The outcome, either the success title or the server message, is put into a
					// confirm dialog that has a single confirm button.
					MyConfirmDialog mDialog = new MyConfirmDialog(GuestOrderActivity.this);
					mDialog.setTitle("催单成功");
					mDialog.setPositiveButton("确认", null);
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
				}

				@Override
				public void onFail(String msg) {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					MyConfirmDialog mDialog = new MyConfirmDialog(GuestOrderActivity.this);
					mDialog.setTitle(msg);
					mDialog.setPositiveButton("确认", null);
				}
			});
		}
	}

	/**
	 * Moves the title bar and track list from x = screenWidth to 0 and makes them visible. The
	 * reminder button is enabled and coloured as active only for status 0 or 1; every other status
	 * greys it out and disables it.
	 */
	protected void showOrderTrackView() {
		MyAnimationUtils.translateAnim(titleBarLayout, 150, screenWidth, 0, 0, 0);
		MyAnimationUtils.translateAnim(mListView, 150, screenWidth, 0, 0, 0);

		mListView.setVisibility(View.VISIBLE);
		titleBarLayout.setVisibility(View.VISIBLE);

		int statusId = Integer.parseInt(orderDetails.getStatusId());
		switch (statusId) {
		case 0:
		case 1:
			mBtnOrderReminder.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			mBtnOrderReminder.setEnabled(true);
			break;
		default:
			mBtnOrderReminder.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			mBtnOrderReminder.setEnabled(false);
			break;
		}
	}

	/**
	 * Reverse of showOrderTrackView: slides both views from 0 to screenWidth and then hides them.
	 * Back key and both back buttons call it while the list is visible.
	 */
	protected void closeOrderTrackView() {
		MyAnimationUtils.translateAnim(mListView, 150, 0, screenWidth, 0, 0);
		MyAnimationUtils.translateAnim(titleBarLayout, 150, 0, screenWidth, 0, 0);
		mListView.setVisibility(View.GONE);
		titleBarLayout.setVisibility(View.GONE);
	}

	/**
	 * Fills the header, address, contact, payment state, remark, item rows and append-bill button
	 * from orderDetails. setOrderStatus runs before setOrderActionTime, so the latest action
	 * description replaces the default status text.
	 */
	private void setOrderDataStatus() {
		int id = Integer.parseInt(orderDetails.getStatusId());
		setOrderStatus(id);

		setOrderActionTime(orderDetails.getOrderActions());

		// The refund notice layout is shown only for status 11.
		refund_layout.setVisibility(id == 11 ? View.VISIBLE : View.GONE);

		TextView text = (TextView) findViewById(R.id.order_details_text_remark_hint);
		// Category 23 labels the remark field as a receiving address; every other category labels
		// it as an order note.
		if (TextUtils.equals(orderDetails.getCategoryId(), "23")) {
			text.setText("收件地址:");
		} else {
			text.setText("订单备注:");
		}
		tv_detailsTitle.setText(orderDetails.getServiceTitle());

		// The friend notice appears only when a user is logged in and the order's user phone
		// differs from that user's stored phone; with no user it stays hidden.
		String phone = null;
		User user = UserManager.getInstance(this).getUser();
		if (user != null) {
			user = UserManager.getInstance(this).getUserInfo(user.getUserId());
		}
		if (user != null) {
			phone = user.getPhone();
		}
		if (user != null && !TextUtils.equals(orderDetails.getUserPhone(), phone)) {
			hydgLayout.setVisibility(View.VISIBLE);
			hydgLayout.setText(String.format("该订单由您的好友%s为您订购", orderDetails.getUserPhone()));
		} else {
			hydgLayout.setVisibility(View.GONE);
		}

		String address = orderDetails.getAddress();
		tv_detailsAddress.setText(address);

		String contactPerson = orderDetails.getContactPerson();
		// The literal text null is treated like an empty value so that it is not displayed.
		if (TextUtils.isEmpty(contactPerson) || "null".equals(contactPerson)) {
			contactPerson = "";
		}

		String contactPhone = orderDetails.getBuyerPhone();
		if (TextUtils.isEmpty(contactPhone) || "null".equals(contactPhone)) {
			contactPhone = "";
		}
		tv_detailsContact.setText(String.format("%s   %s", contactPerson, contactPhone));

		tv_detailsPayStatus.setText(orderDetails.getPaid() == 0 ? "未支付" : "已支付");

		String note = orderDetails.getNote();
		// An empty note leaves the field's current text as it was instead of clearing it.
		if (!TextUtils.isEmpty(note) && !"null".equals(note)) {
			et_detailsRemark.setText(note);
		}

		initSubItems(orderDetails);

		// An empty prompt means an append bill is allowed: the bcj button is drawn selected and
		// the suijilifan image is shown. Any prompt switches the button colour and hides the
		// image, and myOnClick shows the prompt as a toast when the button is tapped.
		String appendBillPrompt = getAppendBillPrompt(id, orderDetails.getAppendOrder() == null);
		if (TextUtils.isEmpty(appendBillPrompt)) {
			btn_bcj.setSelected(true);
			btn_bcj.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			iv_suijilifan.setVisibility(View.VISIBLE);
		} else {
			btn_bcj.setSelected(false);
			btn_bcj.setTextColor(ContextCompat.getColor(this, R.color.text_1));
			iv_suijilifan.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds itemLayout with up to showItemNum express traces. Row 0 shows the express status
	 * text, highlighted colours and no upper line; later rows use muted colours. The lower line is
	 * hidden on the last row drawn. Each title is measured so the left timeline column matches its
	 * wrapped height.
	 */
	public void setExtItem(ArrayList<TracesEntity> mExtLists, LinearLayout itemLayout, int showItemNum, String status) {
		if (mExtLists != null) {
			itemLayout.removeAllViews();
			if (sdf == null) {
				sdf = new SimpleDateFormat("HH:mm\nMM-dd");
			}

			if (textViewWidth == 0) {
				textViewWidth = Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 128.0F);
			}

			for (int i = 0; i < mExtLists.size() && i < showItemNum; i++) {
				TracesEntity oItem = mExtLists.get(i);
				View view = View.inflate(this, R.layout.item_order_express, null);
				TextView tvTitleStatus = (TextView) view.findViewById(R.id.item_order_express_tv_title_status);

				TextView tvTitle = (TextView) view.findViewById(R.id.item_order_express_tv_title);
				TextView tvTime = (TextView) view.findViewById(R.id.item_order_express_tv_time);

				View leftLayout = view.findViewById(R.id.item_order_express_left_layout);
				View lineUp = view.findViewById(R.id.item_order_express_line_up);
				View lineDown = view.findViewById(R.id.item_order_express_line_down);
				ImageView ivPoint = (ImageView) view.findViewById(R.id.item_order_express_point);
				if (i == 0) {
					tvTitleStatus.setText(status);
					tvTitleStatus.setVisibility(View.VISIBLE);
					tvTitle.setTextColor(ContextCompat.getColor(this, R.color.text_4));
					tvTime.setTextColor(ContextCompat.getColor(this, R.color.text_4));
					lineUp.setVisibility(View.GONE);
					ivPoint.setImageResource(R.drawable.order_status_point_shape_0_2);
				} else {
					tvTitle.setTextColor(ContextCompat.getColor(this, R.color.text_hui_1));
					tvTime.setTextColor(ContextCompat.getColor(this, R.color.text_hui_1));
					tvTitleStatus.setVisibility(View.GONE);
					lineUp.setVisibility(View.VISIBLE);
					ivPoint.setImageResource(R.drawable.order_status_point_shape_0_1);
				}
				// Example: 6 traces with showItemNum 4 hide the lower line at row 3, and 2 traces
				// hide it at row 1.
				lineDown.setVisibility((i == mExtLists.size() - 1 || i == showItemNum - 1) ? View.GONE : View.VISIBLE);

				setPhoneLink(tvTitle, oItem.getStation());
				tvTime.setText(sdf.format(new Date(oItem.getCreatetime())));

				// Measure the wrapped text height so the timeline line on the left matches it
				StaticLayout staticLayout = new StaticLayout(oItem.getStation(), tvTitle.getPaint(), textViewWidth,
						Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
				int height = staticLayout.getHeight();

				// The height is at least 32dp. Row 0 adds 32dp plus 15dp (held in dp20), and its
				// lower line is 19dp shorter than the column; other rows add 15dp, and their line
				// is 20dp shorter. At density 1, a 40px title gives row 0 an 87px column with a
				// 68px line, and any other row a 55px column with a 35px line; a 20px title is
				// first raised to 32.
				if (height > 0) {
					int dp32 = DisplayUtil.dip2px(this, 32.0F);
					int dp20 = DisplayUtil.dip2px(this, 15.0F);
					if (height < dp32) {
						height = dp32;
					}
					if (i == 0) {
						height = height + dp32 + dp20;
						lineDown.getLayoutParams().height = height - DisplayUtil.dip2px(this, 19.0F);
					} else {
						height = height + dp20;
						lineDown.getLayoutParams().height = height - DisplayUtil.dip2px(this, 20.0F);
					}

					leftLayout.getLayoutParams().height = height;
					leftLayout.invalidate();
				}

				itemLayout.addView(view);
			}
		}
	}

	/**
	 * Makes phone-like numbers in the text clickable. It matches 1 or 861, then 3, 4, 5, 7 or 8,
	 * then nine digits; a 3- or 4-digit prefix joined by a hyphen to 7 or 8 digits; or a bare run
	 * of 7 or 8 digits. Each match gets a MyURLSpan that opens showPhoneDialog with the matched
	 * text.
	 */
	private void setPhoneLink(TextView tvLink, String source) {
		SpannableString span = new SpannableString(source);
		Pattern pattern = Pattern
				.compile("(((1|861)(3|4|5|7|8)\\d{9}$*|(\\d{4}|\\d{3})-(\\d{7,8}))|" + "(\\d{7,8}))");
		Matcher matcher = pattern.matcher(source);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			span.setSpan(new MyURLSpan(matcher.group()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Without LinkMovementMethod the spans would still be drawn, but taps would not reach
		// them.
		tvLink.setMovementMethod(LinkMovementMethod.getInstance());
		tvLink.setText(span, BufferType.SPANNABLE);

	}

	/**
	 * Redraws one row per ordered item, then the fee rows and the payable amount. Each row shows
	 * the quantity and the line total of price times quantity, with a quantity below 1 shown as 1:
	 * price 12.5 with quantity 0 shows 1 and 12.50. Tapping a row opens the price details screen
	 * for that item.
	 */
	private void initSubItems(OrderDetails oDetails) {
		DecimalFormat df = new DecimalFormat("####0.00");
		if (itemLayout.getChildCount() > 0) {
			itemLayout.removeAllViews();
		}
		List<Price> items = oDetails.getItems();
		for (int i = 0; i < items.size(); i++) {
			Price price = items.get(i);
			View view = View.inflate(this, R.layout.layout_order_guest_sub_item, null);

			MyImageView iv = (MyImageView) view.findViewById(R.id.order_guest_sub_item_image);
			TextView tvTitle = (TextView) view.findViewById(R.id.order_guest_sub_item_name);
			TextView tvNum = (TextView) view.findViewById(R.id.order_guest_sub_item_num);
			TextView tvPrice = (TextView) view.findViewById(R.id.order_guest_sub_item_price);

			// The first row has no divider above it.
			if (i == 0) {
				view.findViewById(R.id.order_guest_sub_item_div_line).setVisibility(View.GONE);
			}

			ImageLoader.getInstance().displayImage(price.getPicUrl(), iv, options);
			tvTitle.setText(price.getName());

			double p = price.getPrice();
			int num = price.getQuantity();
			if (num < 1) {
				num = 1;
			}
			double tp = p * num;
			tvNum.setText(String.valueOf(num));
			tvPrice.setText(new DecimalFormat("####0.00").format(tp));
			// The Price is stored on the row so the click listener can read the tapped item back
			// from the view.
			view.setTag(price);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fast repeated taps are ignored.
					if (!Util.isFastDoubleClick()) {
						CrashHandler.addTouchAction("GuestOrderActivity : SubItems");
						Price p = (Price) v.getTag();
						if (p!=null) {
							Intent i = new Intent(GuestOrderActivity.this,ServicePriceDetailsActivity.class);
							i.putExtra("id", p.getId());
							startActivity(i);
						}
					}
				}
			});
			itemLayout.addView(view);
		}

		double fixFee = 0;
		// The extra fee is rounded half up to two places; only a non-zero result shows the extra
		// row, labelled with the order's fee name or a default label.
		double extraFee = new BigDecimal(oDetails.getExtraFee()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		boolean flag = false;

		if (extraFee != 0) {
			tv_extra.setText(new StringBuilder(String.valueOf(df.format(extraFee))).append("元").toString());
			layout_extra.setVisibility(View.VISIBLE);

			String efName = oDetails.getExtraFeeName();
			if (TextUtils.isEmpty(efName) || TextUtils.equals(efName, "null")) {
				efName = "增项费用";
			}
			tv_extra_name.setText(efName);
			flag = true;
		} else {
			layout_extra.setVisibility(View.GONE);
		}

		AppendOrder appendOrder = oDetails.getAppendOrder();
		if (appendOrder != null) {
			tv_bcj.setText(new StringBuilder(String.valueOf(df.format(appendOrder.getBill()))).append("元").toString());
			layout_bcj.setVisibility(View.VISIBLE);
			flag = true;
		} else {
			layout_bcj.setVisibility(View.GONE);
		}

		// A part return appears as a negative amount, in the same way as the coupon below.
		AppendOrder partReturnOrder = oDetails.getPartReturnOrder();
		if (partReturnOrder != null) {
			tv_refund.setText("-" + df.format(partReturnOrder.getBill()) + "元");
			layout_refund.setVisibility(View.VISIBLE);
			flag = true;
		} else {
			layout_refund.setVisibility(View.GONE);
		}

		double couponBill = oDetails.getCouponBill();
		if (couponBill > 0) {
			String coupon_str = "-" + df.format(couponBill) + "元";
			tv_coupon.setText(coupon_str);
			layout_coupon_bill.setVisibility(View.VISIBLE);
			flag = true;
		} else {
			layout_coupon_bill.setVisibility(View.GONE);

		}
		// qtLayout1 is shown when any of the extra, bcj, refund or coupon rows is shown.
		if (flag) {
			qtLayout1.setVisibility(View.VISIBLE);
		} else {
			qtLayout1.setVisibility(View.GONE);
		}

		// fixFee is 0 here, so the result is total price minus coupon, computed with
		// ArithTool.sub. Total 50 with coupon 60 gives -10, shown as 10.00 under the
		// to-be-collected label. Total 80 with coupon 20 gives 60.00, labelled as to be paid for
		// status 9 and as actually paid otherwise.
		totalMoneyAll = ArithTool.sub(oDetails.getTotalPrice() + fixFee, couponBill);
		if (totalMoneyAll < 0) {
			text_actual.setText("待收金额:");
			tv_actual_money.setText(df.format(-totalMoneyAll));
		} else {
			tv_actual_money.setText(df.format(totalMoneyAll));
			if (TextUtils.equals(oDetails.getStatusId(), "9")) {
				text_actual.setText("待付金额:");
			} else {
				text_actual.setText("实付金额:");
			}
		}
	}

	/**
	 * Returns true when every item id in the order still appears among the service's current
	 * prices, which includes an order with no items; one missing id returns false. The buy-again
	 * branch of the service-info broadcast uses it.
	 */
	private boolean judgeServiceItemChang(Service1 service) {
		ArrayList<Price> items = orderDetails.getItems();
		ArrayList<Price> itemsSer = (ArrayList<Price>) service.getPrices();
		ArrayList<String> ids = new ArrayList<String>();
		for (int j = 0; j < itemsSer.size(); j++) {
			ids.add(itemsSer.get(j).getId());
		}
		for (int i = 0; i < items.size(); i++) {
			if (!ids.contains(items.get(i).getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hides the eight order action buttons and the remark edit button and makes the remark
	 * read-only. Each status case in setOrderStatus starts here before showing its own buttons.
	 */
	private void setBtnGone() {
		mBtnCancelOrder.setVisibility(View.GONE);
		mBtnApliy.setVisibility(View.GONE);
		mBtnOrderDelete.setVisibility(View.GONE);
		mBtnOrderComment.setVisibility(View.GONE);
		mBtnRefund.setVisibility(View.GONE);
		mBtnCancl.setVisibility(View.GONE);
		mBtnCompletedOrder.setVisibility(View.GONE);
		mBtnCompletedOrderAgain.setVisibility(View.GONE);
		btnModifyRemark.setVisibility(View.GONE);
		et_detailsRemark.setEnabled(false);
	}

	/**
	 * Only the first action in the list feeds the header time and description; an empty or null
	 * list leaves the header as setOrderStatus set it.
	 */
	private void setOrderActionTime(ArrayList<OrderAction> orderActions) {
		if (orderActions != null && orderActions.size() > 0) {
			OrderAction orderAction = orderActions.get(0);
			timeTxt1.setText(sdf2.format(new Date(orderAction.getActionTime())));
			guestTxt1.setText(orderAction.getBuyerStatusDesc());
		}
	}

	/**
	 * Chooses the bottom-bar buttons by numeric status. 0 and 9 allow cancelling and editing the
	 * remark. 1 and 10 allow confirming. 2 and 6 allow commenting, sharing and reordering. 3, 4, 5
	 * and 13 allow reordering and deleting, and 7 and 8 add sharing to that. 11 allows withdrawing
	 * the refund, and 12 hides the bar. An unlisted status keeps the earlier visibility.
	 */
	private void setOrderStatus(int statusId) {
		mBtnChatSeller.setVisibility(View.VISIBLE);
		guestTxt1.setText("下单成功");

		switch (statusId) {
		case 0:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCancelOrder.setVisibility(View.VISIBLE);
			btnModifyRemark.setVisibility(View.VISIBLE);
			et_detailsRemark.setEnabled(true);
			break;
		case 1:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCompletedOrder.setVisibility(View.VISIBLE);
			// paidTOF then decides between the pay and refund buttons from the totals and the paid
			// flag.
			paidTOF(orderDetails.getOnlinePay());
			break;
		case 2:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnOrderComment.setVisibility(View.VISIBLE);
			mBtnOrderShare.setVisibility(View.VISIBLE);
			mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
			paidTOF(orderDetails.getOnlinePay());
			// Refund is hidden after paidTOF runs, so status 2 can show at most the pay button.
			mBtnRefund.setVisibility(View.GONE);
			break;
		case 3:
		case 4:
		case 5:
		case 13:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
			mBtnOrderDelete.setVisibility(View.VISIBLE);
			break;
		case 6:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnOrderComment.setVisibility(View.VISIBLE);
			mBtnOrderShare.setVisibility(View.VISIBLE);
			mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
			break;
		case 7:
		case 8:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnOrderShare.setVisibility(View.VISIBLE);
			mBtnCompletedOrderAgain.setVisibility(View.VISIBLE);
			mBtnOrderDelete.setVisibility(View.VISIBLE);
			break;
		case 9:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCancelOrder.setVisibility(View.VISIBLE);
			// Status 9 passes 1 instead of the order's online-pay flag, so only the amount and the
			// paid state decide the pay button.
			paidTOF(1);
			btnModifyRemark.setVisibility(View.VISIBLE);
			et_detailsRemark.setEnabled(true);
			break;
		case 10:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCompletedOrder.setVisibility(View.VISIBLE);
			paidTOF(orderDetails.getOnlinePay());
			break;
		case 11:
			setBtnGone();
			bottomLayout.setVisibility(View.VISIBLE);
			mBtnCancl.setVisibility(View.VISIBLE);
			break;
		case 12:
			setBtnGone();
			bottomLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides six of the action buttons before a redraw; the delete and reorder buttons and remark
	 * editing are left to setOrderStatus.
	 */
	private void resetButtonVisibility() {
		mBtnCancelOrder.setVisibility(View.GONE);
		mBtnApliy.setVisibility(View.GONE);
		mBtnOrderComment.setVisibility(View.GONE);
		mBtnCompletedOrder.setVisibility(View.GONE);
		mBtnCancl.setVisibility(View.GONE);

		mBtnRefund.setVisibility(View.GONE);

	}

	/**
	 * Shows pay when the amount is positive, online payment is on and the order is unpaid; shows
	 * refund when the order is paid; hides both otherwise. The amount is the item sum, plus the
	 * fix fee when noFixFeePrice exceeds the item sum by more than 0 after rounding or is 0, plus
	 * the extra fee. Items 2 × 30 = 60 with noFixFeePrice 65, fixFee 5 and extra 0 give 65, so an
	 * unpaid online order shows pay.
	 */
	private void paidTOF(int onLinePay) {
		double totalMoney = 0;
		List<Price> items = orderDetails.getItems();

		for (Price price : items) {
			totalMoney += price.getPrice() * price.getQuantity();
		}
		double noFixFeePrice = new BigDecimal(orderDetails.getNoFixFeePrice())
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		if ((new BigDecimal(noFixFeePrice - totalMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() > 0
				|| noFixFeePrice == 0) && orderDetails.getFixFee() > 0) {
			totalMoney += orderDetails.getFixFee();
		}
		totalMoney += orderDetails.getExtraFee();
		if (totalMoney > 0 && onLinePay == 1) {
			if (orderDetails.getPaid() == 0) {
				mBtnApliy.setVisibility(View.VISIBLE);
				mBtnRefund.setVisibility(View.GONE);
			} else {
				mBtnApliy.setVisibility(View.GONE);
				mBtnRefund.setVisibility(View.VISIBLE);
			}
		} else {
			mBtnApliy.setVisibility(View.GONE);
			mBtnRefund.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the refund screen with the order id, the amount from initSubItems and the appointment
	 * time. A result code of 200 for request 105 reloads the order in onActivityResult.
	 */
	private void requestCancelOrder() {
		Intent i = new Intent(this, OrderRefundActivity.class);
		i.putExtra("mOrderId", mOrderId);// 订单ID
		i.putExtra("bill", totalMoneyAll);// 实付的金额
		i.putExtra("time", orderDetails.getAppointTime());// 预约时间
		startActivityForResult(i, 105);
	}

	/**
	 * Builds the confirm-completion dialog. Confirm logs the tap, sends confirmOrder and dismisses
	 * the dialog at once; success then opens the comment screen for this order, and failure shows
	 * the message.
	 */
	private void finishOrder() {
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("您确定商家已经服务完成？");
		mDialog.setMessage("您“确定”完成后，您已支付的费用将正式结算给商家，交易就算愉快的完成了");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				CrashHandler.addTouchAction("GuestOrderActivity : mDialog_ok/" + mOrderId);
				mProgressDialog.show();
				OrderManager.getInstance(GuestOrderActivity.this).confirmOrder(mOrderId, new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						Intent intent = new Intent(GuestOrderActivity.this, CommentOrderActivity.class);
						intent.putExtra("myOrderId", mOrderId);
						intent.putExtra("serviceTitle", orderDetails.getServiceTitle());
						intent.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
						startActivity(intent);

					}

					@Override
					public void onFail(String msg) {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						MyToast.showToast(GuestOrderActivity.this, msg);
					}
				});
				mDialog.dismiss();
			}
		});
		// The keyboard is hidden 100 ms after the dialog goes away, posted on a new Handler.
		mDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideSoftInput();
					}
				}, 100);
			}
		});
	}

	/**
	 * Builds the cancel dialog with a reason picker and a free-text note. Tapping the spinner
	 * toggles the reason list, and picking a row fills tvSelectedReason through onItemClick.
	 * Confirm needs a reason or a note, sends them joined by one space, and on success reloads the
	 * order, which also closes the progress dialog.
	 */
	private void cancelOrder() {
		View v = View.inflate(this, R.layout.dialog_content_edittext, null);
		final EditText etContent = (EditText) v.findViewById(R.id.dialog_edit_content);
		// These are kept in fields because onItemClick and the spinner case in myOnClick reach the
		// views from outside this method.
		tvSelectedReason = (TextView) v.findViewById(R.id.dialog_edit_selected_content);
		View spinner = v.findViewById(R.id.dialog_edit_spinner);
		refuseOrderListView = (MyFlexibleListView) v.findViewById(R.id.dialog_edit_listview);
		refuseOrderListView.setSelector(android.R.color.transparent);
		refuseOrderListView.setAdapter(new NoteAdapter());
		refuseOrderListView.setOnItemClickListener(this);
		spinner.setOnClickListener(this);
		// With no preset reasons the spinner is disabled and hidden, and only the note can be
		// used.
		if (noteList == null || noteList.size() == 0) {
			spinner.setEnabled(false);
			spinner.setVisibility(View.GONE);
		}

		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("确定要取消此订单吗?");
		mDialog.setUserDefinedLayout(v);

		mDialog.setNegativeButtonColor(R.color.text_hui);
		mDialog.setPositiveButtonColor(R.color.text_5);

		mDialog.setNegativeButton("再想想", null);
		mDialog.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				CrashHandler.addTouchAction("GuestOrderActivity : mDialog_cancelOrder/" + mOrderId);
				String sReason = tvSelectedReason.getText().toString();
				String note = etContent.getText().toString().trim();
				// With both empty, a toast asks for a reason and the dialog stays open, because
				// return skips the dismiss below.
				if (TextUtils.isEmpty(sReason) && TextUtils.isEmpty(note)) {
					MyToast.showToast(GuestOrderActivity.this, "求求您选择或填写一下取消原因吧！");
					return;
				} else {
					mProgressDialog.show();
					// If a reason is picked and the note is empty, the reason followed by a space
					// is sent; with no reason and the note "late", " late" is sent.
					OrderManager.getInstance(GuestOrderActivity.this).cancelOrder(mOrderId,
							new StringBuilder(String.valueOf(sReason)).append(" ").append(note).toString(),
							new MyDownloadListener() {
								@Override
								public void onSuccess(JSONObject obj) {
									MyToast.showToast(GuestOrderActivity.this, "订单已取消");
									loadOrderInfo();
								}

								@Override
								public void onFail(String msg) {
									MyToast.showToast(GuestOrderActivity.this, msg);
									if (mProgressDialog != null) {
										mProgressDialog.cancel();
									}
								}
							});
				}
				mDialog.dismiss();
			}
		});
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideSoftInput();
					}
				}, 100);
			}
		});
		etContent.requestFocus(200);
	}

	/**
	 * Deletes the order; on success it shows a toast, closes the progress dialog and finishes the
	 * activity one second later.
	 */
	private void deleteOrder() {
		mProgressDialog.show();
		OrderManager.getInstance(this).deleteOrder(mOrderId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				MyToast.showToast(GuestOrderActivity.this, "订单删除成功");
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(GuestOrderActivity.this, msg);
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id equals the position because NoteAdapter.getItemId returns the position; the chosen
		// reason replaces the label and the list folds away.
		String address = (String) noteList.get((int) id);
		tvSelectedReason.setText(address);
		refuseOrderListView.setVisibility(View.GONE);
	}

	/**
	 * Offers online chat and, when the seller phone is known and a dialer exists, the phone number
	 * as a second button. The listener branches on the tapped title text, so any title other than
	 * the chat label is treated as the call option.
	 */
	private void openChatActivity() {
		setTheme(R.style.ActionSheetStyleiOS7);
		final String pn = orderDetails.getSellerPhone();
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
		builder.setCancelButtonTitle("取消");
		if (!TextUtils.isEmpty(pn) && canCall) {
			builder.setOtherButtonTitles("在线咨询", pn);
		} else {
			builder.setOtherButtonTitles("在线咨询");
		}
		builder.setCancelableOnTouchOutside(true).setListener(new ActionSheetListener() {
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				String[] obt = actionSheet.getOtherButtonTitles();
				if (obt != null && obt.length > index) {
					if (TextUtils.equals(obt[index], "在线咨询")) {
						CrashHandler.addTouchAction("GuestOrderActivity : openChat_online");
						toChatPage();
					} else {
						CrashHandler.addTouchAction("GuestOrderActivity : openChat_Call");
						myCall();
					}
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}
		});
		builder.show();
	}

	/**
	 * Reports the call through uploadUserCallAction when a user is logged in, then opens the
	 * dialer with the seller number; a missing number does nothing.
	 */
	private void myCall() {
		String phoneNum = orderDetails.getSellerPhone();
		if (!TextUtils.isEmpty(phoneNum)) {
			if (canCall) {
				User user = UserManager.getInstance(this).getUser();
				if (user != null) {
					UserManager.getInstance(this).uploadUserCallAction(user.getUserId(), orderDetails.getServiceId(),
							phoneNum);
				}

				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				MyToast.showToast(this, "无法调用拨号界面");
			}
		}
	}

	/**
	 * Requires login through checkIsLogin and refuses when the seller is the current user;
	 * otherwise it opens chat with the seller's user id and chat id.
	 */
	private void toChatPage() {
		if (checkIsLogin()) {
			String userId = orderDetails.getSellerId();
			String userId2 = UserManager.getInstance(this).getUser().getUserId();
			if (TextUtils.equals(userId, userId2)) {
				MyToast.showToast(this, "不能和自己聊天！");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ChatActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("easeMobId", orderDetails.getSellerEaseMobId());
				startActivity(intent);
			}
		}
	}

	/**
	 * Back first closes an open track list. When opened right after buying, back calls openSplash,
	 * broadcasts changeActivityId 2 and finishes; otherwise the default back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mListView.getVisibility() == View.VISIBLE) {
				closeOrderTrackView();
				return true;
			}
			if (isBuyOrder) {
				openSplash();
				Intent intent2 = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
				intent2.putExtra("changeActivityId", 2);
				sendBroadcast(intent2);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles clicks from the buttons wired in initView, the extra views in track rows and the
	 * spinner in the cancel dialog.
	 */
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		// Back closes the track list if it is open; otherwise it finishes, first sending the
		// change_activity broadcast when this screen was opened after buying.
		case R.id.order_guest_btn_back:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_back");
			if (mListView.getVisibility() == View.VISIBLE) {
				closeOrderTrackView();
			} else {
				if (isBuyOrder) {
					openSplash();
					Intent intent2 = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
					intent2.putExtra("changeActivityId", 2);
					sendBroadcast(intent2);
				}
				finish();
			}
			break;
		// The second back button only closes the track list.
		case R.id.order_guest_btn_back2:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_back2");
			if (mListView.getVisibility() == View.VISIBLE) {
				closeOrderTrackView();
			}
			break;
		case R.id.order_status_btn_order_reminder:
			CrashHandler.addTouchAction("GuestOrderActivity : order_status_btn_order_reminder");
			if (orderDetails != null) {
				requestOrderReminder(orderDetails.getOrderId());
			}
			break;
		case R.id.order_details_btn_open_order_info:
			if (orderDetails != null) {
				CrashHandler.addTouchAction("GuestOrderActivity : order_details_btn_open_order_info");
				// The track is loaded only when nothing is cached; the list opens at once and
				// fills in when the request returns.
				if (mLists == null || mLists.size() == 0) {
					loadOrderTrack(orderDetails.getOrderId());
				}
				showOrderTrackView();
			}
			break;
		case R.id.order_linearlayout_shop:
			CrashHandler.addTouchAction("GuestOrderActivity : order_linearlayout_shop");
			if (orderDetails == null) {
				break;
			}
			// Service category 200 goes to the main screen and broadcasts changeActivityId 1; any
			// other category opens the service details.
			if (TextUtils.equals(orderDetails.getServiceCategory(), "200")) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				Intent intent2 = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
				intent2.putExtra("changeActivityId", 1);
				sendBroadcast(intent2);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ServiceDetailsActivity.class);
				intent.putExtra("service_id", orderDetails.getServiceId());
				intent.putExtra("shopFromPath", ShopPathFrom.SHOP_INDENT);
				startActivity(intent);
			}
			break;
		case R.id.order_details_btn_bcj:
			CrashHandler.addTouchAction("GuestOrderActivity : order_details_btn_bcj");
			if (orderDetails == null) {
				break;
			}
			// Runs the same check that styles the button, so a tap while a prompt applies shows
			// the prompt instead of opening the dialog.
			int id = Integer.parseInt(orderDetails.getStatusId());
			String appendBillPrompt = getAppendBillPrompt(id, orderDetails.getAppendOrder() == null);
			if (TextUtils.isEmpty(appendBillPrompt)) {
				openAppendBillDialog();
			} else {
				MyToast.showToast(this, appendBillPrompt);
			}
			break;
		case R.id.order_details_btn_modify_remark:
			CrashHandler.addTouchAction("GuestOrderActivity : order_details_btn_modify_remark");
			// The trimmed remark is sent as it is, including an empty string.
			String note = et_detailsRemark.getText().toString().trim();
			requestModifyNote(note);
			break;
		case R.id.order_details_comment_layout:
			CrashHandler.addTouchAction("GuestOrderActivity : order_details_btn_modify_comment");
			// Passes the existing comment along with the order id, title and image.
			Intent intent = new Intent(this, CommentOrderActivity.class);
			intent.putExtra("comment", orderDetails.getComment());
			intent.putExtra("myOrderId", mOrderId);
			intent.putExtra("serviceTitle", orderDetails.getServiceTitle());
			intent.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
			startActivity(intent);
			break;
		case R.id.order_guest_btn_chat_seller:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_chat_seller");
			if (orderDetails != null) {
				openChatActivity();
			}
			break;
		// Builds the complaint page URL with the URL-encoded service title, service id, user id
		// and order id; if encoding throws, the URL keeps whatever was appended before the
		// exception.
		case R.id.order_guest_btn_connect_seller:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_call_service");
			if (checkIsLogin()) {
				User user = UserManager.getInstance(this).getUser();
				CrashHandler.addTouchAction("ServiceDetailsActivity : shop_about_btn_report");
				Intent intent2 = new Intent(this, BannerWebviewActivity.class);
				StringBuilder sb = new StringBuilder();
				sb.append("http://www.service-shop.example/app/complaints/tousu.html");
				try {
					sb.append("?serviceTitle=").append(URLEncoder.encode(orderDetails.getServiceTitle(), "UTF-8"));
					sb.append("&serviceId=").append(orderDetails.getServiceId());
					sb.append("&userId=").append(user.getUserId());
					sb.append("&orderId=").append(orderDetails.getOrderId());
				} catch (Exception e) {

				}
				intent2.putExtra("url", sb.toString());
				startActivity(intent2);
			}
			break;
		case R.id.order_guest_btn_order_delete:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_order_delete");
			// Deletion waits for the confirm button in the dialog.
			final MyAlertDialog mDialog = new MyAlertDialog(this);
			mDialog.setTitle("确认要删除此订单吗？");
			mDialog.setNegativeButton("取消", null);
			mDialog.setPositiveButton("确认", new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					deleteOrder();
					mDialog.dismiss();
				}
			});
			break;
		case R.id.order_guest_btn_cancel_order:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_cancel_order");
			cancelOrder();
			break;
		case R.id.order_btn_apliy:
			CrashHandler.addTouchAction("GuestOrderActivity : order_btn_apliy");
			// Payment uses totalMoneyAll from initSubItems, together with the order's creation
			// time and coupon id.
			Intent intent3 = new Intent(this, SelectBuyPaymentActivity.class);
			intent3.putExtra("isOrderPay", true);
			intent3.putExtra("myOrderId", orderDetails.getOrderId());
			intent3.putExtra("totalMoney", totalMoneyAll);
			intent3.putExtra("createTime", orderDetails.getCreatetime());
			intent3.putExtra("couponId", orderDetails.getCouponId());
			startActivity(intent3);
			break;
		case R.id.order_btn_completed_refund:
			CrashHandler.addTouchAction("GuestOrderActivity : order_btn_completed_refund");
			requestCancelOrder();
			break;
		case R.id.order_btn_completed_cancl:
			CrashHandler.addTouchAction("GuestOrderActivity : order_btn_completed_cancl");
			// Withdraws the refund request; success reloads the order, and loadOrderInfo then
			// closes the progress dialog.
			mProgressDialog.show();
			OrderManager.getInstance(this).requestCancelOrderCancel(mOrderId, new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					loadOrderInfo();
				}

				@Override
				public void onFail(String msg) {
					MyToast.showToast(GuestOrderActivity.this, msg);
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
				}
			});
			break;
		case R.id.order_btn_completed_order:
			CrashHandler.addTouchAction("GuestOrderActivity : order_btn_completed_order");
			finishOrder();
			break;
		case R.id.order_btn_completed_order_again:
			CrashHandler.addTouchAction("GuestOrderActivity : order_btn_completed_order_again");
			// Asks the server for a reorder template; the analytics event is recorded without
			// waiting for the reply.
			orderAgain(orderDetails.getOrderId());
			MobclickAgent.onEvent(this, "Purchase_again");
			break;
		case R.id.order_guest_btn_order_comment:
			CrashHandler.addTouchAction("GuestOrderActivity : order_guest_btn_order_comment");
			// Clears the flag so a later service-info broadcast is ignored.
			isThisBroadcast = false;
			Intent intent1 = new Intent(this, CommentOrderActivity.class);
			intent1.putExtra("myOrderId", mOrderId);
			intent1.putExtra("serviceTitle", orderDetails.getServiceTitle());
			intent1.putExtra("serviceImgUrl", orderDetails.getServImgUrl());
			startActivity(intent1);
			break;
		case R.id.dialog_edit_spinner:
			CrashHandler.addTouchAction("GuestOrderActivity : dialog_edit_spinner");
			if (refuseOrderListView.getVisibility() == View.VISIBLE) {
				refuseOrderListView.setVisibility(View.GONE);
			} else {
				refuseOrderListView.setVisibility(View.VISIBLE);
			}
			break;
		// Tapping a track row's extra text opens a dial sheet for type 1 and the express screen
		// for type 2, using the OrderStatusItem stored on the view in getView.
		case R.id.item_order_status_tv_ext:
			CrashHandler.addTouchAction("GuestOrderActivity : item_order_status_tv_ext");
			OrderStatusItem oItem = (OrderStatusItem) v.getTag();
			if (oItem != null) {
				int extType = oItem.getExtType();
				if (extType == 1) {
					showPhoneDialog(oItem.getExt());
				} else if (extType == 2) {
					if (orderDetails != null) {
						Intent intent4 = new Intent(this, OrderExpressActivity.class);
						intent4.putExtra("order_id", orderDetails.getOrderId());
						intent4.putExtra("express_code", oItem.getExt());
						startActivity(intent4);
					}
				}
			}
			break;
		// Flips the fold state held in the view's selected flag, swaps the label and arrow, and
		// refreshes the adapter so getView draws 500 or 4 trace rows.
		case R.id.item_order_status_tv_ext_btn:
			CrashHandler.addTouchAction("GuestOrderActivity : item_order_status_tv_ext");
			TextView tvEXT = (TextView) v;
			Drawable rightDown;
			if (tvEXT.isSelected()) {
				tvEXT.setText("查看详细物流");
				tvEXT.setSelected(false);
				rightDown = ContextCompat.getDrawable(this, R.drawable.img_category_arrow_down);
				// setCompoundDrawables needs explicit bounds, set here to the drawable's minimum
				// size.
				rightDown.setBounds(0, 0, rightDown.getMinimumWidth(), rightDown.getMinimumHeight());
				tvEXT.setCompoundDrawables(null, null, rightDown, null);
			} else {
				tvEXT.setText("收起详细物流");
				tvEXT.setSelected(true);
				rightDown = ContextCompat.getDrawable(this, R.drawable.img_category_arrow_up);
				rightDown.setBounds(0, 0, rightDown.getMinimumWidth(), rightDown.getMinimumHeight());
				tvEXT.setCompoundDrawables(null, null, rightDown, null);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the number in an action sheet and opens the dialer with it when tapped; an empty
	 * number shows nothing.
	 */
	private void showPhoneDialog(final String phoneNum) {
		if (!TextUtils.isEmpty(phoneNum)) {
			setTheme(R.style.ActionSheetStyleiOS7);
			ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
			builder.setCancelButtonTitle("取消");
			builder.setOtherButtonTitles(phoneNum);
			builder.setCancelableOnTouchOutside(true).setListener(new ActionSheetListener() {
				@Override
				public void onOtherButtonClick(ActionSheet actionSheet, int index) {
					String[] obt = actionSheet.getOtherButtonTitles();
					if (obt != null && obt.length > 0) {
						Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + obt[0]));
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent2);
					}
				}

				@Override
				public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				}
			});
			builder.show();
		}
	}

	/**
	 * Saves the remark with a PUT body of order id, user id and note on the order's URL; with no
	 * logged-in user nothing is sent. Success clears focus from the remark field.
	 */
	private void requestModifyNote(final String note) {
		User user = UserManager.getInstance(this).getUser();
		if (user != null) {
			mProgressDialog.show();
			RequestParams params = new RequestParams();
			params.setRequestMethod("PUT");
			params.addBodyParameter("orderId", mOrderId);
			params.addBodyParameter("userId", user.getUserId());
			params.addBodyParameter("note", note);
			String url = new StringBuilder(String.valueOf(RalnolinApplication.BASE_URL)).append("/ralnolin/rest/order/")
					.append(mOrderId).toString();
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.isPost = true;
			task.requestParams = params;
			task.mTag = "requestModifyNote";
			task.mId = "requestModifyNote";
			task.cookieStatus = 2;
			DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					mProgressDialog.cancel();
					MyToast.showToast(GuestOrderActivity.this, "修改成功");
					if (et_detailsRemark != null) {
						et_detailsRemark.clearFocus();
					}
				}

				@Override
				public void onFail(String msg) {
					MyToast.showToast(GuestOrderActivity.this, msg);
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
				}
			});
		}

	}

	/**
	 * Returns the toast text that blocks an append bill, or an empty string when one is allowed.
	 * isAppendOrder is true when the order has no append order yet. Statuses 1, 2, 6, 7, 8 and 10
	 * return empty only in that case. 0 and 9, the cancelled set 3, 4, 5 and 13, and the refund
	 * set 11 and 12 each get their own text. Any unlisted status also returns empty.
	 */
	private String getAppendBillPrompt(int statusId, boolean isAppendOrder) {
		String s = "";
		switch (statusId) {
		case 0:
		case 9:
			s = "本订单商家尚未确认，需等待商家确认接单后才能补差价";
			break;
		case 1:
		case 2:
		case 6:
		case 7:
		case 8:
		case 10:
			s = isAppendOrder ? "" : "本订单已经补过差价了，不能再补差价啦";
			break;
		case 3:
		case 4:
		case 5:
		case 13:
			s = "本订单已取消，不能再补差价啦";
			break;
		case 11:
		case 12:
			s = "本订单正在申请退款，不能再补差价啦";
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Shows a custom dialog for entering an append amount, sized with integer steps: a 1085px
	 * screen gives 108 × 8 = 864px. Confirm rejects empty input, non-numeric input and amounts
	 * below 0.01 after rounding half up, so 0.004 is refused. A valid entry sends the text as
	 * typed and closes the dialog.
	 */
	private void openAppendBillDialog() {
		final Dialog mDialog = new Dialog(this, R.style.dialog_no_title);
		mDialog.show();
		Window window = mDialog.getWindow();
		int screenWidth = Util.getScreenWidth(this);

		window.setContentView(R.layout.view_append_bill_dialog);
		final EditText etContent = (EditText) window.findViewById(R.id.layout_append_bill_input);
		final TextView cancel = (TextView) window.findViewById(R.id.but_append_bill_cancel);
		final TextView confirm = (TextView) window.findViewById(R.id.but_append_bill_confirm);

		View layout = window.findViewById(R.id.layout_append_bill_dialog);
		LayoutParams params = layout.getLayoutParams();
		params.width = screenWidth / 10 * 8;
		layout.setLayoutParams(params);

		etContent.addTextChangedListener(new MyMoneyTextWatcher(this, etContent));

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler.addTouchAction("GuestOrderActivity : openAppendBillDialog/cancel");
				mDialog.cancel();
			}
		});

		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CrashHandler.addTouchAction("GuestOrderActivity : openAppendBillDialog/confirm");
				String bill = etContent.getText().toString().trim();
				double doubleValue = 0;

				if (TextUtils.isEmpty(bill)) {
					MyToast.showToast(GuestOrderActivity.this, "请输入内容！");
				} else {
					try {
						doubleValue = new BigDecimal(Double.parseDouble(bill)).setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
					} catch (NumberFormatException e) {
						MyToast.showToast(GuestOrderActivity.this, "请输入正确的金额！");
						return;
					}
					if (doubleValue < 0.01) {
						MyToast.showToast(GuestOrderActivity.this, "金额最低为0.01元");
					} else {
						requestOrderAppendBill(bill);
						mDialog.dismiss();
					}
				}
			}
		});

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideSoftInput();
					}
				}, 100);
			}
		});

		etContent.requestFocus(200);
	}

	/**
	 * Creates the append order on the server and opens the payment screen with the returned
	 * amount, append id and order id under request 105; without a user it asks for a fresh login.
	 */
	private void requestOrderAppendBill(String bill) {
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			MyToast.showToast(this, "请重新登录账号");
		} else {
			mProgressDialog.show();
			OrderManager.getInstance(this).loadOrderAppendBill(mOrderId, user.getUserId(), bill,
					new MyDownloadListener() {
						@Override
						public void onSuccess(JSONObject obj) {
							JSONObject data = obj.optJSONObject("data");

							double totalMoney = data.optDouble("bill");
							String appendOrderId = data.optString("id");
							String orderId = data.optString("orderId");

							mProgressDialog.cancel();

							Intent intent = new Intent(GuestOrderActivity.this, SelectBuyPaymentActivity.class);
							intent.putExtra("totalMoney", totalMoney);
							intent.putExtra("appendOrderId", appendOrderId);
							intent.putExtra("myOrderId", orderId);
							startActivityForResult(intent, 105);
						}

						@Override
						public void onFail(String msg) {
							mProgressDialog.cancel();
							MyToast.showToast(GuestOrderActivity.this, msg);
						}
					});
		}
	}

	/**
	 * When data comes back, builds an AgainOrder for BuyActivity: service fields are copied from
	 * this order, null or literal null address parts are blanked, and every price is checked, with
	 * quantity 0 raised to 1. With no data it sends the user to the main screen for category 200,
	 * or else to the service details, with a toast that the content changed.
	 */
	private void orderAgain(String orderId) {
		OrderManager.getInstance(this).loadOrderAgain(orderId, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				if (data != null) {
					AgainOrder aOrder = new Gson().fromJson(data.toString(), AgainOrder.class);
					aOrder.setServiceId(orderDetails.getServiceId());
					aOrder.setServiceTitle(orderDetails.getServiceTitle());
					aOrder.setServiceDescription(orderDetails.getServiceSummary());
					if (aOrder.getCity() == null || "null".equalsIgnoreCase(aOrder.getCity())) {
						aOrder.setCity("");
					}
					if (aOrder.getHouse() == null || "null".equalsIgnoreCase(aOrder.getHouse())) {
						aOrder.setHouse("");
					}
					if (aOrder.getStreet() == null || "null".equalsIgnoreCase(aOrder.getStreet())) {
						aOrder.setStreet("");
					}
					if (aOrder.getCommunityArea() == null || "null".equalsIgnoreCase(aOrder.getCommunityArea())) {
						aOrder.setCommunityArea("");
					}
					RalnolinApplication.setOrderClickAction("reorder");

					Intent intent = new Intent();
					intent.setClass(GuestOrderActivity.this, BuyActivity.class);
					ArrayList<Price> items = aOrder.getPrices();
					for (Price p : items) {
						p.setChecked(true);
						if (p.getQuantity() == 0) {
							p.setQuantity(1);
						}
					}
					aOrder.setPrices(items);

					intent.putExtra("again_order", aOrder);
					intent.putExtra("Purchase_again_back", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					if (TextUtils.equals(orderDetails.getCategoryId(), "200")) {
						intent.setClass(GuestOrderActivity.this, MainActivity.class);
						startActivity(intent);
						Intent intent2 = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
						intent2.putExtra("changeActivityId", 1);
						sendBroadcast(intent2);
						MyToast.showToast(GuestOrderActivity.this, "商品已改变，请重新选择");
					} else {
						intent.setClass(GuestOrderActivity.this, ServiceDetailsActivity.class);
						intent.putExtra("service_id", orderDetails.getServiceId());
						intent.putExtra("shopFromPath", ShopPathFrom.SHOP_PURCHASE_AGAIN);
						MyToast.showToast(GuestOrderActivity.this, "店铺内容有变,请重新选择");
						startActivity(intent);
					}
				}
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(GuestOrderActivity.this, msg);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the key that onCreate reads back.
		outState.putSerializable("myOrderId", mOrderId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 finishes on RESULT_OK or 200; request 105, used by the refund and
		// append-bill payment screens, reloads on 200. Other results are ignored.
		if (requestCode == 100 && (resultCode == Activity.RESULT_OK || resultCode == 200)) {
			finish();
		} else if (requestCode == 105 && resultCode == 200) {
			loadOrderInfo();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with initBroadcast in onStart, so a receiver is registered only while the
		// activity is started.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return GuestOrderActivity.class.getSimpleName();
	}

	/**
	 * Draws the order track rows from mLists using a view holder, with a distinct point on the
	 * first row. A note with extra type 1 shows the extra as tappable text; type 2 appends it to
	 * the description and may draw express traces.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mLists == null ? 0 : mLists.size();
		}

		@Override
		public Object getItem(int position) {
			return mLists == null ? null : mLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;
			if (convertView == null) {
				mHolder = new Holder();
				convertView = View.inflate(GuestOrderActivity.this, R.layout.item_order_status, null);

				mHolder.tvTitle = (TextView) convertView.findViewById(R.id.item_order_status_tv_title);
				mHolder.tvTime = (TextView) convertView.findViewById(R.id.item_order_status_tv_time);
				mHolder.tvDesc = (TextView) convertView.findViewById(R.id.item_order_status_tv_desc);
				mHolder.tvExt = (TextView) convertView.findViewById(R.id.item_order_status_tv_ext);
				mHolder.tvExtBtn = (TextView) convertView.findViewById(R.id.item_order_status_tv_ext_btn);
				mHolder.ivPoint = (ImageView) convertView.findViewById(R.id.item_order_status_point);
				mHolder.extLayout = convertView.findViewById(R.id.item_order_status_ext_layout);
				mHolder.extListLayout = convertView.findViewById(R.id.item_order_status_ext_list_layout);
				mHolder.extListItemLayout = (LinearLayout) convertView
						.findViewById(R.id.item_order_status_ext_list_item_layout);

				// The activity is the listener; myOnClick handles both ids.
				mHolder.tvExt.setOnClickListener(GuestOrderActivity.this);
				mHolder.tvExtBtn.setOnClickListener(GuestOrderActivity.this);
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}

			if (position == 0) {
				mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_1);
			} else {
				mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_0);
			}

			OrderStatusItem oItem = mLists.get(position);

			mHolder.tvTitle.setText(oItem.getBuyerTitle());
			String note = oItem.getNote();
			// Hidden first because convertView may come from another row that showed traces.
			mHolder.extListLayout.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(note) && !"null".equals(note)) {
				mHolder.extLayout.setVisibility(View.VISIBLE);
				mHolder.tvDesc.setText(note);
				int extType = oItem.getExtType();
				mHolder.tvExt.setTag(oItem);
				if (extType == 1) {
					mHolder.tvExt.setText(oItem.getExt());
					mHolder.tvExt.setGravity(Gravity.LEFT);
					mHolder.tvExt.setVisibility(View.VISIBLE);
				} else if (extType == 2) {
					mHolder.tvDesc.append(oItem.getExt());
					OrderExpressItem express = oItem.getExpress();
					if (express != null) {
						ArrayList<TracesEntity> mExtLists = express.getTraces();
						if (mExtLists != null && mExtLists.size() > 0) {
							mHolder.extListLayout.setVisibility(View.VISIBLE);
							// The fold toggle appears only when there are more than four traces,
							// and its selected state picks 500 or 4 rows.
							mHolder.tvExtBtn.setVisibility(mExtLists.size() > 4 ? View.VISIBLE : View.GONE);
							int lineNum = mHolder.tvExtBtn.isSelected() ? 500 : 4;
							setExtItem(mExtLists, mHolder.extListItemLayout, lineNum, express.getState());
						}
					}
				} else {
					mHolder.tvExt.setVisibility(View.GONE);
				}
			} else {
				mHolder.extLayout.setVisibility(View.GONE);
			}
			mHolder.tvTime.setText(sdf2.format(new Date(oItem.getCreatetime())));
			return convertView;
		}

		private class Holder {
			public TextView tvTitle;
			public TextView tvTime;
			public TextView tvDesc;
			public TextView tvExt;
			public TextView tvExtBtn;
			public ImageView ivPoint;
			public View extLayout;
			public View extListLayout;
			public LinearLayout extListItemLayout;
		}
	}

	/**
	 * Pull-down reloads the order when the dialog and order id exist; otherwise it finishes the
	 * refresh with 2.
	 */
	private class MyScorllViewRefreshListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			if (mProgressDialog != null && mOrderId != null) {
				loadOrderInfo();
			} else {
				pullToRefreshLayout.refreshFinish(2);
			}
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			pullToRefreshLayout.loadmoreFinish(2);
		}

		@Override
		public void onScroll(float scroll) {
		}
	}

	/**
	 * Ignores broadcasts once the activity is finishing. A false status closes the progress
	 * dialog, shows the message and fails the refresh. On success the WX action passes the prepay
	 * to WXpayment, the share action finishes the screen, and the service-info action acts only
	 * while isThisBroadcast is set.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isFinishing()) {
				boolean status = intent.getBooleanExtra("status", false);
				String msg = intent.getStringExtra("msg");
				String action = intent.getAction();
				if (status) {
					if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER".equals(action)) {
						WXPrepay wxPrepay = (WXPrepay) (intent.getSerializableExtra("WXPrepay"));
						WXpayment.getInstance(context).pay(wxPrepay);
					} else if ("com.ralnolin.ralnolin.ACTION_SERVICE_INFO_LOAD_OVER".equals(action)) {
						if (isThisBroadcast) {
							// Compares the cached service with the order items. Unchanged items
							// open BuyActivity with every item checked; changed items go to the
							// main screen for category 200 or to the service details. Apart from
							// that category 200 return, the screen then sets RESULT_OK and
							// finishes.
							if (isServiceId) {
								Service1 service = ServiceManager.getInstance(GuestOrderActivity.this)
										.getServiceInfo(orderDetails.getServiceId());
								Intent intent2 = new Intent();
								boolean judgeServiceItemChang = judgeServiceItemChang(service);
								if (judgeServiceItemChang) {
									intent2.setClass(GuestOrderActivity.this, BuyActivity.class);
									ArrayList<Price> items = orderDetails.getItems();
									for (Price price : items) {
										price.setChecked(true);
									}
									service.setPrices(items);
									intent2.putExtra("mService", service);
									intent2.putExtra("Purchase_again_back", true);
									startActivity(intent2);
								} else {
									if (TextUtils.equals(service.getCategoryId(), "200")) {
										intent2.setClass(GuestOrderActivity.this, MainActivity.class);
										startActivity(intent2);
										Intent intent9 = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
										intent9.putExtra("changeActivityId", 1);
										sendBroadcast(intent9);
										return;
									} else {
										intent2.setClass(GuestOrderActivity.this, ServiceDetailsActivity.class);
										intent2.putExtra("service_id", service.getId());
										intent2.putExtra("shopFromPath", ShopPathFrom.SHOP_PURCHASE_AGAIN);
										MyToast.showToast(GuestOrderActivity.this, "店铺内容有变,请重新选择");
										startActivity(intent2);
									}
								}
								GuestOrderActivity.this.setResult(Activity.RESULT_OK);
								GuestOrderActivity.this.finish();
							} else {
								// Otherwise opens the official chat with the owner of the service
								// found by the user's system id.
								User user = UserManager.getInstance(context).getUser();
								if (user != null) {
									user = UserManager.getInstance(context).getUserInfo(user.getUserId());
									Service1 serviceInfo = ServiceManager.getInstance(context)
											.getServiceInfo(user.getSystemId());
									Intent intent1 = new Intent();
									intent1.setClass(GuestOrderActivity.this, ChatActivity.class);
									intent1.putExtra("chatType", 1);
									intent1.putExtra("userId", serviceInfo.getOwner().getUserId());
									intent1.putExtra("is_official", true);
									intent1.putExtra("mService", serviceInfo);
									startActivity(intent1);
								}
							}
						}
					} else if ("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG".equals(action)) {
						if (!status) {
							MyToast.showToast(context, msg);
						}
						finish();
					}
				} else {
					mProgressDialog.cancel();
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					mRefreshLayout.refreshFinish(1);
				}
			}
		}
	}

	/**
	 * Link span for matched phone numbers: drawn underlined and coloured, and a tap opens
	 * showPhoneDialog with the matched text.
	 */
	public class MyURLSpan extends ClickableSpan implements UpdateAppearance {
		private final String mURL;

		public MyURLSpan(String url) {
			mURL = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
			ds.setColor(ContextCompat.getColor(GuestOrderActivity.this, R.color.text_4));
		}

		@Override
		public void onClick(View widget) {
			showPhoneDialog(mURL);
		}
	}

	/**
	 * Lists the noteList reasons in the cancel dialog, with each row's delete button hidden.
	 */
	private class NoteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return noteList == null ? 0 : noteList.size();
		}

		@Override
		public Object getItem(int position) {
			return noteList == null ? null : noteList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = View.inflate(GuestOrderActivity.this, R.layout.listview_item, null);
				mHolder = new ViewHolder();
				mHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_listview_item_number);
				mHolder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_listview_item_delete);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.ibDelete.setVisibility(View.GONE);
			mHolder.tvAddress.setText(noteList.get(position));
			return convertView;
		}

		public class ViewHolder {
			public TextView tvAddress;
			public ImageButton ibDelete;
		}
	}
}
