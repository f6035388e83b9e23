/*
 * Builds requests against the category REST endpoints and hands them to DownloadCenter, which
 * reports each result to a MyDownloadListener. One instance, holding the application context,
 * keeps two category lists and two secondary-tag maps. The list getters create empty lists on
 * demand and return the live references, so callers can fill them. When no listener is passed, the
 * two secondary-tag loaders parse the response with getMapFromJson into their own map, or set it
 * to null on failure.
 */
package com.ralnolin.control.category;

import android.content.Context;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.CateSubTag;
import com.ralnolin.bean.Category;
import com.ralnolin.control.tool.MyDownloadListener;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品类相关数据加载
 */
public class CategoryManager {

	/** 品类加载完成 */
	public static final String ACTION_CATEGORY_ICON_LOAD_OVER = "com.ralnolin.ralnolin.ACTION_CATEGORY_ICON_LOAD_OVER";
	/** 服务加载完成 */
	public final static String ACTION_CATEGORY_FOR_PUBLISH_LOAD_OVER="com.ralnolin.ralnolin.ACTION_CATEGORY_FOR_PUBLISH_LOAD_OVER";

	/**
	 * Created lazily in getInstance without synchronization; only the first caller's context is
	 * used, reduced to its application context.
	 */
	private static CategoryManager mInstance;

	private ArrayList<Category> mCategoryList;
	private ArrayList<Category> mCategoryList_1;
	private Context mContext;

	/**
	 * Maps each key of the response's data object to its parsed tags, in the order data.keys()
	 * yields them. secondaryTagAll comes from the status=1 request and secondaryTags from the
	 * unfiltered one. Both stay null until a default-listener load succeeds or a setter is called.
	 */
	private LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTagAll;
	private LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTags;

	public LinkedHashMap<String, ArrayList<CateSubTag>> getSecondaryTagAll() {
		return secondaryTagAll;
	}

	public LinkedHashMap<String, ArrayList<CateSubTag>> getSecondaryTags() {
		return secondaryTags;
	}

	public void setSecondaryTagAll(LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTagAll) {
		this.secondaryTagAll = secondaryTagAll;
	}

	public void setSecondaryTags(LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTags) {
		this.secondaryTags = secondaryTags;
	}

	private CategoryManager(Context context) {
		// Keeping only the application context means the static instance does not hold on to an
		// activity.
		mContext = context.getApplicationContext();
	}

