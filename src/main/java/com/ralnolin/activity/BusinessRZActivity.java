/*
 * Shows a vertical list of images fetched for one service. onCreate reads the serviceId extra and
 * prepares the layout, image options and progress dialog, and each onResume then calls loadData.
 * loadData requests the image list from the server; on success it parses every JSON entry into an
 * Img and hands off to refreshData, which clears the container and either rebuilds or hides it.
 * setImgsView sizes one ImageView per Img to the screen width and lets ImageLoader fill it
 * asynchronously. imgList is shared between the download callback and the view builders.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Img;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessRZActivity extends MyBaseActivity {
	private String serviceId;
	private MyProgressBarDialog mProgressBarDialog;
	private LinearLayout rzLayout;
	private int screenWidth;
	private DisplayImageOptions options;
	private ArrayList<Img> imgList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_rz);

		// Without a serviceId there is nothing to request, so the screen falls back to the splash
		// flow and returns before any view, option or dialog is set up.
		serviceId = getIntent().getStringExtra("serviceId");

		if (serviceId == null) {
			openSplash();
			return;
		}

		findViewById(R.id.business_rz_back).setOnClickListener(this);
		rzLayout = (LinearLayout) findViewById(R.id.business_rz_layout);
		// 设置显示图片的显示参数
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default).// 设置图片下载期间显示的图片
				showImageForEmptyUri(R.drawable.img_pic_default).// 设置图片Uri为空或是错误的时候显示的图片
				showImageOnFail(R.drawable.img_pic_default).// 设置图片加载或解码过程中发生错误显示的图片
				cacheInMemory(false).// 设置下载的图片是否缓存在内存中
				cacheOnDisc(true).// 设置下载的图片是否缓存在SD卡中
				considerExifParams(true).// 是否考虑JPEG图象EXIF参数（旋转，翻转）
				build();

		// Cached once here; every image row is sized from this width.
		screenWidth = Util.getScreenWidth(this);

		mProgressBarDialog = new MyProgressBarDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen re-fetches and rebuilds the whole list.
		loadData();
	}

	private void loadData() {
		mProgressBarDialog.show();
		String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/service/company_imgs/" + serviceId;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadBusinessRz";
		// The task id joins the tag and the serviceId, so requests for different services get
		// different ids.
		task.mId = task.mTag + serviceId;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		DownloadCenter.getInstance(BusinessRZActivity.this).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray data = obj.optJSONArray("data");
				// The list object is reused across reloads; clearing it keeps entries from a
				// previous fetch out of the new layout.
				if (imgList == null) {
					imgList = new ArrayList<Img>();
				} else {
					imgList.clear();
				}
				// A missing or empty data array leaves the list empty, which makes refreshData
				// hide the container.
				if (data != null && data.length() > 0) {
					Gson gson = new Gson();
					for (int i = 0; i < data.length(); i++) {
						Img img = gson.fromJson(data.opt(i).toString(), Img.class);
						imgList.add(img);
					}
				}
				refreshData();
			}

			@Override
			public void onFail(String msg) {
				if (mProgressBarDialog != null) {
					mProgressBarDialog.cancel();
				}
				MyToast.showToast(BusinessRZActivity.this, msg);
			}
		});
	}

	/**
	 * Cancels the progress dialog first; views are removed before rebuilding so a reload does not
	 * append a second copy of the images.
	 */
	public void refreshData() {
		// 终止进度圈
		if (mProgressBarDialog != null) {
			mProgressBarDialog.cancel();
		}

		if (imgList != null && imgList.size() > 0) {
			rzLayout.setVisibility(View.VISIBLE);
			rzLayout.removeAllViews();
			setImgsView();
		} else {
			rzLayout.removeAllViews();
			rzLayout.setVisibility(View.GONE);
		}
	}

	private void setImgsView() {
		int dp10 = DisplayUtil.dip2px(this, 10);
		for (Img img : imgList) {
			// Scales each image to the full screen width while keeping its aspect ratio: with a
			// 1080-pixel screen and a 540x300 image, ratio is 2.0 and height becomes 600.
			float ratio = screenWidth / (float) img.getWidth();
			int height = (int) ((img.getHeight() * ratio));

			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Top padding of 10dp separates consecutive images, and FIT_XY stretches the bitmap
			// into the exact box computed above.
			iv.setPadding(0, dp10, 0, 0);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, height);
			iv.setLayoutParams(params);

			// 加载图片
			ImageLoader.getInstance().displayImage(img.getImg(), iv, options);

			rzLayout.addView(iv);
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.business_rz_back:
			CrashHandler.addTouchAction("BusinessRZActivity : business_rz_back");
			finish();
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return BusinessRZActivity.class.getSimpleName();
	}
}
