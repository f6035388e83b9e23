/*
 * Lets the user search communities in the city passed as the "cityName" extra, and returns the
 * chosen one's supermarket information to the calling activity. Typing a keyword calls search,
 * which asks CommunityManager for the first 10 matches. Results come back as a broadcast, which
 * MyBroadcastReceiver turns into the list contents, the empty-state view and the list's load
 * state. The receiver is registered in onStart and unregistered in onStop, so broadcasts sent
 * while the activity is stopped are not received. Tapping a row loads that community's details
 * and, on success, sets RESULT_OK with a SupermarketInfo extra and finishes.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Community;
import com.ralnolin.bean.SupermarketInfo;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationSearchActivity extends MyBaseActivity {
	public static final String TAG = "Search";
	private String mCity;
	private RefreshListView mListView;
	private EditText search_input;
	private ImageButton btn_search_clear;
	private ArrayList<Community> mCommunityList;
	private MyCommunityListAdapter mListAdapter;
	/**
	 * Current keyword, shared by the first-page search and loadMoreCommunities; it is set to an
	 * empty string when the box is cleared.
	 */
	private String mSearchKeyword;
	private MyBroadcastReceiver mReceiver;
	private MyProgressBarDialog mProgressDialog;
	private View nodata_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_search);
		mCommunityList = new ArrayList<Community>();
		findViewById(R.id.search_btn_back).setOnClickListener(this);
		findViewById(R.id.search_btn_text_clear).setOnClickListener(this);
		nodata_view = findViewById(R.id.location_search_nodata_layout);
		mProgressDialog = new MyProgressBarDialog(this);
		mCity = getIntent().getStringExtra("cityName");

		initEditTextView();
		mListView = (RefreshListView) findViewById(R.id.location_search_listview);
		mListView.initFooterView();
		mListView.setOnRefreshListener(new MyOnRefreshListener());
		mListAdapter = new MyCommunityListAdapter(this,
				R.layout.location_community_item, mCommunityList);
		mListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onStart() {
		// 初始化广播接收器
		initBroadcast();
		super.onStart();
	}

	/**
	 * 注册广播接收者，接收搜索完成的广播
	 */
	private void initBroadcast() {
		// A fresh receiver is made on each onStart; onStop unregisters it and nulls the field, so
		// each registration is matched by one unregistration.
		if (mReceiver != null) {
			mReceiver = null;
		}
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_COMMUNITY_SEARCH_LOAD_OVER");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * 设置关键词文本框的属性
	 */
	private void initEditTextView() {
		search_input = (EditText) findViewById(R.id.search_input);
		btn_search_clear = (ImageButton) findViewById(R.id.search_btn_text_clear);
		// 自动刷新search
		search_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the text empties the list locally without a request; the clear button
				// works by setting the text to empty, which lands here.
				if (TextUtils.isEmpty(s)) {
					btn_search_clear.setVisibility(View.INVISIBLE);
					//清空关键词和列表
					mSearchKeyword="";
					mCommunityList.clear();
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
				} else {
					btn_search_clear.setVisibility(View.VISIBLE);
					mSearchKeyword=s.toString();
					// Every text change starts a new first-page query, without the progress
					// dialog.
					search(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 按确定或回车的监听
		search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isKeyBoardNeedDown = true;
				// IME_NULL covers Enter from a hardware keyboard; both it and the search action
				// re-run the query with the progress dialog shown.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL) {
					String content = mSearchKeyword;
					// With no keyword the event is consumed by returning true and no query is
					// made; otherwise false is returned so the editor's default handling also
					// runs.
					if (TextUtils.isEmpty(content)) {
						return isKeyBoardNeedDown;
					}
					/*
					 * 显示正在查询
					 */
					search(true);
				}
				return false;
			}
		});

	}

	/**
	 * 搜索、查询小区列表
	 */
	private void search(boolean isShowProgressbar) {
		if (isShowProgressbar) {
			mProgressDialog.show();
		}
		// Offset 0 and limit 10 ask for the first page; the outcome arrives later through
		// MyBroadcastReceiver, which also cancels the dialog shown here.
		CommunityManager.getInstance(this).loadCommunityForSearch(mCity,
				mSearchKeyword, 0, 10);
	}

	/**
	 * 加载更多小区数据
	 */
	private void loadMoreCommunities() {
		// The offset is the number of rows already listed, e.g. 10 after one full page, so the
		// next request starts at the 11th match.
		CommunityManager.getInstance(this).loadCommunityForSearch(mCity,
				mSearchKeyword, mCommunityList.size(), 10);
	}

	/**
	 * 进入某个小区
	 */
	private void intoCommunity(final Community community) {
		// A community without an id cannot be loaded, so the tap is ignored and no dialog is
		// shown.
		if (TextUtils.isEmpty(community.getId())) {
			return;
		}
		mProgressDialog.show();
		CommunityManager.getInstance(this).loadCommunityInto(
				community.getId(), new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject data) {
						JSONObject dataObject = data.optJSONObject("data");
						SupermarketInfo supermarketInfo = new SupermarketInfo();
						// Without a "data" object the result carries only the tapped community;
						// otherwise the whole SupermarketInfo is parsed from that object with
						// Gson.
						if (dataObject == null) {
							supermarketInfo.setCommunity(community);
						} else {
							supermarketInfo = new Gson().fromJson(
									dataObject.toString(),
									SupermarketInfo.class);
						}
						// 把附近的超市信息返回给前页面
						startMainActivity(supermarketInfo);
						mProgressDialog.cancel();
					}

					@Override
					public void onFail(String errMessage) {
						if (mProgressDialog != null){
							mProgressDialog.cancel();	
						}
						MyToast.showToast(LocationSearchActivity.this,
								errMessage);
					}
				});
	}

	/**
	 * 获取附近的超市信息后，返回主页面
	 */
	private void startMainActivity(SupermarketInfo supermarketInfo) {
		Intent intent = new Intent();
		intent.putExtra("supermarketInfo", supermarketInfo);
		// The caller receives the info under the "supermarketInfo" extra together with RESULT_OK,
		// and this activity closes.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 点击事件触发的处理方法
	 */
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn_back:
			// Each tap is recorded as a labelled touch action in CrashHandler before it is
			// handled.
			CrashHandler.addTouchAction("LocationSearchActivity : search_btn_back");
			finish();// 返回
			break;
		case R.id.search_btn_text_clear:
			CrashHandler.addTouchAction("LocationSearchActivity : search_btn_text_clear");
			// 清除关键字
			search_input.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * 点击全国下的小区列表项，显示加载进度框
	 */
	private void openMapCommunity(final Community item) {
		mProgressDialog.show();
	}
	/**
	 * 点击列表的某个小区，跳转到小区内部
	 */
	private void intoCommunityV2(final Community community) {
		CommunityManager.getInstance(this).loadCommunityIntoV2(
				community.getId(), new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject data) {
						JSONObject dataObject = data.optJSONObject("data");
						// Here the dialog is cancelled before the result is built, and a null
						// "data" object again yields a result holding only the tapped community.
						mProgressDialog.cancel();
						SupermarketInfo supermarketInfo;
						if (dataObject == null) {
							// 百度上的超市
							supermarketInfo = new SupermarketInfo();
							supermarketInfo.setCommunity(community);
						} else {
							// 到道网上来的超市
							supermarketInfo = new Gson().fromJson(
									dataObject.toString(),
									SupermarketInfo.class);
						}
						// 把附近的超市信息返回给前页面
						startMainActivity(supermarketInfo);
					}

					@Override
					public void onFail(String errMessage) {
						if (mProgressDialog != null){
							mProgressDialog.cancel();	
						}
						MyToast.showToast(LocationSearchActivity.this,
								errMessage);
					}
				});
	}

	@Override
	protected void onStop() {
		// Guarded because unregistering a receiver that is not registered throws.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mReceiver = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 数据加载完后的广播接收者
	 * 
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnolin.ralnolin.ACTION_COMMUNITY_SEARCH_LOAD_OVER"
					.equals(action)) {
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					// The list is cleared and refilled with the broadcast's "communitys" extra, so
					// rows already shown are replaced by what the broadcast carries; a null extra
					// leaves the list empty.
					ArrayList<Community> communitys = (ArrayList<Community>) intent
							.getSerializableExtra("communitys");
					if (mCommunityList != null) {
						mCommunityList.clear();
					} else {
						mCommunityList = new ArrayList<Community>();
					}
					if (communitys != null) {
						mCommunityList.addAll(communitys);
					}
					// The empty-state view shows only when the refilled list has no rows.
					nodata_view.setVisibility(mCommunityList.size()==0?View.VISIBLE:View.GONE);
					// 显示数据
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					// onLoadFinish gets whether any rows are listed, while on failure it gets
					// true; in both cases the refresh state is then ended and the dialog
					// cancelled.
					mListView.onLoadFinish(mCommunityList.size() != 0);
				} else {
					// 失败
					String errMessage = intent.getStringExtra("msg");
					MyToast.showToast(context, errMessage);
					mListView.onLoadFinish(true);
				}
				mListView.onRefreshFinish();
				mProgressDialog.cancel();

			}

		}
	}

	/**
	 * 小区列表适配器
	 * 
	 */
	private class MyCommunityListAdapter extends ArrayAdapter<Community> {

		public MyCommunityListAdapter(Context context, int textViewResourceId,
				List<Community> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Recycled rows reuse the ViewHolder kept as the view's tag, avoiding repeated
			// findViewById lookups.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(getContext(),
						R.layout.location_community_item, null);
				mHolder.tvName = (TextView) convertView
						.findViewById(R.id.location_community_name);
				mHolder.tvDesc = (TextView) convertView
						.findViewById(R.id.location_community_desc);
				mHolder.descLayout = convertView
						.findViewById(R.id.location_community_desc_layout);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final Community item = getItem(position);
			mHolder.tvName.setText(item.getName());
			if (TextUtils.isEmpty(item.getAddr())) {
				mHolder.descLayout.setVisibility(View.GONE);
			} else {
				// 显示地址
				mHolder.descLayout.setVisibility(View.VISIBLE);
				mHolder.tvDesc.setText(item.getAddr());
			}
			// A service id that is empty or the literal text "null" counts as absent. Names with a
			// service id are drawn in fake bold, and others are reset to normal because a recycled
			// row may still carry bold from an earlier item.
			if (!TextUtils.isEmpty(item.getServiceId())
					&& !TextUtils.equals(item.getServiceId(), "null")) {
				// 有小区服务,字加粗
				mHolder.tvName.getPaint().setFakeBoldText(true);
			} else {
				// 没有小区服务,字不加粗
				mHolder.tvName.getPaint().setFakeBoldText(false);
			}

			// The listener is set on every bind so it captures this position's item, and
			// isFastDoubleClick filters out rapid repeat taps. Rows marked isFromBaidu only show
			// the progress dialog via openMapCommunity; others go through intoCommunity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Util.isFastDoubleClick()) {
						CrashHandler
								.addTouchAction("LocationSearchActivity : MyCommunityListAdapter");
						if (item.isFromBaidu()) {
							// 为全国的小区
							openMapCommunity(item);
						} else {
							// 为某个地区的小区，另外处理
							intoCommunity(item);
						}
					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView tvName;
			TextView tvDesc;
			View descLayout;
		}
	}

	/**
	 * listView的刷新监听
	 * 
	 */
	private class MyOnRefreshListener implements
			RefreshListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			// A pull to refresh re-runs the first page with the progress dialog, while reaching
			// the footer asks for the next page.
			search(true);
		}

		@Override
		public void onLoadMoreData() {
			loadMoreCommunities();
		}
	}

	@Override
	protected String currentActivityName() {
		return LocationSearchActivity.class.getSimpleName();
	}
}
