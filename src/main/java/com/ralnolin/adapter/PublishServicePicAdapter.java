/*
 * Shows one picture per url, each in a MyImageView padded on every side. Urls starting with "http"
 * load through ImageLoader with a default picture for loading and failure. Any other non-empty
 * string is read as a local file path and decoded directly. A null or empty url leaves a recycled
 * view showing whatever picture it last had.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PublishServicePicAdapter extends BaseAdapter {

	private List<String> urls;
	private Context mContext;
	/**
	 * 图片间隔
	 */
	private int padding;
	/**
	 * 图片加载配置
	 */
	private DisplayImageOptions options;

	public PublishServicePicAdapter(Context mContext, List<String> urls) {
		this.urls = urls;
		this.mContext = mContext;
		// 10dp padding on every side of each picture, which separates neighboring images.
		padding = DisplayUtil.dip2px(mContext, 10f);
		// considerExifParams makes the loader apply the photo's EXIF orientation, so camera photos
		// are not shown rotated.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return urls == null ? 0 : urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls == null ? null : urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new MyImageView(mContext);
			convertView.setPadding(padding, padding, padding, padding);
		}
		String url = urls.get(position);
		if(!TextUtils.isEmpty(url)){
			// remote pictures go through the image loader, local ones are decoded from file
			if(url.startsWith("http")){
				ImageLoader.getInstance().displayImage(url, (MyImageView) convertView, options);
			} else {
				// Decodes the whole file at full size, synchronously, in getView. BitmapFactory
				// returns null if the file cannot be decoded, which leaves the view empty.
				Bitmap bitmap = BitmapFactory.decodeFile(url);
				((ImageView) convertView).setImageBitmap(bitmap);
			}
		}
		return convertView;
	}

}
