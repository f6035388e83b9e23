/*
 * Shows the user's wallet spending history as a paged, pull-to-refresh list with month headers,
 * plus the current wallet balance. onStart resets the lists and asks UserManager for the balance
 * and the first page of items. The results come back later as broadcasts. The inner receiver
 * copies UserManager's items into consumes, marks where each month starts, and filters them by
 * flag into consumesTime, which the adapter draws. A popup menu switches flag between all items
 * and the last seven days, then reloads from the first page.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ConsumeItem;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.RefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyWalletCousumption extends MyBaseActivity {

	/**
	 * Page size for every searchConsumeItems request, and the unit the has-more check counts in.
	 */
	private static final int PAGE_COUNT = 20;
	private RefreshListView consumeListView;//支出列表
	private View noDataView;//提示没有数据
	private MyBroadcastReceiver mReceiver;
	/**
	 * Every item copied from UserManager on the last consume-item broadcast, before filtering.
	 */
	private List<ConsumeItem> consumes;
	/**
	 * The subset of consumes that passes the current flag; the adapter and the load-more offset
	 * both read this list.
	 */
	private List<ConsumeItem> consumesTime;
	private MyAdapter adapter;
	/**
	 * Size of consumesTime after the previous broadcast. It is reset to 0 on refresh and compared
	 * with the new size to decide whether another page may exist.
	 */
	private int currCount;
	private DisplayImageOptions options;
	/**
	 * These two labels are assigned only when the popup is built, so the menu click cases and
	 * setTextCol depend on showMenuPopupWindow having run first.
	 */
	private TextView cousumptionWeek;
	private TextView cousumptionAll;
	private PopupWindow mPopup;
	private ImageView cousumptionImage;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private  SimpleDateFormat sdfMon = new SimpleDateFormat("yyyy年M月");
	private TextView walletMoney;
	/**
	 * 0 shows every item and 1 only items created within the last seven days; findByTime and
	 * showMenuPopupWindow read it.
	 */
	private int flag = 0;
	private TextView conTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_wallet_consumption_details);

		conTitle = (TextView) findViewById(R.id.my_consumption_title);
		findViewById(R.id.consunption_layout_statusbar).setOnClickListener(this);
		findViewById(R.id.consumption_btn_back).setOnClickListener(this);


		consumeListView = (RefreshListView) findViewById(R.id.wallet_consume);
		consumeListView.setOnRefreshListener(new MyOnRefreshListener());
		cousumptionImage = (ImageView) findViewById(R.id.my_consumption_image);

		walletMoney= (TextView) findViewById(R.id.wallet_text_money_consum);
		
		// The receiver is registered once here and unregistered in onDestroy, so broadcasts are
		// handled even while the activity is stopped.
		initBroadcast();
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}
	@Override
	public void onStart() {
		super.onStart();
		// Lists and adapter are rebuilt each time the activity becomes visible, so returning to it
		// reloads from the first page.
		consumes = new ArrayList<ConsumeItem>();
		consumesTime = new ArrayList<ConsumeItem>();
		consumeListView.initFooterView();
		adapter = new MyAdapter();
		consumeListView.setAdapter(adapter);
		currCount = 0;
		// Neither request returns data here; both answers arrive as broadcasts handled by
		// MyBroadcastReceiver.
		UserManager.getInstance(this).loadUserWalletInfo();
		refresh(true);
	}
	private void initBroadcast() {
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_WALLET_CONSUMEITEM");
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO");
		registerReceiver(mReceiver, filter);
	}
	/**
	 * 	刷新数据
	 * @param status
	 */
	private void refresh(boolean status) {
		// With false nothing happens; every call in this class passes true.
		if (status) {
			currCount = 0;
			// Offset 0 restarts paging, and the receiver then replaces both lists with the new
			// result.
			UserManager.getInstance(this).searchConsumeItems(0, PAGE_COUNT);
		}
	}
	@Override
	protected void myOnClick(View v) {
		
		switch (v.getId()) {
		case R.id.consunption_layout_statusbar:
			CrashHandler.addTouchAction("MyWalletCousumption : consunption_layout_statusbar");
			showMenuPopupWindow(v);
			break;
		case R.id.consumption_btn_back:
			CrashHandler.addTouchAction("MyWalletCousumption : consumption_btn_back");
			finish();
			break;
		case R.id.my_wallet_cousumption_all:
			CrashHandler.addTouchAction("MyWalletCousumption : my_wallet_cousumption_all");
			// Both labels go back to the normal color before the chosen one is highlighted.
			setTextCol();
			cousumptionAll.setTextColor(getResources().getColor(R.color.text_11));
			conTitle.setText(cousumptionAll.getText().toString());
			flag = 0;
			refresh(true);
			mPopup.dismiss();
			break;
		case R.id.my_wallet_cousumption_week:
			CrashHandler.addTouchAction("MyWalletCousumption : my_wallet_cousumption_week");
			setTextCol();
			cousumptionWeek.setTextColor(getResources().getColor(R.color.text_11));
			conTitle.setText(cousumptionWeek.getText().toString());
			flag = 1;
			refresh(true);
			mPopup.dismiss();
			break;

		default:
			break;
		}
	}
	private void setTextCol() {
		cousumptionAll.setTextColor(getResources().getColor(R.color.text_1));
		cousumptionWeek.setTextColor(getResources().getColor(R.color.text_1));
	}
	/**
	 * Walks consumes in order and marks an item as first when its month number differs from the
	 * previous item's. Items that pass the flag filter are appended to consumesTime, so the list
	 * must be cleared beforehand.
	 */
	private void findByTime() {
			int mon = 0;
			for (int i = 0; i < consumes.size(); i++) {
				long createtime = consumes.get(i).getCreatetime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(createtime);
				// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. That value never equals
				// the starting mon of 0, so the first item is always marked first.
				int month = cal.get(Calendar.MONTH) + 1;
				if (mon == month) {
					consumes.get(i).setFirst(false);
				}else {
					mon = month;
					consumes.get(i).setFirst(true);
				}
				if (flag == 0) {
					consumesTime.add(consumes.get(i));
				}else if (flag == 1) {
					long conDate = consumes.get(i).getCreatetime();
					// 1000*60*60*24*7 = 604,800,000 ms, which is seven days and fits in an int. An
					// item created exactly seven days ago is still kept.
					if (System.currentTimeMillis() - conDate <= (1000*60*60*24*7)) {
						consumesTime.add(consumes.get(i));
					}
				}
			}
	}
	/**
	 * Inflates a fresh popup view on every call, binds the two option labels and highlights the
	 * one matching flag. It dims the window to 0.6 alpha while the popup is shown; the dismiss
	 * listener restores 1.0 and the down arrow.
	 */
	private void showMenuPopupWindow(View parentView) {
		cousumptionImage.setImageDrawable(getResources().getDrawable(R.drawable.arraw_up));
		View v = View.inflate(MyWalletCousumption.this, R.layout.activity_my_cousumption_pop, null);
		cousumptionAll = (TextView) v.findViewById(R.id.my_wallet_cousumption_all);
		cousumptionWeek = (TextView) v.findViewById(R.id.my_wallet_cousumption_week);
		cousumptionAll.setOnClickListener(this);
		cousumptionWeek.setOnClickListener(this);
		if (flag == 0) {
			cousumptionAll.setTextColor(getResources().getColor(R.color.text_11));
		}else if (flag == 1) {
			cousumptionWeek.setTextColor(getResources().getColor(R.color.text_11));
		}
		mPopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.6f;
		getWindow().setAttributes(params);

		// A background drawable is set so that touches outside the popup dismiss it.
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mPopup.setOutsideTouchable(true);// 点击外部关闭
		mPopup.setFocusable(true);// 内部获取焦点
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				cousumptionImage.setImageDrawable(getResources().getDrawable(R.drawable.arraw_down));
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
			}
		});

		int[] location = new int[2];
		parentView.getLocationInWindow(location);
		// Places the popup just below the tapped bar: a bar at window y 120 with height 48 gives y
		// 168.
		int y = location[1] + parentView.getHeight();
		mPopup.showAtLocation(parentView, Gravity.RIGHT | Gravity.TOP, 0, y);
		// 动画
		ScaleAnimation sa = new ScaleAnimation(1f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f);
		// Scales vertically from 20% to full height, pivoting on the top edge, over 100 ms, so the
		// menu appears to drop down.
		sa.setDuration(100);
		v.startAnimation(sa);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initBroadcast.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			DecimalFormat format = Util.getDecimalFormat();

			if ("com.ralnolin.ralnolin.ACTION_USER_WALLET_CONSUMEITEM".equals(action)) {
				boolean hasMore = false;
				// Both lists are rebuilt from UserManager's whole current list on each broadcast,
				// not appended to. Each response therefore replaces what is displayed with
				// whatever UserManager holds.
				consumes.clear();
				consumesTime.clear();
				consumes.addAll(UserManager.getInstance(MyWalletCousumption.this).getWalletCousumption());
				
				findByTime();
				
				int size = consumesTime.size();
				// More pages are assumed only if the list grew and its size is a whole number of
				// pages. For example, 40 after 20 gives true, 35 gives false, and 20 after 20
				// gives false.
				hasMore = ((currCount < size) && (size%PAGE_COUNT==0));
				consumeListView.onLoadFinish(hasMore);
				currCount = size;
				consumeListView.onRefreshFinish();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}else if ("com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO".equals(action)) {
				// The balance text changes only on a successful response; a failed one leaves the
				// old value on screen.
				if (status) {
					double money = intent.getDoubleExtra("money", 0);
					walletMoney.setText(String.valueOf(format.format(money)));
				}
			}

		}

	}

	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener{

		@Override
		public void onRefresh() {
			currCount = 0;
			UserManager.getInstance(MyWalletCousumption.this).searchConsumeItems(0, PAGE_COUNT);
		}

		@Override
		public void onLoadMoreData() {
			// The current length of the filtered list is used as the offset for the next
			// PAGE_COUNT items.
			UserManager.getInstance(MyWalletCousumption.this).searchConsumeItems(consumesTime.size(), PAGE_COUNT);

		}
		
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return consumesTime.size();
		}

		@Override
		public Object getItem(int position) {
			return consumesTime.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused through a ViewHolder stored in the view's tag, so findViewById
			// runs once per inflated row.
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(MyWalletCousumption.this, R.layout.activity_me_wallet_details_item, null);
				
				mHolder.layout = (LinearLayout) convertView.findViewById(R.id.wallet_layout);
				mHolder.icon =  (MyImageView) convertView.findViewById(R.id.wallet_item_icon);
				mHolder.name= (TextView) convertView.findViewById(R.id.wallet_item_name);
				mHolder.timeTv= (TextView) convertView.findViewById(R.id.wallet_item_time);
				mHolder.money= (TextView) convertView.findViewById(R.id.wallet_item_money);
				mHolder.type= (TextView) convertView.findViewById(R.id.wallet_item_type);
				mHolder.mon = (TextView) convertView.findViewById(R.id.wallet_mon);
				convertView.setTag(mHolder);
			}else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			ConsumeItem consumeItem = consumesTime.get(position);
			
			// The month header is shown only on rows findByTime marked first, and reads as year
			// and month from sdfMon.
			if (consumeItem.isFirst()) {
				mHolder.layout.setVisibility(View.VISIBLE);
				String nowMon = sdfMon.format(new Date(consumeItem.getCreatetime()));
				mHolder.mon.setText(nowMon);
			}else {
				mHolder.layout.setVisibility(View.GONE);
			}
			
			// The icon is reset to the default first so a recycled row never keeps the previous
			// row's image. Loading is skipped when the URL is the literal text "null" or empty.
			mHolder.icon.setImageResource(R.drawable.img_pic_default);
			if (!TextUtils.equals("null", consumeItem.getImageUrl())
					&& !"".equals(consumeItem.getImageUrl())) {
				ImageLoader.getInstance().displayImage(consumeItem.getImageUrl(), mHolder.icon, options);
			}
			String title = consumeItem.getTitle();
			// A title equal to the literal text "null" is shown as empty.
			if (TextUtils.equals("null", title)) {
				title = "";
			}
			mHolder.name.setText(title + "");
			
			String timeC = "";
			// A createtime of 0 shows no date at all.
			if (consumeItem.getCreatetime() != 0) {
				 timeC = sdf.format(new Date(consumeItem.getCreatetime()));
			} 
			mHolder.timeTv.setText(timeC);
			
			double d = consumeItem.getBill();
			DecimalFormat format = Util.getDecimalFormat();
			String dStr = format.format(d);
			// Positive amounts get an explicit plus sign. Negative amounts keep the minus from the
			// formatter, and zero gets no sign.
			if (d > 0) {
				mHolder.money.setText("+"+dStr);
			}else {
				mHolder.money.setText(""+dStr);
			}
			
			String type = consumeItem.getType();
			// These two type strings are drawn in text_11 and every other type in text_9.
			if (TextUtils.equals("退款", type) || TextUtils.equals("交易完成", type)) {
				mHolder.type.setTextColor(getResources().getColor(R.color.text_11));
			}else {
				mHolder.type.setTextColor(getResources().getColor(R.color.text_9));
			}
			mHolder.type.setText(type);

			
			return convertView;
		}
		
	}
	static class ViewHolder {
		private LinearLayout layout;
		private TextView name;// 支出名称
		private MyImageView icon;// 图标
		private TextView timeTv;// 支出创建时间
		private TextView money;// 支出金额
		private TextView type;// 支出类型
		private TextView mon;//月
	}

	@Override
	protected String currentActivityName() {
		return MyWalletCousumption.class.getSimpleName();
	}

}
