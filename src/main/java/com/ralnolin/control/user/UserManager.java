/*
 * Keeps the signed-in user's session and runs the app's user-facing REST calls, each built as a
 * DownloadTask and started on the shared DownloadCenter. One of the login methods (login,
 * loginForVerify, thirdpartyLogin or loginFromLocal) must first set mUser; most user-scoped calls
 * either fail at once without it or replay a stored login and then call themselves again. Results
 * come back as Intents broadcast under the ACTION_ constants by MyDownloadListener1 subclasses, as
 * raw JSON to a caller's MyDownloadListener, or through a LoginListener. Shared in-memory state
 * includes the current User, a cache of loaded profiles keyed by user id, the cached Config and
 * device id, and paged lists.
 */
package com.ralnolin.control.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Account;
import com.ralnolin.bean.AccountDetail;
import com.ralnolin.bean.Address;
import com.ralnolin.bean.City;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.ConsumeItem;
import com.ralnolin.bean.IncomeItem;
import com.ralnolin.bean.User;
import com.ralnolin.bean.WithdrawalItem;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.Path;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.DevicesInfoUtil;
import com.ralnolin.control.tool.MD5Util;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.tool.Root;
import com.ralnolin.data.DB;
import com.ralnolin.service.EMChatLoginService;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.mobi.controler.tools.extend.BitmapUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the current session plus cached lists. Nothing here is
 * synchronized, so callbacks and callers all read and write the same fields.
 */
public class UserManager {

	/**
	 * Strings of this kind are handed to MyDownloadListener1 below and become the action of the
	 * Intent that listener broadcasts, so receivers filter on these exact values.
	 */
	public static final String ACTION_USER_REGIST = "com.ralnolin.ralnolin.ACTION_USER_REGIST";
	public static final String ACTION_USER_CHECK_NAME = "com.ralnolin.ralnolin.ACTION_USER_CHECK_NAME";
	public static final String ACTION_USER_CHECK_PHONE = "com.ralnolin.ralnolin.ACTION_USER_CHECK_PHONE";
	public static final String ACTION_USER_MODIFY_INFO = "com.ralnolin.ralnolin.ACTION_USER_MODIFY_INFO";
	public static final String ACTION_USER_GET_CITY_OVER = "com.ralnolin.ralnolin.ACTION_USER_GET_CITY_OVER";
	public static final String ACTION_USER_GET_GENERAL_CONFIG_OVER = "com.ralnolin.ralnolin.ACTION_USER_GET_GENERAL_CONFIG_OVER";
	public static final String ACTION_USER_PICTURE_UPLOAD_OVER = "com.ralnolin.ralnolin.ACTION_USER_PICTURE_UPLOAD_OVER";
	public static final String ACTION_USER_HEAD_PICTURE_UPLOAD_OVER = "com.ralnolin.ralnolin.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER";
	public static final String ACTION_USER_PICTURE_DELETE_OVER = "com.ralnolin.ralnolin.ACTION_USER_PICTURE_DELETE_OVER";
	public static final String ACTION_USER_NEARBY_PEOPLE_INFO = "com.ralnolin.ralnolin.ACTION_USER_NEARBY_PEOPLE_INFO";
	public static final String ACTION_USER_UPLOAD_LOCATION_OVER = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_LOCATION_OVER";
	public static final String ACTION_USER_UPLOAD_CHAT_ACTION_OVER = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_CHAT_ACTION_OVER";
	public static final String ACTION_USER_UPLOAD_CALL_ACTION_OVER = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_CALL_ACTION_OVER";
	public static final String ACTION_USER_CHECK_CHAT_TOF = "com.ralnolin.ralnolin.ACTION_USER_CHECK_CHAT_TOF";
	public static final String ACTION_USER_WALLET_INFO = "com.ralnolin.ralnolin.ACTION_USER_WALLET_INFO";
	public static final String ACTION_USER_WALLET_CONSUMEITEM = "com.ralnolin.ralnolin.ACTION_USER_WALLET_CONSUMEITEM";
    /**钱包中圈叉号后返回的钱数**/
    public static final String ACTION_USER_WALLET_CHANGE = "com.ralnolin.ralnolin.ACTION_USER_WALLET_CHANGE";
    /*上传用户点额广告记录**/
    public static final String ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER";
    /**请求账户余额****/
    public static final String ACTION_USER_SHOP_ACCOUNT = "com.ralnolin.ralnolin.ACTION_USER_SHOP_ACCOUNT";
    /**账户明细*/
    public static final String ACTION_USER_SHOP_INCOME_DETAILS = "com.ralnolin.ralnolin.ACTION_USER_SHOP_INCOME_DETAILS";
    /**申请提现的明细*/
    public static final String ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS = "com.ralnolin.ralnolin.ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS";
    /**绑定银行卡*/
    public static final String ACTION_USER_BANK_CARD = "com.ralnolin.ralnolin.ACTION_USER_BANK_CARD";
    /**申请提现的操作*/
    public static final String ACTION_USER_TO_APPLY_WITHDRAWALS = "com.ralnolin.ralnolin.ACTION_USER_TO_APPLY_WITHDRAWALS";
    /**用户举报恶意用户的操作*/
    public static final String ACTION_USER_REPORT_USER = "com.ralnolin.ralnolin.ACTION_USER_REPORT_USER";
    
    /**请求账户明细*/
    public static final String ACTION_ACCOUNT_DETAIL = "com.ralnolin.ralnolin.ACTION_ACCOUNT_DETAIL";
    
    /**
     * 兑换码请求后返回该更改的数额
     */
    public static final String ACTION_USER_CONVERSION_NUM = "com.ralnolin.ralnolin.ACTION_USER_CONVERSION_NUM";
    /**
     * 用户成功加载优惠的url
     */
    public static final String ACTION_USER_LOAD_COUPON_URL = "com.ralnolin.ralnolin.ACTION_USER_LOAD_COUPON_URL";
    public static final String ACTION_USER_UPLOAD_DEVICES_TOKEN = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_DEVICES_TOKEN";
    public static final String ACTION_USER_UPLOAD_DEVICES_INFO = "com.ralnolin.ralnolin.ACTION_USER_UPLOAD_DEVICES_INFO";
    /**加载交易用户列表结束*/
    public static final String ACTION_USER_TRADING_USER_LIST_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_USER_TRADING_USER_LIST_LOAD_OVER";
	
    public static final int WHAT_FAIL = 0;
	
	/**
	 * Holds the application context taken in the constructor, so the long-lived singleton does not
	 * keep an Activity alive.
	 */
	private Context mContext;
	
	/**
	 * Created lazily by the first getInstance call; every later call returns the same object, so
	 * every method here works on one shared state.
	 */
	private static UserManager mInstance;
	//自己的信息
	private User mUser;
	//别人的信息
	private HashMap<String, User> mUserInfoHash = new HashMap<String, User>();

	
	/**
	 * The login and loginForVerify failure handlers both read and write this counter; each resets
	 * it to 0 on success or once retries run out.
	 */
	private int loginCount; //尝试登陆的次数
	/**
	 * Written only by the response handler in uploadUserLocation, and only when the server returns
	 * a non-empty city; it stays null until then.
	 */
	private String cityName;
	
	/**
	 * Both trading lists are created on demand by their getters and cleared and refilled in place
	 * by loadTradingOfUserList, so callers holding a reference see the new contents.
	 */
	private ArrayList<String> mBoughtTradingUserList;
	private ArrayList<String> mSoldTradingUserList;
	
	/**
	 * Page buffer for searchConsumeItems: a request with start 0 empties it and every page's items
	 * are appended.
	 */
	private ArrayList<ConsumeItem> consumItem;
	
	
	/**收益明细List**/
	private ArrayList<IncomeItem> incomes;
	/**提现明细List**/
	private ArrayList<WithdrawalItem> withdrawals;
	
	//基本配置信息
	private Config config;
	/**
	 * Cached device id, filled on first getDevicesId call or replaced through setDevicesId.
	 */
	private String devicesId;
	
	/**
	 * Set to true only when login gives up after its retries, and back to false when login or
	 * loginForVerify succeeds.
	 */
	private boolean isFail;
	private String orientationCityName;
	
	private boolean isShowChangeCityDialog;
	
