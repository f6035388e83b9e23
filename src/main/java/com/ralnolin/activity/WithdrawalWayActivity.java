/*
 * Shows the payout accounts held in the Account passed as "account" and opens the binding screens
 * for either account with request code 2. A RESULT_OK return carries back an updated Account,
 * which replaces the current one and redraws both lines.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.bean.Account;
import com.ralnolin.fengwu.R;

/**
 * 提现方式
 */
public class WithdrawalWayActivity extends MyBaseActivity {
	private TextView tvAlipay, tvBank;
	private Account account;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawal_way);
		findViewById(R.id.way_btn_back).setOnClickListener(this);
		findViewById(R.id.way_apliay_layout).setOnClickListener(this);
		findViewById(R.id.way_card_layout).setOnClickListener(this);
		tvAlipay = (TextView) findViewById(R.id.way_alipay_tv_desc);
		tvBank = (TextView) findViewById(R.id.way_bank_tv_desc);
		account = (Account) getIntent().getSerializableExtra("account");
		refreshAccount();
	}
	/**
	 * Empty text or the literal string "null" is treated as no account and blanks the line. A bank
	 * account is shown as its getBankKaihu value plus its last four characters, so "6222001234"
	 * shows "尾号1234". A null account leaves both lines as they are.
	 */
	private void refreshAccount(){
		if(account != null){
			if(!TextUtils.isEmpty(account.getAlipayAccount())&& !TextUtils.equals("null", account.getAlipayAccount()))
				tvAlipay.setText(account.getAlipayAccount());
			else
				tvAlipay.setText("");
			if(!TextUtils.isEmpty(account.getBankAccount())&& !TextUtils.equals("null", account.getBankAccount())){
				String kaihu = account.getBankKaihu();
				String s = account.getBankAccount();
				String num = s.substring(s.length()-4,s.length());
				tvBank.setText(String.format("%s 尾号%s", kaihu,num));
			}
			else
				tvBank.setText("");
		}
	}
	@Override
	protected void myOnClick(View v) {
		// One intent is built up front and is only given a target in the two binding cases.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.way_btn_back:
			finish();
			break;
		case R.id.way_apliay_layout: // 关联支付宝账户
			intent.setClass(this, BindingApliayActivity.class);
			intent.putExtra("account", account);
			startActivityForResult(intent, 2);
			break;
		case R.id.way_card_layout: // 关联银行卡账户
			intent.setClass(this, BindingBankCardActivity.class);
			intent.putExtra("account", account);
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode ==2 && resultCode == MyBaseActivity.RESULT_OK){
			// The returned Account replaces the current one, so a later tap sends the updated
			// account to the binding screen.
			account = (Account) data.getSerializableExtra("account");
			refreshAccount();
		}
	}
	@Override
	protected String currentActivityName() {
		return WithdrawalWayActivity.class.getSimpleName();
	}
}
