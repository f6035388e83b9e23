package com.ralnolin.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralnolin.bean.City;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

/**
 * The application: it sets up the crash handler and the image loader, and keeps the app-wide
 * state the screens share (the chosen city, the status bar facts and where an order click came
 * from).
 */
public class RalnolinApplication extends Application {

	/**
	 * Address of the backend server. The system property lets a test point the app elsewhere.
	 */
	public static final String BASE_URL = System.getProperty("fengwu.base_url", "http://localhost:8480");

	/**
	 * Coordinates of the default city (default_city_name), used until the user chooses a city.
	 */
	private static final double DEFAULT_CITY_LAT = 39.915;
	private static final double DEFAULT_CITY_LOT = 116.404;

	private static Context mContext;

	/** 当前选择的城市，为空时从本地读取 */
	private static City mCity;

	private static int statusHeight;
	private static boolean statusbarTxtDark;

	/** 下单入口（埋点），例如 banner、category、cart */
	private static String orderClickAction;
	/** 从分类进入下单时的意图 */
	private static String orderClickClassIntent;
	/** 从搜索进入下单时的搜索词 */
	private static String orderClickSearchIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// The city is read again from this application's storage on first use.
		mCity = null;

		// 异常捕获
		CrashHandler.getInstance().init(this);

		initImageLoader(this);

		statusHeight = readStatusHeight();
		// MyBaseActivity makes the status bar translucent with dark text from KitKat on, but only
		// on MIUI and Flyme; from Marshmallow on the screens check the version themselves.
		statusbarTxtDark = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (AndroidRomUtil.isMIUI() || AndroidRomUtil.isFlyme());
	}

	/**
	 * 初始化 ImageLoader
	 */
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				// The folder that SettingActivity measures and clears.
				.discCache(new UnlimitedDiscCache(StorageUtils.getOwnCacheDirectory(context,
						".linjia/fengwu/imageloader/Cache"), new Md5FileNameGenerator()))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * The height of the system status bar in pixels, 0 when the platform does not name it.
	 */
	private int readStatusHeight() {
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The city chosen by the user. Until one is chosen, the city saved by DB is used, and without
	 * one the default city (default_city_name) is returned. Never null.
	 */
	public static City getCity() {
		if (mCity == null) {
			City saved = DB.getSelectCity(mContext);
			if (saved != null && !TextUtils.isEmpty(saved.getName())) {
				mCity = saved;
			} else {
				mCity = new City("", mContext.getString(R.string.default_city_name),
						DEFAULT_CITY_LAT, DEFAULT_CITY_LOT);
			}
		}
		return mCity;
	}

	/**
	 * Makes city the current city and saves it, so it is kept across starts.
	 */
	public static void setCity(City city) {
		mCity = city;
		DB.saveSelectCity(mContext, city);
	}

	public static int getStatusHeight() {
		return statusHeight;
	}

	/**
	 * True where the screens draw a translucent status bar with dark text before Marshmallow
	 * (MIUI and Flyme from KitKat on).
	 */
	public static boolean isStatusbarTxtDark() {
		return statusbarTxtDark;
	}

	public static void setOrderClickAction(String action) {
		orderClickAction = action;
	}

	public static String getOrderClickAction() {
		return orderClickAction;
	}

	public static void setOrderClickClassIntent(String intent) {
		orderClickClassIntent = intent;
	}

	public static String getOrderClickClassIntent() {
		return orderClickClassIntent;
	}

	public static void setOrderClickSearchIntent(String intent) {
		orderClickSearchIntent = intent;
	}

	public static String getOrderClickSearchIntent() {
		return orderClickSearchIntent;
	}
}
