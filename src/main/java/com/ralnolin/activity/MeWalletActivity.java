/*
 * Runs the wallet screen, where the user sees their balance and tops it up by picking a preset
 * amount from a grid or typing one, then paying through one of two payment modes. Network work
 * goes through UserManager and OrderManager. Some results come back through listener callbacks,
 * and others arrive as app broadcasts handled by MyBroadcastReceiver. The chosen amount is kept as
 * a string in inputMoney, which both the grid click listener and the text watcher write.
 * oldPosition marks the highlighted grid option, and the shared progress dialog is shown before
 * requests and cancelled by whichever callback or broadcast ends the flow.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.alipay.MyAlipay;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ALIPrepay;
import com.ralnolin.bean.RechargeOptions;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WXPrepay;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.fengwu.wxapi.WXpayment;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包
 */
public class MeWalletActivity extends MyBaseActivity {

	/**
	 * Selected payment channel. It is read only when the recharge button is pressed, so switching
	 * the radio rows just updates this field and the radio state.
	 */
	private PayMode payMode;

	public enum PayMode {
		WX_PAY, ALI_PAY, CASH, WALLET_PAY
	}

	private MyBroadcastReceiver mReceiver;

	private MyProgressBarDialog pDialog;

	private TextView moneySum;
	private EditText sumMoney;

	/**
	 * Amount that will be charged, as typed or taken from a grid option. It is null or empty when
	 * nothing usable is chosen.
	 */
	private String inputMoney;

	private int level;

	private GridView mGridView;

	private ArrayList<RechargeOptions> mList;

	private MyRechargeAdapter mRechargeAdapter;

	private TextView tvAgreement;

	private ImageView radio1;
	private ImageView radio2;

	/**
	 * Index into mList of the highlighted recharge option, or -1 when none is chosen. The adapter
	 * reads it to place the check mark.
	 */
	private int oldPosition = -1;

	private String orderNo;

