/*
 * Shows a fixed list of bank names and returns the one tapped to the caller. addListName fills
 * nameList once in onCreate before the adapter is attached, and the adapter reads that list for
 * its count and its row text. A tap puts the name under "bankName" and finishes with result code
 * 100 rather than RESULT_OK, so callers must check for that code.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

import java.util.ArrayList;

public class BankNameActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

	private ListView bankListView;
	private ArrayList<String> nameList;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card);
		// nameList must be filled before setAdapter, because getCount reads it without a null
		// check.
		addListName();
		bankListView = (ListView) findViewById(R.id.bank_card_listview);
		bankListView.setOnItemClickListener(this);
		// The back view gets this activity as its click listener; myOnClick finishes on that id.
		findViewById(R.id.bank_back).setOnClickListener(this);
		bankListView.setAdapter(new AddressAdapter());
	}
	
	private void addListName(){
		nameList = new ArrayList<String>();
		nameList.add("中国工商银行");
		nameList.add("中国农业银行");
		nameList.add("中国建设银行");
		nameList.add("中国银行");
		nameList.add("招商银行");
		nameList.add("交通银行");
		nameList.add("中国民生银行");
		nameList.add("中信银行");
		nameList.add("兴业银行");
		nameList.add("浦发银行");
		nameList.add("中国光大银行");
		nameList.add("广发银行");
		nameList.add("北京银行");
		nameList.add("华夏银行");
		nameList.add("中国邮政储蓄银行");
		nameList.add("北京农商银行");
		nameList.add("江苏银行");
		nameList.add("江苏省农信社");
		nameList.add("平安银行");
		nameList.add("上海银行");
		nameList.add("浙商银行");
		nameList.add("东亚银行");
	}
	
	@Override
	protected void myOnClick(View v) 
	{
		switch (v.getId()) {
		case R.id.bank_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Intent intent = new Intent();
		// id equals the position because getItemId returns the position, so the name matches the
		// tapped row.
		intent.putExtra("bankName", nameList.get((int)id));
		setResult(100, intent);
		finish();
	}
	
	@Override
	protected String currentActivityName() {
		return BankNameActivity.class.getSimpleName();
	}
	
	class AddressAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return nameList.size();
		}

		@Override
		public Object getItem(int position) {
			return nameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View view = View.inflate(BankNameActivity.this, R.layout.layout_binding_card, null);
			TextView tvAddress = (TextView) view.findViewById(R.id.binding_card_txt);
			tvAddress.setText(nameList.get(position));
			return view;
		}
	}
}
