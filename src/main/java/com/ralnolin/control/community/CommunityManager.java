/*
 * Builds community requests for the app server and a reverse-geocoding request for the Baidu map
 * API, and starts each one through the shared DownloadCenter. The server requests cover auto
 * positioning by coordinates, keyword search, entering a community and entering the experience
 * store. Most results go straight to the caller's listener. Search results are instead parsed here
 * into a Community list and broadcast under ACTION_COMMUNITY_SEARCH_LOAD_OVER. The class also
 * holds a static SupermarketInfo and two refresh flags shared by every caller. initToService1
 * copies that supermarket data into a Service1, so the info must be set before that call.
 */
package com.ralnolin.control.community;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Community;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.SupermarketInfo;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyBaiduApiDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityManager {
    public static final String ACTION_COMMUNITY_SEARCH_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_COMMUNITY_SEARCH_LOAD_OVER";
    private static CommunityManager mInstance;
    private boolean isRefreshCategoryStock = false;
    private boolean isRefreshHomeData = false ;
	private Context mContext;
    /**
     * Static, so one value is shared across the process. setSupermarketInfo may set it to null,
     * after which getSupermarketInfo creates a new empty one.
     */
    private static SupermarketInfo supermarketInfo ;
    /**
     * Creates an empty SupermarketInfo on first use, so this getter does not return null. The
     * second check inside the lock stops two threads that both saw null from each creating one.
     */
    public SupermarketInfo getSupermarketInfo(){
    	if(supermarketInfo==null){
	    	synchronized (SupermarketInfo.class) {
	    		if(supermarketInfo==null){
	    			supermarketInfo = new SupermarketInfo();
	    		}
			}
    	}
    	return supermarketInfo;
    }

	public boolean isRefreshCategoryStock() {
		return isRefreshCategoryStock;
	}

	public void setRefreshCategoryStock(boolean isRefreshCategoryStock) {
		this.isRefreshCategoryStock = isRefreshCategoryStock;
	}

	public boolean isRefreshHomeData() {
		return isRefreshHomeData;
	}

	public void setRefreshHomeData(boolean isRefreshHomeData) {
		this.isRefreshHomeData = isRefreshHomeData;
	}

	public void setSupermarketInfo(SupermarketInfo supermarketInfo) {
		CommunityManager.supermarketInfo = supermarketInfo;
	}
	private CommunityManager(Context context){
		this.mContext = context.getApplicationContext();
	}
	
	public static CommunityManager getInstance(Context context){
		if(mInstance==null){
			synchronized (CommunityManager.class) {
				if(mInstance==null){
					mInstance=new CommunityManager(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Example: lat 30.5 and lot 114.3 give
	 * ".../community/autoPositionMerge?v2=v2&lat=30.5&lot=114.3" and the task id
	 * "loadCommunityForAutoPosition30.5114.3", with the two doubles joined and no separator.
	 */
	public void loadCommunityForAutoPosition(double lat,double lot,final MyDownloadListener listener){
		StringBuilder sb = new StringBuilder();
	    sb.append(RalnolinApplication.BASE_URL);
	    sb.append("/ralnolin/rest/community/").append("autoPositionMerge?v2=v2");
	    sb.append("&lat=").append(lat);
	    sb.append("&lot=").append(lot);
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadCommunityForAutoPosition";
		task.mId = "loadCommunityForAutoPosition"+lat+lot;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
public void loadLocationForBaiduApi(double lat,double lot,MyBaiduApiDownloadListener myBaiduApiDownloadListener){
		
		StringBuilder sb = new StringBuilder();
		// Location is sent as "lat,lot", output=json asks for JSON and pois=1 asks for nearby
		// points of interest. The listener reports success only when Baidu's numeric status is 0.
		sb.append("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK");
		sb.append("&location=").append(lat).append(",").append(lot);
		sb.append("&output=json").append("&pois=1");
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadLocationForBaiduApi";
		task.mId = "loadLocationForBaiduApi"+lat+lot;
		DownloadCenter.getInstance(mContext).start(task, myBaiduApiDownloadListener);
	}
	
	public void loadCommunityForSearch(String cityRequest,String keyWord,int pageNow,int pageSize){
		// The caller passes no listener, so results reach the UI only through the broadcast Intent
		// built here. pageNow and pageSize are not put into the URL.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_COMMUNITY_SEARCH_LOAD_OVER) {
			@Override
			public void onReturnOk(JSONObject obj, Intent outInent) throws Exception  {
				JSONArray arr = obj.getJSONArray("data");
				ArrayList<Community> list = new ArrayList<Community>();
				// Each element of "data" is read back as a string and mapped by Gson to a
				// Community, keeping the server's order.
				for(int i=0;i<arr.length();i++){
					Community t = new Gson().fromJson(arr.getString(i), Community.class);
					list.add(t);
				}
				outInent.putExtra("communitys", list);
			}
			
			@Override
			public void onParseOver(Intent outInent) {
				// Runs for every outcome, failures included, because MyDownloadListener1 calls
				// onParseOver after it fills the status and msg extras.
				mContext.sendBroadcast(outInent);
			}
		};
		String city = "";
		String key = "" ;
		try {
			// A null or empty city falls back to the default_city_name string resource. Both the
			// city and the keyword are then URL-encoded as UTF-8.
			if(TextUtils.isEmpty(cityRequest)){
				city = mContext.getResources().getString(R.string.default_city_name); 
			}else{
				city = cityRequest ;
			}
			city = URLEncoder.encode(city,"UTF-8");
			if(TextUtils.isEmpty(keyWord)){
				key = "" ;
			}else{
				key = URLEncoder.encode(keyWord, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			city =""; 
		}
		StringBuilder sb  = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/community/");
		sb.append("searchMerge?");
		// Example: city "Wuhan" and no keyword give "searchMerge?manualCity=Wuhan&search=", with
		// an empty search value. The task id uses the encoded city and key.
		sb.append("manualCity=").append(city);
		sb.append("&search=").append(key);
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadCommunityForSearch";
		task.mId = "loadCommunityForSearch"+city+key;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * A null or empty communityId starts no request and calls no listener method.
	 */
	public void loadCommunityInto(String communityId, MyDownloadListener listener) {
		if(!TextUtils.isEmpty(communityId)){
			String getString = "" ;
			 User mUser = UserManager.getInstance(mContext).getUser();
			 // userId is added only for a logged-in user. For example, communityId "12" and user 5
			 // give ".../community/12/get_into?userId=5".
			 if(mUser!=null)getString ="?userId="+mUser.getUserId();
			StringBuilder sb = new StringBuilder();
		    sb.append(RalnolinApplication.BASE_URL);
		    sb.append("/ralnolin/rest/community/").append(communityId);
		    sb.append("/get_into").append(getString);
			DownloadTask task = new DownloadTask();
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "loadCommunityInto";
			task.mId = "loadCommunityInto"+communityId;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}

	/**
	 * Same request as loadCommunityInto but without the empty-id check, so a null id is appended
	 * as "null" and gives ".../community/null/get_into". It reuses the same tag and id.
	 */
	public void loadCommunityIntoV2(String communityId, MyDownloadListener listener) {
		String getString = "" ;
		User mUser = UserManager.getInstance(mContext).getUser();
		if(mUser!=null)getString ="?userId="+mUser.getUserId();
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/community/").append(communityId);
		sb.append("/get_into").append(getString);
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadCommunityInto";
		task.mId = "loadCommunityInto"+communityId;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	public void loadCommunityIntoForTY(MyDownloadListener listener){
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/community/into_experience_store");
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadCommunityIntoForTY";
		task.mId = "loadCommunityIntoForTY";
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * Copies the shared supermarket fields into s and fixes category "200", online pay 1 and the
	 * market flag. A null s is ignored, and the owner is set only when the supermarket has one.
	 */
	public void initToService1(Service1 s) {
		if(s!=null){
			User owner = new User();
			SupermarketInfo.OwnerEntity o = CommunityManager.supermarketInfo.getOwner();
			if(o!=null){
				owner.setUserId(o.getId());
				owner.setNick(o.getNick());
				owner.setIconUrl(o.getIconUrl());
				s.setOwner(owner);
			}
			s.setIsManyItems(CommunityManager.supermarketInfo.getIsManyItems());
			s.setCategoryId("200");
			s.setId(CommunityManager.supermarketInfo.getId());
			s.setTitle(CommunityManager.supermarketInfo.getTitle());
			s.setOnlinePay(1);
			s.setMinBuyPrice(CommunityManager.supermarketInfo.getMinBuyPrice());
			s.setNoFixFeePrice(CommunityManager.supermarketInfo.getNoFixFeePrice());
			s.setFixFee(CommunityManager.supermarketInfo.getFixFee());
			s.setReserveMoneyPercent(CommunityManager.supermarketInfo.getReserveMoneyPercent());
			s.setAvailableDays(CommunityManager.supermarketInfo.getAvailableDays());
			s.setStartVacationTime(CommunityManager.supermarketInfo.getStartVacationTime());
			s.setEndVacationTime(CommunityManager.supermarketInfo.getEndVacationTime());
			s.setNextAppointTime(CommunityManager.supermarketInfo.getNextAppointTime());
			s.setMarket(true);
			s.setStartTime(CommunityManager.supermarketInfo.getStartTime());
			s.setEndTime(CommunityManager.supermarketInfo.getEndTime());
			s.setAheadHours(CommunityManager.supermarketInfo.getAheadHours());
		}
	}
	
}
