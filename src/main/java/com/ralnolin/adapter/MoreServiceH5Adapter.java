/*
 * Binds each ServiceH5 entry to a row holding its title and a square picture, reusing rows through
 * a ViewHolder on the row's tag. Tapping a row looks up the entry by the position stored on its
 * layout and opens its H5 URL in BannerWebviewActivity. Unlike the URL-tag check in the other
 * service adapter, the picture is requested from ImageLoader on every bind.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.ServiceH5;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MoreServiceH5Adapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private ArrayList<ServiceH5> list;
	private int mImageWidth;
	private LayoutInflater mLayoutInflater;

	public MoreServiceH5Adapter(Context context, ArrayList<ServiceH5> list) {
		this.mContext = context;
		this.list = list;

		// Half the screen minus a margin: a 1080 px screen with dip2px returning 18 for 6 gives
		// 540 - 18 = 522.
		mImageWidth = Util.getScreenWidth(mContext)/2 - DisplayUtil.dip2px(mContext,6);
		mLayoutInflater = LayoutInflater.from(context);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}

	@Override
	public ServiceH5 getItem(int position) {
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
			convertView = mLayoutInflater.inflate(R.layout.layout_item_more_service_h5, null);

			holder.itemLayout = convertView
					.findViewById(R.id.item_more_service_h5_layout);

			holder.mTextTitle = (TextView) convertView
					.findViewById(R.id.item_more_service_h5_text_title);

			holder.mImgPic = (MyImageView) convertView
					.findViewById(R.id.item_more_service_h5_img_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ServiceH5 service = list.get(position);

		holder.itemLayout.setTag(position);
		holder.itemLayout.setOnClickListener(this);

		String url = service.getImgUrl();
		// The cast requires the picture's parent in layout_item_more_service_h5 to be a
		// LinearLayout; other parent types would throw ClassCastException.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mImgPic.getLayoutParams();
		lp.height = mImageWidth;
		lp.width = mImageWidth;
		holder.mImgPic.setLayoutParams(lp);
		// No URL check guards this call, so each bind, including rebinding the same entry, asks
		// ImageLoader to display the picture again.
		ImageLoader.getInstance().displayImage(url, holder.mImgPic,
				options);

		String mTitle = service.getTitle();
		holder.mTextTitle.setText(mTitle);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if(Util.isFastDoubleClick())return;
		switch (v.getId()) {
		case R.id.item_more_service_h5_layout:
			CrashHandler.addTouchAction("MoreServiceAdapter : item_more_service_h5_layout");
			int index = (Integer) v.getTag();
			// The position comes from the tag set in getView and is bounds-checked, since the list
			// may have shrunk after the row was bound.
			if (index >= 0 && index < list.size()) {
				openServiceDetailsActivity(list.get(index).getH5url());
			}

			break;
		}
	}

	/**
	 * Always opens the web view, whatever the entry, passing only the URL under the "url" extra.
	 */
	private void openServiceDetailsActivity(String url) {
		Intent intent2 = new Intent(mContext, BannerWebviewActivity.class);
		intent2.putExtra("url", url);
		mContext.startActivity(intent2);
	}

	public static class ViewHolder {
		public View itemLayout;

		public TextView mTextTitle;

		public MyImageView mImgPic;

	}

	private DisplayImageOptions options;
}
