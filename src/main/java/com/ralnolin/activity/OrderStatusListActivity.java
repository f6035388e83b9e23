/*
 * Shows the tracking history of one order as a timeline list. The order id comes from the
 * launching intent or, after recreation, from the saved state. loadOrderTrack builds a track URL
 * from that id and the current user's id and hands it to the download center. Its success callback
 * parses the "data" array into OrderStatusItem objects, refills the shared mLists, and then
 * creates or refreshes the inner adapter, which renders each entry as a row. When no user is
 * loaded yet, a local login runs first and the load is retried from its callback.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.OrderStatusItem;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderStatusListActivity extends MyBaseActivity {

	private MyFlexibleListView mListView;
	private ArrayList<OrderStatusItem> mLists;
	private MyAdapter mAdapter;
	
	private String orderId;
	private ImageButton mBtnCallServices;
	private ImageButton mBtnChatSeller;
	private Button mBtnOrderComment;
	private ImageView mBtnOrderShare;
	private Button mBtnOrderDelete;
	private Button mBtnCancelOrder;
	private Button mBtnCompletedOrder;
	private Button mBtnCompletedOrderAgain;
	private Button mBtnApliy;
	private Button mBtnRefund;
	private Button mBtnCancl;
	private MyProgressBarDialog mProgressDialog;

	/**
	 * The pattern gives month-day and 24-hour time with no year, and it is used for every row's
	 * timestamp.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_status_list);
		// A null bundle means a fresh launch, so the id is read from the intent. On recreation,
		// onSaveInstanceState has stored it under the same "order_id" key.
		if(null == savedInstanceState){
			orderId = getIntent().getStringExtra("order_id");
		}else{
			orderId = savedInstanceState.getString("order_id");
		}
		mListView = (MyFlexibleListView) findViewById(R.id.order_status_listview);
		findViewById(R.id.order_status_back).setOnClickListener(this);
		mBtnCancelOrder = (Button) findViewById(R.id.order_status_btn_cancel_order);
		mBtnApliy = (Button) findViewById(R.id.order_status_btn_apliy);
		mBtnRefund = (Button) findViewById(R.id.order_status_btn_completed_refund);
		mBtnCancl = (Button) findViewById(R.id.order_status_btn_completed_cancl);
		mBtnCallServices = (ImageButton) findViewById(R.id.order_status_btn_connect_seller);
		mBtnCallServices.setVisibility(View.VISIBLE);
		mBtnChatSeller = (ImageButton) findViewById(R.id.order_status_btn_chat_seller);
		mBtnOrderComment = (Button) findViewById(R.id.order_status_btn_order_comment);
		mBtnOrderShare = (ImageView) findViewById(R.id.order_status_btn_order_ji);
		mBtnOrderDelete = (Button) findViewById(R.id.order_status_btn_order_delete);
		mBtnCompletedOrder = (Button) findViewById(R.id.order_status_btn_completed_order);
		mBtnCompletedOrderAgain = (Button) findViewById(R.id.order_status_btn_completed_order_again);
		mBtnOrderDelete.setOnClickListener(this);
		mBtnCancelOrder.setOnClickListener(this);
		mBtnApliy.setOnClickListener(this);
		mBtnCallServices.setOnClickListener(this);
		mBtnChatSeller.setOnClickListener(this);
		mBtnOrderComment.setOnClickListener(this);
		mBtnOrderShare.setOnClickListener(this);
		mBtnRefund.setOnClickListener(this);
		mBtnCancl.setOnClickListener(this);
		mBtnCompletedOrder.setOnClickListener(this);
		mBtnCompletedOrderAgain.setOnClickListener(this);
		
		mProgressDialog = new MyProgressBarDialog(this);
		loadOrderTrack();
	}

	private void loadOrderTrack() {
		User user = UserManager.getInstance(this).getUser();
		// The user id is part of the query, so no request is sent without a user. The else branch
		// runs loginFromLocal first instead.
		if (null != user) {
			StringBuilder sb = new StringBuilder();
			// Example: orderId "42" and user id "7" give BASE_URL +
			// "/ralnolin/rest/order/42/track?user_id=7".
			sb.append(RalnolinApplication.BASE_URL).append(
					"/ralnolin/rest/order/")
					.append(orderId)
					.append("/track");
			sb.append("?user_id=")
					.append(user.getUserId())
					;
			DownloadTask task = new DownloadTask();
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "loadAppointableTimes";
			// Appending the order id gives each order its own task id, while the tag is the same
			// for all orders.
			task.mId = "loadAppointableTimes" + orderId;
			DownloadCenter.getInstance(this).start(task,
					new MyDownloadListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							// A missing "data" array leaves arrayList empty, so the shown list is
							// cleared rather than kept.
							JSONArray jArr = obj.optJSONArray("data");
							ArrayList<OrderStatusItem> arrayList = new ArrayList<OrderStatusItem>();
							if (null != jArr) {
								Gson gson = new Gson();
								for (int i = 0; i < jArr.length(); i++) {
									OrderStatusItem fromJson = gson.fromJson(
											jArr.opt(i).toString(),
											OrderStatusItem.class);
									arrayList.add(fromJson);
								}
							}
							// mLists is refilled in place rather than replaced, because the
							// adapter reads this field on every call and sees the new rows after
							// notifyDataSetChanged.
							if (null == mLists) {
								mLists = new ArrayList<OrderStatusItem>();
							}else{
								mLists.clear();
							}
							mLists.addAll(arrayList);
							// The adapter is attached only on the first successful load; later
							// reloads only notify it.
							if (null == mAdapter) {
								mAdapter = new MyAdapter();
								mListView.setAdapter(mAdapter);
							}else{
								mAdapter.notifyDataSetChanged();
							}
							if(null != mProgressDialog){
								mProgressDialog.cancel();
							}
						}

						@Override
						public void onFail(String msg) {
							if(null != mProgressDialog){
								mProgressDialog.cancel();
							}
							MyToast.showToast(OrderStatusListActivity.this, msg);
						}
					});
		} else {
			// On success, loadOrderTrack runs again and now finds a user; on failure, openSplash
			// is called instead.
			UserManager.getInstance(this).loginFromLocal(
					new UserManager.LoginListener() {

						@Override
						public void onSuccess(User user) {
							loadOrderTrack();
						}

						@Override
						public void onFail(String msg) {
							openSplash();
						}
					});
		}

	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.order_status_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the id so that onCreate can restore it when the activity is recreated.
		outState.putString("order_id", orderId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected String currentActivityName() {
		return OrderStatusListActivity.class.getSimpleName();
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Before the first successful load mLists is null, so the list shows zero rows.
			return null == mLists ? 0 : mLists.size();
		}

		@Override
		public Object getItem(int position) {
			return null == mLists ? null : mLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder ;
			// A newly inflated row caches its child views in a Holder stored as the view tag. A
			// recycled row fetches that Holder back instead of searching its children again.
			if(null == convertView){
				mHolder = new Holder();
				convertView = View.inflate(OrderStatusListActivity.this, R.layout.item_order_status, null);
				mHolder.tvTitle = (TextView) convertView.findViewById(R.id.item_order_status_tv_title);
				mHolder.tvTime = (TextView) convertView.findViewById(R.id.item_order_status_tv_time);
				mHolder.tvDesc = (TextView) convertView.findViewById(R.id.item_order_status_tv_desc);
				mHolder.tvExt = (TextView) convertView.findViewById(R.id.item_order_status_tv_ext);
				mHolder.ivPoint = (ImageView) convertView.findViewById(R.id.item_order_status_point);
				mHolder.extLayout = convertView.findViewById(R.id.item_order_status_ext_layout);
				// The activity is the click listener for the ext text of every row.
				mHolder.tvExt.setOnClickListener(OrderStatusListActivity.this);
				convertView.setTag(mHolder);
			}else{
				mHolder = (Holder) convertView.getTag();
			}
			// Row 0 gets the shape_1 marker and every other row gets shape_0. Both branches set an
			// image because a recycled row may still carry the previous one.
			if(position == 0){
				mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_1);
			}else{
				mHolder.ivPoint.setImageResource(R.drawable.order_status_point_shape_0);
			}
			OrderStatusItem oItem = mLists.get(position);
			mHolder.tvTitle.setText(oItem.getBuyerTitle());
			String note = oItem.getNote();
			// The literal text "null" is treated like an empty note and hides the whole extra
			// block for that row.
			if(TextUtils.isEmpty(note)||"null".equals(note)){
				mHolder.extLayout.setVisibility(View.GONE);
			}else{
				mHolder.extLayout.setVisibility(View.VISIBLE);
				mHolder.tvDesc.setText(note);
				// extType 1 shows ext aligned left, 2 shows it aligned right, and any other value
				// blanks the text. For example, extType 2 with ext "x" shows "x" at the right
				// edge.
				int extType = oItem.getExtType();
				if(1 == extType){
					mHolder.tvExt.setText(oItem.getExt());
					mHolder.tvExt.setGravity(Gravity.LEFT);
				}else if(2 == extType){
					mHolder.tvExt.setText(oItem.getExt());
					mHolder.tvExt.setGravity(Gravity.RIGHT);
				}else {
					mHolder.tvExt.setText("");
				}
			}
			
			// createtime is passed to Date as milliseconds since the epoch and formatted with sdf.
			mHolder.tvTime.setText(sdf.format(new Date(oItem.getCreatetime())));
			
			return convertView;
		}
		
		private class Holder{
			public TextView tvTitle;
			public TextView tvTime;
			public TextView tvDesc;
			public TextView tvExt;
			public ImageView ivPoint;
			public View extLayout;
		}
		
	}
}
