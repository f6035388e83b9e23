/*
 * Adapter for the pictures picked while publishing a service. Position 0 always shows the
 * add-picture image, so the list's first entry is counted but never drawn. Later entries load
 * either from an http or https URL through the image loader with placeholder options, or by
 * decoding a local file path directly. Count, item and id all index the same list.
 */
package com.ralnolin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnolin.bean.Img;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PublishServicePicAdapter extends BaseAdapter{
	private List<Img> lists;
	private Context context;
	 /**
	  * The same placeholder is used while loading, for an empty URI and on failure. Results are
	  * cached in memory and on disk, and EXIF orientation is honoured.
	  */
	 private  DisplayImageOptions options ;//图片配置
	
	
	public PublishServicePicAdapter(Context context, List<Img> objects) {
		super();
		this.context=context;
		lists = objects;
		 options = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.img_pic_default) // 设置图片下载期间显示的图片  
        .showImageForEmptyUri(R.drawable.img_pic_default) // 设置图片Uri为空或是错误的时候显示的图片  
        .showImageOnFail(R.drawable.img_pic_default) // 设置图片加载或解码过程中发生错误显示的图片    
        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中  
        .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中  
        .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）  
        .build(); // 创建配置过得DisplayImageOption对象  
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			
			convertView = View.inflate(context, R.layout.layout_item_imageview, null);
		}
		MyImageView view = (MyImageView) convertView.findViewById(R.id.publish_listview_icon);
		// The add image is set on every call, so a recycled view that held a picture is
		// overwritten.
		if (position == 0) {
			view.setImageResource(R.drawable.start_shop_add);
		}else{
			try {
				Img imgs = lists.get(position);
				String path = imgs.getUrl();
				// The placeholder is set before loading starts, so a recycled view does not show
				// its old picture while the new one downloads.
				if (path.startsWith("http://") || path.startsWith("https://")) {
					view.setTag(path);
					view.setImageResource(R.drawable.img_pic_default);
					ImageLoader.getInstance().displayImage(path, view,options);
				}else{
					// Decodes the file at full size without sampling options. A failed decode
					// returns null, which clears the image.
					Bitmap bitmap = BitmapFactory.decodeFile(path);
		            view.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

}
