/*
 * Builds REST request URLs from RalnolinApplication.BASE_URL for services, supermarket goods,
 * search, favorites, appointment times and related items, and hands each one to the DownloadCenter
 * singleton as a DownloadTask. Most builders read shared state first: the logged-in User and
 * stored device id from UserManager, the current SupermarketInfo from CommunityManager, and the
 * City (coordinates and name) from RalnolinApplication.getCity(). Some methods take the caller's
 * listener. Others build a MyDownloadListener1 whose onReturnOk parses the JSON reply into caches
 * held by this singleton (hot keys, the service-info map, favorite flags) and whose onParseOver
 * broadcasts an Intent with one of the action constants declared here. The class also keeps lazily
 * created lists and a search-history map that is persisted through DB and guarded by the instance
 * monitor.
 */
package com.ralnolin.control.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.Banner;
import com.ralnolin.bean.City;
import com.ralnolin.bean.Favorite;
import com.ralnolin.bean.HomePromotion;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Scope;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.SupermarketInfo;
import com.ralnolin.bean.User;
import com.ralnolin.control.Path;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.mobi.controler.tools.extend.BitmapUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Its caches live as long as the application context it holds, and every
 * request method reads current user, device and city state at call time rather than storing it.
 */
public class ServiceManager {
	/**
	 * These strings are the Intent actions handed to MyDownloadListener1 and sent through
	 * sendBroadcast in the matching onParseOver. A receiver only gets the result if it registers
	 * for exactly the same string.
	 */
	public final static String ACTION_SERVICES_LOAD_OVER_RECOMMENDED = "com.ralnolin.ralnolin.ACTION_SERVICES_LOAD_OVER_RECOMMENDED";
	public final static String ACTION_ADD_COLLECTION_OVER = "com.ralnolin.ralnolin.ACTION_ADD_COLLECTION_OVER";
	public final static String ACTION_DEL_COLLECTION_OVER = "com.ralnolin.ralnolin.ACTION_DEL_COLLECTION_OVER";
	public final static String ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER";
	public final static String ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER";

	/**
	 * Sent by loadServiceInfo(serviceId, refer) once the reply is handled. The intent carries the
	 * service id in the "id" extra, so a receiver can read the parsed object back through
	 * getServiceInfo.
	 */
	public final static String ACTION_SERVICE_INFO_LOAD_OVER="com.ralnolin.ralnolin.ACTION_SERVICE_INFO_LOAD_OVER";
	
	/**
	 * Created by the first getInstance call. Later calls return the same object whatever Context
	 * they pass.
	 */
	private static ServiceManager mInstance = null;
	/**
	 * Only the application context is kept, so the singleton does not hold on to the Activity or
	 * Service that first created it.
	 */
	private Context mContext;
	
	private ArrayList<Banner> mBanners;
	/**
	 * Created eagerly, unlike the other lists. getSupermarketHot still null-checks, so the getter
	 * pattern stays uniform.
	 */
	private ArrayList<Price> mSupermarketHot=new ArrayList<Price>();
	/**
	 * Replaced wholesale by setTempScopes, which turns a null argument into an empty list.
	 * getTempScopes therefore never returns null.
	 */
	private ArrayList<Scope> mTempScopes;
	private ArrayList<Service1> mServiceListForSearch;
	
	private ArrayList<Favorite> mFavorites;
	
	private ArrayList<Service1> mServiceListForCoupons;
	
	//关键字
	private ArrayList<String> mHotKey;
	private ArrayList<String> mSmHotKey;
	/**
	 * Maps a search keyword to the int passed to addHistorySearchKey. Insertion order is
	 * meaningful: addHistorySearchKey rebuilds the map newest first and caps it at 20 entries. It
	 * is loaded from DB on first access.
	 */
	private LinkedHashMap<String, Integer> mHistorySearchKeys;
	private ArrayList<HomePromotion> mHomePromotions;
	
	/**
	 * Cache of parsed Service1 objects keyed by service id. loadServiceInfo's listener and
	 * setServiceInfo fill it, and getServiceInfo and the favorite listeners read it.
	 */
	private HashMap<String, Service1> mServiceInfoMap;
	
	/**
	 * Stays null until setCurrentServiceId is called. The getter turns null into an empty string.
	 */
	private String mCurrServiceId;
	
	/**
	 * Creates the service-info map up front. Later null checks on mServiceInfoMap therefore only
	 * matter if something clears the field.
	 */
	private ServiceManager(Context context) {
		mContext = context.getApplicationContext();
		mServiceInfoMap = new HashMap<String, Service1>();
	}
	
