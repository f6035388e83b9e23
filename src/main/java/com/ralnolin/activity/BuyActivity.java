/*
 * Runs the order-confirmation screen for one service. It gathers the buyer's address and contact,
 * the chosen price items and their quantities, an optional extra-fee setup, a coupon and a
 * destination address, then submits the order and routes to payment, appointment confirmation or
 * order details. Control runs onCreate → user check → initAddrView → refreshAddrData →
 * setInputData → loadServiceInfo → setServicePrices → refreshTotalMoneyStatus, which fetches
 * coupons and then calls itself again without fetching. The fields items, totalMoney, fixFee,
 * extraFee, couponsAmount and couponId are shared totals that quantity, address and coupon changes
 * recompute before buyContinue reads them. Child screens report back through onActivityResult,
 * keyed by request code.
 */
package com.ralnolin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.AgainOrder;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Order;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyAnimationUtils;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyActivity extends MyBaseActivity{

	public static final String KEY_SERVICE_ID = "service_id";
	public static final String KEY_PRICE_ID = "prices";
	private MyProgressBarDialog mProgressDialog;

	private Service1 mService;
	private Button btnBuy;
	private TextView tvShopName, tvPrice, tvServiceMoney, tvShangmenfei, tvShangmenfei_sm;
	private EditText phoneET, contact,mAddress2EditReal;
	/** 订单备注 **/
	private EditText mRemarkEdit;
	private View serviceMoneyLayout,serviceMoneyAllLayout;
	private View couponsLayout;
	private TextView tvCouponMoney;
	private TextView tvClickCouponMoney;
	private TextView text_coupon;
	private View extrafeeLayout;
	private TextView textServiceMoney;

	private DecimalFormat df;
	private User mUser;
	private Address addr;
	/**
	 * Fixed visit fee, recomputed by refreshTotalMoneyStatus. It is the service's fee when the
	 * item total stays under the free threshold, otherwise 0.
	 */
	private double fixFee;
	/** 优惠券 **/
	private double couponsAmount;
	/** 优惠券Id **/
	private String couponId;
	/**
	 * Reserve-money percent taken from the service and passed unchanged to the payment screen.
	 */
	private int percent;
	private DisplayImageOptions optionsR3;
	private LinearLayout itemLayout;
	/**
	 * Price items actually on the order, rebuilt by setPriceItemView. setServicePrices also writes
	 * this list back into mService, so mService.getPrices() and items hold the same selection
	 * afterwards.
	 */
	private ArrayList<Price> items;
	/**
	 * When set and the service is not multi-item, only the price with this id is kept in the
	 * order.
	 */
	private String mPriceId;
	/**
	 * True while the order is in appointment mode. Flipping it rebuilds the item rows, and it
	 * picks the destination screen after submit.
	 */
	private boolean isAppointment;
	private View buyPriceLayout;
	private View appointmentView;

	private TextView textExtraTitle,textExtraDesc;
	private View selectExtra;
	private TextView textExtraFee,textExtraFeeName;

	private Address dstAddr;
	private TextView tvDstSM,mDstAddress;
	/**
	 * Parameters returned by the extra-fee web page, kept as a string. When the service has an
	 * extra label and URL, an empty value blocks submitting.
	 */
	private String jsonParam;
	private double extraFee;
	private View layoutCoupon;
	private TextView tvSM1,tvSM2,tvSM3,tvSM4,mAddress2Edit;
	private ImageView ivSM1,ivSM3,ivSM4,ivDstSM;
	private View layoutShangmenfei;
    private AgainOrder mAgainOrder;
	private View layoutExplain;
	/**
	 * Sum of price × quantity over items, set by refreshTotalMoneyStatus. It excludes fees and
	 * coupon.
	 */
	private double totalMoney;

	private String techId;

	private static final int VERIFY_PHONE = 121;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		// On recreation only the service and the again-order come back, because
		// onSaveInstanceState saves just those two. priceId, techId and the back flag keep their
		// defaults.
		if(savedInstanceState != null) {
			mService = (Service1) savedInstanceState.getSerializable("mService");
			mAgainOrder = (AgainOrder) savedInstanceState.getSerializable("again_order");

		} else {
			Intent intent = getIntent();
			mService = (Service1) intent.getSerializableExtra("mService");
            mAgainOrder = (AgainOrder) intent.getSerializableExtra("again_order");
			mPriceId = intent.getStringExtra("priceId");
			purchase_again_back = intent.getBooleanExtra("Purchase_again_back", false);
			techId = intent.getStringExtra("techId");
		}

		mProgressDialog = new MyProgressBarDialog(BuyActivity.this);
		// Used for the headline total and the minimum-purchase hint: 65.50 formats as "65.5" and
		// 65.00 as "65".
		df = new DecimalFormat("####0.##");
		optionsR3 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3.0f)))
				.build();

		View btnBack = findViewById(R.id.buy_btn_back);
		btnBack.setOnClickListener(this);
		tvShopName = (TextView)findViewById(R.id.select_buy_shop_name);
		itemLayout = (LinearLayout)findViewById(R.id.select_buy_price_item_layout);
		mRemarkEdit = (EditText)findViewById(R.id.buy_edit_remark);

		selectExtra = findViewById(R.id.buy_select_service_extra);
		textExtraTitle = (TextView)findViewById(R.id.buy_tv_select_extra_title);
		textExtraDesc = (TextView)findViewById(R.id.buy_tv_select_extra_desc);
		extrafeeLayout = findViewById(R.id.buy_price_extrafee_layout);
		textExtraFeeName = (TextView)findViewById(R.id.buy_price_tv_extrafee_name);
		textExtraFee = (TextView)findViewById(R.id.buy_price_extrafee);
		textServiceMoney = (TextView)findViewById(R.id.buy_price_service_money);
		tvPrice = (TextView)findViewById(R.id.buy_price_text);
		layoutShangmenfei = findViewById(R.id.buy_price_shangmenfei_layout);
		tvShangmenfei = (TextView)findViewById(R.id.buy_price_shangmenfei);
		tvShangmenfei_sm = (TextView)findViewById(R.id.buy_price_shangmenfei_sm);
		btnBuy = (Button)findViewById(R.id.buy_btn_buy);
		btnBuy.setOnClickListener(this);
		selectExtra.setOnClickListener(this);
		couponsLayout = findViewById(R.id.buy_select_coupons);
		couponsLayout.setOnClickListener(this);
		tvCouponMoney = (TextView) findViewById(R.id.buy_price_tv_coupon);
		tvClickCouponMoney = (TextView) findViewById(R.id.select_buy_coupons_tv_bill);
		text_coupon = (TextView) findViewById(R.id.select_buy_coupons_tv_text);
		
		layoutCoupon = findViewById(R.id.buy_price_coupon_layout);
		layoutExplain = findViewById(R.id.buy_explain_layout);
		layoutExplain.setOnClickListener(this);
		
		findViewById(R.id.buy_btn_select_contact).setOnClickListener(this);
		buyPriceLayout = findViewById(R.id.buy_price_text_layout);
		appointmentView = findViewById(R.id.buy_price_support_appointment_text);
		serviceMoneyLayout = findViewById(R.id.buy_price_service_money_layout);
		serviceMoneyAllLayout = findViewById(R.id.buy_price_service_money_all_layout);
		mRemarkEdit.addTextChangedListener(new MyTextWatcher());

		// Created before any loading so that refreshTotalMoneyStatus and the reduce listener can
		// iterate it even before service prices arrive.
		items = new ArrayList<Price>();

		// A cached user is required. It is then refreshed by id; if either lookup yields null, a
		// local login is attempted and initAddrView runs only on its success.
		mUser = UserManager.getInstance(BuyActivity.this).getUser();
		if(mUser == null) {
			userToF();
			return ;
		} else {
			mUser = UserManager.getInstance(BuyActivity.this).getUserInfo(mUser.getUserId());
			if(mUser == null) {
				userToF();
				return ;
			}
			initAddrView();
		}
	}

	/**
	 * Fetches the service afresh and parses it with Gson. Prices come from the again-order when
	 * present, otherwise from this service's cart entry. A parse failure or a network failure
	 * closes the progress dialog and ends the activity.
	 */
	private void loadServiceInfo(String serviceId) {
		mProgressDialog.show();
		ServiceManager.getInstance(BuyActivity.this).loadServiceInfo(serviceId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				try {
					Gson gson = new Gson();
					mService = gson.fromJson(data.toString(), Service1.class);
					if(mAgainOrder != null) {
						ArrayList<Price> mList = mAgainOrder.getPrices();
						setServicePrices(mList);
					} else {
						ArrayList<Price> mList = CartManager.getInstance(BuyActivity.this).getCartService(mService).getPrices();
						setServicePrices(mList);
					}
				} catch (Exception e) {
					if(mProgressDialog != null) mProgressDialog.cancel();
					finish();
				}
			}

			@Override
			public void onFail(String msg) {
				showAlertDialog(msg);
				MyToast.showToast(BuyActivity.this, msg);
				if(mProgressDialog != null) mProgressDialog.cancel();
				finish();
			}
		});
	}
	/**
	 * Rebuilds the item rows, replaces the service's price list with the filtered selection, and
	 * resets the extra fee and its parameters. Every reload of the service therefore drops any
	 * earlier extra-fee setup. The final refresh passes true, so coupons are fetched for the new
	 * selection.
	 */
	private void setServicePrices(ArrayList<Price> mList) {
		mProgressDialog.cancel();
		setPriceItemView(mList);
		mService.setPrices(items);
		percent = mService.getReserveMoneyPercent(); // 预付款比例 
		tvShopName.setText(mService.getTitle());
		extraFee = 0;
		jsonParam = "";
		// The extra-fee row is offered only when both the label and the URL are non-empty; the
		// same pair gates the check in the buy handler.
		if(TextUtils.isEmpty(mService.getExtraLabel()) || TextUtils.isEmpty(mService.getExtraUrl())) {
			selectExtra.setVisibility(View.GONE);
		} else {
			selectExtra.setVisibility(View.VISIBLE);
			textExtraTitle.setText(mService.getExtraLabel());
		}
		refreshExtraLayout();
		
		refreshTotalMoneyStatus(true);
	}
	/**
	 * Single-item services with a given priceId keep the first price whose id matches, whatever
	 * its checked state or quantity. All other cases keep prices that are checked and have a
	 * quantity above 0. The list is cleared in place rather than replaced.
	 */
	public void setPriceItemView(ArrayList<Price> prices) {
		if(items == null) {
			items = new ArrayList<Price>();
		} else {
			items.clear();
		}
		if(mService.getIsManyItems() == 0 && !TextUtils.isEmpty(mPriceId)) {
			for(Price price:prices) {
				if(TextUtils.equals(mPriceId, price.getId())) {
					items.add(price);
					break;
				}
			}
		} else {
			for(Price price : prices) {
				if(price.isChecked() && price.getQuantity() > 0)
					items.add(price);
			}
		}
		createItems(items);
	}
	/**
	 * Views are added only for checked prices with a positive quantity. A single-mode price that
	 * fails this test stays in items but gets no row.
	 */
	private void createItems(ArrayList<Price> items) {
		if(itemLayout != null ) {
			itemLayout.removeAllViews();
			for (Price price : items) {
				if(price.isChecked() && price.getQuantity() > 0)
					addPrice2Layout(price);
			}
		}

	}
	/**
	 * With no parameters, shows a hint built from the service label and hides the fee row.
	 * Otherwise it shows the fee with two decimals, e.g. 12.5 becomes "12.50元", next to the
	 * service's fee name.
	 */
	private void refreshExtraLayout() {
		if(TextUtils.isEmpty(jsonParam)) {
			textExtraDesc.setText("");
			textExtraDesc.setHint("请设置" + mService.getExtraLabel());
			extrafeeLayout.setVisibility(View.GONE);
		} else {
			textExtraDesc.setText("修改设置");
			extrafeeLayout.setVisibility(View.VISIBLE);
			String str = new DecimalFormat("####0.00").format(extraFee);
			textExtraFee.setText(String.format("%s元", str));
			textExtraFeeName.setText(mService.getExtraFeeName());
		}
	}
	/**
	 * Recomputes all money shown and the buy button state. Example: items 2×30 + 1×15 give
	 * totalMoney 75. With a free threshold of 100 and extraFee 0, money = 25 > 0, so a service
	 * fixFee of 10 is charged and the hint reads "(满100.0元可免)". With a coupon of 20 the headline
	 * is 75 − 20 + 10 + 0 = 65. When isLoadCoupon is true it also fetches coupons, then calls
	 * itself with false.
	 */
	private void refreshTotalMoneyStatus(boolean isLoadCoupon) {
		StringBuilder sb = new StringBuilder();
		totalMoney = 0;
		for(Price price : items) {
			totalMoney += price.getPrice()*price.getQuantity();
			sb.append(price.getId()).append(",");
		}
		
		DecimalFormat df1 = new DecimalFormat("####0.00");
		textServiceMoney.setText(String.format("%s元", df1.format(totalMoney)));
		
		// Both sides are rounded to cents so that float sums such as 99.999999 compare correctly
		// against the threshold.
		double noFixFeePrice = new BigDecimal(mService.getNoFixFeePrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		double money = new BigDecimal(noFixFeePrice - totalMoney - extraFee).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		// A threshold of 0 means the fee is never waived; otherwise the fee applies only while the
		// item total plus extra fee is still below the threshold.
		if(money > 0 || noFixFeePrice == 0.00) {
			if(mService.getFixFee() > 0) {
				layoutShangmenfei.setVisibility(View.VISIBLE);
				fixFee = mService.getFixFee();
				String str = df1.format(fixFee);
				tvShangmenfei.setText(String.format("%s元", str));
				if(noFixFeePrice == 0.00) {
					tvShangmenfei_sm.setText("");
				} else {
					// %s on the double prints it with Java's default form, so 100 appears as
					// "100.0".
					tvShangmenfei_sm.setText(String.format("(满%s元可免)", noFixFeePrice));
				}
			} else {
				fixFee = 0;
				tvShangmenfei.setText("0.00元");
				layoutShangmenfei.setVisibility(View.GONE);
			}
		} else {
			fixFee = 0;
			tvShangmenfei.setText("0.00元");
			layoutShangmenfei.setVisibility(View.GONE);
		}
		
		// Payables below one cent, including negatives from a coupon larger than the bill, display
		// as zero.
		if(totalMoney-couponsAmount+fixFee+extraFee < 0.01) {
			tvPrice.setText("0元");
		} else {
			String str = df.format(totalMoney-couponsAmount+fixFee+extraFee);
			tvPrice.setText(String.format("%s元", str));
		}
		
		// The variable is reused as the surplus over the shop minimum. Example: minimum 50 and
		// total 45 give −5, which disables the button and shows "差5元起购".
		double minBuyPrice = mService.getMinBuyPrice();
		minBuyPrice = new BigDecimal(totalMoney - minBuyPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		double minBill = mService.getAppointmentMinBill();
		// Appointment mode needs the service to support it and no item priced below the
		// appointment minimum bill; an empty item list passes that check.
		if(mService.getSupportAppointment() == 1 && getPriceMinBill(items,minBill)) {
			if(!isAppointment) {
				isAppointment = true;
				createItems(items);
			}
			if(minBuyPrice >= 0) {
				btnBuy.setText("立即预约");
				btnBuy.setEnabled(true);
			} else {
				btnBuy.setEnabled(false);
				String des = df.format(mService.getMinBuyPrice()-totalMoney);
				btnBuy.setText(String.format("差%s元起购",des));
			}
			// In appointment mode coupons are dropped: the amount and id are cleared and no coupon
			// fetch is made, even when the caller asked for one.
			mRemarkEdit.setMinLines(3);
			couponsLayout.setVisibility(View.GONE);
			couponsAmount = 0;
			couponId = "";
			serviceMoneyLayout.setVisibility(View.GONE);
			buyPriceLayout.setVisibility(View.GONE);
			appointmentView.setVisibility(View.VISIBLE);
			isLoadCoupon = false;
			// This is an exclusive-or of the extra-fee row and the service-money row. Since the
			// service-money row was just hidden, it reduces to whether the extra-fee row is
			// visible.
			if((extrafeeLayout.getVisibility() == View.VISIBLE || serviceMoneyLayout.getVisibility() == View.VISIBLE)&& !(extrafeeLayout.getVisibility() == View.VISIBLE && serviceMoneyLayout.getVisibility() == View.VISIBLE)){
				layoutShangmenfei.setVisibility(View.VISIBLE);
				
			} else {
				layoutShangmenfei.setVisibility(View.GONE);
			}
		} else{
			if(isAppointment) {
				isAppointment = false;
				createItems(items);
			}
			if(minBuyPrice >= 0) {
				btnBuy.setText("提交订单");
				btnBuy.setEnabled(true);
			} else {
				btnBuy.setEnabled(false);
				String des = df.format(mService.getMinBuyPrice()-totalMoney);
				btnBuy.setText(String.format("差%s元起购",des));
			}
			
			buyPriceLayout.setVisibility(View.VISIBLE);
			serviceMoneyLayout.setVisibility(View.VISIBLE);
			couponsLayout.setVisibility(View.VISIBLE);
			appointmentView.setVisibility(View.GONE);
			// Here the visit-fee row is hidden whenever the coupon or extra-fee row shows,
			// overriding the visibility set from the fee threshold above.
			if(layoutCoupon.getVisibility() == View.VISIBLE || extrafeeLayout.getVisibility() == View.VISIBLE){
				layoutShangmenfei.setVisibility(View.GONE);
				
			} else {
				layoutShangmenfei.setVisibility(View.VISIBLE);
			}
		}
		if(serviceMoneyLayout.getVisibility() == View.VISIBLE||extrafeeLayout.getVisibility() == View.VISIBLE||layoutCoupon.getVisibility() == View.VISIBLE){
			serviceMoneyAllLayout.setVisibility(View.VISIBLE);
		} else {
			serviceMoneyAllLayout.setVisibility(View.GONE);
		}
		
		// priceIds is built as "a,b," and its trailing comma trimmed to "a,b". With no items it
		// stays empty. The query amount includes the fixed and extra fees but not any coupon.
		if(isLoadCoupon) {
			priceIds = sb.toString();
			if(priceIds != null && priceIds.contains(",")) {
				priceIds = priceIds.substring(0, priceIds.length()-1);
			}
			UserManager.getInstance(BuyActivity.this).findUserCoupons(mService.getId(),"false",false,(totalMoney+fixFee+extraFee),priceIds,null,new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray data = obj.optJSONArray("data");
					List<Coupon> unusableCoupons = new ArrayList<Coupon>();
					if(data != null) {
						Gson gson = new Gson();
						for (int i = 0; i < data.length(); i++) {
							Coupon coupon = gson.fromJson(data.optJSONObject(i).toString(), Coupon.class);
							unusableCoupons.add(coupon);
						}
					}
					// The first returned coupon is applied automatically and the hint shows how
					// many apply. The follow-up refresh passes false, so the fetch does not
					// repeat.
					if(unusableCoupons.size()>0){
						Coupon coupon = unusableCoupons.get(0);
						couponId = coupon.getId();
						couponsAmount = coupon.getBill();
						text_coupon.setText(coupon.getName());
						text_coupon.setHint(String.format("%d张适用代金券", unusableCoupons.size()));
						DecimalFormat decimalFormat=new DecimalFormat("####0.00");
						tvCouponMoney.setText(decimalFormat.format(-couponsAmount) + "元");
						tvClickCouponMoney.setText(df.format(-couponsAmount) + "元");
						layoutCoupon.setVisibility(View.VISIBLE);
					}else{
						text_coupon.setText("");
						text_coupon.setHint("暂无适用代金券");
						tvClickCouponMoney.setText("");
						couponsAmount = 0;
						couponId = "";
						tvCouponMoney.setText("0.00元");
						layoutCoupon.setVisibility(View.GONE);
					}
					refreshTotalMoneyStatus(false);
				}
				
				@Override
				public void onFail(String msg) {
					// A failed fetch clears the coupon and its rows, then recomputes totals
					// without another fetch.
					showAlertDialog(msg);
					text_coupon.setText("");
					tvClickCouponMoney.setText("");
					couponsAmount = 0;
					couponId = "";
					tvCouponMoney.setText("0.00元");
					layoutCoupon.setVisibility(View.GONE);
					refreshTotalMoneyStatus(false);
				}
			});
		}
	}

	/**
	 * Returns false as soon as any price is below minBill; ArithTool.sub does the subtraction.
	 * Returns true for an empty list.
	 */
	private boolean getPriceMinBill(ArrayList<Price> prices,double minBill) {
		for(Price p:prices) {
			if(ArithTool.sub(p.getPrice(), minBill) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds one row per price. Prices under 0.009 show as free with no unit; others use two
	 * decimals. The reduce and append listeners share the row's quantity view and mutate the same
	 * Price object held in items.
	 */
	private void addPrice2Layout(Price price) {
		View view = View.inflate(this, R.layout.layout_buy_price_item, null);
		ImageView tvIcon = (ImageView)view.findViewById(R.id.buy_price_item_iv_icon);
		TextView tvName = (TextView)view.findViewById(R.id.buy_price_item_tv_name);
		TextView tvPrice = (TextView)view.findViewById(R.id.buy_price_item_tv_price);
		TextView tvPriceUnit = (TextView)view.findViewById(R.id.buy_price_item_tv_price_unit);
		TextView tvBuyNum = (TextView)view.findViewById(R.id.buy_price_item_tv_buy_num);
		ImageView ivReduce = (ImageView)view.findViewById(R.id.buy_price_item_buy_reduce);
		ImageView ivAppend = (ImageView)view.findViewById(R.id.buy_price_item_buy_append);
		tvName.setText(price.getName());
		if(price.getPrice()<0.009){
			tvPriceUnit.setText("");
			tvPrice.setText("免费");
		}else{
			String priceStr = new DecimalFormat("####0.00").format(price.getPrice());
			tvPrice.setText(priceStr);
		}
		ImageLoader.getInstance().displayImage(price.getPicUrl(), tvIcon, optionsR3);
		tvBuyNum.setText(String.valueOf(price.getQuantity()));
		ivReduce.setOnClickListener(new MySubItemReduceClickListener(tvBuyNum, price));
		ivAppend.setOnClickListener(new MySubItemAppendClickListener(ivReduce, tvBuyNum, price));
		itemLayout.addView(view);
	}

	/**
	 * Binds the address and contact inputs and attaches watchers that copy each edit into addr,
	 * then starts loading the address data.
	 */
	private void initAddrView() {
		mAddress2Edit = (TextView) findViewById(R.id.buy_edit_details_address);
		mAddress2EditReal = (EditText) findViewById(R.id.buy_edit_real_address);
		contact = (EditText) findViewById(R.id.buy_edit_contact);
		phoneET = (EditText) findViewById(R.id.buy_edit_phone);

		//小标签
		tvSM1 = (TextView) findViewById(R.id.buy_edit_details_address_sm);
		tvSM2 = (TextView) findViewById(R.id.buy_edit_real_address_sm);
		tvSM3 = (TextView) findViewById(R.id.buy_edit_contact_sm);
		tvSM4 = (TextView) findViewById(R.id.buy_edit_phone_sm);

		//小图标
		ivSM1 = (ImageView) findViewById(R.id.buy_edit_details_address_iv_icon);
		ivSM3 = (ImageView) findViewById(R.id.buy_edit_contact_iv_icon);
		ivSM4 = (ImageView) findViewById(R.id.buy_edit_phone_iv_icon);
		
		tvDstSM = (TextView) findViewById(R.id.buy_dst_address_sm);
		mDstAddress = (TextView) findViewById(R.id.buy_dst_address);
		ivDstSM = (ImageView) findViewById(R.id.buy_dst_address_iv_icon);

		findViewById(R.id.buy_edit_details_address_layout).setOnClickListener(this);

		mAddress2EditReal.addTextChangedListener(new MyAddressTextWatcherReal());
		contact.addTextChangedListener(new MyAddressContactTextWatcher());
		phoneET.addTextChangedListener(new MyPhoneContactTextWatcher());

		refreshAddrData();
	}
	/**
	 * With an again-order, builds the address from that order plus the user's nick and phone.
	 * Otherwise it loads the user's saved addresses. Both paths end in setInputData, which goes on
	 * to load the service info.
	 */
	private void refreshAddrData() {
	    if(mAgainOrder != null) {
            String city = mAgainOrder.getCity();
            String addrStr = mAgainOrder.getCommunityAddr();
            String areaStr = mAgainOrder.getStreet();
            String community = mAgainOrder.getCommunityArea();
            addr = new Address();
            addr.setCommunityId(mAgainOrder.getCommunityId());
            addr.setContactPerson(mUser.getNick());
            addr.setPhone(mUser.getPhone());
            addr.setCity(city);
            addr.setAddr(addrStr);
            addr.setDoorNum(mAgainOrder.getHouse());
            addr.setArea(community);
            addr.setName(areaStr);
            addr.setLat(mAgainOrder.getLat());
            addr.setLot(mAgainOrder.getLng());
            setInputData();
        } else {
            mProgressDialog.show();
            UserManager.getInstance(BuyActivity.this).loadUserAddress(new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject obj) {
                    JSONArray data = obj.optJSONArray("data");
                    if (data != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < data.length(); i++) {
                            Address address = gson.fromJson(data.opt(i).toString(), Address.class);
                            // The first address with a non-zero confirm flag wins at once;
                            // otherwise the first address in the list is kept as a fallback.
                            if (address.getIsConfirm() != 0) {
                                addr = address;
                                break;
                            } else {
                                if (addr == null)
                                    addr = address;
                            }
                        }
                    }

                    if (addr == null) {
                        initDefaultAddress();
                    }

                    if (mProgressDialog != null)
                        mProgressDialog.cancel();

                    setInputData();
                }

                @Override
                public void onFail(String msg) {
                    // Even on failure a default address is created, and its setInputData still
                    // triggers the service load.
                    initDefaultAddress();
                    showAlertDialog(msg);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }
            });
        }
	}

	/**
	 * Fills the inputs from addr, treating null city and name, and null or the literal "null"
	 * area, as empty. It then starts the service load using the again-order's service id when
	 * present, else the current service's id. Does nothing when addr is null.
	 */
	private void setInputData() {
		if (addr != null) {
			String city = addr.getCity();
			String areaStr = addr.getArea();
			String addrStr = addr.getName();
			if (city == null)
				city = "";
			if (areaStr == null || "null".equals(areaStr))
				areaStr = "";
			if(addrStr == null )
				addrStr = "";
			contact.setText(addr.getContactPerson());
			phoneET.setText(addr.getPhone());
			mAddress2Edit.setText(city + areaStr +addrStr);
			mAddress2EditReal.setText(addr.getDoorNum());
			boolean bool = TextUtils.isEmpty(mAddress2Edit.getText()
					.toString().trim());
			tvSM1.setVisibility(bool ? View.GONE : View.VISIBLE);
			((LinearLayout.LayoutParams) ivSM1.getLayoutParams()).gravity = bool ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
			if(mAgainOrder != null) {
			    loadServiceInfo(mAgainOrder.getServiceId());
            } else {
                loadServiceInfo(mService.getId());
            }
		}
	}
	/**
	 * Shows the destination as "city areaname house". For example "A", "B", "C", "D" becomes "A BC
	 * D", with null or "null" parts treated as empty. With no destination the text and label are
	 * cleared.
	 */
	private void refreshDstAddressLayout() {
		if(dstAddr != null) {
			String city = dstAddr.getCity();
			String areaStr = dstAddr.getArea();
			String addrStr = dstAddr.getName();
			String house = dstAddr.getDoorNum();
			if (city == null)
				city = "";
			if (areaStr == null || "null".equals(areaStr))
				areaStr = "";
			if(addrStr == null )
				addrStr = "";
			if(house == null || "null".equals(house)) {
				house = "";
			}
			mDstAddress.setText(String.format("%s %s%s %s", city,areaStr,addrStr,house));
			boolean bool = TextUtils.isEmpty(mDstAddress.getText()
					.toString().trim());
			tvDstSM.setVisibility(bool ? View.GONE : View.VISIBLE);
			((LinearLayout.LayoutParams) ivDstSM.getLayoutParams()).gravity = bool ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
		} else {
			mDstAddress.setText("");
			tvDstSM.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) ivDstSM.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		}
	}

	/**
	 * Creates an address holding only the user's nick and phone and an empty door number. If that
	 * throws, addr is still left as a fresh empty Address.
	 */
	private void initDefaultAddress() {
		try {
			addr = new Address();
			addr.setContactPerson(mUser.getNick());
			addr.setPhone(mUser.getPhone());
			addr.setDoorNum("");
			setInputData();
		}catch (Exception e){
			addr = new Address();
		}
	}

	/**
	 * Attempts a stored-credentials login. The activity finishes only when the call itself returns
	 * false; a later onFail callback leaves the screen open.
	 */
	private void userToF() {
		boolean bool = UserManager.getInstance(BuyActivity.this).loginFromLocal(new UserManager.LoginListener() {

			@Override
			public void onSuccess(User user) {
				mUser = user;
				initAddrView();
			}
			@Override
			public void onFail(String msg) {
			}
		});
		if(!bool) {
			finish();
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
			case R.id.buy_btn_back:
				CrashHandler.addTouchAction("BuyActivity : buy_btn_back");
				// The analytics event is sent only when the screen was opened with the
				// Purchase_again_back flag.
				if(purchase_again_back) {
					MobclickAgent.onEvent(BuyActivity.this,"Purchase_again_back");
				}
				finish();
				break;
			case R.id.buy_edit_details_address_layout:
				CrashHandler.addTouchAction("BuyActivity : buy_edit_details_address_layout");
				showChangeCityDialog();
				break;
			case R.id.buy_edit_clear2:
				CrashHandler.addTouchAction("BuyActivity : buy_edit_clear2");
				mAddress2EditReal.setText("");
				break;
			case R.id.buy_btn_select_contact:
				CrashHandler.addTouchAction("BuyActivity : buy_btn_select_contact");
				String [] permissions = {Manifest.permission.READ_CONTACTS};
				// On MIUI the permission is always requested through the 104 flow, since the check
				// there is not relied on. Elsewhere the contact picker opens directly once
				// READ_CONTACTS is held.
				if(AndroidRomUtil.isMIUI() || new PermissionsChecker(BuyActivity.this).lacksPermissions(permissions)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(permissions, 104);
					} else {
						ActivityCompat.requestPermissions(BuyActivity.this, permissions, 104);
					}
				} else {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, 333);
				}
				break;
			case R.id.buy_dst_address_layout:
				CrashHandler.addTouchAction("BuyActivity : buy_dst_address_layout");
				Intent intent = new Intent(this,SelectDstLocationActivity.class);
				startActivityForResult(intent, 105);
				break;
			case R.id.buy_select_service_extra:
				CrashHandler.addTouchAction("BuyActivity : buy_select_service_extra");
				// Opens the extra-fee web page. The URL gets money= with "?" or "&" depending on
				// an existing query, the encoded earlier parameters if any, and an encoded JSON
				// with both addresses, the note and the selected items. The page answers through
				// request 101.
				if(mService != null) {
					String url = mService.getExtraUrl();
					if(url != null) {
						StringBuilder sb = new StringBuilder();
						sb.append(url);
						// Example: "page?a=1" becomes "page?a=1&money=0.0", while "page" becomes
						// "page?money=0.0".
						if(url.contains("?")) {
							sb.append("&money=").append(extraFee);
						} else {
							sb.append("?money=").append(extraFee);
						}
						if(!TextUtils.isEmpty(jsonParam)) {
							try {
								sb.append("&param=").append(URLEncoder.encode(jsonParam,"UTF-8"));
							} catch (UnsupportedEncodingException e) {
							}
						}
						try {
							JSONObject jObj = new JSONObject();
							
							if(addr != null) {
								jObj.put("lat", addr.getLat());
								jObj.put("lng", addr.getLot());
								jObj.put("contact_person", addr.getContactPerson());
								jObj.put("phone", addr.getPhone());
								jObj.put("address", String.format("%s %s%s %s", addr.getCity(), addr.getArea(),addr.getName(),addr.getDoorNum()));
							}
							
							if(dstAddr != null) {
								String dst_city = dstAddr.getCity();
								String dst_area = dstAddr.getArea();
								String dst_name = dstAddr.getName();
								if (dst_city == null)
									dst_city = "";
								if (dst_area == null || "null".equals(dst_area))
									dst_area = "";
								if(dst_name == null )
									dst_name = "";
								jObj.put("dst_city", dst_city);
								jObj.put("dst_street", dst_name);
								jObj.put("dst_house", dstAddr.getDoorNum());
								jObj.put("dst_address", String.format("%s %s%s %s", dst_city,dst_area,dst_name,dstAddr.getDoorNum()));
								jObj.put("dst_communityId", dstAddr.getCommunityId());
								jObj.put("dst_contactPerson", dstAddr.getContactPerson());
								jObj.put("dst_phone", dstAddr.getPhone());
								jObj.put("dst_lat", dstAddr.getLat());
								jObj.put("dst_lot", dstAddr.getLot());
							}
							String message = mRemarkEdit.getText().toString().trim();
							if(!TextUtils.isEmpty(message)) {
								jObj.put("note", message);
							}
							JSONArray jArr = new JSONArray();
							ArrayList<Price> pList = mService.getPrices();
							for(Price price : pList) {
								if(price.isChecked() && price.getQuantity() > 0) {
									JSONObject jObj2 = new JSONObject();
									jObj2.put("item_name", price.getName());
									jObj2.put("item_count", price.getQuantity());
									jObj2.put("item_price", price.getPrice());
									jObj2.put("item_unit", price.getPriceUnit());
									String thirdId = price.getThirdId();
									// Third-party ids that are empty or the literal "null" are
									// left out of the item JSON.
									if(!TextUtils.isEmpty(thirdId) && !"null".equals(thirdId)) {
										jObj2.put("third_id", price.getThirdId());
									}
									jArr.put(jObj2);
								}
							}
							jObj.put("order_item", jArr);
							String dParams = jObj.toString();
							sb.append("&ralnolin_params=").append(URLEncoder.encode(dParams,"UTF-8"));
						} catch (Exception e) {
						}
						String url2 = sb.toString();
						Intent intent2 = new Intent(this,BannerWebviewActivity.class);
						intent2.putExtra("url", url2);
						startActivityForResult(intent2, 101);
					}
				}
				break;
			case R.id.buy_select_coupons:
				CrashHandler.addTouchAction("BuyActivity : buy_select_coupons");
				Intent intent2 = new Intent(this,MyCouponsActivity.class);
				intent2.putExtra("fromActivity", "SelectBuyPaymentActivity");
				// The coupon screen receives the bill before any coupon, plus the priceIds from
				// the last coupon fetch; its answer arrives under request 11092.
				intent2.putExtra("money", totalMoney + fixFee + extraFee);
				intent2.putExtra("serviceId", mService.getId());
				intent2.putExtra("ignoreMinBill", true);
				intent2.putExtra("priceIds", priceIds);
				intent2.putExtra("referer", "create_order");
				startActivityForResult(intent2, 11092);
				break;
			case R.id.buy_explain_layout:
				CrashHandler.addTouchAction("BuyActivity : buy_explain_layout");
				Intent intent3 = new Intent(this, BannerWebviewActivity.class);
				intent3.putExtra("url", "http://www.shop.example/h5/xuzhi.html");
				startActivity(intent3);
				break;
			case R.id.buy_btn_buy:
				CrashHandler.addTouchAction("BuyActivity : buy_btn_buy");
				// Checks run in order and stop at the first failure: address, door number,
				// contact, phone presence and format, extra-fee setup, phone certification,
				// per-item minimum, then shop minimum. Door, contact and phone are read from addr,
				// which the text watchers keep in sync.
				if (TextUtils.isEmpty(mAddress2Edit.getText())) {
					showAlertDialog("请指定收货地址！");
					break;
				}
				if(TextUtils.isEmpty(addr.getDoorNum())) {
					showAlertDialog("请填写具体楼号、门牌号！");
					break;
				}
				if(TextUtils.isEmpty(addr.getContactPerson())) {
					showAlertDialog("请填写联系人！");
					break;
				}
				if (TextUtils.isEmpty(addr.getPhone())) {
					showAlertDialog("请填写手机号！");
					break;
				}else if (!Util.isPhoneNumber(addr.getPhone())){
					showAlertDialog("请填写正确的手机号！");
					break;
				} else if(!TextUtils.isEmpty(mService.getExtraLabel()) && !TextUtils.isEmpty(mService.getExtraUrl())) {
					if(TextUtils.isEmpty(jsonParam)) {
						showAlertDialog(String.format("请设置%s！", mService.getExtraLabel()));
						break;
					}
				}
				if(!mUser.isPhoneCertified()){
					showVerificationDialog();
					break;
				}

				// 最小购买数量
				double tMoney = 0;
				double money = mService.getMinBuyPrice();
				ArrayList<Price> prices = mService.getPrices();
				for(Price price : prices) {
					int minBuyNum = 1;
					try {
						// A minimum that is missing or unparsable counts as 1. Example: minimum 3
						// with quantity 1 reports that 2 more are needed. Items with quantity 0
						// are skipped.
						minBuyNum = Integer.parseInt(price.getMinBuyNum());
					}catch (NumberFormatException e){}
					int sNum = price.getQuantity();
					tMoney += price.getPrice()*price.getQuantity();
					if(sNum > 0 && minBuyNum > sNum) {
						showAlertDialog(price.getName()+"项目"+minBuyNum+"个起购，还需增加"+(minBuyNum-sNum)+"个即可下单");
						return;
					}
				}

				// Both sides are rounded to cents before comparing. Example: minimum 50 and items
				// 45.5 give a shortfall of 4.5.
				money = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				tMoney = new BigDecimal(tMoney).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				if(money > tMoney) {
					double ff = money - tMoney;
					ff = new BigDecimal(ff).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					showAlertDialog("该店铺"+money+"元起购，请添加"+ff+"元商品即可下单");
					return ;
				}
				buyContinue();
				break;
			default:
				break;
		}
	}
	/**
	 * Submits the order with the current totals, coupon, addresses and extra-fee parameters. On
	 * success it adjusts cached stock, saves the address, empties this service from the cart and
	 * routes by mode and payable amount. On failure it only shows the message.
	 */
	private void buyContinue() {
		String message = mRemarkEdit.getText().toString().trim();
		MobclickAgent.onEvent(this, "confirm");
		mProgressDialog.show();

		OrderManager.getInstance(BuyActivity.this).loadOrderSubmitV2(mService.getId(), couponId, mService.getPrices(),
				fixFee,message, "", "", addr, dstAddr, extraFee, jsonParam, new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						JSONObject data = obj.optJSONObject("data");
						Gson gson = new Gson();
						final Order mOrder = gson.fromJson(data.toString(), Order.class);

						// Subtracts the ordered quantities from the matching entries of the cached
						// hot-goods list and flags category stock for refresh.
						ArrayList<Price> prices = ServiceManager.getInstance(BuyActivity.this).getSupermarketHot();
						for (Price price : prices) {
							for (Price temp : mService.getPrices()) {
								if (TextUtils.equals(price.getId(), temp.getId())) {
									price.setStockNum(price.getStockNum() - temp.getQuantity());
								}
							}
						}
						CommunityManager.getInstance(BuyActivity.this).setRefreshCategoryStock(true);

						uploadAddressInfo();
						Intent intent = new Intent();
						final String orderId = mOrder.getOrderId();
						CartManager.getInstance(BuyActivity.this).removeGoods(mService);
						if (mProgressDialog != null)
							mProgressDialog.cancel();
						// Appointment orders go to the finish screen under request 200;
						// onActivityResult then sets result 200 and closes this screen.
						if(isAppointment) {
							intent.setClass(BuyActivity.this, OrderAppointFinishActivity.class);
							intent.putExtra("orderId", orderId);
							startActivityForResult(intent, 200);
						} else {
							// A payable of at least one cent goes to the payment screen, and this
							// activity finishes.
							if(totalMoney-couponsAmount+fixFee+extraFee >= 0.01) {
								intent.setClass(BuyActivity.this, SelectBuyPaymentActivity.class);
								intent.putExtra("totalMoney", (totalMoney + extraFee + fixFee - couponsAmount));
								intent.putExtra("fixFee", fixFee);
								intent.putExtra("percent", percent);
								intent.putExtra("coupon_id", couponId);
								intent.putExtra("isOrderPay", true);
								intent.putExtra("createTime", mOrder.getCreateTime());
								intent.putExtra("myOrderId",orderId);
								intent.putExtra("operationState","BuyInforFragment");
								startActivity(intent);
								finish();
							} else {
								// When the coupon covers the whole bill, a zero wallet payment
								// with the coupon is made before showing the order. Otherwise the
								// order page opens directly.
								if(couponsAmount > 0 && couponsAmount >= totalMoney+fixFee+extraFee ) {
									OrderManager.getInstance(BuyActivity.this).PayForWallet(orderId, couponId, 0.0, null, new MyDownloadListener() {
										@Override
										public void onSuccess(JSONObject obj) {
											toOrderDetailsPage(orderId);
										}
										@Override
										public void onFail(String msg) {
											showAlertDialog(msg);
										}

									});
								} else {
									toOrderDetailsPage(orderId);
								}
							}
						}

					}

					@Override
					public void onFail(String msg) {
						showAlertDialog(msg);
						if (mProgressDialog != null)
							mProgressDialog.cancel();
					}
				});
	}
	/**
	 * Only for dynamically priced services, asks the server for the extra fee using the same
	 * inputs as the order. A missing "bill" keeps the current fee. The refresh does not refetch
	 * coupons, and failures are ignored.
	 */
	private void loadDynamicExtraFee() {
		if(mService.isDynamicPricing()) {
			String message = mRemarkEdit.getText().toString().trim();
			MobclickAgent.onEvent(this, "confirm");

			OrderManager.getInstance(BuyActivity.this).loadOrderDynamicExtraFee(mService.getId(), couponId, mService.getPrices(),
					fixFee,message, "", "", addr, dstAddr, extraFee, jsonParam, new MyDownloadListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							JSONObject data = obj.optJSONObject("data");
							if(data != null) {
								// A missing "bill" keeps the current fee.
								extraFee = data.optDouble("bill", extraFee);
								mService.setExtraFeeName(data.optString("name"));
								refreshExtraLayout();
								refreshTotalMoneyStatus(false);
							}
						}

						@Override
						public void onFail(String msg) {
						}
					});
		}
	}

	/**
	 * Opens the order details with techId, sets result 200 for the caller, and finishes.
	 */
	private void toOrderDetailsPage(String orderId) {
		Intent intent = new Intent();
		intent.setClass(BuyActivity.this, GuestOrderActivity.class);
		intent.putExtra("myOrderId",orderId);
		intent.putExtra("isBuyOrder",true);
		intent.putExtra("techId",techId);
		startActivity(intent);
		setResult(200);
		finish();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Logs the view event with the price id on every resume, not just the first.
		UserManager.getInstance(BuyActivity.this).uploadPostEvent("OrderEdit", "priceId", mPriceId);
	}

	private void showVerificationDialog(){
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("请先验证手机！");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("去验证", new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CrashHandler.addTouchAction("BuyActivity : mDialog_verifyPhone");
				if (checkIsLogin()) {
					Intent intent = new Intent(BuyActivity.this, VerifyPhoneNumActivity.class);
					// The phone passed along is re-read from the user info rather than from the
					// edited field; the result comes back under VERIFY_PHONE.
					intent.putExtra("phoneNum", UserManager.getInstance(BuyActivity.this).getUserInfo(mUser.getUserId()).getPhone());
					startActivityForResult(intent, VERIFY_PHONE);
					mDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Set only from the launching intent; it controls the analytics event on the back button.
	 */
	private boolean purchase_again_back = false;
	/**
	 * 更改小区
	 */
	private void showChangeCityDialog() {
		Intent i = new Intent(this, LocationActivity.class);
		i.putExtra("isFromBuy", true);
		startActivityForResult(i, 102);
	}
	/**
	 * Updates the saved address when it has an id, otherwise adds it as new; both results are
	 * ignored.
	 */
	private void uploadAddressInfo() {
		if(addr != null) {
			if(addr.getUserAddressId() != null) {
				UserManager.getInstance(BuyActivity.this).modifyUserAddress(addr,new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
					}
					@Override
					public void onFail(String msg) {
					}
				});
			} else {
				UserManager.getInstance(BuyActivity.this).appendUserAddress(addr,new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
					}
					@Override
					public void onFail(String msg) {
					}
				});
			}
		}
	}
	/**
	 * Comma-joined ids of the items, written by the last coupon fetch and reused by the coupon
	 * picker.
	 */
	private String priceIds;
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// By Java precedence this matches request 200 with any result, or request 100 with result
		// 200.
		if(requestCode == 200 || requestCode ==100&&resultCode==200) {
			setResult(200);
			finish();
		}else if (requestCode == 102 && resultCode == RESULT_OK) {
			// Copies the chosen community into addr, falling back to the user's nick and phone
			// when those are empty, and to an empty door number. This expects addr to exist
			// already. setInputData then reloads the service, which clears any extra fee before
			// the dynamic fee is fetched.
			Address adr = (Address) data.getSerializableExtra("address");
			if (adr != null) {
				addr.setCommunityId(adr.getCommunityId());
				if (TextUtils.isEmpty(adr.getContactPerson())) {
					addr.setContactPerson(mUser.getNick());
				} else {
					addr.setContactPerson(adr.getContactPerson());
				}
				if (TextUtils.isEmpty(adr.getPhone())) {
					addr.setPhone(mUser.getPhone());
				} else {
					addr.setPhone(adr.getPhone());
				}
				if (TextUtils.isEmpty(adr.getDoorNum())) {
					addr.setDoorNum("");
				} else {
					addr.setDoorNum(adr.getDoorNum());
				}
				addr.setCity(adr.getCity());
				addr.setAddr(adr.getAddr());
				addr.setName(adr.getName());
				addr.setArea(adr.getArea());
				addr.setLat(adr.getLat());
				addr.setLot(adr.getLot());
				addr.setCommunityId(adr.getCommunityId());
				setInputData();
				loadDynamicExtraFee();
			}
		} else if (requestCode == VERIFY_PHONE && resultCode == RESULT_OK) {
			// Only the in-memory user is marked certified, so the next buy tap passes the check.
			mUser.setPhoneCertified(true);
		} else if (requestCode == 11092 && resultCode == RESULT_OK) {
			Coupon coupon = (Coupon) data.getSerializableExtra("coupon");
			// A chosen coupon replaces the current one, and totals are recomputed without a new
			// fetch; result 200 below clears the coupon instead.
			couponsAmount = coupon.getBill();
			couponId = coupon.getId();
			text_coupon.setText(coupon.getName());
			DecimalFormat decimalFormat=new DecimalFormat("####0.00");
			tvCouponMoney.setText(decimalFormat.format(-couponsAmount) + "元");
			tvClickCouponMoney.setText(decimalFormat.format(-couponsAmount) + "元");
			refreshTotalMoneyStatus(false);
		} else if (requestCode == 11092 && resultCode == 200) {
			couponsAmount = 0;
			text_coupon.setText("");
			tvClickCouponMoney.setText("");
			couponId = "";
			tvCouponMoney.setText("0.00元");
			refreshTotalMoneyStatus(false);
		} else if (requestCode == 101 && resultCode == 201) {// 情服务加价
			if(data != null) {
				// The web page's result sets the fee and parameters. Coupons are refetched only
				// when one is already applied, so its validity matches the new bill.
				extraFee = data.getDoubleExtra("extraFee", 0);
				jsonParam = data.getStringExtra("jsonParam");
				refreshExtraLayout();
				refreshTotalMoneyStatus(!TextUtils.isEmpty(couponId));
			}
		}  else if (requestCode == 105 && resultCode == RESULT_OK) {
			if(data != null) {
				dstAddr = (Address) data.getSerializableExtra("address");
				refreshDstAddressLayout();
				loadDynamicExtraFee();
			}
		} else if (requestCode == 333 && resultCode == RESULT_OK) {
			if(data == null) {
				return ;
			}
			boolean saveContactState  = false; // 是否找到了可用的手机号
			Uri uri = data.getData();
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(uri, null, null, null, null);
			// Reads the picked contact's name and id, then scans its numbers. Each number loses a
			// leading +86, spaces and hyphens, e.g. "+86 123-4567" becomes "1234567". The first
			// one Util.isPhoneNumber accepts fills both fields.
			if (cursor.moveToNext()) {
				int nameFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String contactName = cursor.getString(nameFieldColumnIndex);
				String ContactId = cursor.getString(cursor.getColumnIndex("_id"));
				Cursor phone = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
						new String[]{ContactId}, null);
				while (phone.moveToNext()) {
					String usernumber = phone.getString(phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String contactNumber = usernumber;
					if (!TextUtils.isEmpty(usernumber)) {
						if (contactNumber.startsWith("+86")) {
							contactNumber = contactNumber.substring(3);
						}
						contactNumber = contactNumber.replaceAll(" ", "");
						contactNumber = contactNumber.replaceAll("-", "");
					}
					if (Util.isPhoneNumber(contactNumber)) {
						contact.setText(contactName);
						phoneET.setText(contactNumber);
						saveContactState = true;
						break;
					}
				}
				phone.close();
				if (!saveContactState) showAlertDialog("联系电话需为手机号!");
			} else {
				// An empty cursor is reported as a likely missing contacts permission.
				showAlertDialog("请确认是否已设置允许风物读取联系人");
			}
			cursor.close();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result other than request 104 with all permissions granted shows the dialog that
		// leads to the app settings.
		if(requestCode == 104 && hasAllPermissionsGranted(grantResults)) {
			Intent intent = new Intent(
					Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 333);
		} else {
			showMissingPermissionDialog();
		}
	}
	/**
	 * An empty result array means the request was interrupted, so it counts as not granted.
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	private void showMissingPermissionDialog() {
		final MyAlertDialog pBuilder = new MyAlertDialog(this);
		pBuilder.setTitle("您未开启读取联系人权限");
		pBuilder.setMessage("点击“去开启” -> 权限 -> 允许读取联系人即可选择");
		pBuilder.setNegativeButton("以后再说", new OnClickListener() {
			@Override
			public void onClick(View v) {
				pBuilder.dismiss();
			}
		});
		pBuilder.setPositiveButton("去开启", new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAppSettings();
				pBuilder.dismiss();
			}
		});
	}
	// 启动应用的设置
	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	private void showAlertDialog(String msg) {
		showAlertDialog(msg, null);
	}
	/**
	 * Builds the shared confirm dialog with a fixed title, the given message and a positive button
	 * that runs the listener, or nothing when it is null.
	 */
	private void showAlertDialog(String msg, OnClickListener listener) {
		MyConfirmDialog mConfirmDialog = new MyConfirmDialog(this);
		mConfirmDialog.setPositiveButton(null);
		mConfirmDialog.setTitle("还有点问题");
		mConfirmDialog.setPositiveButton("我知道了", listener);
		mConfirmDialog.setMessage(msg);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("mService", mService);
		outState.putSerializable("again_order", mAgainOrder);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Rejects emoji by restoring the last accepted text. Text longer than 400 by Util.length is
	 * reverted and the cursor moved to its end. The setText call re-enters this watcher with the
	 * restored text, which then passes.
	 */
	private class MyTextWatcher implements TextWatcher {
		private String tmp = "";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if(!TextUtils.isEmpty(s)) {
				String str = s.toString();
				if(Util.containsEmoji(str)) {
					mRemarkEdit.setText(tmp);
					MyToast.showToast(BuyActivity.this, "不支持此表情输入");
				} else {
					int len = Util.length(s.toString());
					if (len > 400) {
						str = tmp;
						mRemarkEdit.setText(str);
						mRemarkEdit.setSelection(str.length());
						return;
					}
					tmp = str;

				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Keeps the last accepted door number, shows its label only when non-empty, and writes it into
	 * addr, so the buy check reads what is on screen.
	 */
	private class MyAddressTextWatcherReal implements TextWatcher {
		private String tmp;

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
			if (!TextUtils.isEmpty(arg0)) {
				String str = arg0.toString();
				if (Util.containsEmoji(str)) {
					mAddress2EditReal.setText(tmp);
					MyToast.showToast(BuyActivity.this, "不支持此表情输入");
				} else {
					tmp = mAddress2EditReal.getText().toString();
					tvSM2.setVisibility(View.VISIBLE);
				}
			} else {
				tmp = "";
				tvSM2.setVisibility(View.GONE);
			}
			if(addr != null) addr.setDoorNum(tmp);
		}
	}
	/**
	 * Same pattern for the contact name: emoji reverts the text, the label and icon alignment
	 * follow emptiness, and the value is copied into addr.
	 */
	private class MyAddressContactTextWatcher implements TextWatcher {
		private String tmp;

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
			if (!TextUtils.isEmpty(arg0)) {
				String str = arg0.toString();
				if (Util.containsEmoji(str)) {
					contact.setText(tmp);
					MyToast.showToast(BuyActivity.this, "不支持此表情输入");
				} else {
					tmp = contact.getText().toString();
					tvSM3.setVisibility(View.VISIBLE);
					((LinearLayout.LayoutParams) ivSM3.getLayoutParams()).gravity = Gravity.BOTTOM;
				}
			} else {
				tmp = "";
				tvSM3.setVisibility(View.GONE);
				((LinearLayout.LayoutParams) ivSM3.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
			}
			if(addr != null) addr.setContactPerson(tmp);
		}
	}
	/**
	 * Same pattern for the phone field; the value copied into addr is what the buy handler
	 * validates.
	 */
	private class MyPhoneContactTextWatcher implements TextWatcher {
		private String tmp;

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
			if (!TextUtils.isEmpty(arg0)) {
				String str = arg0.toString();
				if (Util.containsEmoji(str)) {
					phoneET.setText(tmp);
					MyToast.showToast(BuyActivity.this, "不支持此表情输入");
				} else {
					tmp = phoneET.getText().toString();
					tvSM4.setVisibility(View.VISIBLE);
					((LinearLayout.LayoutParams) ivSM4.getLayoutParams()).gravity = Gravity.BOTTOM;
				}
			} else {
				tmp = "";
				tvSM4.setVisibility(View.GONE);
				((LinearLayout.LayoutParams) ivSM4.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
			}
			if(addr != null) addr.setPhone(tmp);
		}
	}

	private class MySubItemAppendClickListener implements OnClickListener {
		private TextView tvNum;
		private Price price;

		public MySubItemAppendClickListener(ImageView iv, TextView tv,
											Price price) {
			tvNum = tv;
			this.price = price;
		}

		/**
		 * Raises the quantity. From 0 it jumps to the item minimum, e.g. minimum 3 gives 0 → 3 →
		 * 4; otherwise it adds 1. An unparsable minimum counts as 1.
		 */
		@Override
		public void onClick(View v) {
			CrashHandler.addTouchAction("BuyActivity : MySubItemAppend");
			int i = price.getQuantity();
			int minBuyNum = 1;
			try {
				minBuyNum = Integer.parseInt(price.getMinBuyNum());
			}catch (NumberFormatException e){
				e.printStackTrace();
			}

			if(i == 0&&i<minBuyNum){
				i = minBuyNum;
			}else {
				i++;
			}
			// Services in category "200" check the purchase limit and stock, where 0 means
			// unchecked, then update the goods count. Other services check only a positive limit
			// and update the whole service in the cart. The cart is left alone for again-orders.
			if(TextUtils.equals(mService.getCategoryId(),"200")) {
				if(price.getLimitNum() != 0 && i > price.getLimitNum()) {
					showAlertDialog(String.format("此商品仅限购%d件", price.getLimitNum()));
					return ;
				}
				if(price.getStockNum() != 0 && i > price.getStockNum()) {
					showAlertDialog("库存只有这么多了~");
					return ;
				}
				price.setQuantity(i);
				if(mAgainOrder == null)
					CartManager.getInstance(BuyActivity.this).refreshGoodsCount(mService.getId(),price);
			} else {
				if (price.getLimitNum() > 0 && i > price.getLimitNum()) {
					MyConfirmDialog mConfirmDialog = new MyConfirmDialog(BuyActivity.this);
					mConfirmDialog.setTitle(String.format("该项目每单限购%d份", price.getLimitNum()));
					mConfirmDialog.setMessage("如需购买更多，请分成多次下单");
					mConfirmDialog.setPositiveButton("我知道了", null);
					return;
				}
				price.setQuantity(i);
				if(mAgainOrder == null )
					CartManager.getInstance(BuyActivity.this).refreshServicePriceCount(mService);
			}
			tvNum.setText(String.valueOf(i));
			// The coupon is dropped before the refresh because it refetches coupons for the new
			// amount.
			couponsAmount = 0;
			MyAnimationUtils.startScaleAnimation(tvNum);

			refreshTotalMoneyStatus(true);
		}
	}

	private class MySubItemReduceClickListener implements OnClickListener {
		private TextView tvItemNum;
		private Price price;

		public MySubItemReduceClickListener(TextView tvItemNum, Price price) {
			this.price = price;
			this.tvItemNum = tvItemNum;
		}

		@Override
		public void onClick(View v) {
			// Ignores rapid repeat taps, then counts items with a positive quantity, stopping at 2
			// since only "one or more than one" matters.
			if(Util.isFastDoubleClick()) {
				return;
			}
			CrashHandler.addTouchAction("BuyActivity : MySubItemReduce");
			int i = 0;
			for (Price item : items) {
				if(item.getQuantity() > 0) {
					i++;
					if(i > 1) {
						break;
					}
				}
			}
			int count = price.getQuantity();
			int minBuyNum = 1;
			try {
				minBuyNum = Integer.parseInt(price.getMinBuyNum());
			}catch (NumberFormatException e){
			}
			// The last remaining item cannot drop below its minimum or below 1, so the order
			// always keeps one item.
			if(i== 1 && (count == minBuyNum || count == 1)) {
				MyConfirmDialog mConfirmDialog = new MyConfirmDialog(BuyActivity.this);
				mConfirmDialog.setTitleAndMsg("商品删除失败", "订单中至少要有一种商品");
				mConfirmDialog.setPositiveButton(null);
				return ;
			}
			// At the minimum, a tap deletes the item after confirmation instead of going below the
			// minimum.
			if (count == minBuyNum) {
				final MyAlertDialog mAlertDialog = new MyAlertDialog(BuyActivity.this);
				mAlertDialog.setTitle("您确定删除商品吗？");
				mAlertDialog.setNegativeButton("取消", null);
				mAlertDialog.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CrashHandler.addTouchAction("BuyActivity : mAlertDialog_ok");
						couponsAmount = 0;
						price.setQuantity(0);
						if(mAgainOrder == null) {
							if (TextUtils.equals(mService.getCategoryId(), "200")) {
								CartManager.getInstance(BuyActivity.this).refreshGoodsCount(mService.getId(), price);
							} else {
								CartManager.getInstance(BuyActivity.this).refreshServicePriceCount(mService);
							}
						}
						// Removes the row and the list entry at the same index, which relies on
						// the rows being laid out in items order.
						for (int i = 0; i < items.size(); i++) {
							if(TextUtils.equals(price.getId(), items.get(i).getId())) {
								itemLayout.removeViewAt(i);
								items.remove(i);
								break;
							}
						}
						refreshTotalMoneyStatus(true);
						mAlertDialog.dismiss();
					}
				});
				mAlertDialog.show();
				return;
			}
			// An ordinary decrement drops the coupon and refetches, as the append listener does.
			couponsAmount = 0;
			price.setQuantity(--count);
			if(mAgainOrder == null) {
				if(TextUtils.equals(mService.getCategoryId(),"200")) {
					CartManager.getInstance(BuyActivity.this).refreshGoodsCount(mService.getId(),price);
				} else {
					CartManager.getInstance(BuyActivity.this).refreshServicePriceCount(mService);
				}
			}
			tvItemNum.setText(String.valueOf(count));

			refreshTotalMoneyStatus(true);
		}
	}

	@Override
	protected String currentActivityName() {
		return null;
	}

}
