/*
 * Displays a selectable city list made of a location row, an optional hot-city row and
 * letter-grouped cities, and hands the chosen city back to the caller. onCreate first renders any
 * cached list JSON from DB, then after a delay requests the list through UserManager, caches the
 * fresh JSON and renders again. Each render rebuilds cityList, the per-section counts, the
 * MySectionIndexer and the CityListAdapter, then starts a location request whose result replaces
 * row 0. The letter bar scrolls by way of the indexer, and goBack stores the city and finishes
 * with result code 200.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnolin.adapter.CityListAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.City;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CityBladeView;
import com.ralnolin.view.CityPinnedHeaderListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MySectionIndexer;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市列表
 * 
 */
public class MyCityListActivity extends MyBaseActivity {
	@Override
	protected String currentActivityName() {
		return MyCityListActivity.class.getSimpleName();
	}

	/**
	 * Read from the "isHorizontalAnim" extra, defaulting to true; when false, every closing path
	 * plays activity_close_in/activity_close_out.
	 */
	private boolean isHorizontalAnim;

	protected static final String TAG = null;
	public static String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.linjia/ralnolin/";

	private CityPinnedHeaderListView mListView;
	private MyProgressBarDialog mProgressDialog;

	/**
	 * Row 0 is the location entry, then an optional hot-city wrapper, then all lettered cities
	 * sorted by sort key.
	 */
	private List<City> cityList;
	/**
	 * Number of rows under each entry of sections, rebuilt on every parse and passed to
	 * MySectionIndexer.
	 */
	private int[] counts;
	private CityListAdapter mAdapter;
	private MySectionIndexer mIndexer;

	/**
	 * Holds 24 characters aligned index-for-index with sections: "*" and "#" fill the location and
	 * hot slots, so "A" maps to 2, matching sections[2].
	 */
	private static final String ALL_CHARACTER = "*#ABCDEFGHJKLMNPQRSTWXYZ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_popup_view);