	/**
	 * Counts failed recharge-state queries so loadUserRechargeState stops retrying after three. It
	 * is reset to 0 on success and on giving up.
	 */
	private short loadPayStateCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without a logged-in user or cached user info, the method opens the splash screen and
		// returns before any view, listener or receiver is set up, so mReceiver and pDialog stay
		// null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_wallet);

		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			openSplash();
			return;
		}
		User userInfo = UserManager.getInstance(this).getUserInfo(user.getUserId());
		if (userInfo == null) {
			openSplash();
			return;
		}

		level = userInfo.getLevel();

		payMode = PayMode.WX_PAY;

		// Preselects the second grid option. onStart copies its bill into inputMoney once the
		// options load, if at least two exist.
		oldPosition = 1;

		moneySum = (TextView) findViewById(R.id.wallet_text_money_sum);

		// 立即充值
		findViewById(R.id.wallet_btn_recharge).setOnClickListener(this);

		// 消费记录
		findViewById(R.id.wallet_textview_list).setOnClickListener(this);

		findViewById(R.id.layout_pay_wx_rechge).setOnClickListener(this);
		findViewById(R.id.layout_pay_ali_rechge).setOnClickListener(this);

		mList = new ArrayList<>();

		mGridView = (GridView) findViewById(R.id.wallet_gridview);
		mRechargeAdapter = new MyRechargeAdapter();
		mGridView.setAdapter(mRechargeAdapter);
		mGridView.setOnItemClickListener(new MyOnRechargeItemClickListener());

		radio1 = (ImageView) findViewById(R.id.payment_radio1);
		radio2 = (ImageView) findViewById(R.id.payment_radio2);

		// 默认微信支付
		int payment = DB.getPayment(this);
		// Only a stored value of 2 selects ALI_PAY. Every other value, including the 3 saved after
		// a confirmed recharge, falls back to WX_PAY.
		if (payment == 2) {
			payMode = PayMode.ALI_PAY;
			radio2.setSelected(true);
		} else {
			payMode = PayMode.WX_PAY;
			radio1.setSelected(true);
		}

		tvAgreement = (TextView) findViewById(R.id.wallet_text_agreement);
		tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvAgreement.getPaint().setAntiAlias(true);
		tvAgreement.setOnClickListener(this);

		sumMoney = (EditText) findViewById(R.id.wallet_edittext_money);
		sumMoney.addTextChangedListener(new MyTextWatcher());
		sumMoney.setOnClickListener(this);

		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO");// 查询账户余额信息
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_WALLET_CHANGE");// 变更账户余额信息
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_RECHARGE");// 微信充值支付
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_RECHARGE");// 支付宝充值支付
		filter.addAction("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT");// 微信 支付宝订单支付
		// The actions listed here are the ones MyBroadcastReceiver branches on. An action missing
		// from this filter would never reach its branch.
		registerAppReceiver(mReceiver, filter);
		pDialog = new MyProgressBarDialog(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (pDialog != null) {
			// The wallet-info request's broadcast cancels this dialog. The options callback only
			// cancels it on failure.
			pDialog.show();
		}
		UserManager.getInstance(this).loadUserWalletInfo();
		UserManager.getInstance(this).loadUserRechargeOptions(new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				// An empty or missing "data" array hides the grid and leaves mList and inputMoney
				// unchanged.
				JSONArray optArr = obj.optJSONArray("data");
				if (optArr != null && optArr.length() > 0) {
					if (mList == null) {
						mList = new ArrayList<>();
					} else {
						mList.clear();
					}
					Gson gson = new Gson();
					for (int i = 0; i < optArr.length(); i++) {
						JSONObject opt = optArr.optJSONObject(i);
						RechargeOptions od = gson.fromJson(opt.toString(), RechargeOptions.class);
						mList.add(od);
					}
					// Applies the default or current selection to inputMoney, because the grid
					// click that normally sets it has not happened yet.
					if (oldPosition >= 0 && mList.size() > oldPosition) {
						inputMoney = String.valueOf(mList.get(oldPosition).getBill());
					}

					mGridView.setVisibility(View.VISIBLE);
					mRechargeAdapter.notifyDataSetChanged();
					// Height must be set after notifyDataSetChanged so the adapter count reflects
					// the new options.
					setGridViewHeightBasedOnChildren(mGridView, 2);
				} else {
					mGridView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(MeWalletActivity.this, msg);
				if (pDialog != null) {
					pDialog.cancel();
				}
			}
		});

	}

	/**
	 * 设置高度
	 *
	 * @param gridView
	 * @param col
	 */
	public void setGridViewHeightBasedOnChildren(AbsListView gridView, int col) {
		// 获取GridView对应的Adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// Measures one item per row and adds a 10dp spacing per row. For example, with 5 options
		// and col 2, nu = 5 / 2 + 1 = 3, so height = heights of items 0 to 2 plus 3 × 10dp.
		int totalHeight = 0;
		col = col > 0 ? col : 1;// 列数,至少为1
		int mVerticalSpacing = DisplayUtil.dip2px(this, 10);
		int nu = listAdapter.getCount() % col > 0 ? (listAdapter.getCount() / col + 1)
				: (listAdapter.getCount() / col);

		for (int i = 0; i < nu; i++) {
			// Only the first nu items are measured, one standing in for each row, so rows are
			// assumed to have equal-height items.
			View listItem = listAdapter.getView(i, null, gridView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度

		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// 注意在后面设定了行间距,在设定高度时也需要加上,否则显示不正确
		params.height = totalHeight + mVerticalSpacing * nu;
		gridView.setLayoutParams(params);

	}

	/**
	 * 充值
	 */
	private class MyRechargeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call, and convertView is not reused.
			convertView = View.inflate(MeWalletActivity.this, R.layout.layout_item_wallet_recharge, null);

			View btn = convertView.findViewById(R.id.item_wallte_recharge_btn);
			TextView tv1 = (TextView) convertView.findViewById(R.id.item_wallte_recharge_tv1);
			TextView tv2 = (TextView) convertView.findViewById(R.id.item_wallte_recharge_tv2);
			ImageView iv = (ImageView) convertView.findViewById(R.id.item_wallte_recharge_iv_selected);

			RechargeOptions ro = mList.get(position);
			tv1.setText(ro.getTitle());
			tv2.setText(ro.getSubTitle());

			if (oldPosition == position) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}

			// vipLevel values other than these four keep the layout's default background.
			if (TextUtils.equals(ro.getVipLevel(), "bronze")) {
				btn.setBackgroundResource(R.drawable.img_income_level_bg_bronze);
			} else if (TextUtils.equals(ro.getVipLevel(), "silver")) {
				btn.setBackgroundResource(R.drawable.img_income_level_bg_silver);
			} else if (TextUtils.equals(ro.getVipLevel(), "gold")) {
				btn.setBackgroundResource(R.drawable.img_income_level_bg_gold);
			} else if (TextUtils.equals(ro.getVipLevel(), "diamond")) {
				btn.setBackgroundResource(R.drawable.img_income_level_bg_diamond);
			}
			return convertView;
		}

	}

	/**
	 * 充值
	 */
	private class MyOnRechargeItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			oldPosition = position;
			// inputMoney is set after the field is cleared, so the grid amount is the one that
			// gets charged.
			sumMoney.setText("");
			// Reads the bill from mList at the clicked position, so mList must still match what
			// the grid shows.
			inputMoney = String.valueOf(mList.get(position).getBill());
			hideSoftInput();
			sumMoney.clearFocus();
			// Redraws every item so the check mark moves to the newly chosen position.
			mRechargeAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			// mReceiver is null when onCreate returned early, so the check skips unregistering in
			// that case.
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void myOnClick(final View v) {

		switch (v.getId()) {

		case R.id.wallet_btn_back:// 返回
			CrashHandler.addTouchAction("MeWalletActivity : wallet_btn_back");
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.wallet_btn_recharge: // 充值
			CrashHandler.addTouchAction("MeWalletActivity : wallet_btn_recharge");
			// inputMoney is already trimmed by the text watcher to at most five integer digits and
			// two decimals, or comes from a grid option. These checks reject empty, zero, negative
			// and over-100000 amounts before any order request.
			if (TextUtils.isEmpty(inputMoney)) {
				MyToast.showToast(this, "请输入或选择充值金额", 0);
				return;
			}
			double paymentAmount = Double.parseDouble(inputMoney);
			if (paymentAmount == 0) {
				MyToast.showToast(this, "充值金额不能为0", 0);
				return;
			}
			if (paymentAmount > 100000 || paymentAmount < 0) {
				MyToast.showToast(this, "充值金额不在范围内", 0);
				return;
			}
			User mUser = UserManager.getInstance(this).getUser();
			if (mUser == null) {
				MyToast.showToast(this, "请登录账号！", 0);
				return;
			}

			if (paymentAmount > 0) {
				if (payMode == PayMode.WX_PAY) {
					if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
						// The order result comes back as the WX recharge broadcast, which either
						// starts payment or cancels the dialog shown next. The dialog is shown
						// only on this path.
						OrderManager.getInstance(this).rechargeWX(mUser.getUserId(), paymentAmount, null);
						pDialog.show();
					} else {
						showToast("请先安装微信");
					}
				} else if (payMode == PayMode.ALI_PAY) {
					// The ALI path shows no progress dialog. Its result arrives as the ALI
					// recharge broadcast.
					OrderManager.getInstance(this).rechargeALI(mUser.getUserId(), paymentAmount, null);
				}
			}
			break;
		case R.id.layout_pay_wx_rechge:
			CrashHandler.addTouchAction("MeWalletActivity : layout_pay_wx_rechge");
			radio1.setSelected(true);
			radio2.setSelected(false);
			payMode = PayMode.WX_PAY;
			break;
		case R.id.layout_pay_ali_rechge:
			CrashHandler.addTouchAction("MeWalletActivity : layout_pay_ali_rechge");
			radio1.setSelected(false);
			radio2.setSelected(true);
			payMode = PayMode.ALI_PAY;
			break;

		case R.id.wallet_textview_list:// 消费记录
			CrashHandler.addTouchAction("MeWalletActivity : wallet_textview_list");
			Intent intent = new Intent(this, MyWalletCousumption.class);
			startActivity(intent);
			break;

		case R.id.wallet_edittext_money:
			CrashHandler.addTouchAction("MeWalletActivity : wallet_edittext_money");
			// Tapping the field clears the grid highlight, but inputMoney keeps the last grid
			// amount until the text changes.
			oldPosition = -1;
			mRechargeAdapter.notifyDataSetChanged();
			break;
		case R.id.wallet_text_agreement:
			CrashHandler.addTouchAction("MeWalletActivity : wallet_text_agreement");

			Intent intent2 = new Intent(this, BannerWebviewActivity.class);
			intent2.putExtra("url", "http://www.service.example/agreement/recharge.html");
			startActivity(intent2);
			break;
		}
	}

	/**
	 * 土司
	 * 
	 * @param str
	 */
	private void showToast(String str) {
		MyToast.showToast(this, str);
	}

	/**
	 * 页面回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 充值结果
		if (requestCode == 100 && resultCode == 200) {
			setResult(RESULT_OK);
			UserManager.getInstance(this).loadUserWalletChange();
		} else if (requestCode == 101) {// 查询支付状态
			loadUserRechargeState();
		}
	}

	/**
	 * 查询支付充值之后 支付状态的查询结果
	 */
	public void loadUserRechargeState() {
		if (pDialog != null) {
			pDialog.show();
		}
		// The result code "1" in "data" means paid. On success, payment code 3 is stored and the
		// balance is reloaded, and that balance's broadcast cancels the dialog shown again there.
		UserManager.getInstance(this).loadUserRechargeState(orderNo, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				if (pDialog != null) {
					pDialog.cancel();
				}
				loadPayStateCount = 0;
				String optString = obj.optString("data");
				if (TextUtils.equals("1", optString)) {// 1 表示支付成功
					DB.savePayment(MeWalletActivity.this, 3);
					MyToast.showToast(MeWalletActivity.this, "支付成功");
					UserManager.getInstance(MeWalletActivity.this).loadUserWalletInfo();
				} else {
					MyToast.showToast(MeWalletActivity.this, "支付失败");
				}
			}

			@Override
			public void onFail(String msg) {
				// Each failure retries after 1 second and shows the dialog again. With the counter
				// at 0, 1 and 2 it retries, so a fourth consecutive failure resets the counter,
				// cancels the dialog and shows the message.
				if (loadPayStateCount < 3) {
					loadPayStateCount++;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadUserRechargeState();
						}
					}, 1000);
				} else {
					loadPayStateCount = 0;
					if (pDialog != null) {
						pDialog.cancel();
					}
					MyToast.showToast(MeWalletActivity.this, msg);
				}
			}
		});
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO".equals(action)) {// 用户账户信息返回

				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					// The pattern always prints two decimals. For example, 3.5 shows "3.50", and a
					// missing "money" extra shows "0.00".
					DecimalFormat df = new DecimalFormat("####0.00");
					double money = intent.getDoubleExtra("money", 0);
					moneySum.setText(String.valueOf(df.format(money)));
				} else {
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				// This cancels the dialog shown in onStart whether or not the balance loaded.
				pDialog.cancel();
			} else if ("com.ralnolin.ralnolin.ACTION_USER_WALLET_CHANGE".equals(action)) {// 用户账户余额修改返回

				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					DecimalFormat df = Util.getDecimalFormat();
					double money = intent.getDoubleExtra("money", 0);
					moneySum.setText(String.valueOf(df.format(money)));
				}

			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_RECHARGE".equals(action)) {// 微信充值返回

				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					WXPrepay wxPrepay = (WXPrepay) intent.getSerializableExtra("WXPrepay");
					// On success the dialog stays up while payment proceeds. It is cancelled later
					// by the order-payment broadcast.
					WXpayment.getInstance(context).pay(wxPrepay);
				} else {
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					pDialog.cancel();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_RECHARGE".equals(action)) {// 支付宝充值返回

				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					ALIPrepay aliPrepay = (ALIPrepay) intent.getSerializableExtra("ALIPrepay");
					new MyAlipay(context, aliPrepay, "");
				} else {
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT".equals(action)) {// 支付之后 广播结果
				if (intent != null) {
					// Stores the payment code sent with the broadcast, defaulting to 0. onCreate
					// maps the stored value back to a radio choice.
					int payment = intent.getIntExtra("payment", 0);
					DB.savePayment(context, payment);
				}
				UserManager.getInstance(MeWalletActivity.this).loadUserWalletChange();
				pDialog.cancel();
			}
		}

	}

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Calling setText inside this callback runs the watcher again on the corrected text
			// before this call continues. The final inputMoney = str then writes the same
			// corrected value.
			String str;
			// Empty text clears inputMoney. The grid click sets the chosen option's amount after
			// clearing the field.
			if (!TextUtils.isEmpty(s)) {
				str = s.toString();
				if (str.contains(".")) {// 含有点
					// A leading dot gets a zero in front, for example ".5" becomes "0.5", and the
					// method returns early because the re-entered call has already set inputMoney.
					if (str.startsWith(".")) {
						str = "0" + str;
						sumMoney.setText(str);
						sumMoney.setSelection(str.length());
						inputMoney = str;
						return;
					}
					int indexOf = str.indexOf(".");
					// Allows at most two digits after the dot by dropping the last character. For
					// example, "1.234" has its dot at index 1, and 5 > 4 gives "1.23".
					if (str.length() > indexOf + 3) {
						str = str.substring(0, str.length() - 1);
						sumMoney.setText(str);
						sumMoney.setSelection(str.length());
						showToast("输入的金额超出范围");
					}
					// A dot at index 6 or later means six or more integer digits. The character
					// just inserted at start is then removed, and the cursor goes back to where it
					// was.
					if ((indexOf + 3) > 8) {
						str = str.substring(0, start).concat(str.substring(start + 1));
						sumMoney.setText(str);
						if (start <= str.length()) {
							sumMoney.setSelection(start);// 设置光标位置
						}
						showToast("输入的金额超出范围");
					}
				} else {// 不含点
					// Without a dot, the amount is capped at five digits, at most 99999, and one
					// leading zero is stripped, so "05" becomes "5".
					if (str.length() > 5) {
						str = str.substring(0, 5);
						sumMoney.setText(str);
						sumMoney.setSelection(str.length());
						showToast("输入的金额超出范围");
					} else if (str.startsWith("0") && str.length() > 1) {
						str = str.substring(1);
						sumMoney.setText(str);
						sumMoney.setSelection(str.length());
					}
				}
				inputMoney = str;
			} else {
				inputMoney = null;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	@Override
	protected String currentActivityName() {
		return MeWalletActivity.class.getSimpleName();
	}
}
