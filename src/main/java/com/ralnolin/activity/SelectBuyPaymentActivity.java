/*
 * Lets the user pay for an order by WeChat, Alipay or wallet balance, then closes once payment is
 * confirmed. onCreate reads the order from the launch intent or saved state, preselects a payment
 * method, starts a 15-minute countdown, registers a receiver and requests the wallet balance. Most
 * results arrive as broadcasts handled by MyBroadcastReceiver rather than as return values.
 * Pressing pay sends a prepay request; its broadcast launches the external payment, a second
 * broadcast reports the outcome, and a paid order then asks for a first-order coupon URL whose
 * broadcast picks the next screen. One progress dialog spans these steps and is cancelled on their
 * end branches.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.alipay.MyAlipay;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ALIPrepay;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WXPrepay;
import com.ralnolin.bean.WXResult;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.fengwu.wxapi.WXpayment;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SelectBuyPaymentActivity extends MyBaseActivity {

	/**
	 * Action string other components can broadcast to cancel this screen's progress dialog; it is
	 * added to the receiver's filter in onCreate.
	 */
	public static final String DIALOG_CANCEL = "SELECTBUYPAYMENTACTIVITY_CANCEL_DIALOG";
	
	/**
	 * Compared with fromActivityStr (the "operationState" extra) when the user confirms leaving,
	 * to decide whether the splash and change_activity broadcast are sent.
	 */
	public static final String BACK_BUY = "BuyInforFragment";
	private String orderId, appendOrderId;
	/**
	 * money_wallet stays 0 until the wallet-info broadcast arrives, so before then the wallet
	 * balance check only passes when totalMoney is 0 or less.
	 */
	private double totalMoney, money_wallet = 0;
	private TextView real_pay , txt_wallet;
	private TextView tvSurplusTime;
	private String couponId = "";
	private View btnRecharge;
	private TextView tvRecharge;
	private MyProgressBarDialog dialog;
	/**
	 * Order creation time in epoch milliseconds; -1 when not supplied, which leaves the countdown
	 * hidden.
	 */
	private long createTime;
	/**
	 * True when paying a freshly placed order: back is intercepted with a confirmation, and
	 * success goes through the first-order coupon check instead of a plain delayed finish.
	 */
	private boolean isOrderPay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh launch reads everything from the intent extras; a recreated activity reads the
		// saved bundle.
		if (savedInstanceState == null) {
			Intent intent = this.getIntent();
			orderId = intent.getStringExtra("myOrderId");
			appendOrderId = intent.getStringExtra("appendOrderId");
			totalMoney = intent.getDoubleExtra("totalMoney", 0.00);
			createTime = intent.getLongExtra("createTime", -1);
			couponId = intent.getStringExtra("coupon_id");
			isOrderPay = intent.getBooleanExtra("isOrderPay", false);
			fromActivityStr = intent.getStringExtra("operationState");
		} else {
			orderId = savedInstanceState.getString("myOrderId");
			appendOrderId = savedInstanceState.getString("appendOrderId");
			totalMoney = savedInstanceState.getDouble("totalMoney", 0.00);
			createTime = savedInstanceState.getLong("createTime", -1);
			couponId = savedInstanceState.getString("coupon_id");
			isOrderPay = savedInstanceState.getBoolean("isOrderPay",false);
			fromActivityStr = savedInstanceState.getString("operationState");
			// A recreated screen does not resume the payment flow; it schedules itself to finish
			// with result 200 after one second.
			selectFinsh();
		}

		setContentView(R.layout.activity_select_buy_payment);
		
		tvSurplusTime = (TextView) findViewById(R.id.payment_tv_surplus_time);
		txt_wallet = (TextView) findViewById(R.id.but_price_text_wallet);

		real_pay = (TextView) findViewById(R.id.select_real_pay);
		tvRecharge = (TextView) findViewById(R.id.payment_wallet_tv_recharge);
		btnRecharge = findViewById(R.id.payment_wallet_btn_recharge);
		btnRecharge.setOnClickListener(this);

		
		// The amount is rounded to two decimals by ArithTool.round before display, so the shown
		// price and the amounts sent to OrderManager agree; 38.5 is then shown as "¥38.50".
		totalMoney = ArithTool.round(totalMoney, 2);
		moneyFormat = new DecimalFormat("####0.00");
		String format = moneyFormat.format(totalMoney);
		real_pay.setText(String.format("¥%s", format));

		btnPay = (Button) findViewById(R.id.payment_btn_ok);
		radioWallet = (ImageView) findViewById(R.id.payment_wallet_radio);
		radio1 = (ImageView) findViewById(R.id.payment_radio1);
		radio2 = (ImageView) findViewById(R.id.payment_radio2);
		btnPay.setOnClickListener(this);

		findViewById(R.id.layout_pay_ali).setOnClickListener(this);
		findViewById(R.id.layout_pay_wx).setOnClickListener(this);
		findViewById(R.id.buy_price_layout_wallet).setOnClickListener(this);
		startRunSurplusTime();
		// Preselects the last saved method: 2 picks Alipay (radio2), 4 picks the wallet, any other
		// value picks WeChat (radio1). Success paths save 1 for WeChat, 2 for Alipay, 3 after a
		// polled order check and 4 for the wallet.
		int payment=DB.getPayment(this);
		// Orders above 3000 always start on Alipay, whatever was saved.
		if(this.totalMoney > 3000){
			
			payment = 2;
		}
		if (payment == 2) {
			this.setSelected(radio2);
		} else if (payment == 4) {
			this.setSelected(radioWallet);
		}else{
			this.setSelected(radio1);
		}
		
		// Each action below matches a branch in MyBroadcastReceiver.onReceive; without registering
		// them no prepay, payment result, wallet balance or coupon URL would reach this screen.
		mReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT");

		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_LOAD_COUPON_URL");
		intentFilter.addAction(DIALOG_CANCEL);
		registerAppReceiver(mReceiver, intentFilter);
		
		// The dialog is not auto-dismissed, so every result path must cancel it explicitly; the
		// user can still cancel it with back.
		dialog = new MyProgressBarDialog(this);
		dialog.setAutoDismiss(false);
		dialog.setCancelable(true);
		dialog.show();
		
		// Its answer comes back as the ACTION_USER_WALLET_INFO broadcast, which fills the balance
		// and may change the preselected method.
		UserManager.getInstance(this).loadUserWalletInfo();
	}
	
	/**
	 * Only runs when a creation time was supplied; removing pending message 0 first keeps a second
	 * call from starting a second one-second tick loop.
	 */
	private void startRunSurplusTime() {
		if (createTime >= 0) {
			tvSurplusTime.setVisibility(View.VISIBLE);
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Orders can be paid for 15 minutes after creation: 15 * 60 * 1000 = 900000 ms.
	 */
	private final long surplusTime = 15 * 60 * 1000;
	/**
	 * sdf shows minutes and seconds for the long phase, sdf1 only seconds for the final minute.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("mm分ss秒");
	SimpleDateFormat sdf1 = new SimpleDateFormat("ss秒");
	/**
	 * Ticks once a second on message 0, reposting itself until the remaining time drops below one
	 * second or the clock check fails.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long time = System.currentTimeMillis();
			// Remaining time: with createTime ten minutes ago, 900000 - 600000 = 300000 ms, shown
			// by sdf as "05分00秒".
			long longExtra = createTime + surplusTime - time;
			// A creation time more than a second in the future means the device clock is behind
			// the server's, so a clock warning is shown and no countdown runs.
			if (createTime - time > 1000) {
				tvSurplusTime.setText("请检查系统时间是否正确");
			} else if (longExtra > 60 * 1000) {
				Date date = new Date(longExtra);
				tvSurplusTime.setText(String.format("确认支付剩余时间：%s", sdf.format(date)));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else if (longExtra >= 1000) {
				Date date = new Date(longExtra);
				tvSurplusTime.setText(String.format("确认支付剩余时间：%s", sdf1.format(date)));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				tvSurplusTime.setText("由于超时未支付，如遇库存不足请重新下单");
			}
		}
	};

	/**
	 * Leaving an order that can no longer be paid (expired, or created "in the future" by the
	 * device clock) needs no confirmation; otherwise a confirm dialog is prepared explaining the
	 * order stays payable from the order list for 15 minutes.
	 */
	private void backPayment() {
		if (createTime > 0) {
			long time = System.currentTimeMillis();
			long longExtra = createTime + surplusTime - time;
			// Example: created 16 minutes ago gives 900000 - 960000 = -60000, so the screen closes
			// at once.
			if (longExtra <= 0 || createTime > time) {
				finish();
				return;
			}
		}
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("确定暂时不支付了吗？");
		mDialog.setMessage("下单15分钟内还可以从订单列表继续支付，过期订单将自动取消哦~");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler.addTouchAction("SelectBuyPaymentActivity : backPayment");
				// When reached from the buy flow, the splash is opened and a change_activity
				// broadcast with id 2 is sent before closing.
				if (TextUtils.equals(fromActivityStr, BACK_BUY)) {
					openSplash();
					Intent intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
					intent.putExtra("changeActivityId", 2);
					sendBroadcast(intent);
				}
				finish();
				mDialog.dismiss();
			}
		});
	};

	private ImageView radio1;
	private ImageView radio2;
	private ImageView radioWallet;
	private Button btnPay;

	private DecimalFormat moneyFormat;

	private MyBroadcastReceiver mReceiver;

	private String fromActivityStr;

	/**
	 * Retry counter for loadUserPayState; reset to 0 on success and after the last failed attempt.
	 */
	private short loadPayStateCount;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of an order payment is intercepted; key repeats and other
		// payment modes fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isOrderPay) {
				backPayment();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.payment_btn_back:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : payment_btn_back");
			if (isOrderPay) {
				backPayment();
			} else {
				finish();
			}
			break;
		case R.id.layout_pay_wx:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : layout_pay_wx");
			setSelected(radio1);
			break;
		case R.id.layout_pay_ali:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : layout_pay_ali");
			setSelected(radio2);
			break;
		case R.id.buy_price_layout_wallet:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : buy_price_layout_wallet");
			setSelected(radioWallet);
			break;
		// Request code 1030 lets onActivityResult reload the wallet balance after a recharge.
		case R.id.payment_wallet_btn_recharge:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : payment_wallet_btn_recharge");
			Intent intent = new Intent();
			intent.setClass(this, MeWalletActivity.class);
			startActivityForResult(intent, 1030);
			break;
		case R.id.payment_btn_ok:
			CrashHandler.addTouchAction("SelectBuyPaymentActivity : payment_btn_ok");
			// Exactly one radio is selected at a time (see setSelected), so this chain picks one
			// method: radio1 is WeChat, radioWallet the wallet, radio2 Alipay.
			if (radio1.isSelected()) {
				// WeChat payment needs the app installed; otherwise only a toast is shown and no
				// request is sent.
				if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
					dialog.show();
					// The prepay answer arrives later as ACTION_ODRDER_PAYMENT_WX_LOAD_OVER; the
					// dialog stays up until a result branch cancels it.
					OrderManager.getInstance(this).LoadWXPrepay(orderId,0.0,couponId,totalMoney,appendOrderId);
					MobclickAgent.onEvent(this, "pay");
				} else {
					MyToast.showToast(this, "请先安装微信");
				}
			} else if (radioWallet.isSelected()) {
				// Balance check: wallet 50.00 against a 38.50 order gives 11.5, so the wallet
				// payment goes ahead; wallet 20.00 gives -18.5 and the insufficient-balance dialog
				// is built instead.
				double money_final = ArithTool
						.round(money_wallet - totalMoney, 2);
				if (money_final >= 0) {
					dialog.show();
					MobclickAgent.onEvent(this, "pay");
					// Wallet payment completes in this callback, not by broadcast; success saves
					// method 4 for next time.
					OrderManager.getInstance(this).PayForWallet(orderId, couponId, totalMoney, appendOrderId, new MyDownloadListener() {
						
						@Override
						public void onSuccess(JSONObject obj) {
							if (dialog != null) {
								dialog.cancel();
							}
							MyToast.showToast(SelectBuyPaymentActivity.this, "支付成功");
							DB.savePayment(SelectBuyPaymentActivity.this, 4);
							if (isOrderPay) {
								checkIsFirstOrder();
							} else {
								delayedFinish();
							}
						}
						
						@Override
						public void onFail(String msg) {
							MyToast.showToast(SelectBuyPaymentActivity.this, msg);
							if (dialog != null) {
								dialog.cancel();
							}
						}
					});
				} else {
					MyConfirmDialog mDialog = new MyConfirmDialog(this);
					mDialog.setTitle("钱包余额不足");
					mDialog.setMessage("请先充值再支付或选择其他支付方式");
					mDialog.setPositiveButton("确定", null);
				}
			} else if (radio2.isSelected()) {
				MobclickAgent.onEvent(this, "pay");
				OrderManager.getInstance(this).LoadALIPrepay(orderId,0.0,couponId,totalMoney,appendOrderId);
				dialog.show();
			}
			break;
		}
	};

	/**
	 * Clears all three radios before selecting one, keeping them mutually exclusive; the pay
	 * button reads "立即支付" for the wallet and "去支付" for the external apps.
	 */
	private void setSelected(View view) {
		radio1.setSelected(false);
		radio2.setSelected(false);
		radioWallet.setSelected(false);
		view.setSelected(true);
		if (radioWallet.isSelected()) {
			btnPay.setText("立即支付");
		}else {
			btnPay.setText("去支付");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the order-complete screen; its result 200 is passed on to this screen's caller.
		if (requestCode == 101 && resultCode == 200) {
			setResult(200);
			this.finish();
		} else if (requestCode == 12345) {
			// 从活动页面返回后关闭
			selectFinsh();
		} else if (requestCode == 1030 && resultCode == RESULT_OK) {
			UserManager.getInstance(this).loadUserWalletInfo();
		} else if (requestCode == 102) {
			loadUserPayState();
		}
	}

	/**
	 * Asks the server for the order details to learn whether it was paid; needs a non-empty
	 * orderId and a screen that is not finishing.
	 */
	private void loadUserPayState() {
		if (!TextUtils.isEmpty(orderId) && !isFinishing()) {
			dialog.show();
			OrderManager.getInstance(this).loadOrderDetails(orderId, new MyDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					if (dialog != null) {
						dialog.cancel();
					}
					loadPayStateCount = 0;
					JSONObject jsonObject = obj.optJSONObject("data");
					if (jsonObject != null) {
						String id2 = jsonObject.optString("statusId");
						int parseInt = Integer.parseInt(id2);
						// Status 0 or 1 counts as paid and saves method 3; any other status, or a
						// missing data object, is reported as failure.
						switch (parseInt) {
						case 0:
						case 1:
							DB.savePayment(SelectBuyPaymentActivity.this, 3);
							MyToast.showToast(SelectBuyPaymentActivity.this, "支付成功");
							if (isOrderPay) {
								checkIsFirstOrder();
							} else {
								delayedFinish();
							}
							break;

						default:
							MyToast.showToast(SelectBuyPaymentActivity.this, "支付失败");
							break;
						}
					} else {
						MyToast.showToast(SelectBuyPaymentActivity.this, "支付失败");
					}
				}
				
				@Override
				public void onFail(String msg) {
					// A failed lookup is retried up to three more times one second apart, so four
					// attempts in all before the server message is shown.
					if (loadPayStateCount < 3) {
						loadPayStateCount++;
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loadUserPayState();
							}
						}, 1000);
					}else {
						loadPayStateCount = 0;
						if (dialog != null) {
							dialog.cancel();
						}
						MyToast.showToast(SelectBuyPaymentActivity.this, msg);
					}
				}
			});
		}
	}

	/**
	 * Opens the order-complete screen for this order, then finishes at once with result 200; the
	 * result for request 101 is therefore not handled by this instance.
	 */
	private void startOrderFinishPage() {
		Intent intent = new Intent(this, OperationCompleteActivity.class);
		intent.putExtra("myOrderId", orderId);
		intent.putExtra("operationState", "orderInfo");
		startActivityForResult(intent, 101);
		setResult(200);
		this.finish();
	}

	private void delayedFinish() {
		delayedFinish(1000);
	}

	/**
	 * Non-positive delays are replaced by one second; after the delay the screen finishes with
	 * result 200.
	 */
	private void delayedFinish(int time) {
		if (time <= 0) {
			time = 1000;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(200);
				finish();
			}
		}, time);
	}

	/**
	 * The answer arrives as ACTION_USER_LOAD_COUPON_URL, whose branch decides between the coupon
	 * web page and the order-complete screen.
	 */
	private void checkIsFirstOrder() {
		UserManager.getInstance(this).loadCouponURL("firstOrder");
	}

	/**
	 * Finishes with result 200 after one second; used after a state restore and when the coupon
	 * web page returns.
	 */
	private void selectFinsh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(200);
				finish();
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		// Cancels the progress dialog each time the screen comes to the foreground, for example
		// when the payment app hands control back; this also runs right after the show() in
		// onCreate.
		dialog.cancel();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadRechargeInfo();
	}

	/**
	 * Runs on every onStart; an empty promotion text hides both the recharge label and button.
	 */
	private void loadRechargeInfo() {
		UserManager.getInstance(this).loadUserRechargePromotion(new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				String text = obj.optString("data");
				if (TextUtils.isEmpty(text)) {
					tvRecharge.setVisibility(View.GONE);
					btnRecharge.setVisibility(View.GONE);
				} else {
					tvRecharge.setText(text);
					tvRecharge.setVisibility(View.VISIBLE);
					btnRecharge.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(SelectBuyPaymentActivity.this, msg);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved keys match those read in onCreate's restore branch.
		outState.putSerializable("myOrderId", orderId);
		outState.putString("appendOrderId", appendOrderId);
		outState.putDouble("totalMoney", totalMoney);
		outState.putString("coupon_id", couponId);
		outState.putString("operationState", fromActivityStr);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Removing message 0 stops the countdown from touching the views after the activity is
		// gone.
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		if (mHandler != null) {
			mHandler.removeMessages(0);
		}
		super.onDestroy();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action reports success in the boolean "status" extra; false branches show the
			// "msg" extra and cancel the dialog.
			boolean status = intent.getBooleanExtra("status", false);
			if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER"
					.equals(action)) {
				if (status) {
					// A successful WeChat prepay hands the order to the WeChat client; the outcome
					// comes back later as ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT.
					WXPrepay wxPrepay = (WXPrepay) intent.getSerializableExtra("WXPrepay");
					
					WXpayment.getInstance(context).pay(wxPrepay);
					
				} else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);
					dialog.cancel();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT"
					.equals(action)) {
				if (status) {
					WXResult wxResult = (WXResult) intent.getSerializableExtra("WXResult");
					boolean paid = wxResult.getPaid();
					if (paid) {
						MyToast.showToast(context, "支付成功");
						DB.savePayment(context, 1);
						if (isOrderPay) {
							checkIsFirstOrder();
						} else {
							delayedFinish();
						}
					} else {
						// An empty or null message from the result falls back to a generic failure
						// toast.
						if (!"".equals(wxResult.getMsg()) && wxResult.getMsg() != null)
							MyToast.showToast(context, wxResult.getMsg());
						else
							MyToast.showToast(context, "支付失败");
						dialog.cancel();
					}
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER"
					.equals(action)) {
				if (status) {
					ALIPrepay data = (ALIPrepay) intent
							.getSerializableExtra("ALIPrepay");

					// Constructing MyAlipay with the prepay data and order id is what starts the
					// Alipay payment; the outcome returns as
					// ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT.
					new MyAlipay(context, data, orderId);

				} else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);
					dialog.cancel();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT"
					.equals(action)) {
				if (status) {
					// The Alipay outcome uses the WXResult type under the "ALIResult" extra.
					WXResult aliResult = (WXResult) intent
							.getSerializableExtra("ALIResult");
					
					boolean paid = aliResult.getPaid();
					if (dialog != null) {
						dialog.cancel();
					}
					if (paid) {
						MyToast.showToast(context, "支付成功");
						DB.savePayment(context, 2);
						if (isOrderPay) {
							checkIsFirstOrder();
						} else {
							delayedFinish();
						}
					} else {
						MyToast.showToast(context, aliResult.getMsg());
					}
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO".equals(action)) {
				if (status) {
					// The balance is rounded through a two-decimal string, so 12.5 becomes "12.50"
					// and parses back as 12.5.
					double temp = intent.getDoubleExtra("money", 0.0);
					money_wallet = Double.parseDouble(moneyFormat
							.format(temp));
					txt_wallet.setText(String.format("钱包余额: ¥%s", moneyFormat
							.format(money_wallet)));

					double money_final = ArithTool.round(money_wallet
							- totalMoney, 2);

					// A covering balance switches to the wallet; otherwise Alipay is chosen for
					// orders above 3000 or when Alipay was last used, else WeChat.
					if (money_final >= 0) {// 充足
						setSelected(radioWallet);
					} else if (totalMoney > 3000 || DB.getPayment(context) == 2) {// 不足
						setSelected(radio2);
					} else {// 不足
						setSelected(radio1);
					}
					dialog.cancel();
				} else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);
					dialog.cancel();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_LOAD_COUPON_URL".equals(action)) {
				// The coupon check is the last step after a successful order payment, so the
				// dialog is cancelled before routing.
				dialog.cancel();
				
				if (status) {
					boolean apply = intent.getBooleanExtra("apply", false);
					// With a coupon to apply, the web page gets the success URL plus "?userId=…"
					// when a user is logged in, along with the share fields and order id; its
					// return (12345) finishes this screen.
					if (apply) {
						String strLogin = "";
						User user = UserManager.getInstance(
								SelectBuyPaymentActivity.this).getUser();
						if (user != null) {
							strLogin = "?userId=" + user.getUserId();
						}
						Intent i = new Intent(SelectBuyPaymentActivity.this,
								BannerWebviewActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("url", intent.getStringExtra("sucessUrl")
								+ strLogin);
						i.putExtra("shareUrl", intent.getStringExtra("shareUrl"));
						i.putExtra("shareIcon", intent.getStringExtra("shareIcon"));
						i.putExtra("shareContent", intent.getStringExtra("shareContent"));
						i.putExtra("shareTitle", intent.getStringExtra("shareTitle"));
						i.putExtra("orderId", orderId);
						startActivityForResult(i, 12345);
					} else {
						// No coupon, or a failed lookup, goes straight to the order-complete
						// screen.
						startOrderFinishPage();
					}
				} else {
					startOrderFinishPage();
				}
			} else if (DIALOG_CANCEL.equals(action)) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		}
	}

	/**
	 * Returns the simple class name, "SelectBuyPaymentActivity", to the base activity.
	 */
	@Override
	protected String currentActivityName() {
		return SelectBuyPaymentActivity.class.getSimpleName();
	}
}
