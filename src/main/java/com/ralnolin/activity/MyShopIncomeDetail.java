/*
 * Shows a shop's income history as a paged list that supports pull-to-refresh. getIncomeData asks
 * UserManager for PAGE_COUNT items starting at an offset. Its callback parses the JSON
 * "data.details" array into IncomeItem objects with Gson and appends them to the shared incomes
 * list, or replaces the list on a refresh. refreshIncomes then marks the first item of each day,
 * tells the list whether another page may exist, and redraws through MyAdapter, which reads the
 * same list. A progress dialog opens with each request and is closed in both the success and
 * failure callbacks.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.bean.IncomeItem;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShopIncomeDetail extends MyBaseActivity{

	/**
	 * Shared by the loader and the adapter; the adapter reads it by position, so every change must
	 * be followed by notifyDataSetChanged.
	 */
	private List<IncomeItem> incomes;
	private RefreshListView incomeListview;
	/**
	 * Item count before the latest load: it is the offset for loading more and the baseline for
	 * the "more pages" test in refreshIncomes.
	 */
	private int currCount;
	private MyAdapter adapter;
	private MyProgressBarDialog pDialog;
	/**
	 * Page size, also used to guess whether the server has more rows: only a full last page
	 * enables loading more.
	 */
	private static final int PAGE_COUNT = 20;
	private View noDataLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shop_income_details);
		// 返回
		findViewById(R.id.my_shop_income_details_back).setOnClickListener(this);
		incomeListview = (RefreshListView) findViewById(R.id.my_shop_income_details_listview);
		incomeListview.initFooterView();
		incomeListview.setOnRefreshListener(new MyOnRefreshListener());
		findViewById(R.id.my_shop_income_details_layout).setOnClickListener(this);
		
		noDataLayout = findViewById(R.id.my_shop_income_details_no_data_layout);
		
		incomes = new ArrayList<IncomeItem>();
		adapter = new MyAdapter();
		incomeListview.setAdapter(adapter);
		pDialog = new MyProgressBarDialog(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every onStart reloads from offset 0, so returning to this screen drops any extra pages
		// loaded before.
		getIncomeData(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.my_shop_income_details_back:
			finish();
			break;
		default:
			break;
		}
	}
	private void getIncomeData(final boolean isRefresh){
		pDialog.show();
		// A refresh starts at offset 0; loading more continues from the items already held, e.g.
		// 40 loaded items give offset 40.
		if(isRefresh){
			currCount = 0;
		}else{
			currCount = incomes.size();
		}
		UserManager.getInstance(this).loadBalanceIncomeItems(currCount, PAGE_COUNT, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				// The list is cleared only once the response arrives, so old rows stay on screen
				// while the request runs.
				if(isRefresh){
					incomes.clear();
				}
				if(data != null){
					JSONArray jArr = data.optJSONArray("details");
					if(jArr != null){
						ArrayList<IncomeItem> list = new ArrayList<IncomeItem>();
						Gson gson = new Gson();
						for(int i = 0; i < jArr.length(); i++){
							// Each element is turned back into a string so Gson can map it onto
							// IncomeItem's fields.
							list.add(gson.fromJson(jArr.optJSONObject(i).toString(), IncomeItem.class));
						}
						incomes.addAll(list);
					}
				}
				refreshIncomes();
				pDialog.cancel();
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyShopIncomeDetail.this, msg);
				if(pDialog != null){
					pDialog.cancel();
				}
				if(incomeListview != null){
					incomeListview.onLoadFinish(false);
					incomeListview.onRefreshFinish();
				}
			}
		});
	}
	private void refreshIncomes(){
		findByTime();
		int size = incomes.size();
		// More pages are assumed only if this load grew the list and the size is a multiple of 20:
		// 20 to 40 enables loading more, while 20 to 35, or 40 to 40, does not.
		incomeListview.onLoadFinish(currCount < size && size % PAGE_COUNT == 0);
		// Stores the new size so the next load measures its growth from here.
		currCount = size;
		incomeListview.onRefreshFinish();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}else{
			adapter = new MyAdapter();
			incomeListview.setAdapter(adapter);
		}
		if(currCount > 0){
			noDataLayout.setVisibility(View.GONE);
		}else{
			noDataLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 根据时间分类
	 */
	private void findByTime() {
		// Zero never equals a real day of the month, so the first item always starts a group.
		int lastDay = 0;
		int lastMonth = 0;
		for (int i = 0; i < incomes.size(); i++) {
			long createtime = incomes.get(i).getCreatetime();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(createtime);
			int month = cal.get(Calendar.MONTH) + 1;// month从0开始,所以要加1
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			// Only month and day are compared with the previous item: items on Mar 5, Mar 5 and
			// Mar 4 get first flags true, false, true.
			if (lastDay == day && lastMonth == month) {
				incomes.get(i).setFirst(false);
			} 
			else 
			{
				lastDay = day;
				lastMonth = month;
				incomes.get(i).setFirst(true);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return MyShopIncomeDetail.class.getSimpleName();
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * Both formatters live in the adapter and are reused for every row.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private DecimalFormat format = new DecimalFormat("#0.00");
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return incomes == null ? 0 : incomes.size();
		}

		@Override
		public Object getItem(int position) {
			return incomes == null ? null : incomes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(MyShopIncomeDetail.this,
						R.layout.item_shop_income_details, null);
				mHolder.name = (TextView) convertView.findViewById(R.id.withdrawal_item_name);
				mHolder.time = (TextView) convertView.findViewById(R.id.withdrawal_item_time);
				mHolder.money = (TextView) convertView.findViewById(R.id.withdrawal_item_money);
				mHolder.remaining_sum = (TextView) convertView.findViewById(R.id.withdrawal_item_remaining_sum);
				mHolder.type = (TextView) convertView.findViewById(R.id.withdrawal_item_type);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			IncomeItem incomeItem = incomes.get(position);
			String title = incomeItem.getType();
			// Treats the literal text "null", as well as null or empty, as no title.
			if(TextUtils.isEmpty(title) || TextUtils.equals("null",title)){
				title = "";
			}
			mHolder.name.setText(title);
			// The row shows balancetime, while day grouping in findByTime uses createtime; a value
			// of 0 leaves the time blank.
			long createtime = incomeItem.getBalancetime();
			String time = "";
			if(createtime != 0){
				time = sdf.format(new Date(createtime));
			}
			 mHolder.time.setText(time);
			 double bill =incomeItem.getBill();
			 String sign = "";
			 // Zero and positive amounts get a "+" sign, and DecimalFormat supplies the minus:
			 // 12.5 shows "+12.50", 0 shows "+0.00", and -3 shows "-3.00".
			 if(bill >= 0){
				 sign = "+";
			 }
			 mHolder.money.setText(sign+format.format(bill));
			 String sum = format.format(incomeItem.getBalance());
			 mHolder.remaining_sum.setText(String.format("余额 %s", sum));
			String type = incomeItem.getNote();
			if(!TextUtils.isEmpty(type)){
				 mHolder.type.setText(String.format("(%s)", type));
			}else{
				mHolder.type.setText("");
			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView name;
		TextView time;
		TextView money;
		TextView remaining_sum;
		TextView type;
	}

	
	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener{

		@Override
		public void onRefresh() {
			// Pull-to-refresh reloads from the first page.
			getIncomeData(true);
		}

		@Override
		public void onLoadMoreData() {
			// Reaching the footer loads the next page at offset incomes.size().
			getIncomeData(false);
		}

		
	
	}
}
