/*
 * Lets the user fill in bank-card details (holder name, bank, card number, province, city,
 * branch), prefilled from an Account passed in the launching intent, and binds the card after the
 * phone verification code is checked. The bank name comes from BankNameActivity, and the province
 * from a spinner whose municipality entries also fill the city. Sending a code stores the phone in
 * VerifyCodeUtil and starts a countdown that feeds mHandler, which updates the send button and
 * reveals the voice-code button at 45. checkAllContent validates the form, writes it into account
 * and asks VerifyManager to verify. An ACTION_VERIFY success calls UserManager.changeBindingCard,
 * and the ACTION_USER_BANK_CARD answer finishes with the account as result.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnolin.bean.Account;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.tool.VerifyCodeUtil;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.control.verify.VerifyManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyConfirmDialog;
import com.ralnolin.view.MyToast;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 设置--设置银行卡
 */
public class BindingBankCardActivity extends MyBaseActivity implements
		AdapterView.OnItemClickListener {

	private LinearLayout noLayout;
	private RelativeLayout bankLayout;
	private TextView bindingTitle;
	private Button btn;
	private EditText etPhone, inputCode, userName, bankNum, etCity, etBranch;
	private Spinner pSpinner;
	private String phone;
	private TextView cardSpinner; // 开户银行
	private PopupWindow mPopup;
	private Account account;
	private ArrayList<String> nameList;
	private AddressAdapter mAdapter;
	private Button sendVoiceBtn;
	private MyBroadcastReceiver mReceiver;

	/**
	 * msg.what carries the remaining count; positive values keep the send button disabled with
	 * e.g. "重新发送(12)", zero or less restores it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			int num = msg.what;
			if (num > 0) {
				btn.setText(String.format("重新发送(%d)", msg.what));
				btn.setEnabled(false);
				
				// 如果为45秒，显示语音验证码。
				if (num == 45) {
					// From here a voice-button click requests a voice code rather than only
					// explaining in the dialog.
					sendVoiceBtn.setVisibility(View.VISIBLE);
					VerifyCodeUtil.setSendVoice(true);
				}

			} else {
				btn.setText("发送验证码");
				btn.setEnabled(true);
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_bank_card);
		noLayout = (LinearLayout) findViewById(R.id.binding_no_bank_card_layout);
		bankLayout = (RelativeLayout) findViewById(R.id.binding_bank_card_layout);
		userName = (EditText) findViewById(R.id.binding_name_et);
		bankNum = (EditText) findViewById(R.id.binding_bank_num_et);
		bindingTitle = (TextView) findViewById(R.id.binding_text_title);
		cardSpinner = (TextView) findViewById(R.id.binding_bank_card_spinner);
		btn = (Button) findViewById(R.id.card_phone_num_btn);
		btn.setOnClickListener(this);
		sendVoiceBtn = (Button) findViewById(R.id.card_send_voice_btn);
		sendVoiceBtn.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.card_phone_num);
		inputCode = (EditText) findViewById(R.id.card_phone_num_code);
		pSpinner = (Spinner) findViewById(R.id.binding_bank_card_province_spinner);
		etCity = (EditText) findViewById(R.id.binding_bank_card_et_city);
		etBranch = (EditText) findViewById(R.id.binding_bank_card_branch);

		// The same province array is passed to initAccountData so a saved province can be matched
		// back to its spinner index.
		String[] mItems = getResources().getStringArray(R.array.spinnername);
		ArrayAdapter<String> mProvinceAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_item, mItems);
		pSpinner.setAdapter(mProvinceAdapter);
		pSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
		

		cardSpinner.setOnClickListener(this);

		bankLayout.setOnClickListener(this);

		findViewById(R.id.bank_btn_back).setOnClickListener(this);
		findViewById(R.id.binding_bank_card_btn).setOnClickListener(this);

		account = (Account) getIntent().getSerializableExtra("account");
		if (account != null) {
			
			// Only called with a non-null account, which initAccountData dereferences without
			// checking.
			initAccountData(mItems);
		}

		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_BANK_CARD");
		filter.addAction("com.ralnolin.ralnolin.ACTION_VERIFY");
		registerAppReceiver(mReceiver, filter);

	}

	/**
	 * Each saved field is shown only when non-empty and not the literal text "null"; the province
	 * is selected by exact text match, and with no match the spinner keeps its default item.
	 */
	public void initAccountData(String[] mItems) {
		String kaihu=account.getBankKaihu();
		if (!TextUtils.isEmpty(kaihu)&&!TextUtils.equals(kaihu,"null")) {
			cardSpinner.setText(kaihu);
		}
		
		String bankAccount=account.getBankAccount();
		if (!TextUtils.isEmpty(bankAccount)&&!TextUtils.equals(bankAccount,"null")) {
			bankNum.setText(bankAccount);
		}
	
		
		String name=account.getBankName();
		if (!TextUtils.isEmpty(name)&&!TextUtils.equals(name,"null")) {
			userName.setText(name);
		}
	
		String bankProvince=account.getBankProvince();
		if (!TextUtils.isEmpty(bankProvince)&&!TextUtils.equals(bankProvince,"null")) {
			for (int i=0;i<mItems.length;i++) {
				if (TextUtils.equals(mItems[i], bankProvince)) {
					pSpinner.setSelection(i);
					break;
				}
			}
		}
		
		
		
		String bankBranch=account.getBankBranch();
		if (!TextUtils.isEmpty(bankBranch)&&!TextUtils.equals(bankBranch,"null")) {
			etBranch.setText(bankBranch);
		}
	
		String bankCity=account.getBankCity();
		if (!TextUtils.isEmpty(bankCity)&&!TextUtils.equals(bankCity,"null")) {
			etCity.setText(bankCity);
		}
		
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.bank_btn_back:
			finish();
			break;
		// Opens the bank list with request code 100; onActivityResult writes the chosen name into
		// cardSpinner.
		case R.id.binding_bank_card_layout:
			Intent intent = new Intent(this, BankNameActivity.class);
			startActivityForResult(intent, 100);
			break;

		case R.id.card_phone_num_btn:
			inputCode.requestFocus();
			phone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				MyToast.showToast(this, "手机号为空");
			} else {
				// An invalid number is silently ignored; only an empty one gets a toast.
				if (Util.isPhoneNumber(phone)) {

					// loadVerifyCode reads the phone from VerifyCodeUtil, so it must be stored
					// before the request.
					VerifyCodeUtil.setPhoneNum(phone);

					VerifyCodeUtil.startCount(mHandler);

					loadVerifyCode(false);
					btn.setEnabled(false);
					
					// Each new SMS send hides the voice button and clears its flag until the
					// countdown reaches 45 again.
					sendVoiceBtn.setVisibility(View.GONE);
					
					VerifyCodeUtil.setSendVoice(false);
				}
			}

			break;

		case R.id.card_send_voice_btn:
			
			phone = etPhone.getText().toString().trim();
			if (Util.isPhoneNumber(phone)) {
				if (VerifyCodeUtil.isSendVoice()) {
					// Kept disabled until the request callback re-enables it, avoiding duplicate
					// voice requests.
					sendVoiceBtn.setEnabled(false);
					loadVerifyCode(true);
					
				} else {
					showVoiceVerifyDialog();
				}
				
				
			}

			break;

		case R.id.binding_bank_card_btn:

			checkAllContent();

			break;
		default:
			break;
		}

	}

	private void submit() {
	}

	private void loadVerifyCode(final boolean isVoice) {
		// With no stored phone nothing is sent, and the voice button's state is left unchanged.
		if (!TextUtils.isEmpty(VerifyCodeUtil.getPhoneNum())) {
			VerifyManager.getInstance(BindingBankCardActivity.this)
					.loadRegistVerification(VerifyCodeUtil.getPhoneNum(),
							isVoice, false, new MyDownloadListener() {

								@Override
								public void onSuccess(JSONObject obj) {
									if (!isVoice) {
										MyToast.showToast(BindingBankCardActivity.this,
												"验证短信已发送");
									} else {
										// Runs before the flag is cleared, so the dialog shows the
										// voice_can_msg text.
										showVoiceVerifyDialog();
										VerifyCodeUtil.setSendVoice(false);
									}
									if (sendVoiceBtn != null) {
										sendVoiceBtn.setEnabled(true);
									}
								}

								@Override
								public void onFail(String msg) {
									// On failure -20 is written through VerifyCodeUtil.setRecLen
									// before the server message is shown; the voice button is
									// re-enabled in both outcomes.
									VerifyCodeUtil.setRecLen((byte) -20);
									MyToast.showToast(
											BindingBankCardActivity.this, msg);
									
									if (sendVoiceBtn != null) {
										sendVoiceBtn.setEnabled(true);
									}
								}
							});

		}
	}
	
	/**
	 * Builds a confirm dialog whose message follows the shared voice flag: voice_can_msg when set,
	 * voice_cannot_msg otherwise.
	 */
	private void showVoiceVerifyDialog() {
		MyConfirmDialog mDialog = new MyConfirmDialog(this);
		if (VerifyCodeUtil.isSendVoice()) {
			mDialog.setMessage(getResources().getString(R.string.voice_can_msg));
			
		}else {
			
			mDialog.setMessage(getResources().getString(R.string.voice_cannot_msg));
		}
		
		mDialog.setPositiveButton(getResources().getString(R.string.dialog_know), null);

	}

	/**
	 * Checks run in a fixed order and stop at the first failure with its toast, so only one
	 * problem is reported per tap.
	 */
	private void checkAllContent() {

		String userNameStr = userName.getText().toString().trim();
		if (TextUtils.isEmpty(userNameStr)) {
			MyToast.showToast(this, "请输入账户名称");
			return;
		}

		// The cast holds because the spinner adapter is built from a String array; the placeholder
		// entry is rejected by exact text match.
		String bankProvince = (String) pSpinner.getSelectedItem();
		
		if (TextUtils.equals(bankProvince, "请选择开户行省份")) {
			MyToast.showToast(this, "请选择开户行省份");
			return;
		}

		String bankCity = etCity.getText().toString().trim();
		if (TextUtils.isEmpty(bankCity)) {
			MyToast.showToast(this, "请输入开户行城市");
			return;
		}
		
		String bankName = cardSpinner.getText().toString().trim();
		if (TextUtils.isEmpty(bankName)) {
			MyToast.showToast(this, "请输入开户银行");
			return;
		}
		

		String bankBranch = etBranch.getText().toString().trim();
		if (TextUtils.isEmpty(bankBranch)) {
			MyToast.showToast(this, "请输入开户支行");
			return;
		}

		String bankNumStr = bankNum.getText().toString().trim();
		if (TextUtils.isEmpty(bankNumStr)) {
			MyToast.showToast(this, "请输入银行卡号");
			return;
		} else {
			// Card length must be 16 to 19 characters after trimming: 15 is rejected, 16 and 19
			// pass.
			if (bankNumStr.length() < 16 || bankNumStr.length() > 19) {
				MyToast.showToast(this, "请输入正确银行卡号");
				return;
			}
		}
		
		
		// Fields are written into account before verification; the receiver later passes this same
		// object to changeBindingCard.
		if (account == null) {
			account = new Account();
		}
		account.setBankName(userNameStr);
		account.setBankKaihu(bankName);
		account.setBankAccount(bankNumStr);
		account.setBankProvince(bankProvince);
		account.setBankCity(bankCity);
		account.setBankBranch(bankBranch);

		// The code is checked first; the ACTION_VERIFY answer binds the card.
		VerifyManager.getInstance(this).verify(inputCode.getText().toString().trim(),
				etPhone.getText().toString().trim());

	}

	/**
	 * 内部类，用来实现功能，自定义适配器AddressAdapter ，继承BaseAdapter
	 * 
	 */
	class AddressAdapter extends BaseAdapter {

		/**
		 * Backs its rows with nameList, and getView inflates a new row for every position instead
		 * of reusing convertView.
		 */
		@Override
		public int getCount() {
			// 返回list的数量
			return nameList.size();
		}

		@Override
		public Object getItem(int position) {
			// 返回当前想要的数据项
			return nameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// 返回当前行的ID
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View
					.inflate(BindingBankCardActivity.this,
							R.layout.layout_binding_card, null);
			TextView tvAddress = (TextView) view
					.findViewById(R.id.binding_card_txt);
			tvAddress.setText(nameList.get(position));
			return view;
		}

	}

	/**
	 * 当item被点击的时候触发
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg3 is the row id, which getItemId sets equal to the position, so it indexes nameList
		// directly.
		cardSpinner.setText(nameList.get((int) arg3));// 显示选中的银行名称
		mPopup.dismiss();
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must be 100; a RESULT_OK result is not handled
		// here.
		if (requestCode == 100 && resultCode == 100) {
			String name = data.getStringExtra("bankName");
			cardSpinner.setText(name);
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A missing "status" extra reads as false, so it is treated as failure in both
			// branches.
			boolean status = intent.getBooleanExtra("status", false);

			if ("com.ralnolin.ralnolin.ACTION_USER_BANK_CARD".equals(action)) {
				
				if (status) {
					MyToast.showToast(BindingBankCardActivity.this, "银行卡绑定成功");

					// The broadcast intent, with the updated account added, is returned to the
					// caller as the result data.
					intent.putExtra("account", account);
					BindingBankCardActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				} else {

					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);

				}
				
				
			} else if ("com.ralnolin.ralnolin.ACTION_VERIFY".equals(action)) {
				boolean isSucess = intent.getBooleanExtra("status", false);
				if (isSucess) {
					// Verification success triggers the binding request, answered later by
					// ACTION_USER_BANK_CARD.
					UserManager.getInstance(BindingBankCardActivity.this).changeBindingCard(account);
				}else {
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(BindingBankCardActivity.this, msg);
				}
				
			}
		}
	}

	
	/**
	 * Choosing one of the four municipalities copies its name into the city field, e.g. 上海市 sets
	 * the city to 上海市; any other province leaves the city text unchanged.
	 */
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String item = (String) pSpinner.getItemAtPosition(position);
			if (TextUtils.equals(item, "北京市") || TextUtils.equals(item, "天津市")
					|| TextUtils.equals(item, "上海市")
					|| TextUtils.equals(item, "重庆市")) {
				etCity.setText(item);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	@Override
	protected String currentActivityName() {
		return BindingBankCardActivity.class.getSimpleName();
	}
}
