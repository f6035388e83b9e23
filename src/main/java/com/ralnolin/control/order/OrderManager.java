/*
 * Holds the single app-wide object that builds the client's order, comment, payment and
 * wallet-recharge requests, starts them through DownloadCenter, and keeps the buyer's order lists
 * and per-order histories in static caches. Some methods take a caller's MyDownloadListener and
 * leave the reply to it. Others wrap a MyDownloadListener1 bound to one of the ACTION_ constants:
 * it copies parsed reply data into an Intent and broadcasts it on the application context. Two
 * methods also write shared state, payId and newOrderCount, for later readers. The current user
 * comes from UserManager at call time. Some methods fail early without one; others send an empty
 * userId.
 */
package com.ralnolin.control.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.ALIPrepay;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.City;
import com.ralnolin.bean.Order;
import com.ralnolin.bean.OrderHistory;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WXPrepay;
import com.ralnolin.bean.WXResult;
import com.ralnolin.control.Path;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.user.UserManager;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.mobi.controler.tools.extend.BitmapUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 维系订单实体信息的获取方式
 * 
 */
public class OrderManager {

	/**
	 * Order states. Their enum names are sent unchanged as the status query value, for example
	 * "PENDING_PAY". ALL means no status filter, so loadMyOrdersForBuyer leaves the parameter out.
	 */
	public static enum OrderState {
		NEW, // 尚未处理
		PENDING_PAY, // 待支付
		ONGOING, // 进行中
		FINISHED, // 完成 待评论
		ALL, CANCELED,  //取消
		PENDING_REFUND,// 待退款
		COMPLETED,// 完成 已评论
		ONGOING2,// 换货
		PENDING_COMMENT
	}
	
	/**
	 * Always the application context, taken in the constructor, so the singleton does not keep a
	 * reference to the Activity or other short-lived context that first created it.
	 */
	private Context mContext;
	/**
	 * Pay id from the last WeChat prepay reply. LoadWXPrepay sets it, rechargeWX resets it to "",
	 * and screens read it back through getPayId to check the payment.
	 */
	private String payId;
	/**
	 * Lazily created by getInstance. After that it lives for the whole process, so every caller
	 * shares the fields below.
	 */
	private static OrderManager mInstance;
	/**
	 * 订单静态表
	 */
	
	public static ArrayList<Order> mMyOrdersForBuyerObligation;
	/**
	 * Filled for ONGOING2, the exchange state. Like the other caches, getMyOrdersForBuyer creates
	 * it on demand and clearOrderData sets it back to null.
	 */
	public static ArrayList<Order> mMyOrdersForBuyerOngoing2;
	/**
	 * Despite its name, this list backs the PENDING_COMMENT state in getMyOrdersForBuyer, not
	 * FINISHED.
	 */
	public static ArrayList<Order> mMyOrdersForBuyerFinished;
	/**
	 * Backs COMPLETED, meaning finished and already commented.
	 */
	public static ArrayList<Order> mMyOrdersForBuyerCompleted;
	/**
	 * Backs the ALL state, the unfiltered order list.
	 */
	public static ArrayList<Order> mMyOrdersForBuyerAll;
	
	/**
	 * Count returned by the sold-order count request. loadSoldOrderCount's listener writes it
	 * before it broadcasts, and clearOrderData resets it to 0.
	 */
	private int newOrderCount;
	
	public int getNewOrderCount() {
		return newOrderCount;
	}

	public void setNewOrderCount(int newOrderCount) {
		this.newOrderCount = newOrderCount;
	}

	public String getPayId() {
		return payId;
	}

	public void setPayId(String payId) {
		this.payId = payId;
	}

	/**
	 * 记录的历史表，用于记录各个订单处理的状态<br>
	 * getOrderHistory
	 */
	public static HashMap<String,ArrayList<OrderHistory>> mOrderHistoryHashMap;
	
	/**
	 * Drops every static order cache and the history map, and resets the count. Each list is
	 * cleared before it is set to null, so any screen still holding the old list reference sees it
	 * empty. The next getMyOrdersForBuyer or getOrderHistory call builds fresh empty containers.
	 */
	public void clearOrderData(){
		if(mMyOrdersForBuyerAll != null){
			mMyOrdersForBuyerAll.clear();
			mMyOrdersForBuyerAll = null;
		}
		if(mMyOrdersForBuyerCompleted != null){
			mMyOrdersForBuyerCompleted.clear();
			mMyOrdersForBuyerCompleted = null;
		}
		if(mMyOrdersForBuyerObligation != null){
			mMyOrdersForBuyerObligation.clear();
			mMyOrdersForBuyerObligation = null;
		}
		if(mMyOrdersForBuyerOngoing2 != null){
			mMyOrdersForBuyerOngoing2.clear();
			mMyOrdersForBuyerOngoing2 = null;
		}
		if(mMyOrdersForBuyerFinished != null){
			mMyOrdersForBuyerFinished.clear();
			mMyOrdersForBuyerFinished = null;
		}
		if(mOrderHistoryHashMap != null){
			mOrderHistoryHashMap.clear();
			mOrderHistoryHashMap = null;
		}
		newOrderCount = 0;
	}
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private OrderManager(Context context) {
		this.mContext = context.getApplicationContext();
	}