		isHorizontalAnim = getIntent().getBooleanExtra("isHorizontalAnim", true);
		cityList = new ArrayList<City>();
		initView();
		// With a usable cache the list is already shown, so the network refresh waits 2000 ms with
		// no dialog; otherwise the dialog appears and the request runs after 10 ms.
		boolean isOK = initSavedCityList();
		long delayMillis = 2000;
		if (!isOK) {
			mProgressDialog.show();
			delayMillis = 10;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadCityList();
			}
		}, delayMillis);
	}

	/**
	 * The first two labels head the location row and the hot-city row (counts[0] and counts[1]);
	 * the rest are the 22 letters of ALL_CHARACTER.
	 */
	private String[] sections = new String[] { "定位", "热门", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z" };

	/**
	 * Returns true only when the cached string parses as a JSON object and is rendered; an empty
	 * cache or a JSONException yields false, and the error is swallowed.
	 */
	private boolean initSavedCityList() {
		boolean isSuccess = false;
		String cityListData = DB.getCityListData(this);
		if (!TextUtils.isEmpty(cityListData)) {
			try {
				JSONObject data = new JSONObject(cityListData);
				if (data != null) {
					paraseData(data);
					isSuccess = true;
				}
			} catch (JSONException e) {
			}
		}
		return isSuccess;
	}

	/**
	 * 开始定位
	 */
	public void startLocation() {
		// Passes zero coordinates, so loadCity's fallback values are zeros as well.
		loadCity(0d, 0d);

	}

	/**
	 * 请求定位
	 */
	private void loadCity(final double lat, final double lot) {
		UserManager.getInstance(this).loadUserCity(lat, lot, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				String mCity = data.optString("city", "");
				double latNew = data.optDouble("lat", 0d);
				double lotNew = data.optDouble("lot", 0d);
				// If the server returns zero for either coordinate, both fall back to the
				// coordinates that were requested.
				if (latNew == 0d || lotNew == 0d) {
					latNew = lat;
					lotNew = lot;
				}
				City city = new City("", mCity, latNew, lotNew);
				setLocationCityData(city);
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyCityListActivity.this, msg);
				// On failure the error message itself becomes the name shown in the location row,
				// with zero coordinates.
				City city = new City(null, msg, 0d, 0d);
				setLocationCityData(city);
			}
		});
	}

	/**
	 * 请求城市列表
	 */
	private void loadCityList() {
		UserManager.getInstance(this).loadCityList(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				if (data != null) {
					// The raw data object is saved before rendering, so the next launch can render
					// it at once through initSavedCityList.
					DB.saveCityListData(MyCityListActivity.this, data.toString());
					paraseData(data);
				}
				// Cancelled on both outcomes; when the cache loaded, the dialog was never shown
				// and this has no visible effect.
				mProgressDialog.cancel();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyCityListActivity.this, msg);
				mProgressDialog.cancel();
			}
		});
	}

	/**
	 * Builds cityList from "hot" plus the lettered arrays, recounts the sections, replaces the
	 * indexer and adapter, and finally requests the location.
	 */
	private void paraseData(JSONObject data) {
		ArrayList<City> hot = null;
		JSONArray hotArr = data.optJSONArray("hot");
		if (hotArr != null) {
			hot = new ArrayList<City>();
			Gson gson = new Gson();
			for (int i = 0; i < hotArr.length(); i++) {
				City c = gson.fromJson(hotArr.optJSONObject(i).toString(), City.class);
				c.setSortKey("hot");
				hot.add(c);
			}
		}
		List<City> all = new ArrayList<City>();
		setAllCityData(data, all);
		// Every key is one uppercase letter, so this orders the groups alphabetically;
		// Collections.sort is stable, so cities keep their server order within a letter.
		Collections.sort(all, new MyComparator());

		// The placeholder is added only when the list is empty; the sublist clear then drops
		// everything after row 0, so a location result from an earlier parse survives a re-render.
		City c = new City(null, "正在获取...", 0d, 0d);
		if (cityList.size() == 0) {
			cityList.add(c);
		}
		cityList.subList(1, cityList.size()).clear();
		if (hot != null && hot.size() > 0) {
			// The hot row is a wrapper City carrying the whole hot list, so it takes up a single
			// row and counts as 1 below.
			City hotCity = new City("hot", null, 0d, 0d);
			hotCity.setHotCity(hot);
			cityList.add(hotCity);
		}

		cityList.addAll(all);

		// Example: hot present, three "A" cities and two "B" cities give counts [1, 1, 3, 2, 0,
		// ...], since "A" is at index 2 and "B" at 3 of ALL_CHARACTER.
		counts = new int[sections.length];
		counts[0] = 1;
		counts[1] = hot == null || hot.size() == 0 ? 0 : 1;

		for (City city : all) {
			String firstCharacter = city.getSortKey();

			int index = ALL_CHARACTER.indexOf(firstCharacter);
			counts[index] += 1;
		}

		// Every parse builds the indexer and adapter with the new counts; the pinned header is
		// set on the first parse only.
		boolean firstParse = mAdapter == null;
		mIndexer = new MySectionIndexer(sections, counts);
		mAdapter = new CityListAdapter(cityList, mIndexer, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		if (firstParse) {
			mListView.setPinnedHeaderView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.city_list_group_item, mListView, false));
		}

		// Every parse ends in a location request, so a launch with a valid cache asks for the
		// location twice: after the cached parse and after the network parse.
		startLocation();
	}

	/**
	 * Reads only the arrays keyed by the 22 lowercase letters of ALL_CHARACTER (no i, o, u or v)
	 * and tags each city with the uppercase letter; absent arrays are skipped and any other key is
	 * ignored.
	 */
	private void setAllCityData(JSONObject data, List<City> all) {
		Gson gson = new Gson();
		JSONArray arr;
		int i;
		arr = data.optJSONArray("a");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("A");
				all.add(c);
			}
		}

		arr = data.optJSONArray("b");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("B");
				all.add(c);
			}
		}

		arr = data.optJSONArray("c");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("C");
				all.add(c);
			}
		}

		arr = data.optJSONArray("d");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("D");
				all.add(c);
			}
		}

		arr = data.optJSONArray("e");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("E");
				all.add(c);
			}
		}

		arr = data.optJSONArray("f");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("F");
				all.add(c);
			}
		}

		arr = data.optJSONArray("g");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("G");
				all.add(c);
			}
		}

		arr = data.optJSONArray("h");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("H");
				all.add(c);
			}
		}

		arr = data.optJSONArray("j");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("J");
				all.add(c);
			}
		}

		arr = data.optJSONArray("k");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("K");
				all.add(c);
			}
		}

		arr = data.optJSONArray("l");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("L");
				all.add(c);
			}
		}

		arr = data.optJSONArray("m");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("M");
				all.add(c);
			}
		}

		arr = data.optJSONArray("n");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("N");
				all.add(c);
			}
		}

		arr = data.optJSONArray("p");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("P");
				all.add(c);
			}
		}

		arr = data.optJSONArray("q");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("Q");
				all.add(c);
			}
		}

		arr = data.optJSONArray("r");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("R");
				all.add(c);
			}
		}

		arr = data.optJSONArray("s");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("S");
				all.add(c);
			}
		}

		arr = data.optJSONArray("t");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("T");
				all.add(c);
			}
		}

		arr = data.optJSONArray("w");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("W");
				all.add(c);
			}
		}

		arr = data.optJSONArray("x");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("X");
				all.add(c);
			}
		}

		arr = data.optJSONArray("y");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("Y");
				all.add(c);
			}
		}

		arr = data.optJSONArray("z");
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				City c = gson.fromJson(arr.optJSONObject(i).toString(), City.class);
				c.setSortKey("Z");
				all.add(c);
			}
		}

	}

	/**
	 * Orders cities by sort key string alone; paraseData applies it only to lettered cities, never
	 * to the "hot" tag.
	 */
	public class MyComparator implements Comparator<City> {
		@Override
		public int compare(City c1, City c2) {
			return c1.getSortKey().compareTo(c2.getSortKey());
		}
	}

	/**
	 * Wires the close button and the letter bar; mIndexer and mAdapter stay null until the first
	 * parse.
	 */
	private void initView() {
		mProgressDialog = new MyProgressBarDialog(this);
		mListView = (CityPinnedHeaderListView) findViewById(R.id.city_list_display);
		CityBladeView mLetterListView = (CityBladeView) findViewById(R.id.city_list_myletterlistview);
		findViewById(R.id.city_popup_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CrashHandler.addTouchAction("MyCityListActivity : city_popup_btn_close");
				MyCityListActivity.this.finish();
				if (!isHorizontalAnim)
					MyCityListActivity.this.overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
			}
		});
		/**
		 * A-Z的列表监听
		 */
		mLetterListView.setOnItemClickListener(new CityBladeView.OnItemClickListener() {

			@Override
			public void onItemClick(String s) {
				CrashHandler.addTouchAction("MyCityListActivity : mLetterListView");
				if (s != null) {
					try {
						// The tapped string is turned into a section index through ALL_CHARACTER;
						// before the first parse mIndexer is null, and the resulting exception is
						// caught and printed.
						int section = ALL_CHARACTER.indexOf(s);
						int position = mIndexer.getPositionForSection(section);
						// A position of -1 is skipped, leaving the list where it is.
						if (position != -1) {
							mListView.setSelection(position);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Stores the city on RalnolinApplication and returns its name, lat and lot to the caller.
	 */
	public void goBack(City city) {
		RalnolinApplication.setCity(city);

		Intent data = new Intent();
		data.putExtra("cityName", city.getName());
		data.putExtra("lat", city.getLat());
		data.putExtra("lot", city.getLot());
		// Callers receive result code 200 rather than RESULT_OK, so they must check for 200.
		setResult(200, data);
		finish();
		if (!isHorizontalAnim)
			MyCityListActivity.this.overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
	}

	@Override
	protected void myOnClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Back press finishes with the same close animation as the close button, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			if (!isHorizontalAnim)
				overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 设置当前定位结果
	 */
	private void setLocationCityData(City c) {
		// Ignored until an adapter exists; because paraseData starts the location request after
		// creating the adapter, the result normally lands here and overwrites row 0 before the
		// list is redrawn.
		if (mAdapter != null) {
			if (cityList.size() == 0) {
				cityList.add(c);
			} else {
				cityList.set(0, c);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
