/*
 * Lists picture folders in a RecyclerView, one row each, with a thumbnail of the folder's first
 * picture loaded from its file path, the folder name and its picture count. checkedIndex holds the
 * marked row. bindFolder replaces the list and marks row 0 again, and a tap moves the mark,
 * redraws all rows and passes the folder's name and pictures to the listener.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnolin.bean.LocalMedia;
import com.ralnolin.bean.LocalMediaFolder;
import com.ralnolin.fengwu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片文件夹列表: one row per folder with its newest picture, name and picture count. The chosen
 * folder (the first one at the start) is marked; tapping a row marks it and calls
 * OnItemClickListener with the folder's name and pictures.
 */
public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.ViewHolder> {

	/**
	 * 文件夹点击的监听
	 */
	public interface OnItemClickListener {
		void onItemClick(String folderName, List<LocalMedia> images);
	}

	private Context mContext;
	private List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
	/**
	 * Adapter position of the marked row. It is 0 at the start and after each bindFolder.
	 */
	private int checkedIndex = 0;
	private OnItemClickListener onItemClickListener;
	private DisplayImageOptions options;

	public ImageFolderAdapter(Context context) {
		mContext = context;
		// The loading, empty-URI and failure states all show the same default picture. EXIF data
		// is read so that rotated photos are shown upright.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(true).considerExifParams(true).build();
	}

	public void bindFolder(List<LocalMediaFolder> folders) {
		// The list is held as passed and must not be null, since getItemCount reads its size.
		this.folders = folders;
		checkedIndex = 0;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		onItemClickListener = l;
	}

	@Override
	public int getItemCount() {
		return folders.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_picture_folder, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final LocalMediaFolder folder = folders.get(position);
		String first = folder.getFirstImagePath();
		// A folder with no first path gets the default picture set directly, which also replaces a
		// thumbnail left over from a recycled row.
		if (first != null) {
			ImageLoader.getInstance().displayImage("file://" + first, holder.firstImage, options);
		} else {
			holder.firstImage.setImageResource(R.drawable.img_pic_default);
		}
		holder.folderName.setText(folder.getName());
		holder.imageNum.setText("(" + folder.getImageNum() + ")");
		holder.isSelected.setVisibility(position == checkedIndex ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, because the row may have moved since
				// it was bound. NO_POSITION means the row is no longer in the data, so the tap is
				// ignored.
				int index = holder.getAdapterPosition();
				if (index == RecyclerView.NO_POSITION) {
					return;
				}
				checkedIndex = index;
				// Both the previously marked row and the newly marked one change, so all rows are
				// redrawn.
				notifyDataSetChanged();
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(folder.getName(), folder.getImages());
				}
			}
		});
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView firstImage;
		TextView folderName;
		TextView imageNum;
		ImageView isSelected;

		ViewHolder(View itemView) {
			super(itemView);
			firstImage = (ImageView) itemView.findViewById(R.id.item_folder_first_image);
			folderName = (TextView) itemView.findViewById(R.id.item_folder_name);
			imageNum = (TextView) itemView.findViewById(R.id.item_folder_image_num);
			isSelected = (ImageView) itemView.findViewById(R.id.item_folder_is_selected);
		}
	}
}
