package com.ralnolin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnolin.bean.Picture;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows pictures in a list or grid. When isAddPic is set, position 0 shows an add icon instead of
 * a picture. http and https paths load through ImageLoader with disk caching only. Other paths are
 * treated as local files and decoded directly with BitmapFactory.
 */
public class UserPicAdapter extends BaseAdapter {
	private Context mContext;
	private boolean isAddPic;
	private DisplayImageOptions options;

	public UserPicAdapter(Context context, ArrayList<Picture> pictures,
			boolean isAddPic) {
		super();
		this.mContext = context;
		this.pictures = pictures;
		this.isAddPic = isAddPic;

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default).cacheInMemory(false)
				.cacheOnDisc(true).considerExifParams(true).build();
	}

	/**
	 * May be null, which makes getCount return 0. setPictures replaces it without notifying the
	 * adapter, so callers must refresh the view themselves.
	 */
	private ArrayList<Picture> pictures;

	public void setPictures(ArrayList<Picture> pictures) {
		this.pictures = pictures;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.layout_item_imageview, null);
			mHolder.iv = (MyImageView) convertView
					.findViewById(R.id.publish_listview_icon);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// In add mode, pictures.get(0) is never read; the add icon takes position 0.
		if (position == 0 && isAddPic) {
			mHolder.iv.setImageResource(R.drawable.start_shop_add);
		} else {
			String path = pictures.get(position).getUrl();
			try {
				if (path.startsWith("http://") || path.startsWith("https://")) {
					ImageLoader.getInstance().displayImage(path, mHolder.iv,
							options);
				} else {
					// Local files are decoded at full size on the calling thread; if decoding
					// returns null, the image view is left as it was.
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					if (bitmap != null) {
						mHolder.iv.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {
				// Failures such as a null path are caught here, so one bad entry does not stop the
				// list from drawing.
				e.printStackTrace();
			}
		}

		return convertView;
	}

	public class ViewHolder {
		MyImageView iv;
	}

	@Override
	public int getCount() {
		return pictures == null ? 0 : pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures == null ? null : pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