	/**
	 * The context of the first call fixes mContext for good. Later calls ignore their context
	 * argument and return the same object.
	 */
	public static OrderManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new OrderManager(context);
		}
		return mInstance;
	}
	
	// // *************** 跟网络连接 *******************
	/**
	 * 提交订单到服务器上
	 * 
	 * @param technicianId
	 * @param loadListener
	 */
	public void loadOrderSubmitV2(String serviceId, String couponId, ArrayList<Price> prices,
			double fixFee, String note, String appointTime, String technicianId,
			Address ca, Address dstAddr, double extraFee, String extraInfo, MyDownloadListener loadListener) {
		
		// Stays "" when nobody is logged in. The order is then still submitted with an empty
		// userId.
		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}

		JSONObject submitJson = new JSONObject();
		try {
			// Optional entry-tracking data kept on the application. An intent is sent only when an
			// entry action exists, and the search intent wins over the class intent when both are
			// set.
			String orderClickAction = RalnolinApplication.getOrderClickAction();
			if(!TextUtils.isEmpty(orderClickAction)) {
				submitJson.put("entry", orderClickAction);
				if(!TextUtils.isEmpty(RalnolinApplication.getOrderClickSearchIntent())){
					submitJson.put("intent", RalnolinApplication.getOrderClickSearchIntent());
				}else if(!TextUtils.isEmpty(RalnolinApplication.getOrderClickClassIntent())){
					submitJson.put("intent", RalnolinApplication.getOrderClickClassIntent());
				}
			}
			submitJson.put("userId", userId);
			submitJson.put("serviceId", serviceId);
			submitJson.put("phone", ca.getPhone());
			submitJson.put("fixFee", fixFee);
			// The whole address block, coordinates included, is skipped when the address has no
			// city. A null city means no city, lat, street or address fields at all.
			String city = ca.getCity();
			if (city != null) {
				// 用城市中心的坐标表示
				City mCity = RalnolinApplication.getCity();
				double lat = ca.getLat();
				double lot = ca.getLot();
				// Both coordinates exactly 0 is taken to mean the address was never located, so
				// the city's centre is used. Example: an address at (0, 0) in a city whose centre
				// is (31.2, 121.4) sends addrLat 31.2 and addrLot 121.4.
				if (lat == 0 && lot == 0) {
					lat = mCity.getLat();
					lot = mCity.getLot();
				}
				submitJson.put("addrLat", lat);
				submitJson.put("addrLot", lot);
				// lat and lot always carry the city centre, as strings, whatever the address's own
				// coordinates are.
				submitJson.put("lat", String.valueOf(mCity.getLat()));
				submitJson.put("lot", String.valueOf(mCity.getLot()));

				String area = ca.getArea();
				String name = ca.getName();
				// A literal "null" area text is treated the same as a missing one.
				if (area == null || "null".equals(area)) {
					area = "";
				}
				if (name == null) {
					name = "";
				}
				submitJson.put("city", city);
				submitJson.put("street", name);
				submitJson.put("house", ca.getDoorNum());
				// Builds a display line of city, area and street with a space between city and
				// area, none between area and street, and a space before the door number. Example:
				// city "X", area "Y", street "Z", door "3" gives "X YZ 3".
				submitJson.put("address", String.format("%s %s%s %s",
						city, area, name, ca.getDoorNum()));
				submitJson.put("communityId", ca.getCommunityId());
			}
			submitJson.put("note", note);
			// 可能没有时间
			if (!TextUtils.equals(appointTime,"尽快")) {
				submitJson.put("appointTime", appointTime);
			}
			if (!TextUtils.isEmpty(technicianId)) {
				submitJson.put("technicianId", technicianId);
			}
			if (!TextUtils.isEmpty(extraInfo)) {
				submitJson.put("extraInfo", extraInfo);
			}
			// In this request extraFee is sent even when it is 0.
			submitJson.put("extraFee", extraFee);
			submitJson.put("contactPerson", ca.getContactPerson());
			// 打包订单类型
			JSONArray jArr = new JSONArray();
			// Only prices that are checked and have a quantity above 0 become items. For example,
			// a checked price with quantity 0 is left out, and if nothing qualifies an empty items
			// array is sent.
			for (Price price : prices) {
				if (price.isChecked() && price.getQuantity() > 0) {
					JSONObject jObj = new JSONObject();
					jObj.put("priceId", price.getId());
					jObj.put("quantity", price.getQuantity());
					jArr.put(jObj);
				}
			}
			
			// The destination is optional and reuses the source address's null and "null"
			// cleaning. Its lat and lot are sent as stored, with no city-centre fallback.
			if (dstAddr != null) {
				String dst_city = dstAddr.getCity();
				String dst_area = dstAddr.getArea();
				String dst_name = dstAddr.getName();
				if (dst_city == null) {
					dst_city = "";
				}
				if (dst_area == null || "null".equals(dst_area)) {
					dst_area = "";
				}
				if (dst_name == null) {
					dst_name = "";
				}
				submitJson.put("dst_city", dst_city);
				submitJson.put("dst_street", dst_name);
				submitJson.put("dst_house", dstAddr.getDoorNum());
				submitJson.put("dst_address",
						String.format("%s %s%s %s", dst_city, dst_area,
								dst_name, dstAddr.getDoorNum()));
				submitJson.put("dst_communityId", dstAddr.getCommunityId());
				submitJson.put("dst_contactPerson", dstAddr.getContactPerson());
				submitJson.put("dst_phone", dstAddr.getPhone());
				submitJson.put("dst_lat", dstAddr.getLat());
				submitJson.put("dst_lot", dstAddr.getLot());
			}
			submitJson.put("items", jArr);
			if (!TextUtils.isEmpty(couponId)) {
				submitJson.put("couponId", couponId);
			}
			
		} catch (Exception e) {
			// Any JSON failure stops filling the body at that point. The request below still runs
			// with whatever fields were put before the failure.
			e.printStackTrace();
		}

		// The JSON text goes through setQueryString with an application/json content type, so the
		// server receives the JSON as the request content.
		RequestParams rp = new RequestParams();
		rp.setContentType("application/json");
		rp.setPost(true);
		rp.setQueryString(submitJson.toString());
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/orders/v2";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.mUrl = url;
		task.requestParams = rp;
		task.mIsSimple = true;
		task.mTag = "orderSubmit";
		// The same tag and id scheme as loadOrderDynamicExtraFee, built from serviceId and userId.
		task.mId = "orderSubmit" + serviceId + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}
	

	/**
	 * 计算额外的费用
	 * 
	 * @param technicianId
	 * @param loadListener
	 */
	public void loadOrderDynamicExtraFee(String serviceId,String couponId, ArrayList<Price> prices,
			double fixFee, String note, String appointTime, String technicianId,
			Address ca, Address dstAddr, double extraFee, String extraInfo,MyDownloadListener loadListener) {

		// Fee quote for an order. It takes the same inputs as loadOrderSubmitV2 and sends a nearly
		// identical body to the dynamic_extra_fee endpoint, but the rules differ in places, as
		// noted below.
		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}

		CommunityManager.getInstance(mContext)
				.getSupermarketInfo().getCommunity();
		JSONObject submitJson = new JSONObject();
		try {
			submitJson.put("userId", userId);
			submitJson.put("serviceId", serviceId);
			submitJson.put("phone", ca.getPhone());
			submitJson.put("fixFee", fixFee);
			String city = ca.getCity();
			// Unlike the submit call, an empty city also skips this block. Because of that check,
			// the null check on city inside it never fires.
			if (!TextUtils.isEmpty(city)) {
				// 用城市中心的坐标表示
				City mCity = RalnolinApplication.getCity();
				double lat = ca.getLat();
				double lot = ca.getLot();
				if(lat == 0 && lot == 0){
					lat = mCity.getLat();
					lot = mCity.getLot();
				}
				submitJson.put("addrLat", lat);
				submitJson.put("addrLot", lot);
				submitJson.put("lat", String.valueOf( mCity.getLat()));
				submitJson.put("lot", String.valueOf(mCity.getLot()));

				String area = ca.getArea();
				String name = ca.getName();
				if(city == null ){
					city = "";
				}
				// Only a real null area is cleared here. A literal "null" text is kept, which
				// differs from the submit path.
				if(area == null){
					area = "";
				}
				if(name == null){
					name = "";
				}
				submitJson.put("city", city);
				submitJson.put("street", name);
				submitJson.put("house", ca.getDoorNum());
				// A formatting failure here is swallowed, so the body is sent without an address
				// field.
				try{
				submitJson.put("address", String.format("%s %s%s %s", city, area,
						name, ca.getDoorNum()));
				}catch(Exception e){
					
				}
			}
			// Sent even when the city block was skipped. In the submit call it sits inside that
			// block.
			submitJson.put("communityId", ca.getCommunityId());
			if (dstAddr != null) {
				String dst_city = dstAddr.getCity();
				String dst_area = dstAddr.getArea();
				String dst_name = dstAddr.getName();
				if(dst_city == null){
					dst_city = "";
				}
				if(dst_area == null || "null".equals(dst_area)){
					dst_area = "";
				}
				if(dst_name == null){
					dst_name = "";
				}
				submitJson.put("dst_city", dst_city);
				submitJson.put("dst_street", dst_name);
				submitJson.put("dst_house", dstAddr.getDoorNum());
				submitJson.put("dst_address",
						String.format("%s %s%s %s", dst_city, dst_area, dst_name,
								dstAddr.getDoorNum()));
				submitJson.put("dst_communityId", dstAddr.getCommunityId());
				submitJson.put("dst_contactPerson", dstAddr.getContactPerson());
				submitJson.put("dst_phone", dstAddr.getPhone());
				submitJson.put("dst_lat", dstAddr.getLat());
				submitJson.put("dst_lot", dstAddr.getLot());
			}

			submitJson.put("note", note);
			// Always sent here, including the "尽快" value that the submit call leaves out.
			submitJson.put("appointTime", appointTime);

			if (!TextUtils.isEmpty(technicianId)) {
				submitJson.put("technicianId", technicianId);
			}
			if (!TextUtils.isEmpty(extraInfo)) {
				submitJson.put("extraInfo", extraInfo);
			}
			// Only a positive extra fee is included, so 0 and negative values are left out.
			if (extraFee > 0) {
				submitJson.put("extraFee", extraFee);
			}
			submitJson.put("contactPerson", ca.getContactPerson());
			// 打包订单类型
			JSONArray jArr = new JSONArray();
			for (Price price : prices) {
				if (price.isChecked() && price.getQuantity() > 0) {
					JSONObject jObj = new JSONObject();
					jObj.put("priceId", price.getId());
					jObj.put("quantity", price.getQuantity());
					jArr.put(jObj);
				}
			}
			// The items array uses the same rule as the submit call: checked and quantity above 0.
			submitJson.put("items", jArr);

			if(!TextUtils.isEmpty(couponId)){
				submitJson.put("couponId", couponId);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestParams rp = new RequestParams();
		rp.setContentType("application/json");
		rp.setPost(true);
		rp.setQueryString(submitJson.toString()); 
		String url = RalnolinApplication.BASE_URL
				+ "/ralnolin/rest/orders/dynamic_extra_fee";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.mUrl = url;
		task.requestParams = rp;
		task.mIsSimple = true;
		task.mTag = "orderSubmit";
		// The tag and id match loadOrderSubmitV2's, so the two requests share one identifier for a
		// given service and user.
		task.mId = "orderSubmit" + serviceId + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}

	/**
	 * 获取用户订单列表
	 * 
	 * @param state
	 *            , NEW, ONGOING, FINISHED, ALL
	 * @param loadListener
	 */
	public void loadMyOrdersForBuyer(int start,OrderState state, MyDownloadListener loadListener) {
		// With no logged-in user, the listener gets an immediate failure ("please log in") and no
		// request starts.
		User u = UserManager.getInstance(mContext).getUser();
		if(u == null){
			loadListener.onFail("请登录");
		}else{
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/orders/bought_by/").append(u.getUserId());
			// Pages are a fixed 20 orders from offset start. Example: start 40 with PENDING_PAY
			// asks for bought_by/{userId}?start=40&size=20&status=PENDING_PAY.
			sb.append("?start=").append(start);
			sb.append("&size=").append(20);
			if(state != OrderState.ALL){
				sb.append("&status=").append(state.toString());
			}
			DownloadTask task = new DownloadTask();
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "loadMyOrdersForBuyer";
			// The id holds only the offset, so pages are told apart by start alone, not by state.
			task.mId = "loadMyOrdersForBuyer" + start;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, loadListener);
		}
	}

	/**
	 * Returns the shared cache for a state, creating it on first use. NEW, ONGOING, FINISHED,
	 * CANCELED and PENDING_REFUND hit the default branch and return null, so callers must check
	 * for null.
	 */
	public ArrayList<Order> getMyOrdersForBuyer(OrderState state) {

		ArrayList<Order> mList = null;
		switch (state) {
		case PENDING_PAY:
			if (mMyOrdersForBuyerObligation == null) {
				mMyOrdersForBuyerObligation = new ArrayList<Order>();
			}
			mList = mMyOrdersForBuyerObligation;
			break;
		case ONGOING2: // 换货
			if (mMyOrdersForBuyerOngoing2 == null) {
				mMyOrdersForBuyerOngoing2 = new ArrayList<Order>();
			}
			mList = mMyOrdersForBuyerOngoing2;
			break;
		case PENDING_COMMENT:
			if (mMyOrdersForBuyerFinished == null) {
				mMyOrdersForBuyerFinished = new ArrayList<Order>();
			}
			mList = mMyOrdersForBuyerFinished;
			break;
		case COMPLETED: // 评论
			if (mMyOrdersForBuyerCompleted == null) {
				mMyOrdersForBuyerCompleted = new ArrayList<Order>();
			}
			mList = mMyOrdersForBuyerCompleted;
			break;
		case ALL:
			if (mMyOrdersForBuyerAll == null) {
				mMyOrdersForBuyerAll = new ArrayList<Order>();
			}
			mList = mMyOrdersForBuyerAll;
			break;
		default:
			break;
		}
		return mList;
	}

	/**
	 * 获取订单详情数据
	 * 
	 * @param orderId
	 * @param loadListener
	 */
	public void loadOrderDetails(String orderId, MyDownloadListener loadListener) {
		
		User user = UserManager.getInstance(mContext).getUser();
		if(user == null){
			// Fails at once with an empty message when nobody is logged in.
			loadListener.onFail("");
		}else{
			String userId = user.getUserId();
			// The user id goes in the query string, as in loadOrderAgain.
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
					+ orderId + "?userId=" + userId;
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "loadOrderDetails";
			task.mId = "loadOrderDetails" + orderId;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, loadListener);
		}
	}

	

	/**
	 * Always returns a list, never null. On a miss an empty list is stored under orderId first, so
	 * items a caller adds to the returned list stay cached for later calls with the same id.
	 */
	public ArrayList<OrderHistory> getOrderHistory(String orderId) {
		if(mOrderHistoryHashMap == null){
			mOrderHistoryHashMap = new HashMap<String,ArrayList<OrderHistory>>();
		}
		ArrayList<OrderHistory> histories = mOrderHistoryHashMap.get(orderId);
		if (histories == null) {
			histories = new ArrayList<OrderHistory>();
			mOrderHistoryHashMap.put(orderId, histories);
		}
		return histories;
	}

	/**
	 * 获取订单历史中的用户头像
	 * @param orderHistory
	 * @return
	 */
	public Bitmap getOrderHistoryIcon(OrderHistory orderHistory, int width,
			int height) {
		// Only reads a local file at the path Path derives from the icon URL; nothing is
		// downloaded here. The result is whatever BitmapUtils decodes at the requested size.
		String path = Path.getUserIcon(orderHistory.getUserIconUrl());
		Bitmap bitmap = BitmapUtils.getBitmapFromFile(path, width, height);
		return bitmap;
	}

	/**
	 * 确认订单
	 * 
	 * @param orderId
	 * @param loadListener
	 */
	public void confirmOrder(String orderId, MyDownloadListener loadListener) {

		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}
		// A POST with no body: the user id travels only in the query string, and is empty when
		// nobody is logged in.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
				+ orderId + "/buyer_confirm?" + "userId=" + userId;
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "confirmOrder";
		task.mId = "confirmOrder" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}
	
	/**
	 * 删除订单
	 * @param orderId
	 * @param loadListener
	 */
	public void deleteOrder(String orderId, MyDownloadListener loadListener) {

		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}
		RequestParams mParams = new RequestParams();
		// The order id goes both in the URL path and in the body.
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("orderId", orderId);
		mParams.setPost(true);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/orders/buyer_delete_order/" + orderId;
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "deleteOrder";
		task.mId = "deleteOrder" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}
	/**
	 * 取消订单
	 * 
	 * @param orderId
	 * @param loadListener
	 */
	public void cancelOrder(String orderId, String note,
			MyDownloadListener loadListener) {
		
		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}
		// 正常取消订单
		RequestParams mParams = new RequestParams();
		// note is added as given, without encoding, unlike in requestCancelOrder.
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("note", note);
		mParams.setPost(true);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
				+ orderId + "/buyer_cancel";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "cancelOrder";
		// The cancel, refund-request and refund-withdrawal calls all use tag "cancelOrder" and id
		// "cancelOrder" plus orderId.
		task.mId = "cancelOrder" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}

	/**
	 * 申请退款
	 * 
	 * @param orderId
	 * @param note
	 * @param bill
	 * @param isSelected
	 * @param loadListener
	 */
	public void requestCancelOrder(String orderId, String note, double bill,
			boolean isSelected, MyDownloadListener loadListener) {
		
		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("userId", userId);
		try {
			// The note is URL-encoded as UTF-8 before it is added. If encoding threw, the note
			// would be left out, but Java always supports UTF-8.
			mParams.addBodyParameter("note", URLEncoder.encode(note, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: bill 12.5 and isSelected true send bill "12.5" and break_appointment "true".
		mParams.addBodyParameter("bill", String.valueOf(bill));
		mParams.addBodyParameter("break_appointment",
				String.valueOf(isSelected));
		mParams.setPost(true);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
				+ orderId + "/buyer_apply_refund_v2";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "cancelOrder";
		task.mId = "cancelOrder" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}

	/**
	 * 取消退款 用户取消之前提交的申请
	 * 
	 * @param orderId
	 * @param loadListener
	 */
	public void requestCancelOrderCancel(String orderId,
			MyDownloadListener loadListener) {
		
		String userId = "";
		User u = UserManager.getInstance(mContext).getUser();
		if (u != null) {
			userId = u.getUserId();
		}
		RequestParams mParams = new RequestParams();
		// Only the user id is sent; the order comes from the URL path.
		mParams.addBodyParameter("userId", userId);
		mParams.setPost(true);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
				+ orderId + "/buyer_cancel_apply_refund";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "cancelOrder";
		task.mId = "cancelOrder" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, loadListener);
	}

	
	/**
	 * 评论指定的订单
	 * 
	 * @param id
	 * @param score
	 * @param comment
	 * @param loadListener
	 */
	public void commentOrder(boolean isOrder,String id, int score, String comment,String imgPath,
			final MyDownloadListener loadListener) {

		try {
			User u = UserManager.getInstance(mContext).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			// The comment text is URL-encoded as UTF-8. The user must be logged in, since
			// getUserId is called on the returned user directly.
			params.addBodyParameter("userId", u.getUserId());
			params.addBodyParameter("comment", URLEncoder.encode(comment, "UTF-8"));
			// One score feeds all three rating fields. Example: score 4 sends response_score,
			// match_score and attitude_score all as "4".
			params.addBodyParameter("response_score", String.valueOf(score));
			params.addBodyParameter("match_score", String.valueOf(score));
			params.addBodyParameter("attitude_score", String.valueOf(score));
			
			// An image path is sent only when it is non-empty.
			if(!TextUtils.isEmpty(imgPath)){
				params.addBodyParameter("imgPath", imgPath);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			// isOrder picks the order comment endpoint keyed by order id. Otherwise id is a
			// service id and the service comments endpoint is used.
			if(isOrder){
				sb.append("/ralnolin/rest/order/");
				sb.append(id);
				sb.append("/buyer_comment");
			}else{
				sb.append("/ralnolin/rest/service/");
				sb.append(id);
				sb.append("/comments");
			}
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.requestParams = params;
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "commentOrder";
			task.mId = "commentOrder" + id;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, loadListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 评论更新评论
	 * 
	 * @param orderId
	 * @param score
	 * @param comment
	 * @param loadListener
	 */
	public void commentOrderUpdate(String orderId,String commentId, int score, String comment,String imgPath,
			final MyDownloadListener loadListener) {

		try {
			User u = UserManager.getInstance(mContext).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			// The body matches commentOrder's: encoded text, one score in three fields, and an
			// image path only when non-empty.
			params.addBodyParameter("userId", u.getUserId());
			params.addBodyParameter("comment", URLEncoder.encode(comment, "UTF-8"));
			params.addBodyParameter("response_score", String.valueOf(score));
			params.addBodyParameter("match_score", String.valueOf(score));
			params.addBodyParameter("attitude_score", String.valueOf(score));
			
			if(!TextUtils.isEmpty(imgPath)){
				params.addBodyParameter("imgPath", imgPath);
			}
			
			String s =RalnolinApplication.BASE_URL;
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.requestParams = params;
			// Both the order id and the comment id go into the path.
			task.mUrl = s + "/ralnolin/rest/order/"+orderId+"/update_buyer_comment/"+commentId;
			task.mIsSimple = true;
			task.mTag = "commentOrderUpdate";
			// The task id is keyed by comment id, not order id.
			task.mId = "commentOrderUpdate" + commentId;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, loadListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提醒我的订单状态 是否发生变化
	 * 
	 */
	public static final String ACTION_IS_ORDER_STATUS_CHANGE = "com.ralnolin.ralnolin.ACTION_IS_ORDER_STATUS_CHANGE";
	
	/**
	 * Does nothing when nobody is logged in, so no broadcast is sent in that case.
	 */
	public void loadIsOrderStatusChange(){
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			MyDownloadListener1 listener = new MyDownloadListener1(ACTION_IS_ORDER_STATUS_CHANGE){

				@Override
				public void onReturnOk(JSONObject jsonObject,
						Intent intent) throws Exception {
					JSONObject data = jsonObject.getJSONObject("data");
					// Flags missing from the data object default to false, so receivers always
					// find both the sell and buy extras after a good reply.
					boolean sell = data.optBoolean("sell", false);
					boolean buy = data.optBoolean("buy", false);
					intent.putExtra("sell", sell);
					intent.putExtra("buy", buy);
				}

				@Override
				public void onParseOver(Intent intent) {
					// Broadcasts the intent that MyDownloadListener1 built for
					// ACTION_IS_ORDER_STATUS_CHANGE, carrying the flags added in onReturnOk.
					mContext.sendBroadcast(intent);
				}
				
			};
			String userId = user.getUserId();
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/orders/status_changed/" + userId;
			DownloadTask task = new DownloadTask();
			task.isPost = false;
			task.mUrl = url;
			task.mIsSimple = true;
			task.mId = "loadIsOrderStatusChange";
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}
	
	/**
	 * Broadcast after the sold-order count is loaded. Receivers read the value through
	 * getNewOrderCount rather than from the intent.
	 */
	public static final String ACTION_LOAD_SOLD_ORDER_COUNT = "com.ralnolin.ralnolin.ACTION_LOAD_SOLD_ORDER_COUNT";
	
	/**
	 * Asks for the count of orders sold by the current user in the given state, using the enum
	 * name as status. Without a user, nothing happens.
	 */
	public void loadSoldOrderCount(OrderState mState){
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			MyDownloadListener1 listener = new MyDownloadListener1(ACTION_LOAD_SOLD_ORDER_COUNT){

				@Override
				public void onReturnOk(JSONObject jsonObject,
						Intent intent) throws Exception {
					// A missing data field counts as 0, and the value replaces newOrderCount
					// before the broadcast.
					int data = jsonObject.optInt("data", 0);
					setNewOrderCount(data);
				}

				@Override
				public void onParseOver(Intent intent) {
					mContext.sendBroadcast(intent);
				}
				
			};
			String userId = user.getUserId();
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/orders/sold_by/" + userId + "/count?status="+mState.toString();
			DownloadTask task = new DownloadTask();
			task.isPost = false;
			task.mUrl = url;
			task.mIsSimple = true;
			task.mId = "loadSoldOrderCount";
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}
	
	/**
	 * Broadcast when a WeChat prepay reply has been parsed. It carries a WXPrepay extra and the
	 * order id under "id".
	 */
	public static final String ACTION_ODRDER_PAYMENT_WX_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_OVER";
	public void LoadWXPrepay(final String orderId, double wallet, String couponId, double bill, String appendOrderId){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_LOAD_OVER){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				WXPrepay wxPrepay = WXPrepay.json2WXPrepay(data);
				// Stores the pay id on the singleton so LoadWXResult can be called with it later.
				payId = wxPrepay.getPayId();
				intent.putExtra("WXPrepay", wxPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				// The order id is added here in onParseOver, so it is in the broadcast intent
				// alongside the WXPrepay extra.
				intent.putExtra("id", orderId);
				mContext.sendBroadcast(intent);
			}
		
		};
		
		String userId = "";
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			userId = user.getUserId();
		}
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("bill", String.valueOf(bill));
		mParams.addBodyParameter("wallet", String.valueOf(wallet));
		// Only the exact empty string skips the coupon. A null couponId is not equal to "", so it
		// is still passed to addBodyParameter.
		if(!TextUtils.equals(couponId, ""))
			mParams.addBodyParameter("couponId", couponId);
		mParams.addBodyParameter("orderId", orderId);
		mParams.setPost(true);
		String address;
		// A non-empty appendOrderId sends it too and switches to the append-prepay endpoint;
		// otherwise the plain prepay endpoint is used.
		if(!TextUtils.isEmpty(appendOrderId)){
			mParams.addBodyParameter("appendOrderId", appendOrderId);
			address = "/ralnolin/rest/pay/wx_prepay_append";
		}else{
			address = "/ralnolin/rest/pay/wx_prepay";
		}
		String url = RalnolinApplication.BASE_URL + address;
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "WXPrepay";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public static final String ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT";
	/**
	 * The payId parameter hides the field of the same name, so this checks whichever id the caller
	 * passes in.
	 */
	public void LoadWXResult(String payId){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_LOAD_RESULT){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				WXResult wxResult = WXResult.json2WXResult(data);
				intent.putExtra("WXResult", wxResult);
			}

			@Override
			public void onParseOver(Intent intent) {
				try {
					// Waits one second on the listener's thread before broadcasting the result.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mContext.sendBroadcast(intent);
			}
		
		};
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/wx_paycheck/" + payId;
		DownloadTask task = new DownloadTask();
		task.isPost = false;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "WXResult";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	public static final String ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER";
	/**
	 * Same request shape as LoadWXPrepay, but the Alipay endpoints are used and no pay id is
	 * stored on the singleton.
	 */
	public void LoadALIPrepay(final String orderId, double wallet, String couponId, double bill, String appendOrderId){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_LOAD_OVER){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				ALIPrepay aliPrepay = ALIPrepay.json2ALIPrepay(data);
				// The parsed ALIPrepay goes under "ALIPrepay". onParseOver then adds the order id
				// as "id".
				intent.putExtra("ALIPrepay", aliPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", orderId);
				mContext.sendBroadcast(intent);
			}
		
		};
		
		String userId = "";
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			userId = user.getUserId();
		}
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("bill", String.valueOf(bill));
		mParams.addBodyParameter("wallet", String.valueOf(wallet));
		// Same coupon rule as the WeChat prepay: only "" is skipped.
		if(!TextUtils.equals(couponId, ""))
			mParams.addBodyParameter("couponId", couponId);
		mParams.addBodyParameter("orderId", orderId);
		mParams.setPost(true);

		String address;
		if(!TextUtils.isEmpty(appendOrderId)){
			mParams.addBodyParameter("appendOrderId", appendOrderId);
			address = "/ralnolin/rest/pay/ali_prepay_append";
		}else{
			address = "/ralnolin/rest/pay/ali_prepay";
		}
		String url = RalnolinApplication.BASE_URL + address;
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "ALIPrepay";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 网银支付
	 * @param orderId
	 * @param wallet
	 * @param couponId 可不传,
	 * @param bill
	 * @param appendOrderId 可不传
	 * @param listener
	 */
	public void LoadBankPrepay(String orderId, double wallet, String couponId, double bill, String appendOrderId,MyDownloadListener listener){
		
		// With no user, asks UserManager to log in again from local data and fails with "please
		// try again", so the caller can repeat the call later.
		User user = UserManager.getInstance(mContext).getUser();
		if(user == null){
			UserManager.getInstance(mContext).loginFromLocal(null);
			listener.onFail("请重试一下~");
		}else{
			String userId = user.getUserId();
			RequestParams mParams = new RequestParams();
			mParams.addBodyParameter("userId", userId);
			mParams.addBodyParameter("bill", String.valueOf(bill));
			mParams.addBodyParameter("wallet", String.valueOf(wallet));
			if (!TextUtils.equals(couponId, ""))
				mParams.addBodyParameter("couponId", couponId);
			mParams.addBodyParameter("orderId", orderId);
			mParams.setPost(true);

			String address;
			// An append order uses the net-bank append endpoint; otherwise it uses netPay.
			if (!TextUtils.isEmpty(appendOrderId)) {
				mParams.addBodyParameter("appendOrderId", appendOrderId);
				address = "/ralnolin/rest/pay/net_prepay_append";
			} else {
				address = "/ralnolin/rest/pay/netPay";
			}
			String url = RalnolinApplication.BASE_URL + address;
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.requestParams = mParams;
			task.mUrl = url;
			task.mIsSimple = true;
			// The task id is "ALIPrepay", the same id LoadALIPrepay uses.
			task.mId = "ALIPrepay";
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}
	
	public static final String ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT";
	public void LoadALIResult(final String orderId, String payId){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				// The Alipay check reply is parsed with WXResult's parser and put under the
				// "ALIResult" key.
				WXResult aliResult = WXResult.json2WXResult(data);
				intent.putExtra("ALIResult", aliResult);
			}

			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", orderId);
				mContext.sendBroadcast(intent);
			}
		
		};
		// GET check keyed by the pay id passed in. orderId is used only to tag the broadcast.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/ali_paycheck/" + payId;
		DownloadTask task = new DownloadTask();
		task.isPost = false;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "ALIResult";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public static final String ACTION_ODRDER_PAYMENT_WX_RECHARGE = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_WX_RECHARGE";
	/**
	 * Tops up the wallet of the user id given as a parameter, not the logged-in user. Only the
	 * amount goes in the body.
	 */
	public void rechargeWX(final String userID, double bill, String referer){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_WX_RECHARGE){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				WXPrepay wxPrepay = WXPrepay.json2WXPrepay(data);
				// Resets the stored pay id, so getPayId returns "" after a recharge prepay.
				payId = "";
				intent.putExtra("WXPrepay", wxPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		
		};
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("bill", String.valueOf(bill));
		mParams.setPost(true);
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/pay/wallet/");
		sb.append(userID);
		sb.append("/wxpay");
		// A non-empty referer is appended as a query parameter exactly as given, without URL
		// encoding.
		if(!TextUtils.isEmpty(referer)){
			sb.append("?referer=").append(referer);
		}
		String url = sb.toString();
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "rechargeWX";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public static final String ACTION_ODRDER_PAYMENT_ALI_RECHARGE = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT_ALI_RECHARGE";
	/**
	 * Alipay version of rechargeWX: it uses the same body and referer rule and broadcasts the
	 * parsed ALIPrepay.
	 */
	public void rechargeALI(final String userID, double bill, String referer){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ODRDER_PAYMENT_ALI_RECHARGE){

			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				JSONObject data = jsonObject.getJSONObject("data");
				ALIPrepay aliPrepay = ALIPrepay.json2ALIPrepay(data);
				intent.putExtra("ALIPrepay", aliPrepay);
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		
		};
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("bill", String.valueOf(bill));
		mParams.setPost(true);
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL );
		sb.append("/ralnolin/rest/pay/wallet/");
		sb.append(userID);
		sb.append("/alipay");
		if(!TextUtils.isEmpty(referer)){
			sb.append("?referer=").append(referer);
		}
		String url = sb.toString();
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "rechargeALI";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 用来申请网银支付的
	 * @param bill
	 * @param referer
	 * @param listener
	 */
	public void rechargeBank( double bill, String referer,MyDownloadListener listener){
		User user = UserManager.getInstance(mContext).getUser();
		// Same no-user handling as LoadBankPrepay: it attempts a local login and reports "please
		// try again".
		if(user == null){
			UserManager.getInstance(mContext).loginFromLocal(null);
			listener.onFail("请重试一下~");
		}else{
		
			RequestParams mParams = new RequestParams();
			mParams.addBodyParameter("bill", String.valueOf(bill));
			mParams.setPost(true);
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/pay/wallet/");
			sb.append(user.getUserId());
			sb.append("/netpay");
			if(!TextUtils.isEmpty(referer)){
				sb.append("?referer=").append(referer);
			}
			String url = sb.toString();
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.requestParams = mParams;
			task.mUrl = url;
			task.mIsSimple = true;
			// The task id is "rechargeALI", the same id rechargeALI uses.
			task.mId = "rechargeALI";
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}
	
	/**
	 * Pays entirely from the wallet. The bill amount is sent in the "wallet" field, and no "bill"
	 * field is included.
	 */
	public void PayForWallet(String orderId, String couponId, double bill, String appendOrderId, MyDownloadListener listener){
		String userId = "";
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			userId = user.getUserId();
		}
		RequestParams mParams = new RequestParams();
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("wallet", String.valueOf(bill));
		// Only "" skips the coupon, as in the prepay calls.
		if(!TextUtils.equals(couponId, ""))
			mParams.addBodyParameter("couponId", couponId);
		mParams.addBodyParameter("orderId", orderId);
		mParams.setPost(true);
		String address;
		// An append order switches to the direct-pay append endpoint and adds appendOrderId to the
		// body.
		if(!TextUtils.isEmpty(appendOrderId)){
			mParams.addBodyParameter("appendOrderId", appendOrderId);
			address = "/ralnolin/rest/pay/direct_pay_append";
		}else{
			address = "/ralnolin/rest/pay/direct_pay";
		}
		String url = RalnolinApplication.BASE_URL + address;
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "PayForWallet";
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public static final String ACTION_UPLOAD_SHARE_SUCCESS_MSG = "com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG";
	public void uploadShareSuccess(String orderId){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_UPLOAD_SHARE_SUCCESS_MSG){

			// Nothing is parsed from the reply; the broadcast carries only what
			// MyDownloadListener1 puts on the intent itself.
			@Override
			public void onReturnOk(JSONObject jsonObject, Intent intent)
					throws Exception {
				
			}

			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		
		};
		String userId = "";
		User user = UserManager.getInstance(mContext).getUser();
		if(user != null){
			userId = user.getUserId();
		}
		RequestParams mParams = new RequestParams();
		// The user id is added only when someone is logged in, so anonymous shares post an empty
		// body.
		if(!TextUtils.isEmpty(userId)){
			mParams.addBodyParameter("userId", userId);
		}
		mParams.setPost(true);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"+orderId+"/buyer_share";
		DownloadTask task = new DownloadTask();
		task.isPost = true;
		task.requestParams = mParams;
		task.mUrl = url;
		task.mIsSimple = true;
		task.mId = "uploadShareSuccess" + orderId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * Asks the external map place-suggestion service for completions of query inside city. Both
	 * values are URL-encoded as UTF-8, and the raw reply goes to a plain DownloadListener.
	 */
	public void findAddressSuggestion(String city, String query, final DownloadListener listener) {

		try {

		String url = "http://api.map.baidu.com/place/v2/suggestion?query="
					+ URLEncoder.encode(query, "UTF-8")
					+ "&region="
					+ URLEncoder.encode(city,"UTF-8")
					+ "&output=json"
					+ "&ak=YOUR_BAIDU_MAP_AK";
			DownloadTask task = new DownloadTask();
			task.isPost = false;
			task.mUrl = url;
			task.mIsSimple = true;
			// The id includes the query text, so each distinct query gets its own task id.
			task.mId = "findAddressSuggestion" + query;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 再次下单
	 * 
	 * @param orderId
	 * @param listener
	 */
	public void loadOrderAgain(String orderId,
			MyDownloadListener listener) {
		
		// Fails at once with "please log in again" when nobody is logged in. Otherwise it GETs the
		// reorder data for orderId.
		User u = UserManager.getInstance(mContext).getUser();
		if(u == null){
			listener.onFail("请重新登录账号");
		}else{
			String userId = u.getUserId();
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"+orderId+"/again?userId="+userId;
			DownloadTask task = new DownloadTask();
			task.isPost = false;
			task.mUrl = url;
			task.mIsSimple = true;
			task.mId = "loadOrderAgain" + orderId;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}
	}
	
	/**
	 * 增加订单金额
	 * @param orderId
	 * @param oUserId
	 * @param bill
	 * @param listener
	 */
	public void loadOrderAppendBill(String orderId,String oUserId,String bill,MyDownloadListener listener){
		
		try {
			RequestParams mParams = new RequestParams();
			// The user id comes from the caller (oUserId), not from UserManager, and bill is sent
			// as the exact string given.
			mParams.addBodyParameter("userId", oUserId);
			mParams.addBodyParameter("bill", bill);
			mParams.setPost(true);
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/order/"
					+ orderId + "/append_order_bill";
			DownloadTask task = new DownloadTask();
			task.isPost = false;
			task.requestParams = mParams;
			task.mUrl = url;
			task.mIsSimple = true;
			// The task id reuses the "loadOrderAgain" prefix with the order id.
			task.mId = "loadOrderAgain" + orderId;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
