/*
 * Shows the user's promotion income and a swipeable gallery of shareable promo items loaded
 * through UserManager, and lets the user share or save the current item. onCreate wires the clicks
 * and the pager, then calls loadData, which fills mList, resets imageIndex and refreshes both the
 * adapter and the income labels. The page listener keeps imageIndex in step with the visible page.
 * toShare and save2StorageCard both read mList at imageIndex, and both take the image file from
 * ImageLoader's disk cache, which the pager filled when it displayed the picture. Long-pressing a
 * page opens an action sheet for those two actions, and tapping a page opens a full-screen viewer.
 */
package com.ralnolin.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.bean.ShareData;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.control.tool.MD5Util;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.ActionSheet;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyViewPager;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import lf.view.tools.ImageGetter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGeneralizeActivity extends MyBaseActivity {
	private MyViewPager mViewPager;
	private TextView tv1;
	private TextView tv2;
	
	/**
	 * Shared by every pager page so that loaded images are kept in memory and on disk; the disk
	 * copy is what the share and save paths later read.
	 */
	private DisplayImageOptions options;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Position of the item that share and save act on; set by onPageSelected and reset to 0 on
	 * each successful load.
	 */
	private int imageIndex;
	/**
	 * Stays null until the first successful load, so the adapter reports zero pages before then.
	 */
	private ArrayList<ShareData> mList;
	private MyProgressBarDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generalize);
		
		findViewById(R.id.generalize_back).setOnClickListener(this);
		findViewById(R.id.generalize_share).setOnClickListener(this);
		findViewById(R.id.generalize_btn_tixian).setOnClickListener(this);
		findViewById(R.id.generalize_sm_layout).setOnClickListener(this);
		findViewById(R.id.generalize_vp_btn_change_left).setOnClickListener(this);
		findViewById(R.id.generalize_vp_btn_change_right).setOnClickListener(this);
		
		tv1 = (TextView) findViewById(R.id.generalize_tv_money_1);
		tv2 = (TextView) findViewById(R.id.generalize_tv_money_2);
		
		mViewPager = (MyViewPager) findViewById(R.id.generalize_img_viewpager);
		
		// Disc caching must stay on, because toShare and save2StorageCard open the cached file
		// instead of downloading the image again.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		mProgressDialog = new MyProgressBarDialog(this);
		
		myPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(myPagerAdapter);
		mViewPager.setScanScroll(true);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				imageIndex = index;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Runs only after the adapter and dialog exist, because its callbacks use both of them.
		loadData();
	}

	/**
	 * Keeps the progress dialog up until one of the two callbacks cancels it.
	 */
	private void loadData() {
		mProgressDialog.show();
		
		UserManager.getInstance(this).loadGeneralize(new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				
				// The list is cleared in place rather than replaced, so the adapter, which reads
				// mList on every call, sees the new items after notifyDataSetChanged.
				if (MyGeneralizeActivity.this.mList==null)
					MyGeneralizeActivity.this.mList = new ArrayList<ShareData>();
				else 
					MyGeneralizeActivity.this.mList.clear();
				
				JSONObject data = obj.optJSONObject("data");
				double income = data.optDouble("income");
				
				JSONArray arr = data.optJSONArray("urlData");
				JSONObject item;
				if (arr != null) {
					Gson gson = new Gson();
					for (int i=0; i<arr.length(); i++) {
						item = arr.optJSONObject(i);
						// Each urlData entry is mapped onto ShareData by Gson, so its JSON field
						// names must match that class.
						ShareData fromJson = gson.fromJson(item.toString(), ShareData.class);
						MyGeneralizeActivity.this.mList.add(fromJson);
					}
				}
				
				boolean isFirstBonus = data.optBoolean("firstBonus");
				
				// Share and save now start from the first item, in line with the reset pager.
				MyGeneralizeActivity.this.imageIndex = 0;
				
				if (MyGeneralizeActivity.this.myPagerAdapter == null) {
					MyGeneralizeActivity.this.myPagerAdapter = new MyPagerAdapter();
					MyGeneralizeActivity.this.mViewPager.setAdapter(MyGeneralizeActivity.this.myPagerAdapter);
				}else
					MyGeneralizeActivity.this.myPagerAdapter.notifyDataSetChanged();
				
				
				// Splits income into the whole part and the fraction for the two labels. For
				// example, 12.34 gives x = 12 and y ≈ 0.34, which the "#####.00" pattern shows as
				// ".34".
				int x = (int) income;
				double y = income - x;
				
				MyGeneralizeActivity.this.tv1.setText(String.valueOf(x));
				DecimalFormat df = new DecimalFormat("#####.00");
				MyGeneralizeActivity.this.tv2.setText(df.format(y));
				
				if (isFirstBonus) {
					MyGeneralizeActivity.this.showFirstBonusDialog();
				}
				
				if (MyGeneralizeActivity.this.mProgressDialog != null)
					MyGeneralizeActivity.this.mProgressDialog.cancel();
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyGeneralizeActivity.this, msg);
				
				if (MyGeneralizeActivity.this.mProgressDialog != null)
					MyGeneralizeActivity.this.mProgressDialog.cancel();
			}
		});
	}
	
	/**
	 * Sizes the dialog from the screen width: on a 1080 px wide screen it is 1026 px wide and 993
	 * px tall.
	 */
	protected void showFirstBonusDialog() {
		final Dialog mDialog = new Dialog(this,R.style.dialog_no_title);
		View contentView = View.inflate(this, R.layout.dialog_first_bonus, null);
		RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.dialog_first_bonus_layout);
		int w = Util.getScreenWidth(this);
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = (int) (w * 0.92);
		params.width = (int) (w * 0.95);
		contentView.setLayoutParams(params);
		
		
		contentView.findViewById(R.id.dialog_first_bonus_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		// The button opens the promotion guide page and then closes the dialog.
		contentView.findViewById(R.id.dialog_first_bonus_btn_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyGeneralizeActivity.this.checkShowGeneralizeSM();
				mDialog.dismiss();
			}
		});
		
		mDialog.setContentView(contentView);
		mDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hideSoftInput();
	}
	
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.generalize_back:
			finish();
			break;
		case R.id.generalize_sm_layout:
			checkShowGeneralizeSM();
			break;
		case R.id.generalize_btn_tixian:
			startActivity(new Intent(this,MyIncomeActivity.class));
			break;
		case R.id.generalize_vp_btn_change_right:
			mViewPager.arrowScroll(View.FOCUS_FORWARD);
			break;
		case R.id.generalize_vp_btn_change_left:
			mViewPager.arrowScroll(View.FOCUS_BACKWARD);
			break;
		case R.id.generalize_share:
			toShare();
			break;
		}
	}
	
	public void checkShowGeneralizeSM() {
		Intent intent = new Intent(this,BannerWebviewActivity.class);
		intent.putExtra("url", "http://www.promo.example/activity/spreader/index.html");
		startActivity(intent);
	}
	
	/**
	 * Does nothing while no data is loaded or the index is out of range.
	 */
	public void toShare() {
		if (mList != null && mList.size() > imageIndex) {
			ShareData sd = mList.get(imageIndex);
			UMImage umImage;
			// Type "1" shares a link card with the icon, title, content and url. Any other type
			// shares the picture itself.
			if (TextUtils.equals("1", sd.getType())) {
				umImage = new UMImage(this, sd.getIconUrl());
				ShareManager.getInstance().openShareView(this, sd.getTitle(),
						sd.getContent(), umImage, sd.getUrl());
			} else {
				String imageUrl = sd.getImgUrl();
				
				File discFile = ImageLoader.getInstance().getDiscCache().get(imageUrl);
				String filePath = discFile.getAbsolutePath();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass: with inJustDecodeBounds set, decodeFile only reads the width and
				// height into options, so the sample size can be computed against 240x380 before
				// any pixels are loaded.
				options.inJustDecodeBounds = true;
				// 获取这个图片的宽和高
				BitmapFactory.decodeFile(filePath, options);
				options.inSampleSize = ImageGetter.calculateInSampleSize(options, 240, 380);
				
				// Second pass: decodes the sampled bitmap. BitmapUtil then gets it with a value of
				// 60, and the result becomes the share thumbnail.
				options.inJustDecodeBounds = false;
				Bitmap compressImage = BitmapUtil.compressImage(
						BitmapFactory.decodeFile(filePath, options),60);
				
				umImage = new UMImage(this, imageUrl);
				umImage.setThumb(new UMImage(this, compressImage));
				
				ShareManager.getInstance().openShareView(this, "风物",null, umImage, null);
			}
		}
	}
	
	/**
	 * Copies the cached image of the current item into DCIM/sharepics, creating that folder when
	 * needed.
	 */
	public void save2StorageCard() {
		if (mList != null && mList.size() > imageIndex) {
			try {
				String url = mList.get(imageIndex).getImgUrl();
				
				File discFile = ImageLoader.getInstance().getDiscCache().get(url);
				
				// The file name is the MD5 of the URL, so saving the same image twice reports that
				// it already exists instead of writing a second copy.
				String name = MD5Util.MD5(url) + ".jpeg";
				String path = Environment.getExternalStorageDirectory() + "/DCIM/sharepics/";
				
				File fileDir = new File(path);
				if (!fileDir.exists())
					fileDir.mkdirs();
				
				path = path + name;
				File filePath = new File(path);
 				if (!filePath.exists()){
					filePath.createNewFile();
					// If the copy fails, the empty file made by createNewFile is deleted, so a
					// later attempt does not stop at the "exists" branch.
					if (!copyFile(discFile.getAbsolutePath(), path)) {
						filePath.delete();
						MyToast.showToast(this, "保存失败");
						return;
					}
					
					// Asks the media scanner to index the new file so it shows up in the gallery.
					Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
				    Uri uri = Uri.fromFile(new File(path));  
				    scanIntent.setData(uri);  
				    sendBroadcast(scanIntent);  
					
					MyToast.showToast(this, "保存成功");
				}else
					MyToast.showToast(this, "图片已存在");
				
			}catch (Exception e) {
				// Any exception, such as a missing disk-cache entry or a failure to create the
				// file, ends in the failure toast.
				MyToast.showToast(this, "保存失败");
				
			}
		}
	}
	
	/**
	 * Builds a new ImageView for each position and returns the view itself as the page key, which
	 * is why isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		
		public int getCount() {
			return mList==null ? 0 : mList.size();
		}
		
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		public Object instantiateItem(ViewGroup container, int position) {
			
			ImageView view = new ImageView(container.getContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(
					mList.get(position).getImgUrl(),
					view,
					MyGeneralizeActivity.this.options);
			// The position stored in the tag tells the click handler which item was tapped.
			view.setTag(position);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					MyGeneralizeActivity.this.showSavePicDialog();
					return true;
				}
			});
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					MyGeneralizeActivity.this.showPicBig(index);
				}
			});
			
			((ViewGroup)container).addView(view);
			return view;
		}
		
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}
	}
	
	private void showPicBig(int index) {
		if (mList.size() >= index) {
			Intent intent = new Intent(this,TouchImageActivity.class);
			// Passes the whole list plus the tapped position so the viewer can page through every
			// item.
			intent.putExtra("imageData", mList);
			intent.putExtra("position", index);
			startActivity(intent);
		}
	}
	
	private void showSavePicDialog() {
		// Switches the activity theme to the action-sheet style before the sheet is built.
		setTheme(R.style.ActionSheetStyleiOS7);
		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
		builder.setCancelButtonTitle("取消");
		builder.setOtherButtonTitles("分享给好友","保存图片到相册");
		builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Button 0 shares the item and the other button saves it, both for the item at
				// imageIndex.
				if (index == 0)
					toShare();
				else
					save2StorageCard();
			}
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Returns true only when the source exists and every byte has been written. A missing source
	 * returns false without throwing.
	 */
	private boolean copyFile(String oldPath, String newPath) {
		boolean flag = false;
		InputStream inStream = null;
		FileOutputStream fs = null;
		try { 
			int byteread = 0; 
			File oldfile = new File(oldPath); 
			if (oldfile.exists()) { //文件存在时 
				inStream = new FileInputStream(oldPath); //读入原文件 
				fs = new FileOutputStream(newPath); 
				// Copies in 1444-byte chunks, and writes only the number of bytes each read
				// returned.
				byte[] buffer = new byte[1444]; 
				while ( (byteread = inStream.read(buffer)) != -1) { 
					fs.write(buffer, 0, byteread);
				} 
				fs.close(); 
				inStream.close();
				flag = true;
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			// Closes the streams again here so they are released when an exception skipped the
			// closes in the try block; errors from closing are ignored.
			try {
				if (fs != null)
					fs.close();
			} catch (Exception e) {
			}
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception e) {
			}
		} 
		return flag;  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the share SDK so that share flows started from this screen can
		// finish.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected String currentActivityName() {
		return MyGeneralizeActivity.class.getSimpleName();
	}
}
