/*
 * Shown after an order operation completes, with buttons to go home, view the order or share. The
 * order id comes from the launching intent, or after recreation from the state written by
 * onSaveInstanceState. On creation it may start OrderFinishShareRedBag when the config's share
 * flag is set, and it asks ServiceManager for recommended services for the order. Sharing fetches
 * promotion data through UserManager and builds a UMImage for ShareManager's share view.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShareData;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.ArrayList;

import lf.view.tools.ImageGetter;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationCompleteActivity extends MyBaseActivity {
	public static final String TAG_MY_SHOP = "myShop";
	public static final String TAG_ORDER_INFO = "orderInfo";
	
	private ArrayList<Service1> service1s;
	private String orderId;
	private MyProgressBarDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operation_complete);
		// After recreation the saved id is used instead of the intent extra; both are stored under
		// "myOrderId".
		if(savedInstanceState != null){
			orderId = savedInstanceState.getString("myOrderId");
		}else{
			orderId = getIntent().getStringExtra("myOrderId");
		}
		findViewById(R.id.operation_complete_img_back).setOnClickListener(this);
		findViewById(R.id.operation_complete_btn_main).setOnClickListener(this);
		findViewById(R.id.operation_complete_btn_order).setOnClickListener(this);
		findViewById(R.id.operation_complete_btn_share).setOnClickListener(this);
		service1s = new ArrayList<Service1>();
		mProgressDialog = new MyProgressBarDialog(this);
		LinearLayout topContent = (LinearLayout) findViewById(R.id.layout_top_content);
		final Config config = UserManager.getInstance(this).getConfig();
		// The config can be null, so the red-bag screen is opened only when it exists and
		// isShareOrder2 is true.
		if(config != null && config.isShareOrder2()){
			Intent it = new Intent(OperationCompleteActivity.this, OrderFinishShareRedBag.class);
			it.putExtra("myOrderId", orderId);
			startActivity(it);
		}
		topContent.setVisibility(View.VISIBLE);
		ServiceManager.getInstance(this).recommendedService(orderId);
	}

	@Override
	protected void myOnClick(View v) {
		
		switch (v.getId()) {
		case R.id.operation_complete_img_back:
			// 返回首页
			CrashHandler.addTouchAction("OperationCompleteActivity : operation_complete_img_back");
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.operation_complete_btn_main:
			// 返回首页
			CrashHandler.addTouchAction("OperationCompleteActivity : operation_complete_btn_main");
			// After openSplash it broadcasts the change_activity action with changeActivityId 0,
			// and this screen itself is not finished.
			openSplash();
			intent = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
			intent.putExtra("changeActivityId", 0);
			sendBroadcast(intent);
			break;
		case R.id.operation_complete_btn_order:
			// 查看订单
			CrashHandler.addTouchAction("OperationCompleteActivity : operation_complete_btn_order");
			intent = new Intent();
			intent.setClass(this, GuestOrderActivity.class);
			intent.putExtra("myOrderId", orderId);
			// Request code 100 makes onActivityResult close this screen with result 200 once the
			// order screen returns.
			startActivityForResult(intent, 100);
			break;
		case R.id.operation_complete_btn_share:
			CrashHandler.addTouchAction("OperationCompleteActivity : operation_complete_btn_share");
			loadShareData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分享数据
	 */
	private void loadShareData() {
		mProgressDialog.show();
		UserManager.getInstance(this).loadGeneralize(
				new MyDownloadListener() {
					
					@Override
					public void onSuccess(JSONObject obj) {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						
						JSONObject data = obj.optJSONObject("data");
						// A missing or empty urlData array leaves the click with no effect beyond
						// closing the progress dialog.
						JSONArray array = data.optJSONArray("urlData");
						if (array != null) {
							Gson gson = new Gson();
							ShareData sd = null;
							// The return inside the loop means only the first entry is parsed and
							// shared.
							for (int i = 0; i < array.length(); i++) {
								sd = gson.fromJson(array.optJSONObject(i).toString(),
										ShareData.class);
								
								toShare(sd);
								return;
							}
						}
					}
					
					@Override
					public void onFail(String msg) {
						MyToast.showToast(OperationCompleteActivity.this, msg);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
	}
	
	/**
	 * 分享操作
	 * 
	 * @param sd
	 */
	public void toShare(ShareData sd) {
		UMImage umImage;
		// Type "1" shares a link with title, content and icon; any other type shares only the
		// image, with a fixed title and no link.
		if (TextUtils.equals("1", sd.getType())) {
			// 分享的图片
			umImage = new UMImage(this,
					sd.getIconUrl());
			ShareManager.getInstance().openShareView(this,
					sd.getTitle(), sd.getContent(),
					umImage, sd.getUrl());
		} else {
			// 分享的图片
			String imageUrl = sd.getImgUrl();
			umImage = new UMImage(this, imageUrl);
			// If the image is already in the disc cache, the file is decoded twice. The first pass
			// reads only its bounds, which give the sample size for a 240 by 380 target; the
			// second pass decodes the subsampled bitmap, which is then compressed at quality 60
			// for the thumbnail.
			File file = ImageLoader.getInstance().getDiscCache()
					.get(imageUrl);
			if (file != null) {
				String absolutePath = file
						.getAbsolutePath();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(absolutePath, opts);
				opts.inSampleSize = ImageGetter.calculateInSampleSize(opts, 240, 380); 
				opts.inJustDecodeBounds = false;
				Bitmap bitmap1 = BitmapFactory.decodeFile(absolutePath, opts);
				Bitmap bitmap = BitmapUtil.compressImage(bitmap1, 60);
				
				umImage.setThumb(new UMImage(this, bitmap));
			} else {
				// When the image is not cached, the thumbnail is built from the URL instead.
				umImage.setThumb(new UMImage(this, imageUrl));
			}
			
			ShareManager.getInstance().openShareView(this, "风物", null, umImage, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event, with repeat count 0, is handled here: it returns result
		// 200 with changeActivityId 0 and finishes; repeats go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent i = new Intent();
			i.putExtra("changeActivityId", 0);
			setResult(200,i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The id is stored with putSerializable but read back in onCreate with getString, which
		// works because a String is Serializable.
		outState.putSerializable("myOrderId", orderId);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from the order screen closes this one with result 200.
		if(requestCode == 100){
			setResult(200);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected String currentActivityName() {
		return OperationCompleteActivity.class.getSimpleName();
	}
}
