/*
 * Lists the services usable with a coupon, whose id comes from the launching intent, in a
 * pull-to-refresh list. onStart, the refresh button and pull-to-refresh all call startLoad(true),
 * which shows a progress dialog and asks ServiceManager for up to 20 services starting at offset
 * mSize. On success the JSON "data" array is parsed with Gson into services, replacing the old
 * contents. refreshbessemShopLayout then updates the adapter, the empty view and the footer state.
 * On failure a toast shows the message, and the no-network view appears only when the device is
 * offline.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.view.View;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.ServiceAdapter;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BessemShopActivity extends MyBaseActivity {

	private View noDataView;
	private View noNetworkView;
	private RefreshListView bessemShopListView;
	private int mSize;
	private MyProgressBarDialog mProgressDialog;
	private String couponId;
	private ArrayList<Service1> services;
	private ServiceAdapter mServiceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// When recreated from saved state it calls openSplash instead of building this screen.
		if(savedInstanceState!=null){
			openSplash();
		}else{
			setContentView(R.layout.activity_bessem_shop);
			mProgressDialog = new MyProgressBarDialog(this);
			couponId=getIntent().getStringExtra("couponId");
			initView();
		}
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Loading runs on every start, so coming back to the screen reloads from the beginning.
		startLoad(true);
	}
	
	private void initView()
	{
		bessemShopListView = (RefreshListView) findViewById(R.id.bessem_shop_listView);
		noNetworkView = findViewById(R.id.bessem_shop_layout_connection_error_bg);
		noDataView = findViewById(R.id.bessem_shop_no_service_layout);
		bessemShopListView.initFooterView();
		bessemShopListView.setOnRefreshListener(new MySearchRefreshListener());
		bessemShopListView.setPullToRefreshText(
				getResources().getString(R.string.pull_to_refresh_text));
		bessemShopListView.setReleaseToRefreshText(
				getResources().getString(R.string.release_to_refresh_text));
		bessemShopListView.setRefreshingText(
				getResources().getString(R.string.refreshing_text));
	}
	
	
	@Override
	protected void myOnClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.bessem_shop_btn_back:
				CrashHandler.addTouchAction("BessemShopActivity : bessem_shop_btn_back");
				finish();
			break;
			case R.id.bessem_shop_btn_refresh:
				CrashHandler.addTouchAction("BessemShopActivity : bessem_shop_btn_refresh");
				startLoad(true);
				break;
			default:
				break;
		}
	}
	
	private void startLoad(boolean isRefresh){
		
		// The dialog is created here if missing, so startLoad does not depend on onCreate having
		// built it.
		if(mProgressDialog == null){
			mProgressDialog = new MyProgressBarDialog(this);
		}
		mProgressDialog.show();
		// A refresh resets the offset so the request starts from the first service.
		if(isRefresh){
			mSize=0;
		}
		ServiceManager.getInstance(BessemShopActivity.this).loadServicesForCoupon(mSize, 20, couponId, new MyDownloadListener(){
			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray data=obj.optJSONArray("data");
				// The list is cleared rather than appended to, so each response replaces what was
				// shown.
				if(services == null){
					services = new ArrayList<Service1>();
				}else{
					services.clear();
				}
				if(data != null){
					Gson gson = new Gson();
					for(int i=0;i<data.length();i++){
						JSONObject tmp = data.optJSONObject(i);
						Service1 s=gson.fromJson(tmp.toString(), Service1.class);
						services.add(s);
					}
				}
				// The dialog is closed before the layout refresh, and the no-network view is
				// hidden because the load succeeded.
				mProgressDialog.cancel();
				refreshbessemShopLayout();
				noNetworkView.setVisibility(View.GONE);
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(BessemShopActivity.this, msg);
				// The no-network view is shown only when CommonUtils reports no connection; other
				// failures leave it as it was.
				if(!CommonUtils.isNetWorkConnected(BessemShopActivity.this)){
					noNetworkView.setVisibility(View.VISIBLE);
				}
				mProgressDialog.cancel();
			}
		});
	}
	
	private void refreshbessemShopLayout()
	{
		int serviceSize = services.size();
		
		if(mServiceAdapter != null){
			mServiceAdapter.notifyDataSetChanged();
		}else{
			mServiceAdapter = new ServiceAdapter(this, services,ShopPathFrom.SHOP_DISCOUNT);
			bessemShopListView.setAdapter(mServiceAdapter);
		}
		
		// The empty view is shown exactly when the response held no services.
		if(serviceSize > 0){
			noDataView.setVisibility(View.GONE);
		}else{
			noDataView.setVisibility(View.VISIBLE);
		}
		
		bessemShopListView.onRefreshFinish();
		// mSize still holds the previous count here: after a refresh it is 0, so 20 results give
		// onLoadFinish(true) and mSize becomes 20, while an empty response gives false.
		bessemShopListView.onLoadFinish(mSize < serviceSize ? true : false);
		mSize = serviceSize;
	}
	
	private class MySearchRefreshListener implements RefreshListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			startLoad(true);
		}

		@Override
		public void onLoadMoreData() {
			// No further page is requested; the footer is simply marked finished with no more
			// data.
			bessemShopListView.onLoadFinish(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String currentActivityName() {
		return BessemShopActivity.class.getSimpleName();
	}

}
