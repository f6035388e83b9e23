/*
 * Shows the pictures of one folder in a RecyclerView and keeps a selection separate from the bound
 * list. With showCamera, each adapter position is one past its index in images, so
 * onBindViewHolder subtracts one and getItemCount adds one. Selection is matched by file path, not
 * by object, so a picture stays checked when its folder is bound again. changeCheckboxState adds
 * or removes an entry, keeps the count within maxSelectNum and passes the whole selection to the
 * listener.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnolin.bean.LocalMedia;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择网格: with showCamera, cell 0 is the camera button (onTakePhoto); every other cell is a
 * picture of the bound folder. Tapping a picture's check mark selects or unselects it, up to
 * maxSelectNum pictures (onChange gets the selection, in the order chosen); tapping the picture
 * elsewhere calls onPictureClick. The selection is kept when another folder is bound.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * 图片选择的监听
	 */
	public interface OnImageSelectChangedListener {
		void onChange(List<LocalMedia> selectImages);

		void onTakePhoto();

		void onPictureClick(LocalMedia media, int position);
	}

	private static final int TYPE_CAMERA = 1;
	private static final int TYPE_PICTURE = 2;

	private Context mContext;
	private int maxSelectNum;
	private boolean showCamera;
	private List<LocalMedia> images = new ArrayList<LocalMedia>();
	/**
	 * Selected pictures in the order they were chosen. getSelectedImages returns this same list
	 * object.
	 */
	private List<LocalMedia> selectImages = new ArrayList<LocalMedia>();
	private OnImageSelectChangedListener imageSelectChangedListener;
	private DisplayImageOptions options;

	public ImageListAdapter(Context context, int maxSelectNum, boolean showCamera) {
		mContext = context;
		this.maxSelectNum = maxSelectNum;
		this.showCamera = showCamera;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(true).considerExifParams(true).build();
	}

	/**
	 * 显示一个文件夹的图片
	 */
	public void bindImages(List<LocalMedia> images) {
		// Only the shown pictures change; selectImages is left as it is, so earlier picks survive
		// a folder switch.
		this.images = images;
		notifyDataSetChanged();
	}

	/**
	 * 已选的图片，按选择的先后
	 */
	public List<LocalMedia> getSelectedImages() {
		return selectImages;
	}

	public void setOnImageSelectChangedListener(OnImageSelectChangedListener l) {
		imageSelectChangedListener = l;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 can be the camera cell, and only when showCamera is set.
		return showCamera && position == 0 ? TYPE_CAMERA : TYPE_PICTURE;
	}

	@Override
	public int getItemCount() {
		return images.size() + (showCamera ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (viewType == TYPE_CAMERA) {
			return new HeaderViewHolder(inflater.inflate(R.layout.layout_item_picture_camera, parent, false));
		}
		return new ViewHolder(inflater.inflate(R.layout.layout_item_picture, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The camera cell only needs its click listener; it has no picture or check mark to bind.
		if (getItemViewType(position) == TYPE_CAMERA) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imageSelectChangedListener != null) {
						imageSelectChangedListener.onTakePhoto();
					}
				}
			});
			return;
		}
		final ViewHolder contentHolder = (ViewHolder) holder;
		// Example: with the camera cell, position 5 shows images[4], and onPictureClick gets 4.
		final int index = showCamera ? position - 1 : position;
		final LocalMedia media = images.get(index);
		ImageLoader.getInstance().displayImage("file://" + media.getPath(), contentHolder.picture, options);
		// The mark is set from the selection on every bind, so a recycled cell never keeps another
		// picture's mark.
		contentHolder.check.setSelected(isSelected(media));
		contentHolder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCheckboxState(contentHolder, media);
			}
		});
		contentHolder.picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageSelectChangedListener != null) {
					imageSelectChangedListener.onPictureClick(media, index);
				}
			}
		});
	}

	private void changeCheckboxState(ViewHolder holder, LocalMedia media) {
		LocalMedia selected = findSelected(media);
		// A new pick past the limit is refused with a toast; removing is always allowed. Example:
		// with maxSelectNum 9 and 9 chosen, only unchecking works.
		if (selected == null && selectImages.size() >= maxSelectNum) {
			MyToast.showToast(mContext, "你最多可以选择" + maxSelectNum + "张图片");
			return;
		}
		if (selected != null) {
			// Removes the stored entry found by path, which may be a different object from the
			// tapped one.
			selectImages.remove(selected);
		} else {
			selectImages.add(media);
		}
		// A null selected means the picture was just added, so the mark turns on; otherwise it
		// turns off.
		holder.check.setSelected(selected == null);
		if (imageSelectChangedListener != null) {
			// The listener receives the live selection list, the same one getSelectedImages
			// returns.
			imageSelectChangedListener.onChange(selectImages);
		}
	}

	private boolean isSelected(LocalMedia media) {
		return findSelected(media) != null;
	}

	/** The selected entry with the same file, or null. */
	private LocalMedia findSelected(LocalMedia media) {
		for (LocalMedia m : selectImages) {
			// Comparing paths with equals makes two LocalMedia objects for the same file count as
			// one selection.
			if (m.getPath().equals(media.getPath())) {
				return m;
			}
		}
		return null;
	}

	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView picture;
		ImageView check;

		ViewHolder(View itemView) {
			super(itemView);
			picture = (ImageView) itemView.findViewById(R.id.item_picture_image);
			check = (ImageView) itemView.findViewById(R.id.item_picture_check);
		}
	}
}
