/*
 * Lets the user pick their community from places near the latitude and longitude passed in the
 * intent, then enters it and returns RESULT_OK. loadBaiduApi fills the list with one row per place
 * from the location lookup, and every branch appends a fixed default row last. Tapping a row whose
 * place has no point goes to openTYCommunity; any other row goes to openMapCommunity. Both paths
 * end in intoCommunity, which stores the result in CommunityManager and finishes. The progress
 * dialog opened by a tap stays up until that chain succeeds or fails.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Community;
import com.ralnolin.bean.LocationBaiduApi;
import com.ralnolin.bean.SupermarketInfo;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.MyBaiduApiDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBDLocActicity extends MyBaseActivity{

	private LinearLayout mLayout ; // 搜索到的小区列表
	private MyProgressBarDialog mProgressBarDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_baidu_location);
		
		// Missing extras default to 0, and loadBaiduApi treats a 0 in either coordinate as no
		// location, showing only the default row.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lot = getIntent().getDoubleExtra("lot", 0);
		
		findViewById(R.id.select_baidu_location_back).setOnClickListener(this);
		mLayout = (LinearLayout) findViewById(R.id.select_baidu_location_linearlayout);
		mProgressBarDialog = new MyProgressBarDialog(this);
		
		loadBaiduApi(lat, lot);
	}
	
	private View createLocationItemView(LocationBaiduApi.ResultEntity.PoisEntity item){
		View view = View.inflate(this, R.layout.location_community_item, null);
		TextView tvName = (TextView) view.findViewById(R.id.location_community_name);
		TextView tvDesc = (TextView) view.findViewById(R.id.location_community_desc);
		tvName.setText(item.getName());
		tvDesc.setText(item.getAddr());
		// The place is kept as the view's tag so the click listener can read it back; repeated
		// fast taps are dropped by Util.isFastDoubleClick.
		view.setTag(item);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Util.isFastDoubleClick()) {
					CrashHandler.addTouchAction("SelectBDLocActicity : location_community_item");
					LocationBaiduApi.ResultEntity.PoisEntity item = (LocationBaiduApi.ResultEntity.PoisEntity)v.getTag();
					if(item.getPoint() == null){
						// 没有搜索到本小区 则进入体验小区
						openTYCommunity();
					}else{
						// 搜索到了小区 则根据百度地址搜索到的附近社区 
						openMapCommunity(item);
					}
				}
			}
		});
		return view;
	}
	
	private void loadBaiduApi(double lat,double lot){
		if(lat == 0 || lot == 0){
			if(mLayout != null){
				mLayout.removeAllViews();
				createDefultItem();
			}
		}else{
			CommunityManager.getInstance(this).loadLocationForBaiduApi(lat, lot, new MyBaiduApiDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject obj) {
					Gson json = new Gson();
					// The whole response is mapped with Gson; the places and the address component
					// both come from its result.
					LocationBaiduApi fromJson = json.fromJson(obj.toString(),LocationBaiduApi.class);
					if(mLayout != null){
						mLayout.removeAllViews();
						LocationBaiduApi.ResultEntity result = fromJson.getResult();
						List<LocationBaiduApi.ResultEntity.PoisEntity> pois = result.getPois();
						LocationBaiduApi.ResultEntity.AddressComponentEntity addrInfo = result.getAddressComponent();
						// One address component per response is copied onto every place, so each
						// row carries the city, district, province and street of the looked-up
						// point.
						for(LocationBaiduApi.ResultEntity.PoisEntity p:pois){
							p.setCity(addrInfo.getCity());
							p.setDistrict(addrInfo.getDistrict());
							p.setProvince(addrInfo.getProvince());
							p.setStreet(addrInfo.getStreet());
							mLayout.addView(createLocationItemView(p));
						}
						createDefultItem();
					}
				}

				@Override
				public void onFail(String msg) {
					// When the lookup fails, the list falls back to the default row alone.
					if(mLayout != null){
						mLayout.removeAllViews();
						createDefultItem();
					}
				}
			});
		}
	}
	private void createDefultItem(){
		// 添加进入体验小区的默认项
		LocationBaiduApi.ResultEntity.PoisEntity item = new LocationBaiduApi.ResultEntity.PoisEntity();
		item.setName("还没找到您的小区？点我进入体验地址");
		item.setAddr("您还可以拨打400-0000-000添加您的小区");
		mLayout.addView(createLocationItemView(item));
	}
	
	private void openTYCommunity(){
		// This dialog stays up through intoCommunity and is cancelled by its callbacks or by this
		// request failing.
		mProgressBarDialog.show();
		CommunityManager.getInstance(this).loadCommunityIntoForTY(new MyDownloadListener(){
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				Community sInfo = new Gson().fromJson(data.toString(), Community.class);
				intoCommunity(sInfo);
			}
			
			@Override
			public void onFail(String msg) {
				mProgressBarDialog.cancel();
				MyToast.showToast(SelectBDLocActicity.this, msg);
			}
		});
	}
	
	/**
	 * Enters the community nearest the place's point; with none there, shows the server's message.
	 */
	private void openMapCommunity(LocationBaiduApi.ResultEntity.PoisEntity item){
		mProgressBarDialog.show();
		// getY is passed before getX to the position lookup.
		CommunityManager.getInstance(this).loadCommunityForAutoPosition(item.getPoint().getY(),
				item.getPoint().getX(), new MyDownloadListener(){

			@Override
			public void onSuccess(JSONObject obj) {
				// Only the first community returned is used; an empty array is routed to onFail
				// with the response's "msg", reusing the dialog cancel and toast.
				JSONArray communities = obj.optJSONObject("data").optJSONArray("communities");
				if (communities.length() > 0) {
					intoCommunity(new Gson().fromJson(communities.optString(0), Community.class));
				} else {
					onFail(obj.optString("msg"));
				}
			}

			@Override
			public void onFail(String msg) {
				mProgressBarDialog.cancel();
				MyToast.showToast(SelectBDLocActicity.this, msg);
			}
		});
	}
	
	/**
	 * 通过天眼小区库进入小区
	 */
	private void intoCommunity(final Community community){
		CommunityManager.getInstance(this).loadCommunityIntoV2(community.getId(), new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				mProgressBarDialog.cancel();
				SupermarketInfo supermarketInfo = null;
				// A reply without a "data" object still records a choice: a bare SupermarketInfo
				// wrapping the passed community is stored instead.
				if(data == null){
					supermarketInfo = new SupermarketInfo();
					supermarketInfo.setCommunity(community);
				}else{
					Gson gson = new Gson();
					supermarketInfo = gson.fromJson(data.toString(), SupermarketInfo.class);
				}
				// The caller receives only RESULT_OK with no result intent, so the selection is
				// passed through CommunityManager before finishing.
				CommunityManager.getInstance(SelectBDLocActicity.this).setSupermarketInfo(supermarketInfo);
				setResult(Activity.RESULT_OK);
				finish();
			}
			
			@Override
			public void onFail(String msg) {
				mProgressBarDialog.cancel();
				MyToast.showToast(SelectBDLocActicity.this, msg);
			}
		});
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.select_baidu_location_back:
			CrashHandler.addTouchAction("SelectBDLocActicity : select_baidu_location_back");
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return SelectBDLocActicity.class.getSimpleName();
	}
}
