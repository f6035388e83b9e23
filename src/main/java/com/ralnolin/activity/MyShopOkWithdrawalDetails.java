/*
 * Shows a shop's completed withdrawals as a paged list that supports pull-to-refresh, with results
 * delivered by broadcast instead of a callback. onStart and the refresh listener call
 * UserManager.searchWithdrawlItems for one page. The result is announced by the
 * ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS broadcast, and MyBroadcastReceiver handles it by copying
 * UserManager.getAllWithdrawals() into the withdrawals list that MyAdapter renders. The receiver
 * is registered in onCreate and unregistered in onDestroy. The progress dialog shown in onResume
 * is closed when that broadcast arrives.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.bean.WithdrawalItem;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyShopOkWithdrawalDetails extends MyBaseActivity {

	private List<WithdrawalItem> withdrawals;
	private MyAdapter adapter;
	/**
	 * Item count after the last handled broadcast; the receiver compares the new size against it
	 * to decide whether loading more stays enabled.
	 */
	private int currCount;
	private MyBroadcastReceiver mReceiver;
	private MyProgressBarDialog pDialog;
	private View noDataLayout;
	private RefreshListView withdrawalListview;
	private static final int PAGE_COUNT = 20 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shop_withdrawal_details);
		// 返回
		findViewById(R.id.ok_withdrawal_details_back).setOnClickListener(this);
		// 列表
		withdrawalListview = (RefreshListView) findViewById(R.id.ok_withdrawal_details_listview);
		withdrawalListview.initFooterView();
		withdrawalListview.setOnRefreshListener(new MyOnRefreshListener());
		noDataLayout = findViewById(R.id.my_collection_nodata_layout);
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this action reaches the receiver, because it is the only one added to the filter.
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS");
		registerReceiver(mReceiver, filter);
		pDialog = new MyProgressBarDialog(this);
		withdrawals = new ArrayList<WithdrawalItem>();
		adapter = new MyAdapter();
		withdrawalListview.setAdapter(adapter);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start resets the baseline and requests the first page again.
		currCount = 0;
		UserManager.getInstance(this).searchWithdrawlItems(0, PAGE_COUNT);
	}

	@Override
	protected void onResume() {
		// Shown on every resume and cancelled only when the receiver handles the withdrawal
		// broadcast, on success or failure.
		pDialog.show();
		super.onResume();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.ok_withdrawal_details_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver stays active for the whole life
		// of the activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN){
    		// Finishes with result code 200 on the back key, so the calling screen can respond to
    		// that result.
    		setResult(200);
    		finish();
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected String currentActivityName() {
		return MyShopOkWithdrawalDetails.class.getSimpleName();
	}

	private class MyAdapter extends BaseAdapter {
		private DecimalFormat format = new DecimalFormat("#0.00");
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return withdrawals == null ? 0 : withdrawals.size();
		}

		@Override
		public Object getItem(int position) {
			return withdrawals == null ? null : withdrawals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(MyShopOkWithdrawalDetails.this,
						R.layout.activity_me_ok_withdrawal_details_item, null);
				mHolder.name = (TextView) convertView
						.findViewById(R.id.withdrawal_item_name);
				mHolder.timeTv = (TextView) convertView
						.findViewById(R.id.withdrawal_item_time);
				mHolder.money = (TextView) convertView
						.findViewById(R.id.withdrawal_item_money);
				mHolder.type = (TextView) convertView
						.findViewById(R.id.withdrawal_item_type);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			WithdrawalItem withdrawalItem = withdrawals.get(position);
			String title = withdrawalItem.getTitle();
			// Replaces the literal text "null" with an empty title.
			if(TextUtils.equals("null", title)){
				title = "";
			}
			mHolder.name.setText(title+"");
			long createtime = withdrawalItem.getCreatetime();
			String timeC = "";
			// Zero or negative times leave the time blank.
			if(createtime > 0){
				timeC = sdf.format(new Date(createtime));
			}
			mHolder.timeTv.setText(timeC+"");
			String sign = "";
			double d = withdrawalItem.getBill();
			// Only strictly positive amounts get "+": 50 shows "+50.00", 0 shows "0.00", and -8
			// shows "-8.00".
			if(d > 0){
				sign = "+";
			}
			mHolder.money.setText(sign+format.format(d));
			String type = withdrawalItem.getState();
			mHolder.type.setText(type);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView name;
		TextView timeTv;
		TextView money;
		TextView type;
		LinearLayout layout;
		
	}

	
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.ACTION_USER_SHOP_ACCOUNT".equals(action)) {
				// account broadcasts are ignored here
			}
			//取现明细
			else if("com.ralnolin.ralnolin.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS".equals(action)){
				boolean status = intent.getBooleanExtra("status",false);
				if(status){
					// The list is replaced with the manager's full list instead of being appended
					// to, so UserManager decides which rows are shown.
					withdrawals.clear();
					withdrawals.addAll(UserManager.getInstance(MyShopOkWithdrawalDetails.this).getAllWithdrawals());
					int size = withdrawals.size();
					// Same rule as the page test: growing from 20 to 40 keeps loading more
					// enabled, while 20 to 33, or no growth at all, turns it off.
					withdrawalListview.onLoadFinish((currCount < size) && (size % PAGE_COUNT == 0));
					currCount = size;
					withdrawalListview.onRefreshFinish();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new MyAdapter();
						withdrawalListview.setAdapter(adapter);
					}
					noDataLayout.setVisibility(size != 0 ? View.GONE : View.VISIBLE);
				}
				else{
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);
				}
				// Closed on both outcomes so a failed request does not leave the dialog open.
				pDialog.cancel();
			}
		}
	}

	
	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener{

		@Override
		public void onRefresh() {
			// Resets the baseline so the first page counts as growth from zero.
			currCount = 0;
			UserManager.getInstance(MyShopOkWithdrawalDetails.this).searchWithdrawlItems(0,PAGE_COUNT);
		}

		@Override
		public void onLoadMoreData() {
			// Requests the page after the rows already shown; currCount is updated later, in the
			// receiver.
			UserManager.getInstance(MyShopOkWithdrawalDetails.this).searchWithdrawlItems(withdrawals.size(), PAGE_COUNT);
		}
		
	}
}
