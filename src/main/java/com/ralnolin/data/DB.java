/*
 * Static helpers that keep app state in SharedPreferences files opened in private mode: the
 * logged-in user as Gson JSON with an AES-encrypted password, search history as delimited strings,
 * per-user flags, and server responses cached as raw strings for later display. Every write calls
 * commit(), so it finishes on the calling thread before returning, and its boolean result is
 * ignored. Most getters fall back to an empty string, false, 0 or null when nothing was saved.
 * Each clear method stores an empty string rather than removing the key. Search history is saved
 * as a collection's toString with the brackets stripped and read back by splitting on ", ", so the
 * save and load sides must keep the same format.
 */
package com.ralnolin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnolin.bean.City;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.AESUtils;
import com.ralnolin.control.tool.MD5Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DB {
	/**
	 * The MD5 of this string is the AES key in both saveUser and loadPassword; changing it leaves
	 * passwords stored earlier undecryptable.
	 */
	private static final String psw = "com.ralnolin.data";

	/**
	 * @param context
	 * @param phone 用户手机号码
	 */
	public static void saveUserPhone(Context context, String phone) {
		// Mode 0 is MODE_PRIVATE; the login_user file also holds the user JSON and the encrypted
		// password.
		SharedPreferences mLoginUser = context.getSharedPreferences(
				"login_user", 0);
		// loadUserPhone reads this key back and returns null if it was never written.
		mLoginUser.edit().putString("login_phone", phone).commit();
	}

	public static void saveUser(Context context, User user, String password) {
		// A null user writes nothing; an empty password keeps whatever encrypted password was
		// stored before.
		if (user != null) {
			SharedPreferences mLoginUser = context.getSharedPreferences(
					"login_user", 0);
			String userStr = new Gson().toJson(user);
			if (!TextUtils.isEmpty(userStr)) {
				mLoginUser.edit().putString("login", userStr).commit();
				if (!TextUtils.isEmpty(password)) {
					try {
						// If encryption throws, the user JSON has already been committed, so the
						// user is saved without a new password.
						String pass_d = AESUtils
								.encrypt(MD5Util.MD5(psw), password);
						mLoginUser.edit().putString("password", pass_d)
								.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void clearUserName(Context context) {
		SharedPreferences mLoginUser = context.getSharedPreferences(
				"login_user", 0);
		// The stored value becomes an empty string, not null, so loadUser passes "" to Gson, which
		// returns null for empty input.
		mLoginUser.edit().putString("login", "").commit();
	}

	public static void clearUserPassword(Context context) {
		SharedPreferences mLoginUser = context.getSharedPreferences(
				"login_user", 0);
		mLoginUser.edit().putString("password", "").commit();
	}

	public static String loadUserPhone(Context context) {
		SharedPreferences mLoginUser = context.getSharedPreferences(
				"login_user", 0);
		String phone = mLoginUser.getString("login_phone", null);
		return phone;
	}

	public static User loadUser(Context context) {
		SharedPreferences mLoginUser = context.getSharedPreferences(
				"login_user", 0);
		String userStr = mLoginUser.getString("login", null);
		// Malformed JSON is caught and also gives null.
		if (userStr != null) {
			try {
				User user = new Gson().fromJson(userStr, User.class);
				return user;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String loadPassword(Context context) {
		String pass = null;
		try {
			SharedPreferences mLoginUser = context.getSharedPreferences(
					"login_user", 0);
			// A missing password defaults to an empty string; any decryption exception is logged
			// and null is returned.
			String pass_d = mLoginUser.getString("password", "");
			pass = AESUtils.decrypt(MD5Util.MD5(psw), pass_d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pass;
	}

	/* 通用配置信息 */
	public static void saveConfig(Context context, String str) {
		SharedPreferences mPref = context.getSharedPreferences("generalConfig",
				0);
		mPref.edit().putString("config", str).commit();
	}

	public static String getConfig(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("generalConfig",
				0);
		String config = mPref.getString("config", "");
		return config;
	}

	/* 搜索数据 */
	/**
	 * 保存搜索内容到Pref key : 搜索内容，获取的数据时需要刨除 = 数字 value : 搜索类型
	 * */
	public static boolean saveSearchKey(Context context,
			LinkedHashMap<String, Integer> key) {
		// Returns false only for a null map, and in that case the previous history stays
		// untouched.
		boolean r = false;
		SharedPreferences mPref = context.getSharedPreferences("search", 0);
		if (key != null) {
			// Map.toString gives "{baby=1, bed=2}", so the stored value is "baby=1, bed=2"; a
			// title containing ", " would split into two entries when loaded.
			String str = key.toString().replace("{", "").replace("}", "");
			mPref.edit().putString("key", str).commit();
			r = true;
		}
		return r;
	}

	/** 获取之前保存的搜索内容 */
	public static LinkedHashMap<String, Integer> loadSearchKey(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("search", 0);
		String keys = mPref.getString("key", "");
		// With nothing saved, "" splits into one empty element, which the isEmpty check skips,
		// giving an empty map.
		String[] keyArray = keys.split(", ");
		LinkedHashMap<String, Integer> strList = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < keyArray.length; i++) {
			String str = keyArray[i];
			if (!TextUtils.isEmpty(str)) {
				// 这种是Baby 或者 新宝贝儿童床=1
				if (str.contains("=")) {
					// Splitting at the last '=' keeps an '=' inside a title, e.g. "a=b=1" gives
					// title "a=b" and type 1.
					String title = str
							.substring(0, str.lastIndexOf("="));
					// 以防出错搜索到=
					if (!TextUtils.isEmpty(title)) {
						// Type 2 is kept when the text after the last '=' is not a number, e.g.
						// "abc=" or "abc=x".
						int type = 2;
						try {
							type = Integer
									.parseInt(str.substring(
											str.lastIndexOf("=") + 1,
											str.length()));
						} catch (Exception e) {

						}
						strList.put(title, type);
					}
				} else {
					strList.put(str, 2);// 普通搜索
				}
			}
		}
		return strList;
	}

	/** 新版搜索 **/
	public static boolean saveSearchScopeKey(Context context, String keys) {
		SharedPreferences mPref = context.getSharedPreferences("search_scope",
				0);
		// Reads the current list, moves the new key to the front and rewrites it, so the newest
		// search comes first with no duplicate; the list has no size limit.
		ArrayList<String> oldKeys = getSearchScopeKey(context);
		// 已有先删除
		if (oldKeys.contains(keys)) {
			oldKeys.remove(keys);
		}
		oldKeys.add(0, keys);
		// ArrayList.toString gives "[a, b]"; removing the brackets stores "a, b", the form
		// getSearchScopeKey splits.
		String newKyes = oldKeys.toString().replace("[", "").replace("]", "");
		mPref.edit().putString("key", newKyes).commit();
		return true;
	}

	public static ArrayList<String> getSearchScopeKey(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("search_scope",
				0);
		String keys = mPref.getString("key", "");
		String[] keyArray = keys.split(", ");
		ArrayList<String> strList = new ArrayList<String>();
		for (int i = 0; i < keyArray.length; i++) {
			// Skips the single empty element produced when nothing is stored.
			if (!"".equals(keyArray[i])) {
				strList.add(keyArray[i]);
			}
		}
		return strList;
	}

	public static void clearSearchScopeKey(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("search_scope",
				0);
		mPref.edit().putString("key", "").commit();
	}

	/* 用户私有 */
	public static String getUserServiceID(Context context, String userId) {
		// The preferences file is named after the userId, so each user's ID is kept in a separate
		// file.
		SharedPreferences mPref = context.getSharedPreferences(userId, 0);
		return mPref.getString("ID", "");
	}

	public static void setUserServiceID(Context context, String userId, String ID) {
		SharedPreferences mPref = context.getSharedPreferences(userId, 0);
		SharedPreferences.Editor edit = mPref.edit();
		edit.putString("ID", ID);
		edit.commit();
	}

	/**
	 * 保存筛选城市信息
	 * 
	 * @param context
	 * @param city 城市数据对象，以json保存
	 */
	public static void saveSelectCity(Context context, City city) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor edit = share.edit();
		Gson gson = new Gson();
		// A null city is written as the JSON text null, which getSelectCity reads back as null.
		edit.putString("cityData", gson.toJson(city));
		edit.commit();
	}

	/**
	 * 获得筛选城市信息
	 * 
	 * @param context
	 */
	public static City getSelectCity(Context context) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		Gson gson = new Gson();
		// With nothing saved the string is empty and Gson returns null, so callers get null rather
		// than an empty City.
		return gson
				.fromJson(share.getString("cityData", ""), City.class);
	}

	/**
	 * 保存Banner信息
	 * 
	 * @param context
	 * @param code Banner的json数据
	 */
	public static void saveBannerData(Context context, String code) {
		// The BannerList file holds this key and gold_banner, which saveBannerGoldData writes.
		SharedPreferences mPref = context.getSharedPreferences("BannerList", 0);
		mPref.edit().putString("banner", code).commit();
	}

	public static String getBannerData(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("BannerList", 0);
		String config = mPref.getString("banner", "");
		return config;
	}

	/**
	 * 首页城市 code cityList
	 * 
	 * @param context
	 * @param code 首页城市列表本地数据
	 */
	public static void saveCityListData(Context context, String code) {
		SharedPreferences mPref = context.getSharedPreferences("CityList", 0);
		// Kept in its own CityList file, apart from the selected city stored in config.
		mPref.edit().putString("cityList", code).commit();
	}

	public static String getCityListData(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("CityList", 0);
		String config = mPref.getString("cityList", "");
		return config;
	}

	/* 金牌服务Banner */
	public static void saveBannerGoldData(Context context, String code) {
		SharedPreferences mPref = context.getSharedPreferences("BannerList", 0);
		mPref.edit().putString("gold_banner", code).commit();
	}

	public static String getBannerGoldData(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("BannerList", 0);
		String config = mPref.getString("gold_banner", "");
		return config;
	}

	/**
	 * 保存首页Banner的MD5码
	 * 
	 * @param context
	 * @param str
	 */
	public static void saveBannersMD5Code(Context context, String str) {
		// Stored in the shared config file next to the selected city, first-run flags and payment
		// type.
		SharedPreferences share = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor edit = share.edit();
		edit.putString("bannersMD5", str);
		edit.commit();
	}

	/**
	 * 获取保存Banner的MD5码
	 * 
	 * @param context
	 */
	public static String getBannersMD5Code(Context context) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		return share.getString("bannersMD5", "");
	}

	/**
	 * 获取保存的动态计量单位
	 * 
	 * @param context
	 */
	public static String getPriceUnits(Context context) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		return share.getString("price_units", "");
	}

	/**
	 * 
	 * 更多分类（全部）
	 * 
	 * @param context
	 * @param code
	 */
	public static void saveServiceHomeCategory(Context context, String code) {
		// The cache_data file holds this key and the other home caches below under separate keys;
		// each save overwrites that key's previous value.
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("homeCategoryInfo", code).commit();
	}

	public static String getServiceHomeCategory(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("homeCategoryInfo", "");
	}

	/**
	 * 缓存分类
	 * 
	 * @param context
	 * @param code
	 */
	public static void saveHomeCategory(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("home_cate", code).commit();
	}

	public static String getHomeCategory(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("home_cate", "");
	}

	public static void saveHomeCategory2(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("home_cate2", code).commit();
	}

	public static String getHomeCategory2(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("home_cate2", "");
	}

	/**
	 * 
	 * 缓存促销数据
	 * 
	 * @param context
	 * @param code
	 */
	public static void saveHomePromotions1(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("home_promot1", code).commit();
	}

	public static String getHomePromotions1(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("home_promot1", "");
	}

	public static void saveHomePromotions2(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("home_promot2", code).commit();
	}

	public static String getHomePromotions2(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("home_promot2", "");
	}

	/**
	 * 
	 * 缓存标签数据
	 * 
	 * @param context
	 * @param code
	 */
	public static void saveCategoryTags(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("cate_tags", code).commit();
	}

	public static String getCategoryTags(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("cate_tags", "");
	}

	/**
	 * 
	 * 缓存服务数据
	 * 
	 * @param context
	 * @param code
	 */
	public static void saveHomeServices(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		share.edit().putString("home_services", code).commit();
	}

	public static String getHomeServices(Context context) {
		SharedPreferences share = context.getSharedPreferences("cache_data", 0);
		return share.getString("home_services", "");
	}

	/**
	 * 
	 * 缓存服务数据
	 * 
	 * @param context
	 * @param url
	 * @param data
	 */
	public static void saveServiceDetailsInfo(Context context, String url,
			String data) {
		SharedPreferences share = context.getSharedPreferences(
				"serviceDetailsInfo", Context.MODE_PRIVATE);
		// The url itself is the key, so each details page is cached separately and saving again
		// replaces it.
		share.edit().putString(url, data).commit();

	}

	public static String getServiceDetailsInfo(Context context, String url) {
		SharedPreferences share = context.getSharedPreferences(
				"serviceDetailsInfo", Context.MODE_PRIVATE);
		return share.getString(url, "");
	}

	/**
	 * 是否是打开店铺第一次进入页面
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public static boolean getOpenShopFirst(Context context, String id) {
		SharedPreferences mPref = context.getSharedPreferences("config", 0);
		// The key joins the prefix and id, e.g. id 12 gives openShopFirst12; it reads false until
		// saveOpenShopFirst has run for that id.
		return mPref.getBoolean("openShopFirst" + id, false);
	}

	/**
	 * 保存打开店铺第一次进入页面标志位
	 * 
	 * @param context
	 * @param id
	 */
	public static void saveOpenShopFirst(Context context, String id) {
		SharedPreferences mPref = context.getSharedPreferences("config", 0);
		mPref.edit().putBoolean("openShopFirst" + id, true).commit();
	}

	// 保存订单名字
	public static void saveLocationName(Context context, String code) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		share.edit().putString("orderName", code).commit();
	}

	public static String getLocationName(Context context) {
		SharedPreferences share = context.getSharedPreferences("config", 0);
		return share.getString("orderName", "");
	}

	public static void saveTempService(Context context, String id,
			String content) {
		SharedPreferences config = context.getSharedPreferences("tempService",
				Context.MODE_PRIVATE);
		// Keys are "service"+id here and id+"append" in saveAppendService, e.g. id 7 gives
		// service7 and 7append, so both sit in one file without clashing.
		config.edit().putString("service" + id, content).commit();
	}

	public static String getTempService(Context context, String id) {
		SharedPreferences config = context.getSharedPreferences("tempService",
				Context.MODE_PRIVATE);
		return config.getString("service" + id, "");
	}

	public static void saveAppendService(Context context, String append,
			String id) {
		SharedPreferences config = context.getSharedPreferences("tempService",
				Context.MODE_PRIVATE);
		config.edit().putString(id + "append", append).commit();
	}

	public static String getAppendService(Context context, String id) {
		SharedPreferences config = context.getSharedPreferences("tempService",
				Context.MODE_PRIVATE);
		return config.getString(id + "append", "");
	}

	/** 如果是用户首次下单 */
	public static void saveIsFirstOrder(Context context, String uId,
			boolean isFirst) {
		SharedPreferences sp = context.getSharedPreferences("config", 0);
		// One key per user, isFirst plus uId; checkIsFirstOrder reads false for a user never
		// saved.
		sp.edit().putBoolean("isFirst" + uId, isFirst).commit();
	}

	public static boolean checkIsFirstOrder(Context context, String uId) {
		SharedPreferences sp = context.getSharedPreferences("config", 0);
		return sp.getBoolean("isFirst" + uId, false);
	}

	public static void saveFirstRun(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", 0);
		// Only ever stores false, so once called, checkIsFirstRun reports false from then on.
		sp.edit().putBoolean("isFirstRun", false).commit();
	}

	public static boolean checkIsFirstRun(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", 0);
		// Defaults to true, so every call before saveFirstRun reports a first run.
		return sp.getBoolean("isFirstRun", true);
	}

	public static void savePayment(Context context, int type) {
		SharedPreferences mPref = context.getSharedPreferences("config", 0);
		mPref.edit().putInt("payment", type).commit();
	}

	public static int getPayment(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("config", 0);
		// Returns 0 when no payment type has been saved.
		return mPref.getInt("payment", 0);
	}

	/** 保存金牌的最后一条聊天记录时间 */
	public static void saveChatLastMsgTime(Context context, String tag,
			long time) {
		SharedPreferences mPref = context
				.getSharedPreferences("chat_time", 0);
		// Each tag gets its own long entry, and getChatLastMsgTime returns 0 for a tag never
		// saved.
		mPref.edit().putLong(tag, time).commit();
	}

	public static long getChatLastMsgTime(Context context, String tag) {
		SharedPreferences mPref = context
				.getSharedPreferences("chat_time", 0);
		return mPref.getLong(tag, 0);
	}
}