	private UserManager(Context context){
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Lazy singleton: the first caller's context supplies the application context, and later
	 * context arguments are ignored.
	 */
	public static UserManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new UserManager(context);
		}
		return mInstance;
	}
	
	public User getUser(){
		return mUser;
	}
	
	/**
	 * Reads the Config lazily: if nothing is in memory, the JSON saved by loadGeneralConfig is
	 * parsed from DB. Returns null when neither memory nor storage holds a config.
	 */
	public Config getConfig(){
		if(config == null){
			String data = DB.getConfig(mContext);
			if(!TextUtils.isEmpty(data)){
				config = new Gson().fromJson(data, Config.class);
			}
		}
		return config;
	}
	
	/**
	 * The id is fetched once and cached; setDevicesId can overwrite it, and an empty string stays
	 * cached because only null triggers a fetch.
	 */
	public String getDevicesId(){
		if(devicesId == null){
			devicesId = DevicesInfoUtil.getDeviceId(mContext);
		}
		return devicesId;
	}
	public void setDevicesId(String devicesId){
		this.devicesId = devicesId;
	}
	
	public boolean isFail(){
		return isFail;
	}
	
	public String getOrientationCityName(){
		return orientationCityName;
	}
	public void setOrientationCityName(String name){
		this.orientationCityName = name;
	}
	
	public boolean isShowChangeCityDialog(){
		return isShowChangeCityDialog;
	}
	public void setShowChangeCityDialog(boolean isShow){
		isShowChangeCityDialog = isShow;
	}
	
	
	/**
	 * Posts name, password and device id to the login endpoint. On success it stores the user,
	 * uploads the location, may start an order count, starts the chat login service and finally
	 * loads the full profile, whose result reaches loginListener. On failure it retries itself up
	 * to three more times before reporting.
	 */
	public void login(final String userName, final String password, final LoginListener loginListener){
		MyDownloadListener loginListener1 = new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject object) {
				// The "data" object is mapped straight to User with Gson; this sets the session
				// user that the rest of the class checks.
				JSONObject data = object.optJSONObject("data");
				mUser = new Gson().fromJson(data.toString(), User.class);
				// The password passed by the caller goes to DB.saveUser here; loginFromLocal later
				// reads a password back with DB.loadPassword to replay this login.
				DB.saveUser(mContext, mUser, password);
				isFail = false;
				//把用户的位置上传到服务器
				UserManager.getInstance(mContext).uploadUserLocation(mUser.getUserId());
				// Only users with a service get the new sold-order count loaded right after login.
				if(mUser.isHasService()){
					//获取用户商家的新订单数量
					OrderManager.getInstance(mContext).loadSoldOrderCount(OrderManager.OrderState.NEW);
				}
				
				// 环信聊天登陆
				mContext.startService(new Intent(mContext, EMChatLoginService.class));
				
				//加载完整的用户信息
				UserManager.getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, loginListener);
				// Reset after loadUserInfo was started, so that call still sees the number of
				// retries used, e.g. 1 when the second attempt succeeded.
				loginCount = 0;
			}

			@Override
			public void onFail(String msg) {
				// Worked case: with loginCount at 0, the first failure makes it 1 and calls login
				// again; retries continue while it is below 3, so the fourth failed attempt resets
				// it to 0, sets isFail and passes msg to the listener.
				if(loginCount < 3){
					loginCount ++;
					login(userName, password, loginListener);
					return;
				}
				loginCount = 0;
				isFail = true;
				if(loginListener != null){
					loginListener.onFail(msg);
				}
			}
		};
		// An empty cached id is fetched again from DevicesInfoUtil and stored, so the request gets
		// a fresh value in that case.
		String devicesId = getDevicesId();
		if(TextUtils.isEmpty(devicesId)){
			devicesId = DevicesInfoUtil.getDeviceId(mContext);
			setDevicesId(devicesId);
		}
		try{
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/login";
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.mUrl = url;
			// Name and password are URL-encoded as UTF-8 because they go into a form-style query
			// string; the device id is appended as it is.
			String queryString = "user_name="  + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&imei=" + devicesId;
			task.queryString = queryString;
			task.mIsSimple = true;
			task.retryTime = 3;
			task.mTag = "login";
			// The timestamp suffix gives each attempt, retries included, its own mId.
			task.mId = task.mTag + System.currentTimeMillis();
			task.cookieStatus = 1;
			// The login-type requests set the "linjiacookie" cookie path on the shared
			// DownloadCenter and use cookieStatus 1, while the later user requests use
			// cookieStatus 2.
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(task, loginListener1);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	public void loginForVerify(String phone,String verifyCode,final LoginListener loginListener){
		// Convenience overload that sends no userId field.
		loginForVerify(null, phone, verifyCode, loginListener);
	}
	
	/**
	 * Phone-and-code login; its success path matches login, except that the stored password comes
	 * from the response and isFail is left alone on final failure.
	 */
	public void loginForVerify(final String userId,final String phone,final String verifyCode, final LoginListener loginListener){
		MyDownloadListener loginListener1 = new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject object) {
				JSONObject data = object.optJSONObject("data");
				mUser = new Gson().fromJson(data.toString(), User.class);
				// The password saved here is the "password" field of the response, not anything
				// the user typed; optString yields an empty string when it is absent.
				DB.saveUser(mContext, mUser, data.optString("password"));
				isFail = false;
				
				//把用户的位置上传到服务器
				UserManager.getInstance(mContext).uploadUserLocation(mUser.getUserId());
				if(mUser.isHasService()){
					//获取用户的新订单数量
					OrderManager.getInstance(mContext).loadSoldOrderCount(OrderManager.OrderState.NEW);
				}
				
				// 环信聊天登陆
				mContext.startService(new Intent(mContext, EMChatLoginService.class));
				
				//加载完整的用户信息
				UserManager.getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, loginListener);
				loginCount = 0;
			}

			@Override
			public void onFail(String msg) {
				if(loginCount < 3){
					loginCount ++;
					// Retries share loginCount with login, so a mix of both kinds of call counts
					// toward the same limit of three.
					loginForVerify(userId, phone, verifyCode, loginListener);
					return;
				}
				loginCount = 0;
				if(loginListener != null){
					loginListener.onFail(msg);
				}
			}
		};
		String devicesId = getDevicesId();
		if(TextUtils.isEmpty(devicesId)){
			devicesId = DevicesInfoUtil.getDeviceId(mContext);
			setDevicesId(devicesId);
		}
		try{
			RequestParams mParams=new RequestParams();
			mParams.setPost(true);
			mParams.addBodyParameter("phone", phone);
			mParams.addBodyParameter("code", verifyCode);
			mParams.addBodyParameter("imei", devicesId);
			// userId is sent only when given, so the two-argument overload produces a request with
			// phone, code and imei alone.
			if(!TextUtils.isEmpty(userId)){
				mParams.addBodyParameter("userId", userId);
			}
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/login_phone";
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.mUrl = url;
			task.requestParams = mParams;
			task.mIsSimple = true;
			task.mTag = "loginForVerify";
			// mId combines the tag and the verification code.
			task.mId = task.mTag + verifyCode;
			task.cookieStatus = 1;
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(task, loginListener1);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Login through an outside account. Every blank argument is sent as an empty string, and
	 * gender and screen name are URL-encoded first. On success it sets mUser, starts loadUserInfo
	 * with the caller's listener and saves the user. Unlike login it neither retries nor uploads
	 * location nor starts the chat service.
	 */
	public void thirdpartyLogin(final String channel, final String access_token, final String gender, final String profile_image_url, final String screen_name, final String uid, final LoginListener mLoginListener){
		MyDownloadListener loginListener1 = new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject object) {
				JSONObject data = object.optJSONObject("data");
				// mUser is set before loadUserInfo starts, so methods that check the session
				// already see this user while the profile loads.
				mUser = new Gson().fromJson(data.toString(), User.class);
				//加载完整的用户信息
				UserManager.getInstance(mContext).loadUserInfo(mUser.getUserId(), 1, mLoginListener);
				DB.saveUser(mContext, mUser, data.optString("password"));
			}

			@Override
			public void onFail(String msg) {
				if(mLoginListener != null){
					mLoginListener.onFail(msg);
				}
			}
		};
		String devicesId = getDevicesId();
		if(TextUtils.isEmpty(devicesId)){
			devicesId = DevicesInfoUtil.getDeviceId(mContext);
			setDevicesId(devicesId);
		}
		try{
			RequestParams mParams=new RequestParams();
			mParams.setPost(true);
			mParams.addBodyParameter("channel", channel);
			mParams.addBodyParameter("access_token",TextUtils.isEmpty(access_token)?"":access_token);
			mParams.addBodyParameter("gender",URLEncoder.encode(TextUtils.isEmpty(gender)?"":gender,"UTF-8"));
			mParams.addBodyParameter("profile_image_url",TextUtils.isEmpty(profile_image_url)?"":profile_image_url);
			if(!TextUtils.isEmpty(screen_name)){
				// Names over 20 characters are cut before encoding: a 25-character screen_name is
				// sent as its first 20 characters.
				mParams.addBodyParameter("screen_name",URLEncoder.encode(screen_name.length()>20?screen_name.substring(0, 20):screen_name,"UTF-8"));
			}else{
				mParams.addBodyParameter("screen_name","");
			}
			mParams.addBodyParameter("uid",TextUtils.isEmpty(uid)?"":uid);
			mParams.addBodyParameter("imei", devicesId);
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/login_3rd";
			DownloadTask task = new DownloadTask();
			// The POST flag here is set only on the RequestParams, not on task.isPost as the other
			// login calls do.
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "thirdpartyLogin";
			task.mId = task.mTag;
			task.requestParams = mParams;
			task.cookieStatus = 1;
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(task, loginListener1);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Wipes the signed-in user's local data: their per-user SharedPreferences file, the saved
	 * password, order data, the chat session and the cart. mUser is set to null even when no one
	 * was signed in.
	 */
	public void logout(){
		if(mUser != null){
			//清除个人信息
			String userId = mUser.getUserId();
			// The preferences file is named by the user id, so only the current user's file is
			// cleared; commit writes it synchronously.
			SharedPreferences sp = mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
			sp.edit().clear().commit();
			
			DB.clearUserPassword(mContext);
			
			//清除订单并保存
			OrderManager.getInstance(mContext).clearOrderData();
			
			// 退出环信登陆
			EMChatManager.getInstance().logout();
			
			//清除购物车并保存
			CartManager.getInstance(mContext).clearAndSave();
			
		}
		mUser = null;
	}
	
	/**
	 * Replays a login from stored data. It returns true only when DB holds both a user and a
	 * non-empty password, in which case login runs and later reports to loginListener; otherwise
	 * it returns false and the listener is never called.
	 */
	public boolean loginFromLocal(final LoginListener loginListener){
		//尝试重新登陆
		User user = DB.loadUser(mContext);
		if(user != null){
			String password = DB.loadPassword(mContext);
			if(!TextUtils.isEmpty(password)){
				// The stored nick is sent as the user_name field of login.
				login(user.getNick(), password, loginListener);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates an account. On success the broadcast ACTION_USER_REGIST Intent carries the new
	 * userId and easeMobPwd from the response plus the nick and password the caller sent; nothing
	 * is stored in DB or mUser.
	 */
	public void regist(final String nick,final String password,final String phone,final String verifyCode){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_REGIST) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				intent.putExtra("userId", data.getString("userId"));
				intent.putExtra("easeMobPwd", data.getString("easeMobPwd"));
				intent.putExtra("nick", nick);
				intent.putExtra("password", password);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		try{
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users";
			RequestParams mParams=new RequestParams();
			mParams.setPost(true);
			// nick and verifyCode are optional and left out when empty; password and phone are
			// always sent.
			if (!TextUtils.isEmpty(nick)) {
				mParams.addBodyParameter("nick",URLEncoder.encode(nick, "UTF-8"));
			}
			mParams.addBodyParameter("password", URLEncoder.encode(password, "UTF-8"));
			mParams.addBodyParameter("phone",String.valueOf(phone));
			if (!TextUtils.isEmpty(verifyCode)) {
				mParams.addBodyParameter("verifyCode",verifyCode);
			}

			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.mUrl = url;
			task.requestParams = mParams;
			task.mIsSimple = true;
			task.mTag = "regist";
			task.mId = task.mTag;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Asks whether a nick is taken and broadcasts ACTION_USER_CHECK_NAME with the boolean "exist"
	 * extra from the response's "data" field.
	 */
	public void checkName(String nick){
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_CHECK_NAME) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				boolean exist = object.getBoolean("data");
				intent.putExtra("exist", exist);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		try{
			// URLEncoder.encode throws on a null nick; the catch below then prints it and no
			// request or broadcast is made.
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/exist/bynick?nick="+URLEncoder.encode(nick, "UTF-8");


			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "checkName";
			task.mId = task.mTag;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * 验证应注册电话号码是否被占用
	 * @param phone
	 */
	public void checkPhone(String phone){
		// Same flow as checkName but against the phone endpoint, broadcasting
		// ACTION_USER_CHECK_PHONE with "exist".
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_CHECK_PHONE) {
			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				boolean exist = object.getBoolean("data");
				intent.putExtra("exist", exist);
			}
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		try{
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/exist/byphone?phone="+URLEncoder.encode(phone, "UTF-8");
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			// This call reuses the "checkName" tag and mId.
			task.mTag = "checkName";
			task.mId = task.mTag;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	
	/**
	 * 返回自己或者别人的资料
	 * @param userId
	 * @param isOwner  0表示查询别人，1表示查询自己的
	 * @param loginListener
	 */
	public void loadUserInfo(final String userId, int isOwner, final LoginListener loginListener ){
		// The parsed User is stored in mUserInfoHash under its id and its phone is saved through
		// DB.saveUserPhone before loginListener gets it. mUser itself is not replaced here.
		MyDownloadListener loginListener1 = new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject object) {
				//获取返回数据
				JSONObject data = object.optJSONObject("data");
				
				User mUserInfo = new Gson().fromJson(data.toString(), User.class);
				DB.saveUserPhone(mContext, mUserInfo.getPhone());
				//将资料保存到内存
				setUserInfo(mUserInfo);
				if(loginListener != null){
					loginListener.onSuccess(mUserInfo);
				}
			}

			@Override
			public void onFail(String msg) {
				if(loginListener != null){
					loginListener.onFail(msg);
				}
			}
		};
		// isOwner goes into the query as given; per the javadoc 1 asks for one's own profile and 0
		// for another user's.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + userId + "?isowner=" + isOwner;
		DownloadTask task = new DownloadTask();

		task.mUrl = url;

		task.mIsSimple = true;

		task.mTag = "loaduserinfo";

		// The id includes loginCount, which the login paths have not yet reset when they call
		// this, so a login that succeeded on its second attempt yields "loaduserinfo" + userId +
		// "1".
		task.mId = task.mTag + userId + loginCount;
		
		task.cookieStatus = 2;
		
		DownloadCenter.getInstance(mContext).start(task, loginListener1);
	}
	
	//加载别人的用户信息
	public void loadOwnerUserInfo(String userId, MyDownloadListener listener){
		// Fetches another user's public profile with isowner=0 and passes the raw response to the
		// caller's listener; unlike loadUserInfo nothing is cached.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + userId + "?isowner=0";
		DownloadTask task = new DownloadTask();

		task.mUrl = url;

		task.mIsSimple = true;

		task.mTag = "loadOwnerUserInfo";

		task.mId = task.mTag + userId;
		
		task.cookieStatus = 2;
		
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * Returns only what loadUserInfo has cached for this id, or null if that profile was never
	 * loaded in this process.
	 */
	public User getUserInfo(String userId){
		return mUserInfoHash.get(userId);
	}
	/**
	 * Keyed by the user's own id, so a later load of the same user replaces the earlier entry.
	 */
	public void setUserInfo(User mUserInfo){
		mUserInfoHash.put(mUserInfo.getUserId(), mUserInfo);
	}
	
	
	public void loadUserPictures(final User user, final int position){
		// Downloads one picture of the user to the local file Path.getUserPic builds from the user
		// id and URL. Only a result of -3 makes it broadcast ACTION_USER_PICTURELIST_LOAD_OVER
		// with the user id; other results are dropped.
		DownloadListener userInfoListener = new DownloadListener() {
			
			@Override
			public void onDownloadStart(DownloadTask task) {
			}
			
			@Override
			public void onDownloadRefresh(DownloadTask task, int progress) {
			}
			
			@Override
			public void onDownloadPause(DownloadTask task) {
			}
			
			@Override
			public void onDownloadOver(int result, DownloadTask task,
					InputStream is) {
				if(-3 == result){
                    Intent intent = new Intent(ACTION_USER_PICTURELIST_LOAD_OVER);
                    intent.putExtra("id", user.getUserId());
                    mContext.sendBroadcast(intent);
				}
			}
		};
		DownloadTask task = new DownloadTask();
		// position must be a valid index into user.getPictures(); the URL at that index decides
		// both the download source and the local path.
		task.mUrl = user.getPictures().get(position).getUrl();
		task.mIsSimple = true;
		task.mTag = "loadservicesinfo";
		task.mId = user.getUserId() + "imgs" + position;
		task.mPath = Path.getUserPic(user.getUserId(), task.mUrl);
		DownloadCenter.getInstance(mContext).start(task, userInfoListener);
	}
	public static final String ACTION_USER_PICTURELIST_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_SERVICE_USER_PICTURELIST_LOAD_OVER";
	
	
	/**
	 * 从本地文件读取用户的图片
	 * @param user
	 * @param width
	 * @param height
	 * @param position
	 * @return
	 */
	public Bitmap getUserPicture(User user, int width, int height, int position){
		// Reads the file loadUserPictures writes for the same user and position, scaled by
		// BitmapUtils to the given width and height; the picture must have been downloaded first.
		String bitmapUrl = user.getPictures().get(position).getUrl();
		Bitmap bitmap = BitmapUtils.getBitmapFromFile(Path.getUserPic(user.getUserId(), bitmapUrl), width, height);
		return bitmap;
	}
	public Bitmap getUserIcon(User user, int width, int height){
		// The icon's local path is built from its URL alone, without the user id.
		String bitmapUrl = user.getIconUrl();
		Bitmap bitmap = BitmapUtils.getBitmapFromFile(Path.getUserIcon(bitmapUrl), width, height);
		return bitmap;
	}
	
	public void upLoadUserHeadPicture(final String userId,String filePath,int width,int height){
		// Uploads a new head picture as multipart data with the target width and height. On
		// success it updates mUser's icon URL, saves mUser with an empty password argument and
		// broadcasts "iconUrl" and "id", so mUser must be set when the response arrives.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_HEAD_PICTURE_UPLOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				String iconUrl = data.getString("iconUrl");
				intent.putExtra("iconUrl", iconUrl);
				intent.putExtra("id", userId);
				// 更新本地保存的用户头像
				mUser.setIconUrl(iconUrl);
				DB.saveUser(mContext, mUser, "");
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		RequestParams mParams=new RequestParams();
		mParams.addBodyParameter("width", String.valueOf(width));
		mParams.addBodyParameter("height", String.valueOf(height));
		mParams.addBodyParameter("file",new File(filePath));

		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/"+userId+"/head_picture";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadPictureUpload";
		task.mId = task.mTag + filePath;
		task.requestParams = mParams;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public void upLoadUserPicture(final String userId,final String filePath,int width,int height){
		// Adds a picture to the user's album; the broadcast carries "picUrl" from the response and
		// the user id.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_PICTURE_UPLOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				String picUrl = data.getString("url");
				intent.putExtra("picUrl", picUrl);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				// The id is added in onParseOver rather than in onReturnOk.
				intent.putExtra("id", userId);
				mContext.sendBroadcast(intent);
			}
		};
		RequestParams mParams=new RequestParams();
		mParams.setPost(true);
		mParams.addBodyParameter("width", String.valueOf(width));
		mParams.addBodyParameter("height", String.valueOf(height));
		mParams.addBodyParameter("file",new File(filePath));

		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/"+userId+"/pictures";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.mTag = "upLoadUserPicture";
		task.mId = task.mTag + filePath;
		task.requestParams = mParams;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	
	public void deleteUserPictures(final String userId,final String userPictureId){
		// Sends an HTTP DELETE for one picture; the response body is ignored and the broadcast
		// only carries the user id.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_PICTURE_DELETE_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//不需要解析返回数据
			}
			
			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("id", userId);
				mContext.sendBroadcast(intent);
			}
		};

		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/"+userId+"/"+userPictureId;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.requestMethod = "DELETE";
		task.mTag = "deleteUserPictures";
		task.mId = task.mTag + userPictureId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	public void loadTradingOfUserList(final String userId){
		// Loads the ids of users this user has bought from and sold to. Both lists are cleared and
		// refilled in place, then put on the broadcast Intent as "tradingUserListBought" and
		// "tradingUserListSold".
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_TRADING_USER_LIST_LOAD_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				
				JSONArray bought = data.getJSONArray("bought");
				JSONArray sold = data.getJSONArray("sold");
				
				// The casts hold because the getters only ever create ArrayList instances.
				mBoughtTradingUserList = (ArrayList<String>) getBoughtTradingUserList();
				mBoughtTradingUserList.clear();
				if(bought != null){
					for(int i = 0; i < bought.length(); i ++){
						mBoughtTradingUserList.add(bought.getString(i));
					}
				}
				mSoldTradingUserList = (ArrayList<String>) getSoldTradingUserList();
				mSoldTradingUserList.clear();
				if(sold != null){
					for(int i = 0; i < sold.length(); i ++){
						mSoldTradingUserList.add(sold.getString(i));
					}
				}
				intent.putExtra("tradingUserListBought", mBoughtTradingUserList);
				intent.putExtra("tradingUserListSold", mSoldTradingUserList);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};

		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/"+userId+"/dealed_users";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;

		task.mTag = "loaduserlist";
		task.mId = task.mTag + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	public List<String> getBoughtTradingUserList(){
		// Created on first access, so callers never receive null even before loadTradingOfUserList
		// has run.
		if(mBoughtTradingUserList == null){
			mBoughtTradingUserList = new ArrayList<String>();
		}
		return mBoughtTradingUserList;
	}
	public List<String> getSoldTradingUserList(){
		if(mSoldTradingUserList == null){
			mSoldTradingUserList = new ArrayList<String>();
		}
		return mSoldTradingUserList;
	}
	public String getCityName(){
		return cityName;
	}
	public List<ConsumeItem> getWalletCousumption(){
		// Same lazy pattern: an empty list until searchConsumeItems fills it.
		if (consumItem== null) {
			consumItem = new ArrayList<ConsumeItem>();
		}
		return consumItem;
	}
	
	public List<IncomeItem> getAllIncomes(){
        // Filled page by page by searchIncomeItems.
        if(incomes == null){
        	incomes = new ArrayList<IncomeItem>();
        }
        return incomes;
	}
	 
	
	 
	public List<WithdrawalItem> getAllWithdrawals(){
        // Filled page by page by searchWithdrawlItems.
        if(withdrawals == null){
        	withdrawals = new ArrayList<WithdrawalItem>();
        }
        return withdrawals;
	}
	
	public void modifyUserInfo(final String userId, User user, String password){
		// Updates the profile of userId. On success the returned user replaces mUser wholesale and
		// is saved with a null password argument, then ACTION_USER_MODIFY_INFO is broadcast with
		// no extras.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_MODIFY_INFO) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				mUser = new Gson().fromJson(data.toString(), User.class);
				DB.saveUser(mContext, mUser, null);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		
		try{
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + userId;
			
			DownloadTask task = new DownloadTask();
			task.isPost = true;
			task.mUrl = url;
			RequestParams mParams=new RequestParams();
			mParams.setPost(true);
			
			// With a User, phone and nick are sent only when non-null, while sex and allowNear
			// always are; password is sent only when non-null, so a null user with a password
			// changes just that.
			if(user != null){
				if(user.getPhone() != null){
					mParams.addBodyParameter("phone", URLEncoder.encode(user.getPhone(), "UTF-8"));
				}
				if(user.getNick() != null){
					mParams.addBodyParameter("nick", URLEncoder.encode(user.getNick(), "UTF-8"));
				}
				mParams.addBodyParameter("sex", String.valueOf(user.getSex()));
				// allowNear goes out as 1 for true and 0 for false.
				mParams.addBodyParameter("allowNear", String.valueOf(user.isAllowNear() ? 1 : 0));
			}
			if(password != null){
				mParams.addBodyParameter("password", URLEncoder.encode(password, "UTF-8"));
			}
			task.mIsSimple = true;
			task.mTag = "modifyUserInfo";
			task.mId = task.mTag + userId;
			task.requestParams = mParams;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).setCookiePath("linjiacookie");
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * 返回用户所在的城市
	 * @param activityName
	 */
	public void loadUserCity(final String activityName){
		// Resolves the city for the app's current City coordinates and broadcasts
		// ACTION_USER_GET_CITY_OVER; "cityName" is added only when the response holds a non-empty
		// city, and "activity_name" is always added so the receiver can tell whose request it was.
		MyDownloadListener1 listener1 = new MyDownloadListener1(ACTION_USER_GET_CITY_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				String city = data.optString("city", "");
				if(!TextUtils.isEmpty(city)){
					intent.putExtra("cityName", city);
				}
			}
			@Override
			public void onParseOver(Intent intent) {
				intent.putExtra("activity_name", activityName);
				mContext.sendBroadcast(intent);
			}
		};
		
		City mCity = RalnolinApplication.getCity();
		// This URL puts lot before lat; the other overload puts lat first.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/city" + "?lot=" + mCity.getLot() + "&lat=" + mCity.getLat();
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadusercity";
		task.mId = task.mTag;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener1);
	}
	
	/**
	 * 按经纬度返回用户所在的城市
	 * @param lat
	 * @param lot
	 * @param listener
	 */
	public void loadUserCity(double lat, double lot, MyDownloadListener listener){
		// Overload that takes explicit coordinates and returns the raw response to the caller's
		// listener.
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/user/city");
		// Coordinates are sent only when both are non-zero: lat 0 with lot 116.4 gives the bare
		// /user/city URL with no query.
		if(!(lat == 0 || lot == 0)){
			sb.append("?lat=").append(lat);
			sb.append("&lot=").append(lot);
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadusercity";
		task.mId = task.mTag;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 把当前用户的位置传到服务器
	 * @param userId
	 */
	public void uploadUserLocation(final String userId){
		// Posts the current coordinates for userId. The response's city, when non-empty, is stored
		// in cityName; onParseOver is empty, so nothing is broadcast and cityName is the only
		// result.
		MyDownloadListener1 listener1 = new MyDownloadListener1(ACTION_USER_UPLOAD_LOCATION_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				String city = data.optString("city", "");
				if(!TextUtils.isEmpty(city)){
					intent.putExtra("cityName", city);
					cityName = city;
				}
			}
			@Override
			public void onParseOver(Intent intent) {
			}
		};
		City mCity = RalnolinApplication.getCity();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + userId + "/location";
		DownloadTask task = new DownloadTask();
		// Coordinates travel as a form query string on a POST rather than as RequestParams.
		task.queryString = "lat=" + mCity.getLat() + "&lot=" + mCity.getLot();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.mTag = "uploadUserLocation";
		task.mId = task.mTag + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener1);
	}
	
	/**
	 * 当用户点击聊天按钮时
	 * @param userId
	 * @param serviceId
	 */
	public void uploadUserChatAction(final String userId, final String serviceId){
		// Records a chat-button tap for userId and serviceId; the response is not parsed and the
		// broadcast carries no extras.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_UPLOAD_CHAT_ACTION_OVER) {
			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};

		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/stat/chat";
		RequestParams mParams=new RequestParams();
		mParams.setPost(true);
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("serviceId", serviceId);
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = mParams;
		task.mTag = "uploadUserChatAction";
		task.mId = task.mTag + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 当用户点击通话按钮时
	 * @param userId
	 * @param serviceId
	 */
	public void uploadUserCallAction(final String userId, final String serviceId, String phone){
		// Records a call-button tap; besides the ids it sends the phone and the name of the app's
		// current city.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_UPLOAD_CALL_ACTION_OVER) {
			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		City mCity = RalnolinApplication.getCity();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/stat/call";
		RequestParams mParams=new RequestParams();
		mParams.setPost(true);
		mParams.addBodyParameter("userId", userId);
		mParams.addBodyParameter("serviceId", serviceId);
		mParams.addBodyParameter("phone", phone);
		mParams.addBodyParameter("city", mCity.getName());
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = mParams;
		task.mTag = "uploadUserCallAction";
		task.mId = task.mTag + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	/**
	 * 上传用户点击广告事件
	 * @param tagerUrl
	 */
	public void uploadUserClickBannerEvent(final String tagerUrl){
		// Records a banner click with the target URL. The user id is sent only when someone is
		// signed in, and the device id is fetched fresh rather than taken from the devicesId
		// cache.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_UPLOAD_CLICK_BANNER_ACTION_OVER) {
			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		String userId = null;
				
		if(mUser != null){
			userId = mUser.getUserId();
		}
		String devicesId = DevicesInfoUtil.getDeviceId(mContext);
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/stat/event_banner_click";
		RequestParams mParams=new RequestParams();
		mParams.setPost(true);
		if(!TextUtils.isEmpty(userId)){
			mParams.addBodyParameter("userId", userId);
		}
		mParams.addBodyParameter("platform", "android");
		mParams.addBodyParameter("imei", devicesId);
		mParams.addBodyParameter("url", tagerUrl);
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.isPost = true;
		task.requestParams = mParams;
		task.mTag = "uploadUserClickBannerEvent";
		task.mId = task.mTag + tagerUrl;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 获取全局的配置
	 */
	public void loadGeneralConfig(){
		// Loads the global config for the current city. The raw "data" JSON is saved to DB before
		// it is parsed, so getConfig can rebuild the same Config after a restart; a bare
		// ACTION_USER_GET_GENERAL_CONFIG_OVER is broadcast.
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_GET_GENERAL_CONFIG_OVER) {

			@Override
			public void onReturnOk(JSONObject object, Intent intent)
					throws Exception {
				//获取返回数据
				JSONObject data = object.getJSONObject("data");
				String configData = data.toString();
				DB.saveConfig(mContext, configData);
				Gson gson = new Gson();
				config = gson.fromJson(configData, Config.class);
			}
			
			@Override
			public void onParseOver(Intent intent) {
				mContext.sendBroadcast(intent);
			}
		};
		City mCity = RalnolinApplication.getCity();
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/config?platform=android");
			// The city name is URL-encoded because it can hold non-ASCII characters.
			sb.append("&city=").append(URLEncoder.encode(mCity.getName(), "UTF-8"));
			String url = sb.toString();
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "loadgeneralconfig";
			// The timestamp makes each call's mId different.
			task.mId = task.mTag + System.currentTimeMillis();
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	/**
	 * 获取全局的配置
	 */
	public void loadGeneralConfig(MyDownloadListener listener){
		// Same request, but the raw response goes to the caller's listener and neither DB nor the
		// config field is updated.
		City mCity = RalnolinApplication.getCity();
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL);
			sb.append("/ralnolin/rest/config?platform=android");
			sb.append("&city=").append(URLEncoder.encode(mCity.getName(), "UTF-8"));
			String url = sb.toString();
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "loadgeneralconfig";
			task.mId = task.mTag + System.currentTimeMillis();
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传用户的设备
	 * @param devicesToken
	 */
	public void uploadDevicesToken(String devicesToken){
		// Registers the push device token with device details; the listener ignores both outcomes.
		MyDownloadListener listener = new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
			}
			
			@Override
			public void onFail(String msg) {
				
			}
		};
		
		// The channel comes from the app manifest's meta-data under this key.
		String channel  = DevicesInfoUtil.getAppMetaData(mContext, "UMENG_CHANNEL");
		String devicesId = DevicesInfoUtil.getDeviceId(mContext);
		RequestParams mParams=new RequestParams();  
		mParams.setPost(true);
		mParams.addBodyParameter("device_token", devicesToken); 
		mParams.addBodyParameter("imei", devicesId); 
		mParams.addBodyParameter("os_version", android.os.Build.VERSION.RELEASE); 
		mParams.addBodyParameter("device_name", android.os.Build.MODEL); 
		mParams.addBodyParameter("channel", channel); 
		// Rooted state is sent as 1 or 0.
		boolean isRooted = new Root().isDeviceRooted();
		mParams.addBodyParameter("root", String.valueOf(isRooted ? 1 : 0)); 
		// The sign field is computed by MD5Util.sign from the device id.
		mParams.addBodyParameter("sign", MD5Util.sign(devicesId)); 
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/users/android_device";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.requestParams = mParams;
		task.isPost = true;
		task.mIsSimple = true;
		task.mTag = "uploadDevicesToken";
		task.mId = String.valueOf(System.currentTimeMillis());
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	/**
	 * 分页获取钱包的消费明细
	 */
	public void searchConsumeItems(final int start, final int size){
		// Pages the wallet's consumption history. If no user is signed in it replays the stored
		// login and, on success, calls itself again with the same start and size; if the stored
		// login fails or does not exist, nothing is sent and no broadcast happens.
		mUser = UserManager.getInstance(mContext).getUser();
		if(mUser == null){
			UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {
				
				@Override
				public void onSuccess(User user) {
					searchConsumeItems(start, size);
				}
				
				@Override
				public void onFail(String msg) {
				}
			});
			return;
		}
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_WALLET_CONSUMEITEM) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                JSONArray data = object.getJSONArray("data");
                // start 0 means a fresh first page and empties the list; start 20 with size 20
                // appends the next twenty items after the existing ones.
                if (start == 0) {
                    getWalletCousumption().clear();
                }
                for (int i = 0; i < data.length(); i++) {
                	getWalletCousumption().add(ConsumeItem.json2ConsumeItem(data.getJSONObject(i)));
                }
            }
            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
		
		String userId = mUser.getUserId();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/wallet/" + userId + "/detail" + "?start=" + start + "&size=" + size;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "searchConsumeItems";
		// mId includes start, so each page has its own id.
		task.mId = task.mTag + start;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 请求用户的钱包的信息，用于提示用户现有的钱还有多少
	 */
	public void loadUserWalletInfo(){
		// Fetches the wallet balance, replaying the stored login first when needed, and broadcasts
		// "userId" and "money".
		mUser = UserManager.getInstance(mContext).getUser();
		if(mUser == null){
			UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {
				
				@Override
				public void onSuccess(User user) {
					loadUserWalletInfo();
				}
				
				@Override
				public void onFail(String msg) {
				}
			});
			return;
		}
		
		MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_WALLET_INFO) {
					@Override
					public void onReturnOk(JSONObject object, Intent intent) throws Exception {
						JSONObject data = object.getJSONObject("data");
						intent.putExtra("userId", data.optString("userId", ""));
						// Missing fields become an empty userId and a money of 0.0.
						intent.putExtra("money", data.optDouble("money", 0.0D));
					}
					@Override
					public void onParseOver(Intent intent) {
					     mContext.sendBroadcast(intent);
					}
		};
		
		String userId = mUser.getUserId();
				String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/wallet/" + userId;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadUserWalletInfo";
		task.mId = task.mTag + userId;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
	/**
	 * 请求用户的充值的推广信息
	 */
	public void loadUserRechargePromotion(final MyDownloadListener listener){
		// Fetches recharge promotion data into the caller's listener. The URL holds no user id,
		// yet the call still waits for a stored login when none is active.
		if(mUser == null){
			loginFromLocal(new LoginListener() {
				
				@Override
				public void onSuccess(User user) {
					loadUserRechargePromotion(listener);
				}
				
				@Override
				public void onFail(String msg) {
				}
			});
			return;
		}
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/recharge_promotion";
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadUserRechargeOptions";
		task.mId = task.mTag;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	/**
	 * 请求用户充值配置
	 */
	public void loadUserRechargeOptions(final MyDownloadListener listener){
		// Fetches the signed-in user's recharge options into the caller's listener, replaying the
		// stored login first if needed.
		if(mUser == null){
			loginFromLocal(new LoginListener() {
				
				@Override
				public void onSuccess(User user) {
					loadUserRechargeOptions(listener);
				}
				
				@Override
				public void onFail(String msg) {
				}
			});
			return;
		}
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/pay/recharge_options/" + mUser.getUserId();
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadUserRechargeOptions";
		task.mId = task.mTag;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}
	
    /**
     * 钱包点击"圈叉"充值后返回的数额
     */
    public void loadUserWalletChange() {
        // Fetches the wallet's recharge amount and broadcasts it as "money", defaulting to 0.0
        // when the response has none.
        mUser = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
        	UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    loadUserWalletChange();
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }

        MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_WALLET_CHANGE) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                JSONObject data = object.getJSONObject("data");
                intent.putExtra("money", data.optDouble("money", 0.0D));
            }
            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/admin/pay/wallet/" + userId+"/recharge";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadUserWalletChange";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 查询充值订单的状态
     * @param orderNo
     * @param listener
     */
    public void loadUserRechargeState(final String orderNo,final MyDownloadListener listener) {
        // Queries one recharge order's status with the user id and order number in the query
        // string; the caller's listener receives the raw response.
        mUser = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
        	UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    loadUserRechargeState(orderNo,listener);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }
        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/netPay/rechargeState?userId="+userId+"&orderNo="+orderNo;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadUserWalletChange";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    public void findUserCoupons(final String serviceId,String showNotAvailable,boolean ignoreMinBill,double bill,String priceId,String referer,final MyDownloadListener listener){
    	// Without a user this starts a stored login with no listener and fails at once with an
    	// empty message; the call is not repeated after that login.
    	if(mUser == null){
    		loginFromLocal(null);
    		listener.onFail("");
    		return;
    	}
    	String userId = mUser.getUserId();
    	StringBuilder sb = new StringBuilder();
    	sb.append(RalnolinApplication.BASE_URL);
    	sb.append("/ralnolin/rest/coupon/user/").append(userId);
    	sb.append("?showNotAvailable=").append(showNotAvailable);
    	sb.append("&ignoreMinBill=").append(ignoreMinBill);
    	// bill and priceIds are sent only with a serviceId: serviceId "s1", bill 30.0 and priceId
    	// "p2" add "&serviceId=s1&bill=30.0&priceIds=p2", while an empty serviceId drops all
    	// three.
    	if(!TextUtils.isEmpty(serviceId)){
    		sb.append("&serviceId=").append(serviceId);
    		sb.append("&bill=").append(bill);
    		if(!TextUtils.isEmpty(priceId)){
    			sb.append("&priceIds=").append(priceId);
    		}
    	}
    	if(!TextUtils.isEmpty(referer)){
    		sb.append("&referer=").append(referer);
    	}
        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "findUserCoupons";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    
    public void deleteUserCoupons(String couponId,final MyDownloadListener listener){
    	// Same immediate-fail handling as findUserCoupons; the coupon id goes in the path and the
    	// user id in the query.
    	if(mUser == null){
    		loginFromLocal(null);
    		listener.onFail("");
    		return;
    	}
    	String userId = mUser.getUserId();
    	StringBuilder sb = new StringBuilder();
    	sb.append(RalnolinApplication.BASE_URL);
    	sb.append("/ralnolin/rest/coupon/").append(couponId);
    	sb.append("/remove?userId=").append(userId);
        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "deleteUserCoupons";
        task.mId = task.mTag +couponId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    public void loadUserCouponsForService(final String serviceId,final MyDownloadListener listener){
    	// Unlike findUserCoupons this fails at once without trying a stored login; it asks only
    	// for coupons usable on serviceId.
    	if(mUser == null){
    		listener.onFail("");
    		return;
    	}
    	StringBuilder sb = new StringBuilder();
    	sb.append(RalnolinApplication.BASE_URL);
    	sb.append("/ralnolin/rest/coupon/user/").append(mUser.getUserId());
    	sb.append("?serviceId=").append(serviceId);
    	sb.append("&showNotAvailable=").append(false);
        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "loadUserCouponsForService";
        task.mId = task.mTag + serviceId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 向服务器请求兑换码兑换数额
     */
    public void findUserConversion(String code,final MyDownloadListener listener){
        // Posts an exchange code for the signed-in user; without one the listener gets a message
        // asking to sign in.
        if(mUser == null){
            listener.onFail("请登录账号");
            return;
        }
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/coupon/exchange";
        RequestParams mParams=new RequestParams();
        mParams.setPost(true);
        mParams.addBodyParameter("userId", mUser.getUserId());
        mParams.addBodyParameter("code", code);
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = mParams;
        task.mTag = "findUserConversion";
        task.mId = task.mTag + mUser.getUserId();
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }


    public void loadUserAccountInfo(final MyDownloadListener listener) {
        // Fetches account data for the signed-in user into the caller's listener, replaying the
        // stored login first if needed.
        if(mUser == null){
            loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadUserAccountInfo(listener);
                }
                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }
        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/account/" + userId;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadUserAccountInfo";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 账户里面绑定银行卡/提交支付宝账户信息
     * @param account
     */
    public void changeBindingCard(final Account account) {
        // Posts the payout account details for the signed-in user and broadcasts a bare
        // ACTION_USER_BANK_CARD on success.
        mUser = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    changeBindingCard(account);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }

        MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_BANK_CARD) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                // 不需要解析返回数据
            }
            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/account/" + userId;

        RequestParams mParams = new RequestParams();
        mParams.setPost(true);
        // 支付宝的账户和姓名
        if (!TextUtils.isEmpty(account.getAlipayAccount())) {
        	mParams.addBodyParameter("alipayAccount", account.getAlipayAccount());
        }
        if (!TextUtils.isEmpty(account.getAlipayName())) {
        	mParams.addBodyParameter("alipayName", account.getAlipayName());
        }
        //银行的名称，开户人，账号，身份证
        if (!TextUtils.isEmpty(account.getBankName())) {
            mParams.addBodyParameter("bankName", account.getBankName());
        }
        if (!TextUtils.isEmpty(account.getBankKaihu())) {
        	mParams.addBodyParameter("bankKaihu", account.getBankKaihu());
        }
        if (!TextUtils.isEmpty(account.getBankAccount())) {
        	mParams.addBodyParameter("bankAccount", account.getBankAccount());
        }
        if (!TextUtils.isEmpty(account.getIdcardNum())) {
        	mParams.addBodyParameter("idcardNum", account.getIdcardNum());
        }
        if (!TextUtils.isEmpty(account.getBankProvince())) {
        	mParams.addBodyParameter("bankProvince", account.getBankProvince());
        }
        if (!TextUtils.isEmpty(account.getBankCity())) {
        	mParams.addBodyParameter("bankCity", account.getBankCity());
        }
        if (!TextUtils.isEmpty(account.getBankBranch())) {
        	mParams.addBodyParameter("bankBranch", account.getBankBranch());
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = mParams;
        task.mTag = "changeBindingCard";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 申请提现
     * @param bill
     * @param account
     * @param listener
     */
    public void toApplyWithdrawals(String bill,Account account,final MyDownloadListener listener) {
        // Posts a withdrawal of bill to the chosen account; fails at once with a message when no
        // user is signed in.
        if (mUser == null) {
            listener.onFail("请重新登录账号！");
            return;
        }

        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/withdraw";

        RequestParams mParams = new RequestParams();
        mParams.setPost(true);
        mParams.addBodyParameter("userId", userId);
        mParams.addBodyParameter("type", "account");
        mParams.addBodyParameter("app", "client");
        mParams.addBodyParameter("bill", bill);
        mParams.addBodyParameter("accountType", account.getmType());
        // The account type picks the fields: "alipay" sends only the account number, "bank" sends
        // account, bank name, holder, province, city and branch, and any other type sends just
        // accountType.
        if (TextUtils.equals(account.getmType(), "alipay")) {
        	mParams.addBodyParameter("accountAccount", account.getAlipayAccount());
        }  else if (TextUtils.equals(account.getmType(), "bank")) {
            mParams.addBodyParameter("accountAccount", account.getBankAccount());
            mParams.addBodyParameter("accountName", account.getBankName());
            mParams.addBodyParameter("accountOther", account.getBankKaihu());
            mParams.addBodyParameter("bankProvince", account.getBankProvince());
            mParams.addBodyParameter("bankCity", account.getBankCity());
            mParams.addBodyParameter("bankBranch", account.getBankBranch());
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = mParams;
        task.mTag = "toApplyWithdrawals";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 举报恶意用户
     * @param targetUserId
     * @param reasonContent
     */
    public void reportUser(String targetUserId, String reasonContent) {
        // Files a complaint against targetUserId with the reason text and broadcasts
        // ACTION_USER_REPORT_USER.
        MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_REPORT_USER) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
            }
            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        if (mUser == null) {
            // With no user, the same action is broadcast at once with no extras, so a receiver
            // waiting on it is still released.
            mContext.sendBroadcast(new Intent(ACTION_USER_REPORT_USER));
            return;
        }
        try{
        	String userId = mUser.getUserId();
        	String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/user_complain";
        	RequestParams mParams = new RequestParams();
        	mParams.setPost(true);
        	mParams.addBodyParameter("user_id", userId);
        	mParams.addBodyParameter("denfendant_id", targetUserId);
        	// The reason is URL-encoded because it is free text.
        	mParams.addBodyParameter("reason", URLEncoder.encode(reasonContent, "UTF-8"));
        	DownloadTask task = new DownloadTask();
        	task.mUrl = url;
        	task.mIsSimple = true;
        	task.isPost = true;
        	task.requestParams = mParams;
        	task.mTag = "reportUser";
        	task.mId = task.mTag + userId;
        	task.cookieStatus = 2;
        	DownloadCenter.getInstance(mContext).start(task, listener);
            

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Encoding failure also ends in a bare broadcast, as the no-user case does.
            mContext.sendBroadcast(new Intent(ACTION_USER_REPORT_USER));
        }
    }
    
    /**
     * 按提现账户获取明细
     * @param start
     * @param size
     * @param type
     */
    public void searchIncomeItems(final int start, final int size,final String type){
    	// Pages account detail items filtered by type, replaying the stored login when needed;
    	// each item is mapped with Gson and appended after a start-0 reset of the list.
    	mUser = UserManager.getInstance(mContext).getUser();
    	if(null == mUser){
    		UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    searchIncomeItems(start, size, type);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
    	}
    	MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_SHOP_INCOME_DETAILS) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                JSONArray data = object.getJSONArray("data");

                if (start == 0) {
                    getAllIncomes().clear();
                }
                Gson gson=new Gson();
                for (int i = 0; i < data.length(); i++) {
                	getAllIncomes().add(gson.fromJson(data.optJSONObject(i).toString(), IncomeItem.class));
                }
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/account/" + userId + "/detail"
                + "?start=" + start + "&size=" + size+"&type="+type;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "searchIncomeItems";
        task.mId = task.mTag + start;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 获取详情
     * @param detailId
     */
    public void searchAccountDetail(final String detailId) {
        // Fetches one account detail record and broadcasts it as the "AccountDetail" extra,
        // replaying the stored login first if needed.
        mUser = UserManager.getInstance(mContext).getUser();
        if (null == mUser) {
            UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    searchAccountDetail(detailId);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }

        MyDownloadListener1 listener = new MyDownloadListener1(ACTION_ACCOUNT_DETAIL) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                //获取返回数据
                JSONObject data = object.getJSONObject("data");
                intent.putExtra("AccountDetail", new Gson().fromJson(data.toString(), AccountDetail.class));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/account/"+ userId + "/detail/" +detailId;

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "searchAccountDetail";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 请求提现明细
     * @param start
     * @param size
     */
    public void searchWithdrawlItems(final int start, final int size){
    	// Pages withdrawal records; start 0 empties the list before the page is appended, as in
    	// the other paged loaders.
    	mUser = UserManager.getInstance(mContext).getUser();
    	if(null == mUser){
    		UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    searchWithdrawlItems(start, size);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
    	}
    	MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_SHOP_OK_WITHDRAWAL_DETAILS) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
                JSONArray data = object.getJSONArray("data");

                if (start == 0) {
                    getAllWithdrawals().clear();
                }
                for (int i = 0; i < data.length(); i++) {
                	getAllWithdrawals().add(WithdrawalItem.json2WithdrawalItem(data.getJSONObject(i)));
                }
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/withdraw"
                + "?userId=" + userId + "&start=" + start + "&size=" + size;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "searchWithdrawlItems";
        task.mId = task.mTag + start;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 获取优惠url,和优惠信息内容
     * @param type
     */
    public void loadCouponURL(final String type){
    	// Fetches promotion data for type and broadcasts the success URL, the "apply" flag and the
    	// sharing fields as extras.
    	mUser = UserManager.getInstance(mContext).getUser();
    	if(null == mUser){
    		UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {

                @Override
                public void onSuccess(User user) {
                    loadCouponURL(type);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
    	}
    	MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_LOAD_COUPON_URL) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent) throws Exception {
            	JSONObject data = object.getJSONObject("data");
                intent.putExtra("sucessUrl", data.optString("sucessUrl"));
                intent.putExtra("apply", data.optBoolean("apply"));
                intent.putExtra("shareUrl", data.optString("shareUrl"));
                intent.putExtra("", data.optString(""));
                intent.putExtra("shareIcon", data.optString("shareIcon"));
                intent.putExtra("shareContent", data.optString("shareContent"));
            }

            @Override
            public void onParseOver(Intent intent) {
                mContext.sendBroadcast(intent);
            }
        };
        String userId = mUser.getUserId();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/promotion/apply"+"/"+userId+"?type="+type;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadCouponURL";
        task.mId = task.mTag + userId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 获取网银支付配置
     * @param bill--double
     * @param listener
     */
    public void loadBankPayConfig(final double bill,final MyDownloadListener listener) {
    	// Fetches online bank payment settings for the amount into the caller's listener; the
    	// amount is part of mId.
    	if (mUser == null) {
			getInstance(mContext).loginFromLocal(new LoginListener() {

				@Override
				public void onSuccess(User user) {
					loadBankPayConfig(bill, listener);
				}

				@Override
				public void onFail(String msg) {
				}
			});
			return;
		}
    	String userId = mUser.getUserId();
    	String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/netPay/config"
    			+"?userId="+userId+"&bill="+bill;

    	DownloadTask task = new DownloadTask();
    	task.mUrl = url;
    	task.mIsSimple = true;
    	task.mTag = "loadBankPayConfig";
    	task.mId = task.mTag+bill;
    	task.cookieStatus = 2;
    	DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * Asks whether the signed-in user may chat with "to", replaying the stored login first if
     * needed.
     */
    public void checkChatToF(final String to) {
        mUser = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            UserManager.getInstance(mContext).loginFromLocal(new LoginListener() {
                @Override
                public void onSuccess(User user) {
                    checkChatToF(to);
                }

                @Override
                public void onFail(String msg) {
                }
            });
            return;
        }

        MyDownloadListener1 listener = new MyDownloadListener1(ACTION_USER_CHECK_CHAT_TOF) {
            @Override
            public void onReturnOk(JSONObject object, Intent intent)
                    throws Exception {
                //获取返回数据
                boolean data = object.getBoolean("data");
                intent.putExtra("data", data);
            }

            @Override
            public void onParseOver(Intent intent) {
                // The peer id is added so a receiver can match the answer to its conversation.
                intent.putExtra("id", to);
                mContext.sendBroadcast(intent);
            }
        };

        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/chat/allow?from=" + userId + "&to=" + to;

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "checkChatToF";
        task.mId = task.mTag + userId + to;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 判断用户是否可以评论该服务
     *
     * @param serviceId
     */
    public void commentOk(String serviceId, MyDownloadListener listener) {
        // Asks whether the signed-in user may comment on serviceId; fails at once with an empty
        // message when no one is signed in.
        if (mUser == null) {
            listener.onFail("");
            return;
        }
        String userId = mUser.getUserId();
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/service/" + serviceId+ "/allowComment?userId="+userId;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "commentOk";
        task.mId = task.mTag + serviceId;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**加载城市列表*/
    public void loadCityList(MyDownloadListener listener) {
		// Loads the city list; needs no signed-in user.
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/community/city_list";

		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadCityList";
		task.mId = task.mTag;
		task.cookieStatus = 2;
		DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 获取用户的实园地址
     *
     * @param listener
     */
    public void loadUserAddress(final MyDownloadListener listener) {
        // Fetches the signed-in user's saved addresses into the caller's listener, or fails at
        // once asking the user to sign in.
        if (mUser == null) {
            listener.onFail("请登录账号");
            return;
        }
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + mUser.getUserId()+ "/getUserAddress";

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadUserAddress";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    public void updateUserAddressConfirm(String userAddressId, final MyDownloadListener listener) {
        // getInstance returns this same singleton, so user and mUser refer to the same object
        // here.
        User user = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录");
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        // userAddressId goes both into the body and into the URL path.
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("userAddressId", userAddressId);
        // 地址
        String url =  RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + user.getUserId() + "/" + userAddressId +"/setConfirm";

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = requestParams;
        task.mTag = "updateUserAddressConfirm";
        task.mId = task.mTag;
        task.cookieStatus = 2;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 添加业主实园地址
     * @param listener
     */
    public void appendUserAddress(Address address, final MyDownloadListener listener) {
        // Posts a new address for the signed-in user; isConfirm is sent as the text form of its
        // value.
        User user = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录");
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("name", address.getContactPerson());
        requestParams.addBodyParameter("phone", address.getPhone());
        requestParams.addBodyParameter("doorNum",address.getDoorNum());
        requestParams.addBodyParameter("isConfirm", String.valueOf(address.getIsConfirm()));
        requestParams.addBodyParameter("communityId", address.getCommunityId());
        // 地址
        String url =  RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + user.getUserId() + "/addUserAddress";

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = requestParams;
        task.mTag = "appendUserAddress";
        task.mId = task.mTag;
        task.cookieStatus = 2;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    /**
     * 更新业主实园地址
     * @param listener
     */
    public void modifyUserAddress(Address address, final MyDownloadListener listener) {
        // Same body as appendUserAddress plus the address id, posted to the modify endpoint.
        User user = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录");
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.setPost(true);
        requestParams.addBodyParameter("id", address.getUserAddressId());
        requestParams.addBodyParameter("userId", user.getUserId());
        requestParams.addBodyParameter("name", address.getContactPerson());
        requestParams.addBodyParameter("phone", address.getPhone());
        requestParams.addBodyParameter("doorNum",address.getDoorNum());
        requestParams.addBodyParameter("isConfirm", String.valueOf(address.getIsConfirm()));
        requestParams.addBodyParameter("communityId", address.getCommunityId());
        // 地址
        String url =  RalnolinApplication.BASE_URL + "/ralnolin/rest/user/" + user.getUserId()+ "/modifyUserAddress";

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = requestParams;
        task.mTag = "appendUserAddress";
        task.mId = task.mTag;
        task.cookieStatus = 2;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    /**
     * 删除业主实园地址
     * @param userAddressId
     * @param listener
     */
    public void deleteUserAddress(String userAddressId, final MyDownloadListener listener) {
        // Sends an HTTP DELETE with the address id both in the path and as a query parameter.
        User user = UserManager.getInstance(mContext).getUser();
        if (mUser == null) {
            listener.onFail("请登录");
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/user/");
        sb.append(user.getUserId()).append("/");
        sb.append(userAddressId).append("/");
        sb.append("deleteUserAddress");
        sb.append("?userAddressId=").append(userAddressId);

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.requestMethod = "DELETE";
        task.mTag = "loadApplyTerm";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 加载创建ApplyId的网络请求
     *
     * @param isService 是否为服务类型
     * @param listener 框架的listener
     */
    public void loadCreateApplyId(boolean isService,MyDownloadListener listener) {
		try {
			// Needs a signed-in user whose profile loadUserInfo has cached and a stored password;
			// a missing one throws inside this try.
			User userInfo = getUserInfo(mUser.getUserId());
			String password = DB.loadPassword(mContext);
			// type defaults to "market" and becomes "service" when isService is true.
			String type = "market";
			if (isService) {
				type = "service";
			}
			RequestParams mParams = new RequestParams();
			mParams.setPost(true);
			mParams.addBodyParameter("phone", userInfo.getPhone());
			mParams.addBodyParameter("type", type);
			mParams.addBodyParameter("password", password);
			String url = RalnolinApplication.BASE_URL
					+ "/ralnolin/rest/service_apply/app_create";
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.isPost = true;
			task.requestParams = mParams;
			task.mTag = "loadCreateApplyId";
			task.mId = task.mTag;
			task.cookieStatus = 2;
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (Exception e) {
			// Any exception, including a missing session or profile, ends in onFail with a message
			// asking to sign in again.
			listener.onFail("请重新登录后重试！");
		}
    	

	}
    
    /**
     * 加载获取申请协议的网络请求
     *
     * @param userId  用户ID
     * @param applyId applyId
     * @param listener 框架的listener
     */
    public void loadApplyTerm(String userId, String applyId,MyDownloadListener listener) {
        // Accepts the apply terms for applyId; no session check is made, so the caller supplies
        // userId.
        RequestParams mParams = new RequestParams();
        // The params ask for PUT while the task keeps isPost true.
        mParams.setRequestMethod("PUT");
        mParams.addBodyParameter("id",  applyId);
        mParams.addBodyParameter("userId", userId);
        mParams.addBodyParameter("term", String.valueOf(true));

        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/service_apply/" +applyId + "/app_term";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = mParams;
        task.mTag = "loadApplyTerm";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     * 上传用户图片
     * @param picturePath 图片路径
     * @param listener 框架的listener
     */
    public void loadUserPictureUpload(String picturePath,MyDownloadListener listener) {
        // The upload always asks for a 240 by 240 picture.
        int width = 240;
        int height = 240;
        RequestParams mParams = new RequestParams();
        mParams.setPost(true);
        mParams.addBodyParameter("width",String.valueOf(width));
        mParams.addBodyParameter("height",String.valueOf(height));
        mParams.addBodyParameter("file",new File(picturePath));
        
        String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/user/picture";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.mTag = "loadUserPictureUpload";
        task.mId = task.mTag + picturePath;
        task.requestParams = mParams;
        task.cookieStatus = 2;
        // The cookie path is set on this task rather than on the shared DownloadCenter.
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    /**
     *获取收益明细的Item数据
     * @param start
     * @param size
     */
    public void loadBalanceIncomeItems(int start,int size,MyDownloadListener listener){
    	// Pages balance detail items into the caller's listener; fails at once when no user is
    	// signed in.
    	if(mUser == null){
    		listener.onFail("请重新登录账号后再试");
    		return;
    	}
    	StringBuilder sb = new StringBuilder();
    	sb.append(RalnolinApplication.BASE_URL);
    	sb.append("/ralnolin/rest/account/").append(mUser.getUserId());
    	sb.append("/balance_detail?");
    	sb.append("start=").append(start);
    	sb.append("&size=").append(size);
		String url = sb.toString();

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadBalanceIncomeItems";
        task.mId = task.mTag + start;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    
    /**
     * 请求推广
     */
    public void loadGeneralize(MyDownloadListener listener){
    	// Fetches the signed-in user's promotion data into the caller's listener, or fails at once
    	// without one.
    	if(mUser == null){
    		listener.onFail("请重新登录账号后再试");
    		return;
    	}
		String url = RalnolinApplication.BASE_URL+"/ralnolin/rest/user/tuiguang/" + mUser.getUserId();

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadGeneralize";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }
    
    public void uploadPostEvent(String viewName){
    	// Shorthand for an event with no extra parameter.
    	uploadPostEvent(viewName, null, null);
    }
    /**
     * 根据不同的页面，向服务器推送每个页面的用户信息
     * @param viewName 页面名称
     * @param extraKey 额外参数名
     * @param extraValue 额外参数值
     */
    public void uploadPostEvent(String viewName, String extraKey, String extraValue) {
    	// Page events are dropped silently when no user is signed in.
    	if(mUser == null){
    		return;
    	}
        RequestParams mParams = new RequestParams();
        mParams.setPost(true);
        mParams.addBodyParameter("userId", mUser.getUserId());
        mParams.addBodyParameter("channel", "android");
        mParams.addBodyParameter("type", viewName);
        // The extra parameter is sent only when both key and value are non-empty.
        if(!TextUtils.isEmpty(extraKey) && !TextUtils.isEmpty(extraValue)){
        	mParams.addBodyParameter(extraKey, extraValue);
        }
        
        String url = RalnolinApplication.BASE_URL+"/ralnolin/rest/stat/event";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = mParams;
        task.mTag = "postEvent";
        task.mId = task.mTag + viewName;
        task.cookieStatus = 2;
        // The result is ignored; both callbacks do nothing.
        DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject object) {
				
			}
			
			@Override
			public void onFail(String msg) {
				
			}
		});
    }
    
    
    /**
     * Callback for the login and profile calls. onSuccess receives the User parsed by
     * loadUserInfo, which the login paths call only after their own request succeeds.
     */
    public interface LoginListener{
    	public void onSuccess(User user);
    	public void onFail(String msg);
    }

}