	/**
	 * Unsynchronized lazy creation: the first caller's context decides which application context
	 * is stored.
	 */
	public static ServiceManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ServiceManager(context);
		}
		return mInstance;
	}
	
    /**
     * Requests a page of 20 hot items for the current supermarket. For example, start=20 and
     * supermarket id "7" give
     * BASE_URL/ralnolin/rest/service/7/hotbuy?start=20&size=20&hasMaxLimit=1.
     */
    public void loadHomeSupermarketHot(int start, MyDownloadListener listener) {
	    String sid = UserManager.getInstance(mContext).getDevicesId();
	    // When UserManager has no device id stored yet, one is read from DevicesInfoUtil and saved
	    // back, so later calls reuse it. Nearly every method below repeats this step before it
	    // builds its URL.
	    if(sid == null){
	    	 sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
	    	 UserManager.getInstance(mContext).setDevicesId(sid);
	    }
	    
	    // Precondition: CommunityManager must already hold a SupermarketInfo. The result is
	    // dereferenced directly, so a missing one throws before any task is started.
	    String id = CommunityManager.getInstance(mContext).getSupermarketInfo().getId();
	    
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/service/").append(id);
		sb.append("/hotbuy");
		sb.append("?start="+start);
		sb.append("&size="+20);
		sb.append("&hasMaxLimit=1");
		String url = sb.toString();
		
		DownloadTask dt = new DownloadTask();
		dt.mUrl = url;
		dt.mIsSimple = true;
		dt.mTag = "loadservices";
		// The tag is fixed, but the id includes the supermarket id, so tasks for different
		// supermarkets carry different ids.
		dt.mId = "loadservices"+id;
		DownloadCenter.getInstance(mContext).start(dt, listener);
    }
    
    /**
     * Unlike loadHomeSupermarketHot, this method tolerates a missing supermarket or user. A
     * missing supermarket leaves smid empty, giving the path /service//getGoods. A missing user
     * leaves out the userId parameter.
     */
    public void loadCategorySupermarketGoods(int start,String catId , String subCatId,MyDownloadListener listener) {
    	
        // Any exception while building or starting the task is only printed. In that case the
        // listener is never called.
        try {
            String userId = "";
		    User user = UserManager.getInstance(mContext).getUser();
		    if(user!=null){
		        userId=user.getUserId();
		    }
		    String sid = UserManager.getInstance(mContext).getDevicesId();
            if (sid == null) {
                sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
                UserManager.getInstance(mContext).setDevicesId(sid);
            }
            String smid="";
            SupermarketInfo info=CommunityManager.getInstance(mContext).getSupermarketInfo();
            if(info!=null){
                smid=info.getId();
            }

            StringBuilder sb3 = new StringBuilder();
            sb3.append(RalnolinApplication.BASE_URL);
            sb3.append("/ralnolin/rest/service/").append(smid).append("/getGoods");
            sb3.append("?start=" + start);
            sb3.append("&size=" + 20);
            // Optional filters are added only when non-empty. For example, start=0, catId "3", an
            // empty subCatId and user "u1" give ?start=0&size=20&catId=3&userId=u1.
            if (!TextUtils.isEmpty(catId)) {
                sb3.append("&catId=" + catId);
            }
            
            if (!TextUtils.isEmpty(subCatId)) {
                sb3.append("&subCatId=" + subCatId);
            }
            if (!TextUtils.isEmpty(userId)) {
                sb3.append("&userId=" + userId);
            }

            String url3 = sb3.toString();

            DownloadTask dt3 = new DownloadTask();
            dt3.mUrl = url3;
            dt3.mIsSimple = true;
            dt3.mTag = "loadCategorySupermarketGoods";
            // The id includes only start, not catId or subCatId, so different categories on the
            // same page share an id.
            dt3.mId = "loadCategorySupermarketGoods" + start;
            DownloadCenter.getInstance(mContext).start(dt3, listener);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
	
	/**
	 * Requests a page of 20 home services around the current city. The optional sort value is
	 * appended unencoded, and only when it is non-empty.
	 */
	public void loadHomeServices(int start,String sort,MyDownloadListener listener) {
		
		try {
		    // Precondition: getCity() must return a City. Its lot, lat and name are dereferenced
		    // without a check.
		    City mCity=RalnolinApplication.getCity();
			String sid = UserManager.getInstance(mContext).getDevicesId();
			 if(sid == null){
			 sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
			 UserManager.getInstance(mContext).setDevicesId(sid);
			 }
			
	        StringBuilder sb=new StringBuilder();
	        sb.append(RalnolinApplication.BASE_URL);
	        sb.append("/ralnolin/rest/services");
	        sb.append("?start="+start);
	        sb.append("&size="+20);
	        sb.append("&lot="+mCity.getLot());
	        sb.append("&lat="+mCity.getLat());
	        // Only the city name is URL-encoded, because it may contain non-ASCII text. The
	        // numeric coordinates and the device id go in as they are. UTF-8 is a charset every
	        // Java runtime must support, so the catch below is not expected to fire.
	        sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
	        sb.append("&imei="+ sid);
	        sb.append("&includeNotInScope=true");
	        if(!TextUtils.isEmpty(sort)){
	        	sb.append("&sort="+sort);
	        }
			
			DownloadTask dt = new DownloadTask();
		    dt.mUrl = sb.toString();
            dt.mIsSimple = true;
            // cookieStatus is 1 here and in the three home-page loaders that follow. Most later
            // requests set 2. Both go with the same cookiePath.
            dt.cookieStatus=1;
            dt.cookiePath="linjiacookie";
		    dt.mTag = "loadHomeServices";
		    dt.mId = "loadHomeServices"+start;
		    DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same query shape as loadHomeServices, but against personal_recommends, with an optional raw
	 * entry parameter instead of sort.
	 */
	public void loadHomeRecommends(int start,String entry,MyDownloadListener listener) {
		 try {
		     String sid = UserManager.getInstance(mContext).getDevicesId();
	            if(sid == null){
	                sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
	                UserManager.getInstance(mContext).setDevicesId(sid);
	            }
	            City mCity=RalnolinApplication.getCity();
	            StringBuilder sb=new StringBuilder();
	            sb.append(RalnolinApplication.BASE_URL);
	            sb.append("/ralnolin/rest/service_items/personal_recommends");
		        sb.append("?start="+start);
		        sb.append("&size="+20);
		        sb.append("&lot="+mCity.getLot());
	            sb.append("&lat="+mCity.getLat());
	            sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
		        sb.append("&imei="+ sid);
		        sb.append("&includeNotInScope=true");
		        
		        if(!TextUtils.isEmpty(entry)){
		            sb.append("&entry="+entry);
		        }
		        
		        DownloadTask dt = new DownloadTask();
		        dt.mUrl = sb.toString();
	            dt.mIsSimple = true;
	            dt.cookieStatus=1;
	            dt.cookiePath="linjiacookie";
		        // The tag is the same as loadHomeServices. The id adds entry by string
		        // concatenation: start 0 with a null entry gives "loadHomeServices0null", and with
		        // entry "a" gives "loadHomeServices0a".
		        dt.mTag = "loadHomeServices";
		        dt.mId = "loadHomeServices"+start+entry;
		        DownloadCenter.getInstance(mContext).start(dt, listener);
		 } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Like loadHomeServices but for h5Services. It sends neither includeNotInScope nor sort.
	 */
	public void loadHomeH5Services(int start, MyDownloadListener listener) {
	    
	    try {
            String sid = UserManager.getInstance(mContext).getDevicesId();
            if(sid == null){
                sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
                UserManager.getInstance(mContext).setDevicesId(sid);
            }
            City mCity=RalnolinApplication.getCity();
            StringBuilder sb=new StringBuilder();
            sb.append(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/services/h5Services");
            sb.append("?start="+start);
            sb.append("&size="+20);
            sb.append("&lot="+mCity.getLot());
            sb.append("&lat="+mCity.getLat());
            sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
            sb.append("&imei="+ sid);
            
            DownloadTask dt = new DownloadTask();
            dt.mUrl = sb.toString();
            dt.mIsSimple = true;
            dt.cookieStatus=1;
            dt.cookiePath="linjiacookie";
            dt.mTag = "loadHomeH5Services";
            dt.mId = "loadHomeH5Services"+start;
            DownloadCenter.getInstance(mContext).start(dt, listener);
     } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
     }
	}

	/**
	 * Top recommended service items, paged 10 at a time instead of the 20 used by the other home
	 * loaders.
	 */
	public void loadHomeServiceItem(int start, MyDownloadListener listener){
	    try {
            String sid = UserManager.getInstance(mContext).getDevicesId();
             if(sid == null){
             sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
             UserManager.getInstance(mContext).setDevicesId(sid);
             }
            
            City mCity=RalnolinApplication.getCity();
            
            StringBuilder sb=new StringBuilder();
            sb.append(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/service_items/recommend_top");
            sb.append("?start="+start);
            sb.append("&size="+10);
            sb.append("&lot="+mCity.getLot());
            sb.append("&lat="+mCity.getLat());
            sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
            sb.append("&imei="+ sid);
            sb.append("&includeNotInScope=true");
            
            DownloadTask dt = new DownloadTask();
            dt.mUrl = sb.toString();
            dt.mIsSimple = true;
            dt.cookieStatus=1;
            dt.cookiePath="linjiacookie";
            dt.mTag = "loadHomeServiceItem";
            dt.mId = "loadHomeServiceItem"+start;
            DownloadCenter.getInstance(mContext).start(dt, listener);
     } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
     }
	    
	}
	
	/**
	 * A page of 10 often-bought items for the current supermarket, which must be set (see
	 * loadHomeSupermarketHot).
	 */
	public void loadOftenBuyForSupermarket(int start, MyDownloadListener listener) {	    	
		String id = CommunityManager.getInstance(mContext).getSupermarketInfo().getId();
		
		// The whole userId parameter is prebuilt. When logged out it stays empty and the URL ends
		// at size, e.g. ?start=0&size=10. Logged in as "u1", it ends ?start=0&size=10&userId=u1.
		String userpart="";
		User u=UserManager.getInstance(mContext).getUser();
		if(u!=null){
			userpart="&userId="+u.getUserId();
		}
		
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/service/").append(id);
		sb.append("/oftenbuy");
		sb.append("?start="+start);
		sb.append("&size="+10);
		sb.append(userpart);
		String url = sb.toString();
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "loadOftenBuyForSupermarket";
		d.mId = "loadOftenBuyForSupermarket"+start;
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	/**
	 * Requires a logged-in user: getUser() is dereferenced directly, because the user id forms
	 * part of the path /user/{id}/oftenbuy_service.
	 */
	public void loadOftenBuyForService(int start, MyDownloadListener listener) {
		String userId = UserManager.getInstance(mContext).getUser().getUserId();
		
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/user/").append(userId);
		sb.append("/oftenbuy_service");
		sb.append("?start="+start);
		sb.append("&size="+10);
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "loadOftenBuyForService";
		d.mId = "loadOftenBuyForService"+start;
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	
	
	/**
	 * Fetches services recommended for an order and broadcasts them as
	 * ACTION_SERVICES_LOAD_OVER_RECOMMENDED instead of returning them to a caller.
	 */
	public void recommendedService(String orderId) {
		MyDownloadListener1 listener=new MyDownloadListener1(ACTION_SERVICES_LOAD_OVER_RECOMMENDED){

			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {	
				// onReturnOk turns each element of the "data" array into a Service1 with Gson,
				// going through the element's JSON text. Any parse failure throws out of
				// onReturnOk.
				ArrayList<Service1> list=new ArrayList<Service1>();
				JSONArray jArr = obj.getJSONArray("data");
				Gson gson = new Gson();
				for(int i=0;i<jArr.length();i++){
					JSONObject tempObj=jArr.getJSONObject(i);
					String its=tempObj.toString();
					Service1 mService=gson.fromJson(its, Service1.class);
					list.add(mService);
				}
				// The list goes in as a Serializable extra. Broadcast intents are parceled, so
				// each Service1 must serialize for the extra to reach receivers.
				intent.putExtra("serviceList", list);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
			
		};
		
		try {
			User u=UserManager.getInstance(mContext).getUser();
			City mCity=RalnolinApplication.getCity();
			
			StringBuilder sb=new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/services/recommend");
			// orderId and userId are appended unencoded. The city name is the only encoded value.
			sb.append("?orderId="+orderId);
			if(u!=null){
				sb.append("&userId="+u.getUserId());
			}
			sb.append("&lot="+mCity.getLot());
			sb.append("&lat="+mCity.getLat());
			sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
			
			DownloadTask dt = new DownloadTask();
			dt.mUrl = sb.toString();
			dt.mIsSimple = true;
			dt.mTag = "recommendedService";
			dt.mId = "recommendedService"+orderId;
			DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These lazy getters return the live field, not a copy. Callers that add to or clear the
	 * returned list change the state that every other caller sees.
	 */
	public ArrayList<Banner> getBanners() {
		if(mBanners==null){
			mBanners = new ArrayList<Banner>();
		}
		
		return mBanners;
	}
	
	public ArrayList<Price> getSupermarketHot() {
		if(mSupermarketHot == null){
			mSupermarketHot = new ArrayList<Price>();
		}
		return mSupermarketHot;
	}
	
	public ArrayList<Scope> getTempScopes() {
		if(mTempScopes == null) {
			mTempScopes = new ArrayList<Scope>();
		}
		return mTempScopes;
	}
	
	/**
	 * The given list is stored by reference. Later changes the caller makes to it show up through
	 * getTempScopes.
	 */
	public void setTempScopes(ArrayList<Scope> list) {
		mTempScopes = list==null ? new ArrayList<Scope>() : list;
	}
	
	/**
	 * 
	 * @param key
	 * @param start
	 * @param cat  追加到请求地址末尾的参数串
	 * @param listener
	 */
	public void loadServicesItemForSearch(String key,int start,String cat,MyDownloadListener listener) {

	    // When logged out, userpart stays empty, but "&userId=" is still sent with no value. This
	    // differs from loadGoodsForSearch, which leaves out the parameter.
	    String userpart="";
	    User user=UserManager.getInstance(mContext).getUser();
	    if(user!=null){
	        userpart=user.getUserId();
	    }
	    
	     String sid = UserManager.getInstance(mContext).getDevicesId();
         if (sid == null) {
             sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
             UserManager.getInstance(mContext).setDevicesId(sid);
         }
         
         City mCity=RalnolinApplication.getCity();
		
		try {
	        StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
	        sb.append("/ralnolin/rest/service_items/search?");
	        sb.append("start=" + start);
	        sb.append("&size=" + 20);
	        sb.append("&lot=" + mCity.getLot());
	        sb.append("&lat=" + mCity.getLat());
	        sb.append("&userId="+userpart);
	        // The search text is URL-encoded. A null key makes URLEncoder throw, which the catch
	        // below only prints, so no request is sent and the listener is not told.
	        sb.append("&text=" + URLEncoder.encode(key, "UTF-8"));
	        sb.append("&imei=" + sid);
	        sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
	        // cat is appended verbatim. It must already start with "&" and be encoded. For
	        // example, "&category=3" ends the URL with ...&manualCity=X&category=3.
	        if(!TextUtils.isEmpty(cat)){
	            sb.append(cat);
	        }
	        
			String url = sb.toString();
			DownloadTask d = new DownloadTask();
			d.mUrl = url;
			d.mIsSimple = true;
			d.mTag = "loadServicesItemForSearch";
			// The id is keyed by the search text, not by start, so successive pages of the same
			// search share an id.
			d.mId = "loadServicesItemForSearch"+key;
			DownloadCenter.getInstance(mContext).start(d, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches goods in the current supermarket and returns results through the listener. The sort
	 * flag picks the direction: true gives asc, false gives desc.
	 */
	public void loadGoodsForSearch(String key, int start,String desc,boolean sort, boolean isHot,MyDownloadListener listener) {

		// Precondition: getSupermarketInfo() must be non-null. Only an empty id is handled.
		String id = CommunityManager.getInstance(mContext).getSupermarketInfo().getId();
		// With no supermarket id, no request is made. A {"data":[]} object is built locally and
		// passed straight to listener.onSuccess, on the calling thread, so callers see an empty
		// result list.
		if(TextUtils.isEmpty(id)){
			JSONObject obj = new JSONObject();
			JSONArray jArr = new JSONArray();
			try {
				obj.put("data", jArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onSuccess(obj);
		}else{
			
		    String userpart="";
	        User user=UserManager.getInstance(mContext).getUser();
	        if(user!=null){
	            userpart=user.getUserId();
	        }
			
			String sid = UserManager.getInstance(mContext).getDevicesId();
			if (null == sid) {
				sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
				UserManager.getInstance(mContext).setDevicesId(sid);
			}
			City mCity = RalnolinApplication.getCity();
			try {
			    StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
			    sb.append("/ralnolin/rest/service/"+id+"/getGoods?");
                sb.append("searchStr=" + URLEncoder.encode(key, "UTF-8"));
                if (!TextUtils.isEmpty(userpart)){
                    sb.append("&userId=" + userpart);
                }
                sb.append("&start=" + start);
                sb.append("&size=" + 20);
                sb.append("&lot=" + mCity.getLot());
                sb.append("&lat=" + mCity.getLat());
                sb.append("&imei=" + sid);
                // desc is appended raw as sort_by. For example, desc "p", sort false and isHot
                // true give ...&sort_by=p&sort=desc&isHot=true.
                sb.append("&sort_by=" + desc);
                sb.append("&sort=");
                if(sort){
                    sb.append("asc");
                } else {
                    sb.append("desc");
                }
                
                if (isHot)
                    sb.append("&isHot=true");
                
				String url = sb.toString();
				DownloadTask d = new DownloadTask();
				d.mUrl = url;
				d.mIsSimple = true;
				d.mTag = "loadserviceforsearch";
				// The id uses only start, so different search texts on the same page share an id.
				d.mId = "loadserviceforsearch"+start;
				DownloadCenter.getInstance(mContext).start(d, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public ArrayList<Service1> getServicesForSearch() {
		if(mServiceListForSearch==null){
			mServiceListForSearch = new ArrayList<Service1>();
		}
		return mServiceListForSearch;
	}

    /**
     * Filters services by category, 50 per page. Any exception while building the request reports
     * listener.onFail("") instead of starting a task.
     */
    public void loadServicesForSearchCategory(int start,String category,String tagValue,
    		MyDownloadListener listener) {
        String sid = UserManager.getInstance(mContext).getDevicesId();
         if(sid == null){
            sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
            UserManager.getInstance(mContext).setDevicesId(sid);
         }
        try {
        	City mCity=RalnolinApplication.getCity();    	
            StringBuilder sb = new StringBuilder();
            sb.append(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/services/filter");
            sb.append("?start=" + start);
            sb.append("&size=" + 50);
            sb.append("&lot=" + mCity.getLot());
            sb.append("&lat=" + mCity.getLat());
            sb.append("&category=" + category);
            // Tags are sent only for a non-empty value other than the literal "全部". That value
            // therefore means "no tag filter": the request then carries only the category.
            if(!(TextUtils.isEmpty(tagValue)||"全部".equals(tagValue))){
                sb.append("&tags=" + URLEncoder.encode(tagValue, "UTF-8"));
            }
            sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
            sb.append("&imei="+ sid);
            sb.append("&includeNotInScope=true");
            User user=UserManager.getInstance(mContext).getUser(); 
            if(user!=null){
                sb.append("&userId="+user.getUserId());
            }
            
            DownloadTask d = new DownloadTask();
            d.mUrl = sb.toString();
            d.mIsSimple = true;
            d.mTag = "loadserviceforcategory";
            // The id concatenates category and tagValue. A null tagValue adds the text "null",
            // e.g. category "c" gives "loadserviceforcategoryc null" without the space.
            d.mId = "loadserviceforcategory"+category+tagValue;
            d.cookieStatus=2;
            d.cookiePath="linjiacookie";
            DownloadCenter.getInstance(mContext).start(d, listener);
        } catch (Exception e) {
        	listener.onFail("");
        }
    }
    
    /**
     * Filters service items by category, 20 per page. params is appended verbatim after
     * manualCity, so it must start with "&" and be encoded already.
     */
    public void loadServiceItemsForCategory(int start,String category,String params,
            MyDownloadListener listener) {
        String sid = UserManager.getInstance(mContext).getDevicesId();
        if(sid == null){
            sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
            UserManager.getInstance(mContext).setDevicesId(sid);
            }
        City mCity=RalnolinApplication.getCity();
        
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/service_items/filter?");
        sb.append("start=" + start);
        sb.append("&size=" + 20);
        sb.append("&lot=" + mCity.getLot());
        sb.append("&lat=" + mCity.getLat());
        sb.append("&imei="+ sid);
        sb.append("&category=" + category);
        
        User user=UserManager.getInstance(mContext).getUser();
        if(user!=null){
            sb.append("&userId="+user.getUserId());
        }
        // Only the encoding step is guarded. If it throws, both manualCity and params are left
        // off, yet the task below is still started.
        try {
            sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
            if(!TextUtils.isEmpty(params)){
                sb.append(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        
        DownloadTask d = new DownloadTask();
        d.mUrl = sb.toString();
        d.mIsSimple = true;
        d.mTag = "loadServiceItemsForCategory";
        d.mId = "loadServiceItemsForCategory"+category;
        d.cookieStatus=2;
        d.cookiePath ="linjiacookie";
        DownloadCenter.getInstance(mContext).start(d, listener);
    
    }
	
	public ArrayList<HomePromotion> getHomePromotions() {
		if (mHomePromotions == null) {
			mHomePromotions = new ArrayList<HomePromotion>();
		}
		return mHomePromotions;
	}
	
	public ArrayList<Service1> getServicesForCoupons() {
		if(mServiceListForCoupons == null){
			mServiceListForCoupons = new ArrayList<Service1>();
		}
		return mServiceListForCoupons;
	}
	
	/**
	 * Loads hot search keywords for the current city. The result is kept in getHotKey() and
	 * announced by broadcast, so the caller passes no listener.
	 */
	public void loadServicesForSearchHotKey() {
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER){
			@Override
			public void onReturnOk(JSONObject obj, Intent intent)
					throws Exception {	
				JSONArray jarr = obj.getJSONArray("data");
				// The strings are first collected into a new list and only then copied over the
				// shared one. A parse failure inside the loop therefore leaves the previous
				// keywords in place.
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < jarr.length(); i++) {
					String str = jarr.getString(i);
					list.add(str);
				}
				// The existing list object is cleared and refilled instead of replaced, so code
				// already holding the list from getHotKey() sees the new keywords.
				getHotKey().clear();
				getHotKey().addAll(list);
			}
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		User user = UserManager.getInstance(mContext).getUser();
		City mCity = RalnolinApplication.getCity();
		
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		
		sb.append("/ralnolin/rest/services/hot_search");
		// If encoding fails, the URL keeps only the coordinates added so far, and the request is
		// still sent.
		try {
			sb.append("?lot=" + mCity.getLot());
		    sb.append("&lat=" + mCity.getLat());
		    sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(),"UTF-8"));
		    if(user!=null){
		        sb.append("&userId="+user.getUserId());
		    }
			
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "loadserviceforsearchhotkey";
		// loadServicesForCoupon uses this same string for both tag and id, even though it calls a
		// different endpoint.
		d.mId = "loadserviceforsearchhotkey";
		DownloadCenter.getInstance(mContext).start(d, listener);
	}

	/**
	 * Same pattern as loadServicesForSearchHotKey, but for the market_hot endpoint with no query
	 * parameters. Results go into getSmHotKey().
	 */
	public void loadSmForSearchHotKey() {
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_SM_FOR_SEARCH_HOT_KEY_LOAD_OVER){
			@Override
			public void onReturnOk(JSONObject obj, Intent intent)
					throws Exception {	
				JSONArray jarr = obj.getJSONArray("data");
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < jarr.length(); i++) {
					String str = jarr.getString(i);
					list.add(str);
				}
				getSmHotKey().clear();
				getSmHotKey().addAll(list);
			}
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		String str = "/ralnolin/rest/services/market_hot";
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append(str);
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "loadSmForSearchHotKey";
		d.mId = "loadSmForSearchHotKey";
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	 /**
     * 联想字词的接口
     */
    public void loadSearchAutoCompleteWords(String key, MyDownloadListener listener) {
  
        // Only UnsupportedEncodingException is caught. A null key makes URLEncoder throw a
        // NullPointerException, which reaches the caller.
        try {   
            StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/services/auto_complete_words");
            sb.append("?word=" + URLEncoder.encode(key, "UTF-8"));             
            String url = sb.toString();
            
            DownloadTask d = new DownloadTask();
            d.mUrl = url;
            d.mIsSimple = true;
            // This tag and id are specific to auto-complete requests. The cancel call below
            // matches on that value, so renaming either side changes which requests it stops.
            d.mTag = "loadSearchAutoCompleteWords";
            d.mId = "loadSearchAutoCompleteWords";
            // 先取消之前未完成的同名请求
            DownloadCenter.getInstance(mContext).cancel("loadSearchAutoCompleteWords");
            DownloadCenter.getInstance(mContext).start(d, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
   
    }
    
    /**
     * 查询服务的商品标签
     */
    public void loadSearchPriceTags(String serviceId, MyDownloadListener listener) {
        
        // serviceId becomes a path segment without encoding. The tag and id are constant, so they
        // do not tell apart requests for different services.
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/service/get_price_tags/").append(serviceId);
        DownloadTask dt = new DownloadTask();
        dt.mUrl = sb.toString();
        dt.mIsSimple = true;
        dt.mTag = "loadSearchPriceTags";
        dt.mId = "loadSearchPriceTags";
        DownloadCenter.getInstance(mContext).start(dt, listener);
    }
    
    /**
     * 优惠券可用的服务列表
     */
    public void loadServicesForCoupon(int page,int pageSize, String couponId,MyDownloadListener listener) {
        
        // Lists the services a coupon applies to. page is sent as start, and pageSize as size. Any
        // exception while building reports listener.onFail with a fixed message.
        try {
        	City mCity = RalnolinApplication.getCity();
        	StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/coupon/");
            sb.append(couponId);
            sb.append("/applys");
            sb.append("?start="+page);
            sb.append("&size="+pageSize);
            sb.append("&lot=" + mCity.getLot());
            sb.append("&lat=" + mCity.getLat());
            sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
            String url = sb.toString();
            
            DownloadTask d = new DownloadTask();
            d.mUrl = url;
            d.mIsSimple = true;
            // This tag and id are the same as those of loadServicesForSearchHotKey's task.
            d.mTag = "loadserviceforsearchhotkey";
            d.mId = "loadserviceforsearchhotkey";
            DownloadCenter.getInstance(mContext).start(d, listener);
        } catch (Exception e) {
        	listener.onFail("访问失败");
        }
    }
	
	public ArrayList<String> getHotKey() {
		if (mHotKey == null) {
			mHotKey = new ArrayList<String>();
		}
		return mHotKey;
	}
	
	public ArrayList<String> getSmHotKey() {
		if(mSmHotKey==null) {
			mSmHotKey = new ArrayList<String>();
		}
		return mSmHotKey;
	}
	
	/**
	 * Synchronized on this instance, the same monitor used by clearHistorySearchKeys and by
	 * addHistorySearchKey's worker thread. The map is read from DB once and then reused.
	 */
	public synchronized LinkedHashMap<String, Integer> getHistorySearchKeys() {
		if(mHistorySearchKeys==null) {
			mHistorySearchKeys = DB.loadSearchKey(mContext);
		}
		return mHistorySearchKeys;
	}
	
	/**
	 * Clears the cached map in place, so references held elsewhere become empty too. It also
	 * stores an empty map to DB, so the next process start loads nothing.
	 */
	public synchronized void clearHistorySearchKeys() {
		LinkedHashMap<String, Integer> histotyKeys = getHistorySearchKeys();
		histotyKeys.clear();
		DB.saveSearchKey(mContext, new LinkedHashMap<String, Integer>());
	}
	
	/**
	 * Each call starts a new thread. The work runs under the instance lock, so concurrent
	 * additions happen one after another, and the map and its DB copy stay in step.
	 */
	public void addHistorySearchKey(final String key,final int size) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (ServiceManager.this) {
				LinkedHashMap<String, Integer> histotyKeys = getHistorySearchKeys();
		        // Removing an existing key first moves a repeated search to the front rather than
		        // keeping its old position.
		        if (histotyKeys.containsKey(key)) {
		            histotyKeys.remove(key);
		        }  
		        
		        LinkedHashMap<String, Integer> histotyKeysTemp = new LinkedHashMap<String, Integer>();
		        histotyKeysTemp.putAll(histotyKeys);        
		        
		        //当存储的关键字达到20个时，把最后一个移除
		        if (histotyKeysTemp.size() >= 20) {
		        	Iterator<Map.Entry<String, Integer>> keys = histotyKeysTemp.entrySet().iterator();
		        	Map.Entry<String, Integer> e =null;
		        	while (keys.hasNext()) {
		        		e = keys.next();
		            }
		            if(e!=null) {
		                String str = e.getKey();
		                histotyKeysTemp.remove(str);
		            }
		        }
		        
		        // The same map instance is rebuilt with the new key first and the others after it,
		        // in their old order. References from getHistorySearchKeys therefore see the
		        // updated order.
		        histotyKeys.clear();
		        histotyKeys.put(key, size);
		        histotyKeys.putAll(histotyKeysTemp);
		        
		        DB.saveSearchKey(mContext, histotyKeys);
				}
			}
		}).start();
	}
	
	
	/**
	 * Loads one service's details, caches them in mServiceInfoMap and in DB, and announces the
	 * result by broadcasting ACTION_SERVICE_INFO_LOAD_OVER with the id.
	 */
	public void loadServiceInfo(final String serviceId,String refer){
		MyDownloadListener1 listener=new MyDownloadListener1(ACTION_SERVICE_INFO_LOAD_OVER){
			
			@Override
			public void onReturnOk(JSONObject obj, Intent intent)
					throws Exception {
			JSONObject jo=obj.getJSONObject("data");
			
			// The raw JSON text is stored before Gson parsing. A reply that then fails to parse
			// still replaces the DB copy used as the offline fallback.
			DB.saveServiceDetailsInfo(mContext, serviceId, jo.toString());
			
			Gson gson=new Gson();
			Service1 mServiceInfo =gson.fromJson(jo.toString(), Service1.class);
			
			if(mServiceInfoMap == null) mServiceInfoMap = new HashMap<String, Service1>();
			mServiceInfoMap.put(serviceId, mServiceInfo);
			
			}
			
			@Override
			
			public void onParseOver(Intent intent) {
				if(mServiceInfoMap == null){
					mServiceInfoMap = new HashMap<String, Service1>();
				}
				
        		// The fallback runs only when no object is cached for this id, the intent's "flag"
        		// extra is -5 (it defaults to 1 when absent), and the device reports no network.
        		// Then the DB copy is parsed into the map.
        		if (mServiceInfoMap.get(serviceId) == null) {
					int flag = intent.getIntExtra("flag", 1);
					if (flag == -5) {
						if (!CommonUtils.isNetWorkConnected(mContext)) {
							String ho = DB.getServiceDetailsInfo(mContext, serviceId);
							try {
								JSONObject jo=new JSONObject(ho);
								Gson gson=new Gson();
								Service1 mService=gson.fromJson(jo.toString(), Service1.class);
								mServiceInfoMap.put(serviceId, mService);
						    } catch (JsonSyntaxException e1) {
								e1.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
        		// The broadcast is sent on every path, including when nothing was cached.
        		// Receivers must check getServiceInfo(id) for null.
        		intent.putExtra("id", serviceId);
				mContext.sendBroadcast(intent);
			}
		};
		User u=UserManager.getInstance(mContext).getUser();
		String sid = UserManager.getInstance(mContext).getDevicesId();
        if(sid == null){
            sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
            UserManager.getInstance(mContext).setDevicesId(sid);
        }
        City mCity=RalnolinApplication.getCity();
		
		try {
	        StringBuilder sb=new StringBuilder();
	        sb.append(RalnolinApplication.BASE_URL);
	        sb.append("/ralnolin/rest/service/");
	        sb.append(serviceId);
	        // This overload sends manualCity first and leaves out userId when logged out. The
	        // listener overloads below always send userId and never send manualCity.
	        sb.append("?manualCity="+URLEncoder.encode(mCity.getName(), "UTF-8"));
	        if(u!=null){
	            sb.append("&userId="+u.getUserId());
	        }
	        sb.append("&lot="+mCity.getLot());
	        sb.append("&lat="+mCity.getLat());
	        sb.append("&imei="+ sid);
	        if(!TextUtils.isEmpty(refer)){
	            sb.append("&referer="+refer);
	        }
	        DownloadTask dt=new DownloadTask();
	        dt.mUrl=sb.toString();
	        dt.mIsSimple=true;
	        dt.mTag="loadserviceinfo";
	        // The tag and the id form are the same as in the listener overloads, so both kinds of
	        // request for one service carry equal ids.
	        dt.mId="loadserviceinfo"+serviceId;
            dt.cookieStatus=2;
            dt.cookiePath="linjiacookie";
	        DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The short overloads set defaults: refer null, basicOnly false, preview false.
	 */
	public void loadServiceInfo(String serviceId,MyDownloadListener listener){
		loadServiceInfo(serviceId,null,false,listener);
	}
	
	public void loadServiceInfo(String serviceId,String refer,MyDownloadListener listener){
        loadServiceInfo(serviceId,refer,false,listener);
    }
	
	public void loadServiceInfo(String serviceId,String refer,boolean basicOnly,MyDownloadListener listener){
		loadServiceInfo(serviceId,refer,basicOnly,false, listener);
	}
	
	/**
	 * @param serviceId
	 * @param refer
	 * @param basicOnly 只加载基本信息
	 * @param preview 加载预览信息
	 * @param listener
	 */
	public void loadServiceInfo(String serviceId,String refer,boolean basicOnly,boolean preview, MyDownloadListener listener){
		  // When logged out, userId stays empty and is still sent as "?userId=". For example,
		  // service "s1" with basicOnly set gives
		  // .../service/s1?userId=&lot=..&lat=..&imei=..&basicOnly=true.
		  String userId = "";
	        User user=UserManager.getInstance(mContext).getUser();
	        if(user!=null){
	            userId = user.getUserId();
	        }
	        String sid = UserManager.getInstance(mContext).getDevicesId();
	        if (sid == null) {
	            sid = com.ralnolin.control.tool.DevicesInfoUtil.getDeviceId(mContext);
	            UserManager.getInstance(mContext).setDevicesId(sid);
	        }

	        City mCity = RalnolinApplication.getCity();
	        StringBuilder sb = new StringBuilder();
            sb.append(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/service/");
            sb.append(serviceId);
            sb.append("?userId=" + userId);  
            sb.append("&lot=" + mCity.getLot());
            sb.append("&lat=" + mCity.getLat());
            sb.append("&imei=" + sid);
            if(basicOnly){
            	sb.append("&basicOnly=true");
            }
            if(preview){
            	sb.append("&preview=true");
            }
            if(!TextUtils.isEmpty(refer)){
                sb.append("&referer=" + refer);
            }

            
            DownloadTask dt=new DownloadTask();
            dt.mUrl=sb.toString();
            dt.mIsSimple=true;
            dt.mTag="loadserviceinfo";
            dt.mId="loadserviceinfo"+serviceId;
            dt.cookieStatus=2;
            dt.cookiePath="linjiacookie";
            DownloadCenter.getInstance(mContext).start(dt, listener);
	}
	
	//获取电话
	public void loadSystemServicePhone(String id,MyDownloadListener listener){
		
		// Uses the same /service/{id} endpoint as loadServiceInfo, but without imei, manualCity or
		// referer, and under its own tag.
		String userId = "";
        User user=UserManager.getInstance(mContext).getUser();
        if(user!=null){
            userId = user.getUserId();
        }
		
       City mCity = RalnolinApplication.getCity();
       
       StringBuilder sb = new StringBuilder();
       sb.append(RalnolinApplication.BASE_URL);
       sb.append("/ralnolin/rest/service/").append(id);
	   sb.append("?userId=" + userId);		
	   sb.append("&lot=" + mCity.getLot());
	   sb.append("&lat=" + mCity.getLat());

	   DownloadTask dt=new DownloadTask();
	   dt.mUrl=sb.toString();
	   dt.mIsSimple=true;
	   dt.mTag="loadSystemServicePhone";
	   dt.mId="loadSystemServicePhone"+id;
	   dt.cookieStatus=2;
	   dt.cookiePath="linjiacookie";
	   DownloadCenter.getInstance(mContext).start(dt, listener);
	}
	
	/**
	 * serviceId goes into the path unencoded. No user, location or device values are sent.
	 */
	public void loadServiceGreeting(String serviceId,MyDownloadListener listener){
		String url=RalnolinApplication.BASE_URL+"/ralnolin/rest/service/"+serviceId
				+"/greeting";
		DownloadTask dt=new DownloadTask();
		dt.mUrl=url;
		dt.mIsSimple=true;
		dt.mTag="loadServiceGreeting";
		dt.mId="loadServiceGreeting"+serviceId;
		dt.cookieStatus=2;
        dt.cookiePath="linjiacookie";
		DownloadCenter.getInstance(mContext).start(dt, listener);
		
	}
	
	/**
	 * Returns null for ids that were never loaded or set. The map is recreated if it has been
	 * nulled.
	 */
	public Service1 getServiceInfo(String id) {
		if(mServiceInfoMap == null){
			mServiceInfoMap = new HashMap<String, Service1>();
		}
		return mServiceInfoMap.get(id);
	}
	
	/**
	 * Ignores a null service or one with a null id. Otherwise it replaces any cached entry with
	 * the same id.
	 */
	public void setServiceInfo(Service1 service){
		if(mServiceInfoMap == null){
			mServiceInfoMap = new HashMap<String, Service1>();
		}
		
		if (service!=null && service.getId()!=null) {
			mServiceInfoMap.put(service.getId(), service);
		}
		

	}

	public void setCurrentServiceId(String id) {
		mCurrServiceId = id;
	}
	
	public String getCurrentServiceId() {
		if(mCurrServiceId==null) {
			mCurrServiceId="";
		}
		return mCurrServiceId;
	}
	
	/**
	 * Any failure is swallowed and null returned, including an uncached service, a missing last
	 * comment or an unreadable file. The icon URL is turned into a local path by Path.getUserIcon,
	 * and that file is decoded at the requested size by BitmapUtils.
	 */
	public Bitmap getServiceLastCommentIcon(String id,int width,int height){
		
		Bitmap bitmap = null;
		try {
			Service1 service = getServiceInfo(id);
			String path = Path.getUserIcon(service.getLastComment().getIconUrl());
			bitmap = BitmapUtils.getBitmapFromFile(path, width, height);
		} catch (Exception e) {
		} 
		return bitmap;
	}
	
	/**
	 *  根据id添加收藏
	 * @param id
	 */
	public void loadAddCollectionServices(final String id) {
		// On success, the cached Service1, if there is one, is flagged as a favorite. Every
		// outcome then broadcasts ACTION_ADD_COLLECTION_OVER with the service id in "id". id is
		// final so the anonymous listener can capture it.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ADD_COLLECTION_OVER) {
			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", id);//传递收藏服务id
	         	mContext.sendBroadcast(intent);   
			}
			
			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				Service1 mService = getServiceInfo(id);
				if(mService!=null) {
					mService.setFavorite(true);
				}
			}
		};
		// When logged out, an empty userId is still sent.
		String userId = "";
	        User user=UserManager.getInstance(mContext).getUser();
	        if(user!=null){
	            userId = user.getUserId();
	        }
	        
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/favorites");
		sb.append("?userId="+userId);
		sb.append("&serviceId="+id);
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "addCollectionServices";
		d.mId = "addCollectionServices"+id;
		// The POST carries userId and serviceId in the query string; no request body parameters
		// are set.
		d.isPost=true;
		d.cookieStatus=2;
        d.cookiePath="linjiacookie";
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	/**
	 *  根据id删除收藏
	 * @param id
	 */
	public void loadDelCollectionServices(final String id) {
		// Mirror of loadAddCollectionServices: sends an HTTP DELETE, clears the cached favorite
		// flag on success, and broadcasts ACTION_DEL_COLLECTION_OVER with the id.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_DEL_COLLECTION_OVER) {
			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", id);//传递收藏服务id
	         	mContext.sendBroadcast(intent);   
			}
			
			@Override
			public void onReturnOk(JSONObject obj, Intent intent) throws Exception {
				Service1 mService = getServiceInfo(id);
				if(mService!=null) {
					mService.setFavorite(false);
				}				
			}
		};
		String userId = "";
	        User user=UserManager.getInstance(mContext).getUser();
	        if(user!=null){
	            userId = user.getUserId();
	        }
	        
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/favorites");
		sb.append("?userId="+userId);
		sb.append("&serviceId="+id);
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "delCollectionServices";
		d.mId = "delCollectionServices"+id;
		d.cookieStatus=2;
        d.cookiePath="linjiacookie";
        d.requestMethod="DELETE";
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	/**
	 *  根据id删除收藏
	 * @param id
	 */
	public void loadDelCollectionServices(final String id,MyDownloadListener listener) {
		// Sends the same DELETE request with the caller's listener instead. The cached Service1
		// favorite flag is therefore not updated, and no broadcast is sent.
		String userId = "";
	        User user=UserManager.getInstance(mContext).getUser();
	        if(user!=null){
	            userId = user.getUserId();
	        }
	        
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/favorites");
		sb.append("?userId="+userId);
		sb.append("&serviceId="+id);
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "delCollectionServices";
		d.mId = "delCollectionServices"+id;
		d.cookieStatus=2;
        d.cookiePath="linjiacookie";
        d.requestMethod="DELETE";
		DownloadCenter.getInstance(mContext).start(d, listener);
	}
	
	
	
	/**
	 * 删除商品的收藏
	 * @param id
	 */
	public void loadDelCollectionPrices(String  id, final MyDownloadListener listener){
		
		// When logged out, onFail is called with a fixed message and no request is made.
		User user =UserManager.getInstance(mContext).getUser();
		if(user==null){
			listener.onFail("请重新登录");
			return; 
		}
		StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/favorites/price");
		sb.append("?priceId="+id);
		if(user!=null){
			 sb.append("&userId="+user.getUserId());  
		 }
		String url = sb.toString();
		
		DownloadTask d = new DownloadTask();
		d.mUrl = url;
		d.mIsSimple = true;
		d.mTag = "loadDelCollectionPrices";
		d.mId = "loadDelCollectionPrices"+id;
		d.cookieStatus=2;
        d.cookiePath="linjiacookie";
        d.requestMethod="DELETE";
		DownloadCenter.getInstance(mContext).start(d, listener);
		
	}
	
	
	
	/**
	 * 获取用户收藏的所有服务
	 */
	public void loadCollectionServices(MyDownloadListener listener){
		
			// When logged out, onFail is called with an empty message and the method returns
			// without a request.
			User u = UserManager.getInstance(mContext).getUser();
			if(u==null){
				listener.onFail("");
				return;
			}
			City mCity=RalnolinApplication.getCity();
			
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/favorites/byuser/");
			sb.append(u.getUserId());
			sb.append("?lat="+mCity.getLat());
			sb.append("&lot="+mCity.getLot());
			try {
				sb.append("&manualCity=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			DownloadTask dt = new DownloadTask();
			dt.cookieStatus=2;
            dt.cookiePath="linjiacookie";
			dt.mUrl = sb.toString();
			dt.mIsSimple = true;
			dt.mTag = "loadCollectionServices";
			dt.mId = "loadCollectionServices";
			DownloadCenter.getInstance(mContext).start(dt, listener);
		
	
	}
	
	/**
	 * 获取用户收藏的所有商品
	 * 
	 */
	public void loadCollectionPrices(MyDownloadListener listener){
		// When logged out, onFail is called with a fixed message. The user id otherwise forms the
		// last path segment.
		User user=UserManager.getInstance(mContext).getUser();
		if(user==null){
			listener.onFail("请重新登录");
			return;
		}
		StringBuilder sb=new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/favorites/byuser/price/");
		sb.append(user.getUserId());
		DownloadTask dt=new DownloadTask();
		
		dt.cookieStatus= 2;
		dt.cookiePath="linjiacookie";
		dt.mUrl=sb.toString();
		dt.mIsSimple=true;
		dt.mTag="loadCollectionPrices";
		dt.mId="loadCollectionPrices";
		DownloadCenter.getInstance(mContext).start(dt, listener);
	}
	
	public ArrayList<Favorite> getFavorites() {
		if(mFavorites==null) {
			mFavorites = new ArrayList<Favorite>();
		}
		return mFavorites;
	}
	
	/**
	 * 首页活动
	 * @param listener
	 */
	public void loadHomePromotions(MyDownloadListener listener) {
		// All query values except the encoded city name are fixed literals. Only the city changes
		// between calls.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/indexEvent/all");
			sb.append("?city=").append(URLEncoder.encode(RalnolinApplication.getCity().getName(),"UTF-8"));
			sb.append("&market=false");
			sb.append("&version=v2");
			sb.append("&serviceMinLimit=4");
			sb.append("&type=all");
			sb.append("&marketMinLimit=2");
			DownloadTask dt = new DownloadTask();
			dt.cookieStatus=2;
			dt.cookiePath="linjiacookie";
			dt.mUrl = sb.toString();
			dt.mIsSimple = true;
			dt.mTag = "loadHomePromotions";
			dt.mId = "loadHomePromotions";
			DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		}
	}
	
	public void loadBannerList(MyDownloadListener listener) {
		try {
			// Precondition: getCity() must be non-null. Only the city name is sent, with platform
			// fixed to android.
			City mCity = RalnolinApplication.getCity();
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/"
					+ "config/banners?platform=android" + "&city="
					+ URLEncoder.encode(mCity.getName(), "UTF-8");

			DownloadTask dt = new DownloadTask();
			dt.mUrl = url;
			dt.mIsSimple = true;
			dt.mTag = "loadBannerList";
			dt.mId = "loadBannerList";
			 dt.cookieStatus= 2;
			 dt.cookiePath="linjiacookie";
			DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载商品页面tab以及tab下的推荐词汇
	 * @param id
	 * @param listener
	 */
	public void loadCategoryTab(String id, MyDownloadListener listener){
		// id goes into the path unencoded. The id includes it, so tabs for different services get
		// different ids.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/service/"
				+ id + "/getCat";
		DownloadTask dt = new DownloadTask();
		dt.cookieStatus=2;
		dt.cookiePath="linjiacookie";
		dt.mUrl = url;
		dt.mIsSimple = true;
		dt.mTag = "loadCategoryTab";
		dt.mId = "loadCategoryTab"+id;
		DownloadCenter.getInstance(mContext).start(dt, listener);
	}
	
	
	/**
	 * 服务商品的详情
	 * 
	 * @param id
	 * @param listener
	 */
	
	public void loadServicePriceInfo(String id,String referer,MyDownloadListener listener){
		// Since "?lat=" is always appended first, the contains("?") checks below take the "&"
		// branch. With user "u1" and referer "r", the URL ends
		// ...&manualCity=X&userId=u1&referer=r.
		StringBuilder sb=new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/service/full");
		sb.append("/"+id);
		City mCity=RalnolinApplication.getCity();
		sb.append("?lat="+mCity.getLat());
		sb.append("&lot="+mCity.getLot());
		try {
			sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		User u=UserManager.getInstance(mContext).getUser();
		if(u!=null){
			if(sb.toString().contains("?")){
				sb.append("&");
			}else{
				sb.append("?");
			}
			sb.append("userId="+u.getUserId());
		}
		if(!TextUtils.isEmpty(referer)){
			if(sb.toString().contains("?")){
				sb.append("&");
			}else{
				sb.append("?");
			}
			sb.append("referer="+referer);
		}
		DownloadTask dt=new DownloadTask();
		dt.cookieStatus=2;
		dt.cookiePath="linjiacookie";
		dt.mUrl=sb.toString();
		dt.mIsSimple=true;
		dt.mTag="loadPriceInfo";
		dt.mId="loadPriceInfo"+id;
		DownloadCenter.getInstance(mContext).start(dt, listener);
	}
	
	/**
	 * 相关推荐商品
	 * @param id
	 * @param listener
	 */
	public void loadRelatedRecommendList(String id, MyDownloadListener listener){
		try {
			City mCity = RalnolinApplication.getCity();
			// Precondition: getCity() must be non-null. The id goes into the path and the encoded
			// city name into the query.
			String url = RalnolinApplication.BASE_URL
					+ "/ralnolin/rest/servicePrice/" + id + "/related?city="
					+ URLEncoder.encode(mCity.getName(), "UTF-8");
			DownloadTask dt = new DownloadTask();
			dt.cookieStatus=2;
			dt.cookiePath="linjiacookie";
			dt.mUrl = url;
			dt.mIsSimple = true;
			dt.mTag = "loadRelatedRecommendList";
			dt.mId = "loadRelatedRecommendList"+id;
			DownloadCenter.getInstance(mContext).start(dt, listener);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 获取该用户是否申请服务提供商
	 */
	public void loadServiceApplyForGet(String userId, MyDownloadListener listener) {
		// userId is sent unencoded in the query string of a GET.
		String url =RalnolinApplication.BASE_URL + "/ralnolin/rest/service_apply?userId="
				+ userId; // 用户id
		DownloadTask dt = new DownloadTask();
		dt.cookieStatus=2;
		dt.cookiePath="linjiacookie";
		dt.mUrl = url;
		dt.mIsSimple = true;
		dt.mTag = "loadServiceApplyForGet";
		dt.mId = "loadServiceApplyForGet"+userId;
		DownloadCenter.getInstance(mContext).start(dt, listener);

	}
	/**
     * 提交服务提供商的申请
     */
    public void loadServiceApplyForPost(String userId, MyDownloadListener listener){
        // Unlike the favorites requests, this POST sends userId as a body parameter through
        // RequestParams.
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/service_apply";
        RequestParams params=new RequestParams();
        params.setPost(true);
        params.addBodyParameter("userId", userId);
        
        DownloadTask dt = new DownloadTask();
        dt.cookieStatus=2;
        dt.cookiePath="linjiacookie";
        dt.mUrl = url;
        dt.mIsSimple = true;
        dt.isPost = true;
        dt.requestParams=params;
        dt.mTag = "loadServiceApplyForPost";
        dt.mId = "loadServiceApplyForPost"+userId;
        DownloadCenter.getInstance(mContext).start(dt, listener);
    }

	/**
	 * 返回可选择的预约时间
	 * 
	 * @param serviceId
	 * @param ca
	 * @param listener
	 */
	public void loadAppointableTimes(String serviceId,Address ca,
			String priceId, int quantity,String techId,MyDownloadListener listener) {
		
			// Location fields are added only when priceId is non-null and the address has a
			// non-empty city. So ca may be null only when priceId is null. With priceId null and
			// techId "t", the query is just ?includeBusyFlag=true&techId=t.
			StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/service/" + serviceId
					+ "/appointable_times");
			sb.append("?includeBusyFlag=true");
			// techId is checked only for null, so an empty string still adds "&techId=".
			if(techId!=null){
				sb.append("&techId="+techId);
			}
			if(priceId!=null){
				sb.append("&priceId=" + priceId);
				sb.append("&quantity=" + quantity);
				// Exceptions here are swallowed after some fields may already be appended. The
				// request is still sent with whatever parameters made it in.
				try {
					String city = ca.getCity();
					if(!TextUtils.isEmpty(city)) {
						sb.append("&manualCity=" + URLEncoder.encode(ca.getCity(), "UTF-8"));
						sb.append("&lot=" + ca.getLot());
						sb.append("&lat=" + ca.getLat());
						if(ca.getName()!=null){
							sb.append("&street="+URLEncoder.encode(ca.getName(), "UTF-8"));
						}
						if(ca.getDoorNum()!=null){
							sb.append("&house="+URLEncoder.encode(ca.getDoorNum(), "UTF-8"));
						}
					}
					
				} catch (Exception e) {
				}
			}
			
			DownloadTask dt = new DownloadTask();
			dt.cookieStatus=2;
			dt.cookiePath="linjiacookie";
			dt.mUrl = sb.toString();
			dt.mIsSimple = true;
			dt.mTag = "loadAppointableTimes";
			dt.mId = "loadAppointableTimes"+serviceId;
			DownloadCenter.getInstance(mContext).start(dt, listener);
		
	}
	/**
	 * 返回可选择的师傅列表
	 * 
	 * @param serviceId
	 * @param ca
	 * @param listener
	 */
	public void loadAvalibleTechnician(String serviceId,String time,Address ca,String priceId, int quantity,String techId,MyDownloadListener listener) {
	    // The whole build is inside a silent catch. A null time or null address stops it before a
	    // task starts, and the listener gets no callback.
	    try {
            StringBuilder sb = new StringBuilder(RalnolinApplication.BASE_URL);
            sb.append("/ralnolin/rest/service/" + serviceId
                            + "/avalible_technician");
            sb.append("?serviceTime=" + URLEncoder.encode(time, "UTF-8"));
            
            String city = ca.getCity();
            if(!TextUtils.isEmpty(city)){
                sb.append("&manualCity=" + URLEncoder.encode(ca.getCity(), "UTF-8"));
                sb.append("&lot=" + ca.getLot());
                sb.append("&lat=" + ca.getLat());
                // Empty address or door-number fields are written back as "" on the caller's
                // Address object before encoding, so the caller sees that change.
                if(TextUtils.isEmpty(ca.getAddr())){
                	ca.setAddr("");
                }
                sb.append("&street="+URLEncoder.encode(ca.getAddr(),"UTF-8"));
                if(TextUtils.isEmpty(ca.getDoorNum())){
                	ca.setDoorNum("");
                }
                sb.append("&house="+URLEncoder.encode(ca.getDoorNum(),"UTF-8"));
            }
            // priceId is appended even when null, which gives "priceId=null".
            sb.append("&priceId=" + priceId);
            sb.append("&quantity=" + quantity);
            
            if(!TextUtils.isEmpty(techId)){
                sb.append("&techId=" + techId);
            }
            
            DownloadTask dt = new DownloadTask();
            dt.cookieStatus=2;
			dt.cookiePath="linjiacookie";
            dt.mUrl = sb.toString();
            dt.mIsSimple = true;
            // This tag and id are the same as those of loadAppointableTimes for the same service.
            dt.mTag = "loadAppointableTimes";
            dt.mId = "loadAppointableTimes"+serviceId;
            DownloadCenter.getInstance(mContext).start(dt, listener);
        } catch (Exception e) {
        }
        
    }
	
	/**
	 * The URL is url_pre and mp concatenated verbatim, so the caller supplies a complete, already
	 * encoded address. A fixed id is used for every call.
	 */
	public void loadAvalibleTechnician(String url_pre,String mp,MyDownloadListener listener){
        
        try {
            DownloadTask dt = new DownloadTask();
            dt.cookieStatus=2;
			dt.cookiePath="linjiacookie";
            dt.mUrl = url_pre+mp;
            dt.mIsSimple = true;
            dt.mTag = "loadAvalibleTechnician_time";
            dt.mId = "loadAvalibleTechnician_time";
            DownloadCenter.getInstance(mContext).start(dt, listener);
        } catch (Exception e) {
        }
    }
	
	/**
	 * 服务下的类似商品
	 * @param id
	 * @param listener
	 */
	public void loadServiceSimilar(String id,MyDownloadListener listener){
		City mCity = RalnolinApplication.getCity();
		
	    StringBuilder sb=new StringBuilder();
	    sb.append(RalnolinApplication.BASE_URL);
	    sb.append("/ralnolin/rest/servicePrice/similarPricesByPriceId");
	    sb.append("?priceId=" + id);
	    // If encoding fails, the city is left out, and the coordinates and request still follow.
	    try {
			sb.append("&city=" + URLEncoder.encode(mCity.getName(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	    sb.append("&lot="+mCity.getLot());
	    sb.append("&lat="+mCity.getLat());
	    DownloadTask dt=new DownloadTask();
	    dt.cookieStatus=2;
	    dt.cookiePath="linjiacookie";
	    dt.mUrl=sb.toString();
	    dt.mIsSimple=true;
	    dt.mTag="loadServiceSimilar";
	    dt.mId="loadServiceSimilar"+id;
	    DownloadCenter.getInstance(mContext).start(dt, listener);
	}

	/**
	 * 类似商品
	 * @param id
	 * @param listener
	 */
	public void loadPriceSimilar(String id,int size,MyDownloadListener listener){
		// size comes from the caller, unlike the fixed page sizes elsewhere. priceId is sent
		// unencoded.
		StringBuilder sb=new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/servicePrice/similar");
		sb.append("?priceId="+id);
		sb.append("&size="+size);
		City mCity=RalnolinApplication.getCity();
		sb.append("&lat="+mCity.getLat());
		sb.append("&lot="+mCity.getLot());
		try {
			sb.append("&manualCity="+URLEncoder.encode(mCity.getName(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		DownloadTask dt=new DownloadTask();
		dt.cookieStatus=2;
		dt.cookiePath="linjiacookie";
		dt.mUrl=sb.toString();
		dt.mIsSimple=true;
		dt.mTag="loadPriceSimilar";
		dt.mId="loadPriceSimilar"+id;
		DownloadCenter.getInstance(mContext).start(dt, listener);
	}

}
