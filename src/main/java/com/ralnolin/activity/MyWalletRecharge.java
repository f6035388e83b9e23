/*
 * Lets the user enter an amount, choose WeChat or Alipay, and start a wallet top-up. Tapping the
 * recharge button validates the amount and the login, then asks OrderManager for a prepay order.
 * The answer arrives as a broadcast, which the inner receiver passes to the matching payment
 * wrapper. A later ACTION_ODRDER_PAYMENT broadcast closes the screen with result code 200 after a
 * one-second delay.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnolin.alipay.MyAlipay;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ALIPrepay;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WXPrepay;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.fengwu.wxapi.WXpayment;
import com.ralnolin.view.MyMoneyTextWatcher;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class MyWalletRecharge extends MyBaseActivity {

	private EditText sumMoney;
	private User mUser;
	private MyBroadcastReceiver mReceiver;
	/**
	 * Set to WX_PAY in onCreate and switched by the two payment rows.
	 */
	private MeWalletActivity.PayMode payMode;
	private MyProgressBarDialog dialog;
	private ImageView radio1;
	private ImageView radio2;
	/**
	 * Taken from the launching intent and passed unchanged to both recharge requests.
	 */
	private String referer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_recharge);
		
		referer = getIntent().getStringExtra("referer");
		dialog = new MyProgressBarDialog(this);
		dialog.setCancelable(true);

		payMode = MeWalletActivity.PayMode.WX_PAY;
		
		findViewById(R.id.wallet_btn_recharge_recharge).setOnClickListener(this);
		findViewById(R.id.wallet_btn_recharge).setOnClickListener(this);
		findViewById(R.id.layout_pay_wx_rechge).setOnClickListener(this);
		findViewById(R.id.layout_pay_ali_rechge).setOnClickListener(this);
		
		radio1 = (ImageView) findViewById(R.id.payment_radio1);
		radio2 = (ImageView) findViewById(R.id.payment_radio2);

		radio1.setOnClickListener(this);
		radio2.setOnClickListener(this);
		
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_RECHARGE");
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_RECHARGE");
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT");

		
		// The receiver stays registered until onDestroy.
		registerAppReceiver(mReceiver, filter);

		//		限制充值金额格式
		sumMoney= (EditText) findViewById(R.id.wallet_text_money_sum);
		sumMoney.addTextChangedListener(new MyMoneyTextWatcher(this, sumMoney));

	}
	
	@Override
	protected void onResume() {
		// When there is no user in memory, a local login is tried and its callback fills mUser
		// later. A recharge tap before that callback sees null and is asked to log in, and a
		// failed local login leaves mUser null.
		mUser = UserManager.getInstance(this).getUser();
		if (mUser == null) {
			UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {

				@Override
				public void onSuccess(User user) {
					mUser = user;
				}

				@Override
				public void onFail(String msg) {
				}
			});
		}
		super.onResume();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.wallet_btn_recharge:
			CrashHandler.addTouchAction("MyWalletRecharge : wallet_btn_recharge");
			finish();
			break;
		case R.id.layout_pay_ali_rechge:
			CrashHandler.addTouchAction("MyWalletRecharge : layout_pay_ali_rechge");
			// Only the two radio images' selected state and payMode change here. The radio images
			// are also click targets, but they have no case of their own and fall to default.
			radio1.setSelected(false);
			radio2.setSelected(true);
			payMode = MeWalletActivity.PayMode.ALI_PAY;
			break;
		case R.id.layout_pay_wx_rechge:
			CrashHandler.addTouchAction("MyWalletRecharge : layout_pay_wx_rechge");
			radio1.setSelected(true);
			radio2.setSelected(false);
			payMode = MeWalletActivity.PayMode.WX_PAY;
			break;
		case R.id.wallet_btn_recharge_recharge:
			CrashHandler.addTouchAction("MyWalletRecharge : wallet_btn_recharge_recharge");
			// Checks run in this order: empty input, zero, outside 0 to 100000, then login. For
			// example "0.00" gets the zero message and "100000.01" the range message.
			String inputMoney = sumMoney.getText().toString().trim();
			if (TextUtils.equals("", inputMoney)) {
				Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
				break;
			}
			double paymentAmount = Double.parseDouble(inputMoney);
			if (paymentAmount == 0) {
				Toast.makeText(this, "充值金额不能为0", Toast.LENGTH_SHORT).show();
				break;
			}
			if (paymentAmount > 100000 || paymentAmount < 0) {
				Toast.makeText(this, "充值金额不在范围内", Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUser == null) {
				MyToast.showToast(this, "请先登录");
				break;
			}
			if (paymentAmount > 0) {
				if (payMode == MeWalletActivity.PayMode.WX_PAY) {
					// The WeChat path first checks through UMShareAPI that the app is installed.
					// The progress dialog is shown only for WeChat, not for Alipay.
					if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
						
						OrderManager.getInstance(this).rechargeWX(mUser.getUserId(), paymentAmount, referer);
						dialog.show();
					} else {
						MyToast.showToast(this, "请先安装微信");
					}
				} else if (payMode == MeWalletActivity.PayMode.ALI_PAY) {
					OrderManager.getInstance(this).rechargeALI(mUser.getUserId(), paymentAmount, referer);

				}
			}
			break;
		default:
			break;
		}
	}
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_RECHARGE".equals(action)) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					WXPrepay wxPrepay = (WXPrepay) intent.getSerializableExtra("WXPrepay");
					
					// The deserialized prepay data is handed to the WeChat payment wrapper; the
					// dialog stays open until the final payment broadcast.
					WXpayment.getInstance(context).pay(wxPrepay);
				} else {
					// On failure the dialog closes and the message from the broadcast is shown.
					dialog.dismiss();
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_RECHARGE".equals(action)) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					ALIPrepay aliPrepay = (ALIPrepay) intent.getSerializableExtra("ALIPrepay");

					 // Building MyAlipay is the only action taken; the instance is not kept.
					 new MyAlipay(context, aliPrepay, "");
				} else {
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT".equals(action)) {
					// This action does not read status, so the screen closes whenever it arrives.
					selectFinsh();
					dialog.cancel();
			}
		}

	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	/**
	 * Waits 1000 ms, then finishes with result code 200 so the calling screen can tell the
	 * recharge flow ended.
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
	protected String currentActivityName() {
		return MyWalletRecharge.class.getSimpleName();
	}

}
