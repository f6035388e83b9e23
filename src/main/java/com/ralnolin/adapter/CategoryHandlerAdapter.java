/*
 * Shows each Category as an icon-and-name cell, loading the icon from getIconUrl2 with placeholder
 * images and memory and disk caching.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.bean.Category;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryHandlerAdapter extends BaseAdapter {

	private ArrayList<Category> categorys;
	private Context context;
	private DisplayImageOptions options;

	public CategoryHandlerAdapter(Context context, ArrayList<Category> categorys) {
		this.categorys = categorys;
		this.context = context;
		// Built once and shared by every cell, so each position loads its icon with the same
		// placeholders and caching.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_pic_default) // 在ImageView加载过程中显示图片
		.showImageForEmptyUri(R.drawable.img_pic_default) // image连接地址为空时
		.showImageOnFail(R.drawable.img_pic_default) // image加载失败
		.cacheInMemory(true) // 加载图片时会在内存中加载缓存
		.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
		.build();
	}

	@Override
	public int getCount() {
		return categorys == null ? 0 : categorys.size();
	}

	@Override
	public Object getItem(int position) {
		return categorys == null ? null : categorys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each call inflates a new view and ignores convertView, so no view is reused between
		// positions.
		View view = View.inflate(context, R.layout.layout_item_category_handler, null);
		
		MyImageView iv = (MyImageView) view.findViewById(R.id.item_category_handler_img_icon);
		TextView tv = (TextView) view.findViewById(R.id.item_category_handler_text_name);
		
		// The category at this position supplies both the icon URL and the name text.
		Category category = categorys.get(position);
		ImageLoader.getInstance().displayImage(category.getIconUrl2(), iv, options);
		tv.setText(category.getName());
		return view;
	}

}
