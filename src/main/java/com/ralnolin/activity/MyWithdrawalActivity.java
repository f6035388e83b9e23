/*
 * Lets the user withdraw a balance to a bound Alipay account, a bank card or the wallet. Each time
 * the screen starts it fetches the account through UserManager. It then fills the
 * available-balance label and the bound-account labels, and keeps the parsed Account in a field
 * that the click handler and submit path read. Three selector images act as a radio group, and
 * their selected state picks the destination; wallet starts selected. Submitting checks the typed
 * amount, tags the Account with a type string and sends the request. On success it opens
 * MyWithdrawalResultActivity with a summary line and closes.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.Account;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 提现
 */
public class MyWithdrawalActivity extends MyBaseActivity {
	/**
	 * These selector images act as mutually exclusive radio buttons, and their isSelected state is
	 * the only record of the chosen destination.
	 */
	private ImageView alipaySelector;
	private ImageView bankSelector;
	private ImageView walletSelector;
	private EditText et_monry;
	private TextView tv_can;
	private TextView tvAddAlipay;
	private TextView tvAddBank;
	/**
	 * Assigned only in loadUserAccountInfo's success callback, so it is null until the first load
	 * returns; the click handler and showLogoutDialog both read it.
	 */
	private Account account;
	/**
	 * Created on the first load and reused by showLogoutDialog for the withdrawal request.
	 */
	private MyProgressBarDialog pDialog;
	private Button btnSubmit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_shop_withdrawal);
		
		et_monry = (EditText) findViewById(R.id.income_et_withdrawal_money);
		// The watcher rewrites the text while the user types, limiting it to five integer digits
		// and two decimals.
		et_monry.addTextChangedListener(new MyTextWatcher());
		SpannableString ss = new SpannableString("请输入提现金额");
		// The second argument makes the size 15 dip, and the span covers the whole hint so only
		// the hint text gets that size.
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
		ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		et_monry.setHint(new SpannedString(ss));//设置hint

		tv_can = (TextView) findViewById(R.id.income_withdrawal_tv_can_money);

		alipaySelector = (ImageView) findViewById(R.id.withdrawal_alipay_selector);
		bankSelector = (ImageView) findViewById(R.id.withdrawal_bank_secector);
		walletSelector = (ImageView) findViewById(R.id.withdrawal_wallet_selector);
		tvAddAlipay = (TextView) findViewById(R.id.withdrawal_tv_add_alipay);
		tvAddBank = (TextView) findViewById(R.id.withdrawal_tv_add_bank);
		
		// Wallet is preselected so a destination is chosen even when no Alipay or bank account is
		// bound.
		walletSelector.setSelected(true);
		
		findViewById(R.id.income_withdrawal_btn_all).setOnClickListener(this);
		findViewById(R.id.withdrawal_alipay_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_card_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_wallet_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_add_alipay_account_layout).setOnClickListener(this);
		findViewById(R.id.withdrawal_add_card_account_layout).setOnClickListener(this);
		findViewById(R.id.income_btn_withdrawal_back).setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.income_btn_withdrawal_submit);
		btnSubmit.setOnClickListener(this);
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Loading here rather than in onCreate refreshes the balance and account labels after
		// returning from the binding screens opened by myOnClick.
		loadUserAccountInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 获取个人的帐户信息
	 */
	private void loadUserAccountInfo(){
		if(pDialog == null)
			pDialog = new MyProgressBarDialog(this);
		pDialog.show();
		UserManager.getInstance(this).loadUserAccountInfo(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				account = new Gson().fromJson(data.toString(), Account.class);
				
				Double totalBalance = account.getTotalBalance();
				// The pattern "#0.00" keeps at least one integer digit and exactly two decimals,
				// e.g. 1234.5 becomes "1234.50".
				tv_can.setText(String.format("可提现金额%s元", new DecimalFormat("#0.00").format(totalBalance)));
				if(pDialog != null)
					pDialog.cancel();
				// The literal text "null" is treated as unbound, the same as an empty value; a
				// bound Alipay account replaces the "add" label with the account itself.
				if(!TextUtils.isEmpty(account.getAlipayAccount()) 
						&& !TextUtils.equals("null", account.getAlipayAccount())
						&& !TextUtils.isEmpty(account.getAlipayName())){
					tvAddAlipay.setText(account.getAlipayAccount());
				}
				
				if(!TextUtils.isEmpty(account.getBankAccount())
						&& !TextUtils.equals("null", account.getBankAccount())
						&& !TextUtils.isEmpty(account.getBankName()) && !TextUtils.isEmpty(account.getBankKaihu())){
					String kaihu = account.getBankKaihu();
					String bankAccount = account.getBankAccount();
					String num;
					// Shows only the last four digits, e.g. "6222021234" gives "1234", while an
					// account of three or fewer characters is shown whole.
					if(bankAccount.length() > 3){
						num = bankAccount.substring(bankAccount.length()-4 , bankAccount.length());
					}else{
						num = bankAccount;
					}
					String name = account.getBankName();
					tvAddBank.setText(String.format("%s 尾号%s %s", kaihu, num, name));
				}
				
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyWithdrawalActivity.this, msg);
				if(pDialog != null)
					pDialog.cancel();
			}
		});
	}

	/**
	 * Maps the selected image to a type string on the shared Account before sending it, then
	 * submits the raw amount text bill, not a parsed number.
	 */
	private void showLogoutDialog(String bill) {
			if(bankSelector.isSelected()){
				account.setmType("bank");
			}else if(alipaySelector.isSelected()){
				account.setmType("alipay");
			}else if(walletSelector.isSelected()){
				account.setmType("wallet");
			}
			
				pDialog.show();
				UserManager.getInstance(this).toApplyWithdrawals(bill, account, new MyDownloadListener() {
					
					@Override
					public void onSuccess(JSONObject obj) {
						if(pDialog != null)
							pDialog.cancel();
						if(account != null){
							try{
								String type = "";
								// Turns the type back into a label for the result screen, e.g.
								// type "bank" with bill "250" gives "转入银行卡250元".
								if(TextUtils.equals(account.getmType(), "bank")){
									type = "银行卡";
								}else if(TextUtils.equals(account.getmType(), "alipay")){
									type = "支付宝";
								}else if(TextUtils.equals(account.getmType(), "wallet")){
									type = "钱包";
								}
								String value = String.format("转入%s%s元", type, bill);
								Intent intent = new Intent(MyWithdrawalActivity.this, MyWithdrawalResultActivity.class);
								intent.putExtra("tag", value);
								startActivity(intent); 
							}catch (Exception e) {
								;
							}
						}
						// The screen closes after any successful request, whether or not the
						// result screen was started.
						finish();
					}
					
					@Override
					public void onFail(String msg) {
						MyToast.showToast(MyWithdrawalActivity.this, msg);
						if(pDialog != null)
							pDialog.cancel();
					}
				});
		
	}

	private void showToast(String text) {
		MyToast.showToast(this, text);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.income_btn_withdrawal_back:
			finish();
			break;
		case R.id.income_withdrawal_btn_all:
			// Fills the field with the full balance at two decimals; the text watcher then checks
			// that text like any typed input.
			if(account.getTotalBalance() > 0){
				et_monry.setText(new DecimalFormat("#0.00").format(account.getTotalBalance()));
			}else{
				showToast("");
			}
			break;
		case R.id.withdrawal_wallet_layout:
			alipaySelector.setSelected(false);
			bankSelector.setSelected(false);
			walletSelector.setSelected(true);
			break;
		case R.id.withdrawal_alipay_layout:
			// Tapping an unbound destination opens the binding screen instead of selecting it, and
			// passes the current Account along as an extra.
			String alipayAccount = account.getAlipayAccount();
			if((TextUtils.isEmpty(alipayAccount) || TextUtils.equals("null", alipayAccount))){
				Intent intent = new Intent(this, BindingApliayActivity.class);
				intent.putExtra("account", account);
				startActivity(intent); 
			}else{
				alipaySelector.setSelected(true);
				bankSelector.setSelected(false);
				walletSelector.setSelected(false);
			}
			break;
		case R.id.withdrawal_add_alipay_account_layout:
			Intent intent = new Intent(this, BindingApliayActivity.class);
			intent.putExtra("account", account);
			startActivity(intent); 
			break;
		case R.id.withdrawal_card_layout:
			String bankAccount = account.getBankAccount();
			if((TextUtils.isEmpty(bankAccount) || TextUtils.equals("null", bankAccount))){
				Intent bankintent = new Intent(this, BindingBankCardActivity.class);
				bankintent.putExtra("account", account);
				startActivity(bankintent); 
			}else{
				alipaySelector.setSelected(false);
				walletSelector.setSelected(false);
				bankSelector.setSelected(true);
			}
			break;
		case R.id.withdrawal_add_card_account_layout:
			Intent intent1 = new Intent(this, BindingBankCardActivity.class);
			intent1.putExtra("account", account);
			startActivity(intent1); 
			break;
		case R.id.income_btn_withdrawal_submit:
			// Checks run in order: empty text, number parsing, a 100 minimum for Alipay or bank,
			// the range 0 to 100000, the balance, and finally that a destination is selected.
			String bill = et_monry.getText().toString();
			if(TextUtils.equals("", bill)){
				MyToast.showToast(this, "请输入提现金额!");
				return ;
			}
			double paymentAmount;
			try{
				paymentAmount = Double.parseDouble(bill);
			}catch (NumberFormatException nfe) {
				MyToast.showToast(this, "输入内容不正确!");
				return;
			}
			// The 100 minimum applies only to Alipay and bank, so 50 passes this check for the
			// wallet but is rejected for a bank card.
			if((alipaySelector.isSelected() ||bankSelector.isSelected()) && paymentAmount < 100){
				MyToast.showToast(this, "提现金额不能低于100元");
				return;
			}else if(paymentAmount > 100000 || paymentAmount < 0){
				MyToast.showToast(this, "提现金额不在范围内");
				return;
			}else if(paymentAmount > account.getTotalBalance()){
				MyToast.showToast(this, "提现金额超出总金额");
				return;
			}else if(!walletSelector.isSelected() && !alipaySelector.isSelected() &&!bankSelector.isSelected()){
				MyToast.showToast(this, "请先选择或添加提现账户");
				return;
			}
			// showLogoutDialog sends the withdrawal request; it receives the unparsed text, so the
			// amount sent is exactly what was typed.
			showLogoutDialog(bill);
			break;
		default:
			break;
		}
	}
	
	/*
	 * 只能输两位小数，整数最多输入5位
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Each setText here fires this callback again with the new text, so every rewrite must
		 * produce text that the next pass leaves alone.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			String str;
			if (!TextUtils.isEmpty(s)) {
				str = s.toString();
			}else{
				return ;
			}
			if (str.contains(".")) {
				if(str.startsWith(".")){
					// A leading dot gets a zero in front, e.g. ".5" becomes "0.5".
					str = "0"+str;
					et_monry.setText(str);
					et_monry.setSelection(str.length());
				} else {
					// indexOf marks the end of two decimals; for "12.345" the dot is at 2, so
					// indexOf is 5 and the length 6 exceeds it, which trims the text to "12.34".
					int indexOf = str.indexOf(".") + 3;
					if (str.length() > indexOf) {
						str = str.substring(0, str.length() - 1);
						et_monry.setText(str);
						et_monry.setSelection(str.length());
						showToast("输入的金额超出范围");
					}
					// indexOf above 8 means the dot sits at index 6 or later, i.e. six or more
					// integer digits, e.g. a digit inserted before the dot of "12345.6". The
					// character just typed at start is then removed and the cursor is kept there.
					if (indexOf > 8) {
						str = str.substring(0, start).concat(
								str.substring(start + 1));
						et_monry.setText(str);
						if (start <= str.length()) {
							et_monry.setSelection(start);// 设置光标位置
						}
						showToast("输入的金额超出范围");
					}
				}
			} else {
				// Without a dot the text is cut to five digits, e.g. "123456" becomes "12345".
				int max = 5;
				if (str.length() > max) {
					str = str.substring(0, max);
					et_monry.setText(str);
					et_monry.setSelection(str.length());
					showToast("输入的金额超出范围");
				} else if (str.startsWith("0") && str.length() > 1) {
					// Drops one leading zero, e.g. "05" becomes "5", while a lone "0" is kept.
					str = str.substring(1);
					et_monry.setText(str);
					et_monry.setSelection(str.length());
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 100 paired with result 200 is handled: it passes result 200 on to this
		// screen's caller and closes.
		if(requestCode == 100 && resultCode == 200){
			setResult(200);
			finish();
		}
	}

	@Override
	protected String currentActivityName() {
		return MyWithdrawalActivity.class.getSimpleName();
	}
}
