/*
 * Binds each Service1 entry to a row inflated from layout_item_more_service and fills in its
 * title, score, order count, comment-rate text, coloured category label and a square picture.
 * getView reuses rows through a ViewHolder stored on the row's tag. It queues a picture load on
 * MyHandler only when the URL differs from the one recorded on the image view. MyHandler passes
 * the load to ImageLoader and writes the outcome back onto that tag. Each row's layout carries its
 * position, which onClick uses to open either a web page or the service details screen for that
 * entry.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MoreServiceAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private ArrayList<Service1> list;
	/**
	 * Built with Handler's no-argument constructor, so its messages run on the looper of the
	 * thread that constructs the adapter.
	 */
	private MyHandler mHandler;
	/**
	 * Side length in pixels of the square picture and of the out-of-range shade, computed once
	 * rather than per bind.
	 */
	private int mImageWidth;

	private DecimalFormat df1;

	public MoreServiceAdapter(Context context, ArrayList<Service1> list) {
		this.mContext = context;
		this.list = list;

		// Half the screen width after a fixed margin: with a 1080 px screen and dip2px returning
		// 36 for 12, the side is (1080 - 36) / 2 = 522.
		mImageWidth = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(
				mContext, 12)) / 2;

		// Picture options show the same default drawable while loading, for an empty URI and on
		// failure, and round corners by dip2px(3) pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3)))
				.build();

		options_icon = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

		df1 = new DecimalFormat("####0.0#");
		mHandler = new MyHandler();
	}

	@Override
	public Service1 getItem(int position) {
		// A null list yields null, but an index outside a non-null list still throws from
		// list.get.
		return list == null ? null : list.get(position);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.layout_item_more_service, null);

			holder.itemLayout = convertView
					.findViewById(R.id.item_more_service_layout);

			holder.mTextTitle = (TextView) convertView
					.findViewById(R.id.item_more_service_text_title);
			holder.mTextGrade = (TextView) convertView
					.findViewById(R.id.item_more_service_text_grade);
			holder.mTextOrderNum = (TextView) convertView
					.findViewById(R.id.item_more_service_text_order_num);
			holder.mTextCommentRate = (TextView) convertView
					.findViewById(R.id.item_more_service_text_comment_rate);
			holder.mTvCategoryName = (TextView) convertView
					.findViewById(R.id.item_more_service_tv_category_name);

			holder.mImgPic = (MyImageView) convertView
					.findViewById(R.id.item_more_service_img_img);
			holder.mBtnShade = convertView
					.findViewById(R.id.item_more_service_btn_shade);

			convertView.setTag(holder);
		} else {
			holder = (MoreServiceAdapter.ViewHolder) convertView.getTag();
		}

		Service1 service = list.get(position);

		// The position tag is rewritten on every bind because a recycled row may now stand for a
		// different entry; onClick reads it back as an Integer.
		holder.itemLayout.setTag(position);
		holder.itemLayout.setOnClickListener(this);

		// Entries outside the distance scope get a visible shade sized to the same square as the
		// picture so it covers it exactly.
		if(service.isInDistanceScope()){
			holder.mBtnShade.setVisibility(View.GONE);
		}else{
			holder.mBtnShade.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = holder.mBtnShade.getLayoutParams();
			layoutParams.height = mImageWidth;
			layoutParams.width = mImageWidth;
			holder.mBtnShade.setLayoutParams(layoutParams);

		}
		String url = service.getImgUrl();
		ViewGroup.LayoutParams lp = holder.mImgPic.getLayoutParams();
		lp.height = mImageWidth;
		lp.width = mImageWidth;
		holder.mImgPic.setLayoutParams(lp);
		// The image view's tag holds the URL last requested for it, so a recycled view showing the
		// same URL is not reloaded. The listener below sets this tag on success and clears it to
		// "" on failure or cancel, so those rows retry on their next bind.
		String tUrl = (String) holder.mImgPic.getTag();
		// TextUtils.equals treats two nulls as equal, so a newly inflated view (null tag) whose
		// entry has a null URL queues no load at all.
		if (!TextUtils.equals(tUrl, url)) {

			Message msg = new Message();
			msg.obj = holder.mImgPic;
			Bundle data = new Bundle();
			data.putString("url", url);
			msg.setData(data);
			mHandler.sendMessage(msg);
			// The tag is set as soon as the load is queued, so rebinding the same URL before the
			// load finishes does not queue a second one.
			holder.mImgPic.setTag(url);
		}

		String categoryName = service.getCategoryName();
		// Both an empty name and the literal text "null" count as no category and hide the label.
		if (TextUtils.isEmpty(categoryName) || "null".equals(categoryName)) {
			holder.mTvCategoryName.setVisibility(View.GONE);
		} else {
			holder.mTvCategoryName.setVisibility(View.VISIBLE);
			holder.mTvCategoryName.setText(categoryName);
			// A non-numeric or null category id leaves -1, which falls to the default background
			// in setViewLineColor.
			int id = -1;
			try {
				id = Integer.parseInt(service.getCategoryId());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			setViewLineColor(holder.mTvCategoryName, id);
		}

		String mTitle = service.getTitle();
		holder.mTextTitle.setText(mTitle);
		String star = service.getServiceScore();
		if (!TextUtils.isEmpty(star)) {
			// Only the part from the last dot onward is shrunk: for "4.8" the span covers ".8"
			// (indexes 1 to 3), drawn at dip2px(11) pixels.
			if (star.contains(".")) {
				SpannableString span = new SpannableString(String.valueOf(star));
				span.setSpan(new AbsoluteSizeSpan(DisplayUtil.dip2px(mContext, 11)), star.lastIndexOf("."), star.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mTextGrade.setText(span, TextView.BufferType.SPANNABLE);
			} else {
				holder.mTextGrade.setText(star);
			}
		} else {
			holder.mTextGrade.setText("");
		}

		int salesNum = service.getOrderTakingCount();
        String rate = service.getPositiveCommentRate();
		// Empty, "--" and "null" all mean no rate and get the fixed no-rating text; any other
		// value is put into the positive-rate label as given.
		if (!TextUtils.isEmpty(rate) && !"--".equals(rate)  && !"null".equals(rate)) {
			rate = String.format("好评%s", rate);
		} else {
			rate = "暂无评价";
		}

		holder.mTextCommentRate.setText(rate);
		holder.mTextOrderNum.setText(String.format("已接%d单", salesNum));

		return convertView;
	}

	/**
	 * Picks one of five category backgrounds by id; ids not listed, including -1, get the same
	 * shape as 20, 200 and 300.
	 */
	private void setViewLineColor(View view, int categoryId) {
		switch (categoryId) {
			case 20:
			case 200:
			case 300:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
				break;
			case 21:
			case 23:
			case 26:
			case 34:
			case 35:
			case 36:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape3);
				break;
			case 22:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape2);
				break;
			case 25:
			case 60:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape5);
				break;
			case 110:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape4);
				break;
			default:
				view.setBackgroundResource(R.drawable.view_category_name_bg_shape1);
		}
	}


	private int getStringWidth(String text, TextView tv) {

		Rect bounds = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(text, 0, text.length(), bounds);

		return bounds.width();

	}

	/**
	 * Runs each queued picture load as a later message, taking the target view from msg.obj and
	 * the URL from the "url" bundle entry that getView puts in.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			MyImageView iv = (MyImageView) msg.obj;

			// The listener keeps the view's tag in step with the outcome: the loaded URI on
			// success, an empty string on failure or cancel.
			ImageLoader.getInstance().displayImage(data.getString("url"), iv,
					options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
									 FailReason failReason) {
					if (view != null) {
						view.setTag("");
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
									   Bitmap loadedImage) {
					if (view != null) {
						view.setTag(imageUri);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if (view != null) {
						view.setTag("");
					}
				}
			});
		}

	}

	private DisplayImageOptions options;
	private DisplayImageOptions options_icon;

	@Override
	public void onClick(View v) {
		// When Util.isFastDoubleClick() reports true, the click is dropped before any lookup.
		if(Util.isFastDoubleClick())return;
		switch (v.getId()) {
		case R.id.item_more_service_layout:
			CrashHandler.addTouchAction("MoreServiceAdapter : item_more_service_layout");
			int index = (Integer) v.getTag();
			// The stored position is bounds-checked because the list may have shrunk since the row
			// was bound.
			if (index >= 0 && index < list.size()) {
				openServiceDetailsActivity(list.get(index));
			}

			break;
		}
	}

	private void openServiceDetailsActivity(Service1 service) {
		// The order click action is recorded before either screen is opened.
		RalnolinApplication.setOrderClickAction("topprovider");
		// An H5 flag of 1 opens the entry's H5 URL in BannerWebviewActivity; any other value opens
		// ServiceDetailsActivity with the service id and SHOP_HOME as the entry path.
		if(service.getH5enable() == 1){
			Intent intent2 = new Intent(mContext, BannerWebviewActivity.class);
			intent2.putExtra("url", service.getH5url());
			mContext.startActivity(intent2);
		}else{
			Intent intent = new Intent();
			intent.setClass(mContext, ServiceDetailsActivity.class);
			intent.putExtra("service_id", service.getId());
			intent.putExtra("shopFromPath", ShopPathFrom.SHOP_HOME);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Holds the row's child views on the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public View itemLayout;

		public TextView mTextTitle;
		public TextView mTextGrade;
		public TextView mTextOrderNum;
		public TextView mTextCommentRate;
		public TextView mTvCategoryName;

		public MyImageView mImgPic;

		public View mBtnShade;

	}

}