	public static CategoryManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CategoryManager(context);
		}
		return mInstance;
	}

	/**
	 * 加载品类
	 * 
	 * @param recommendOnly
	 *            是否只加载推荐
	 */
	public void loadServiceCategory(boolean recommendOnly, MyDownloadListener listener) {
		// The selected city name is URL-encoded into manualCity, and recommendOnly=true is added
		// only when requested. An encoding exception skips the whole request after printing a
		// stack trace, and the listener is never called.
		String city = RalnolinApplication.getCity().getName();
		String rOnly = "";
		if (recommendOnly) {
			rOnly = "&recommendOnly=true";
		}
		try {
			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/category/for_filter?manualCity=" + URLEncoder.encode(city, "UTF-8") + "&weidian="
					+ false + rOnly;
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			// Concatenating the boolean gives loadserviceCagorytrue or loadserviceCagoryfalse, so
			// the recommended and full loads get distinct tags and ids.
			task.mTag = "loadserviceCagory" + (recommendOnly ? true : false);
			task.mId = "loadserviceCagory" + (recommendOnly ? true : false);
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same endpoint as loadServiceCategory with recommendOnly, includeChaoshi,
	 * includeSecondPage and includeExtCategory all true. Its id is fixed, so the task identity
	 * does not depend on the city.
	 */
	public void loadServiceCategory1(MyDownloadListener listener){
		try {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(RalnolinApplication.BASE_URL);
			urlBuilder.append("/ralnolin/rest/category/for_filter");
			urlBuilder.append("?manualCity=").append(URLEncoder.encode(RalnolinApplication.getCity().getName(), "UTF-8"));
			urlBuilder.append("&weidian=").append(false);
			urlBuilder.append("&recommendOnly=").append(true);
			urlBuilder.append("&includeChaoshi=").append(true);
			urlBuilder.append("&includeSecondPage=").append(true);
			urlBuilder.append("&includeExtCategory=").append(true);
			DownloadTask task = new DownloadTask();
			task.mUrl = urlBuilder.toString();
			task.mIsSimple = true;
			task.mTag = "loadServiceCategory1";
			task.mId = "loadServiceCategory1";
			DownloadCenter.getInstance(mContext).start(task, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the list on first access and returns the same mutable instance afterwards; never
	 * returns null.
	 */
	public ArrayList<Category> getCategoryList() {
		if (mCategoryList == null) {
			mCategoryList = new ArrayList<Category>();
		}
		return mCategoryList;
	}

	public ArrayList<Category> getCategoryListForHome() {
		if (mCategoryList_1 == null) {
			mCategoryList_1 = new ArrayList<Category>();
		}
		return mCategoryList_1;
	}

	/**
	 * Scans getCategoryList in a straight loop and returns the first category whose id equals
	 * cateId, or null if there is none. cateId must be non-null because equals is called on it.
	 */
	public Category getCategoryById(String cateId) {
		ArrayList<Category> list = getCategoryList();
		Category category = null;
		for (int i = 0; i < list.size(); i++) {
			category = list.get(i);
			if (cateId.equals(category.getId())) {
				return category;
			}
		}
		return null;
	}

	public void loadSubCategory(String id, MyDownloadListener listener) {
		// Unlike loadServiceCategory, an encoding failure here only leaves manualCity out, and the
		// request is still sent.
		String selectCity = "";
		try {
			selectCity = "&manualCity=" + URLEncoder.encode(RalnolinApplication.getCity().getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/category/for_filter?weidian=false&hasTagImg=true&category=" + id
				+ selectCity;
		DownloadTask task = new DownloadTask();
		// Sets cookieStatus 2 and cookiePath, which the category-list requests leave unset. Every
		// request shares the tag loadSubCategory, but the id includes the category id, so each
		// category gets its own task id.
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadSubCategory";
		task.mId = "loadSubCategory" + id;
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/*
	 * 所有品类的二级标签（status=1）
	 */
	public void loadSecondaryTagAll(MyDownloadListener listener) {
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/category/secondary_tags?status=1";
		DownloadTask task = new DownloadTask();
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadSecondaryTags1";
		task.mId = "loadSecondaryTags1";
		
		// Without a caller listener, the fallback stores the parsed data object into
		// secondaryTagAll, or sets it to null on failure, so the field reflects the last completed
		// request.
		if (listener == null) {
			listener = new MyDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					JSONObject data = jsonObject.optJSONObject("data");
					secondaryTagAll = getMapFromJson(data);
				}
				
				@Override
				public void onFail(String reason) {
					secondaryTagAll = null;
				}
			};
		}
		
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/*
	 * 所有品类的二级标签（不带status）
	 */
	public void loadSecondaryTags(MyDownloadListener listener) {
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/category/secondary_tags";
		DownloadTask task = new DownloadTask();
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadSecondaryTags2";
		task.mId = "loadSecondaryTags2";
		
		// Same fallback as loadSecondaryTagAll, but it writes to secondaryTags.
		if (listener == null) {
			listener = new MyDownloadListener() {
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					JSONObject data = jsonObject.optJSONObject("data");
					secondaryTags = getMapFromJson(data);
				}
				
				@Override
				public void onFail(String reason) {
					secondaryTags = null;
				}
			};
		}
		
		DownloadCenter.getInstance(mContext).start(task, listener);
	}

	/**
	 * Parses each key's array element by element into CateSubTag with Gson. For example,
	 * {"a":[{..},{..}],"b":[]} gives a mapped to two tags and b mapped to an empty list. A null
	 * data object yields an empty map, never null, and a non-array value under a key fails the
	 * JSONArray cast.
	 */
	public LinkedHashMap<String, ArrayList<CateSubTag>> getMapFromJson(JSONObject data) {
		LinkedHashMap<String, ArrayList<CateSubTag>> map = new LinkedHashMap<String, ArrayList<CateSubTag>>();
		if (data != null) {
			Iterator<String> keys = data.keys();
			String key = null;
			JSONArray keyArr = null;
			ArrayList<CateSubTag> value = null;
			Gson gson = new Gson();
			while (keys.hasNext()) {
				key = keys.next();
				keyArr = (JSONArray) data.opt(key);
				value = new ArrayList<CateSubTag>();
				if (keyArr != null) {
					for (int j = 0; j < keyArr.length(); j++) {
						// Each element is turned back into its JSON text and parsed by Gson, so
						// field matching follows CateSubTag's Gson mapping.
						value.add(gson.fromJson(keyArr.opt(j).toString(), CateSubTag.class));
					}
				}
				map.put(key, value);
			}
			return map;
		}
		return map;
	}
}
