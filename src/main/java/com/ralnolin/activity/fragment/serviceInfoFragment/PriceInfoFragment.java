/*
 * Shows a service's price details, either as a column of images scaled to the screen width or,
 * when no images are given, as up to six text rows. Callers push data through setImgList,
 * setShowBao and setTextStr and then call refreshData. refreshData does nothing until onCreateView
 * has built the views. The bottom image appears only when the show flag is set, and the bottom
 * text is shown on every refresh that runs.
 */
package com.ralnolin.activity.fragment.serviceInfoFragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.bean.Img;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.LargeImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class PriceInfoFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private LinearLayout layoutImgs;
	private View layout1,layout2,layout3,layout4,layout5,layout6;
	private TextView tv1,tv2,tv3,tv4,tv5,tv6;
	private String str1,str2,str3,str4,str5,str6;
	private ArrayList<Img> imgList;
	private boolean isShowBao;
	private View ivBottom,tvBottom;

	private DisplayImageOptions options;
	private int screenWidth;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No memory cache, a disc cache, RGB_565 (two bytes per pixel) and in-sample scaling keep
		// the memory used by large price images low.
		options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// Every image is scaled to this width.
		screenWidth = Util.getScreenWidth(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up once; refreshData treats a non-null layoutImgs as proof that they
		// exist.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sf_price_info, container, false);
			layoutImgs = (LinearLayout) rootView.findViewById(R.id.sf_price_info_layout_imgs);
			layout1 = rootView.findViewById(R.id.sf_price_info_layout_1);
			layout2 = rootView.findViewById(R.id.sf_price_info_layout_2);
			layout3 = rootView.findViewById(R.id.sf_price_info_layout_3);
			layout4 = rootView.findViewById(R.id.sf_price_info_layout_4);
			layout5 = rootView.findViewById(R.id.sf_price_info_layout_5);
			layout6 = rootView.findViewById(R.id.sf_price_info_layout_6);
			tv1 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_1);
			tv2 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_2);
			tv3 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_3);
			tv4 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_4);
			tv5 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_5);
			tv6 = (TextView) rootView.findViewById(R.id.sf_price_info_tv_6);
			ivBottom = rootView.findViewById(R.id.sf_price_info_iv_bottom);
			tvBottom = rootView.findViewById(R.id.sf_price_info_tv_bottom);
		}
		return rootView;
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
	}
	
	public void refreshData() {
		// A call made before the views exist is ignored, so the caller must call again after
		// onCreateView.
		if (layoutImgs != null) {
			// Image mode hides all six text rows; text mode removes any images and shows only the
			// non-empty rows.
			if(imgList!=null && imgList.size()>0){ //图片模式
				layoutImgs.setVisibility(View.VISIBLE);
				setImgsView();
				hideLayoutVisibility();
			}else{  //文字模式
				layoutImgs.removeAllViews();
				layoutImgs.setVisibility(View.GONE);
				setTextLayout();
			}
			ivBottom.setVisibility(isShowBao?View.VISIBLE:View.GONE);
			tvBottom.setVisibility(View.VISIBLE);
		}
	}

	private void hideLayoutVisibility(){
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);
		layout4.setVisibility(View.GONE);
		layout5.setVisibility(View.GONE);
		layout6.setVisibility(View.GONE);
	}

	private void setImgsView(){
		layoutImgs.removeAllViews();
		for(Img img:imgList){
			// Example: a screen 1080 wide and an image of 540x2000 give ratio 2.0 and afterHeight
			// 4000. setWH gets 1080x1080 because the height is capped at the screen width, while
			// the layout params keep 1080x4000.
			float ratio = (float)screenWidth / img.getWidth();
			int afterHeight = (int) (img.getHeight() * ratio);

			LargeImageView iv = new LargeImageView(getActivity());
			iv.setWH(screenWidth, (afterHeight>screenWidth?screenWidth:afterHeight));
			iv.setBitmapWH(img.getWidth(), img.getHeight());
			iv.setMinScale(ratio);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, afterHeight);
			iv.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(img.getImg(), iv, options);
			layoutImgs.addView(iv);
		}
	}

	private void setTextLayout(){
		// Each row is hidden when its text is empty or is the literal "null"; otherwise the text
		// is shown. The same rule applies to all six rows.
		if (TextUtils.isEmpty(str1) || TextUtils.equals("null", str1)) {
			layout1.setVisibility(View.GONE);
		}else{
			layout1.setVisibility(View.VISIBLE);
			tv1.setText(str1);
		}
		if (TextUtils.isEmpty(str2)|| TextUtils.equals("null", str2)) {
			layout2.setVisibility(View.GONE);
		}else{
			layout2.setVisibility(View.VISIBLE);
			tv2.setText(str2);
		}	
		if (TextUtils.isEmpty(str3)|| TextUtils.equals("null", str3)) {
			layout3.setVisibility(View.GONE);
		}else{
			layout3.setVisibility(View.VISIBLE);
			tv3.setText(str3);
		}
		if (TextUtils.isEmpty(str4)|| TextUtils.equals("null", str4)) {
			layout4.setVisibility(View.GONE);
		}else{
			layout4.setVisibility(View.VISIBLE);
			tv4.setText(str4);
		}
		if (TextUtils.isEmpty(str5)|| TextUtils.equals("null", str5)) {
			layout5.setVisibility(View.GONE);
		}else{
			layout5.setVisibility(View.VISIBLE);
			tv5.setText(str5);
		}
		if (TextUtils.isEmpty(str6)|| TextUtils.equals("null", str6)) {
			layout6.setVisibility(View.GONE);
		}else{
			layout6.setVisibility(View.VISIBLE);
			tv6.setText(str6);
		}
	}
	
	@Override
	public void onClick(View v) {
		// No view ids are handled yet; only the fast double-click guard runs.
		if(Util.isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
		}
	}

	@Override
	public String currentPageName() {
		return PriceInfoFragment.class.getSimpleName();
	}

	/**
	 * Stored for the next refreshData call; a null or empty list selects text mode.
	 */
	public void setImgList(ArrayList<Img> imgList) {
		this.imgList = imgList;
	}

	public void setShowBao(boolean isShowBao){
		this.isShowBao = isShowBao;
	}

	/**
	 * The arguments fill rows 1 to 6 in order and are shown on the next refreshData call in text
	 * mode.
	 */
	public void setTextStr(String str1,String str2,String str3,String str4,String str5,String str6){
		this.str1 = str1;
		this.str2 = str2;
		this.str3 = str3;
		this.str4 = str4;
		this.str5 = str5;
		this.str6 = str6;
	}

}
