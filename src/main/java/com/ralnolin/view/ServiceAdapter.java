/*
 * Displays a list of services as rows of two side-by-side cards, where row p holds services 2p and
 * 2p+1. getCount rounds the row count up, and getView fills the left card and, if it exists, the
 * right card from the shared list. Each card layout is tagged with its list index and each delete
 * button with its service id, and onClick reads those tags back to pick an action. Tapping a card
 * opens either a web page or the details screen. Tapping delete leads to a confirmation dialog,
 * then a request through ServiceManager. mFrom decides whether the top sign and delete buttons
 * appear, and it is forwarded to the details screen.
 */
package com.ralnolin.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.MyCollectionActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private ArrayList<Service1> list;
	private LayoutInflater mLayoutInflater;
	/**
	 * Width of one card in pixels, also used as the card image height so images come out square.
	 */
	private int mImageWidth;
	private DisplayImageOptions options;
	private int maxWidth;
	private DisplayImageOptions options_icon;
	/**
	 * Where the list is shown; it controls the top sign, whether delete buttons appear, and is
	 * passed on to ServiceDetailsActivity.
	 */
	private ShopPathFrom mFrom;

	public ServiceAdapter(Context context, ArrayList<Service1> list,
			ShopPathFrom from) {

		super();
		this.mContext = context;
		this.list = list;
		this.mFrom = from;
		// Two columns sharing the screen minus 12dp of side spacing; e.g. on a 1080px screen where
		// 12dp is 36px, each card is (1080 - 36) / 2 = 522px.
		int count = 2;
		int sideDistance = 12;
		mImageWidth = (Util.getScreenWidth(mContext) - DisplayUtil.dip2px(
				mContext, sideDistance))
				/ count;
		// Card width less a 30dp margin.
		maxWidth = mImageWidth - DisplayUtil.dip2px(mContext, 30);

		mLayoutInflater = LayoutInflater.from(context);
		// Card images show the default picture while loading, for an empty URI and on failure, are
		// cached in memory and on disk, are scaled exactly to the view and get 3dp rounded
		// corners.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(context, 3)))
				.build();
		// Tag icons use only memory and disk caching, with no placeholder images.
		options_icon = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public Service1 getItem(int position) {
		// Position here indexes the service list directly, one service per index; a null list
		// gives null.
		if (list == null) {
			return null;
		} else {
			return list.get(position);
		}
	}

	// Each row shows two services side by side
	@Override
	public int getCount() {
		// Rows hold two services, so an odd count gets one extra half-filled row; e.g. 5 services
		// give 5 / 2 + 1 = 3 rows, and 4 give 2.
		int count;
		if (list == null) {
			count = 0;
		} else {
			count = list.size();
			if (count % 2 == 0) {
				count = count / 2;
			} else {
				count = count / 2 + 1;
			}
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row inflates the layout once and caches its child views in a ViewHolder;
		// recycled rows reuse the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_item_service,
					null);
			holder.mTopSign = convertView
					.findViewById(R.id.item_service_top_sign_layout);
			holder.mTextTitle = (TextView) convertView
					.findViewById(R.id.item_service_text_title);
			holder.mTextCommentRate = (TextView) convertView
					.findViewById(R.id.item_service_text_comment_rate);
			holder.mBtnDel = (ImageButton) convertView
					.findViewById(R.id.item_service_btn_delete_faverite);
			holder.mImgPic = (MyImageView) convertView
					.findViewById(R.id.item_service_img_img);

			holder.mTextTitle_1 = (TextView) convertView
					.findViewById(R.id.item_service_text_title_1);
			holder.mTextCommentRate_1 = (TextView) convertView
					.findViewById(R.id.item_service_text_comment_rate_1);
			holder.mBtnDel_1 = (ImageButton) convertView
					.findViewById(R.id.item_service_btn_delete_faverite_1);
			holder.mImgPic_1 = (MyImageView) convertView
					.findViewById(R.id.item_service_img_img_1);

			holder.itemLeftLayout = convertView
					.findViewById(R.id.item_service_left_layout);
			holder.itemRightLayout = convertView
					.findViewById(R.id.item_service_right_layout);

			// The click listener is attached once per inflated row, but the index tags it reads
			// are rewritten on every bind, so a recycled row opens the service it currently shows.
			holder.itemLeftLayout.setOnClickListener(this);
			holder.itemRightLayout.setOnClickListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The top sign is set in both branches because a recycled row may have shown it before; it
		// appears only on the first row of the shop home list.
		if (position == 0 && mFrom == ShopPathFrom.SHOP_HOME) {
			holder.mTopSign.setVisibility(View.VISIBLE);
		} else {
			holder.mTopSign.setVisibility(View.GONE);
		}

		boolean isFromCollect = false;
		if (mFrom == ShopPathFrom.SHOP_COLLECT
				|| mFrom == ShopPathFrom.SHOP_COLLECTION) {
			isFromCollect = true;
		}

		// Row p starts at service index 2p; e.g. row 3 shows services 6 and 7.
		int position1 = position * 2;
		Service1 mService1 = list.get(position1);

		// onClick casts this tag back to Integer to find the tapped service.
		holder.itemLeftLayout.setTag(position1);
		if (isFromCollect) {
			// The delete button carries the service id as a String, which onClick passes to the
			// confirmation dialog.
			holder.mBtnDel.setTag(mService1.getId());
			holder.mBtnDel.setVisibility(View.VISIBLE);
			holder.mBtnDel.setOnClickListener(this);
		}

		String url = mService1.getImgUrl();

		// Height equals the card width while width fills the card, so each picture cell is square.
		ViewGroup.LayoutParams lp = holder.mImgPic.getLayoutParams();
		lp.height = mImageWidth;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		holder.mImgPic.setLayoutParams(lp);

		ImageLoader.getInstance().displayImage(url, holder.mImgPic, options);

		String mTitle = mService1.getTitle();
		holder.mTextTitle.setText(mTitle);

		String mContent = mService1.getPositiveCommentRate();

		// An empty rate, "--" or the literal text "null" all show the no-rating text; any other
		// value is formatted into the rating label.
		if (TextUtils.isEmpty(mContent) || "--".equals(mContent)
				|| "null".equals(mContent)) {
			holder.mTextCommentRate.setText("暂无评价");
		} else {
			mContent = String.format("好评%s", mContent);
			holder.mTextCommentRate.setText(mContent);
		}

		// The right card exists only if index 2p+1 is within the list, which fails only on the
		// last row of an odd-length list.
		int index = position1 + 1;
		if (list.size() > index) {
			holder.itemRightLayout.setVisibility(View.VISIBLE);

			Service1 mService1_1 = list.get(index);

			holder.itemRightLayout.setTag(index);
			if (isFromCollect) {
				holder.mBtnDel_1.setTag(mService1_1.getId());
				holder.mBtnDel_1.setVisibility(View.VISIBLE);
				holder.mBtnDel_1.setOnClickListener(this);
			}

			String url_1 = mService1_1.getImgUrl();
			
			ViewGroup.LayoutParams lp1 = holder.mImgPic_1.getLayoutParams();
			lp1.height = mImageWidth;
			lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
			holder.mImgPic_1.setLayoutParams(lp1);


			ImageLoader.getInstance().displayImage(url_1, holder.mImgPic_1,
					options);

			String mTitle_1 = mService1_1.getTitle();
			holder.mTextTitle_1.setText(mTitle_1);

			String mContent_1 = mService1_1.getPositiveCommentRate();
			if (TextUtils.isEmpty(mContent_1) || "--".equals(mContent_1)
					|| "null".equals(mContent_1)) {
				holder.mTextCommentRate_1.setText("暂无评价");
			} else {
				mContent_1 = String.format("好评%s", mContent_1);
				holder.mTextCommentRate_1.setText(mContent_1);
			}

		} else {
			// INVISIBLE rather than GONE keeps the empty right half's space, so the lone left card
			// keeps its half width.
			holder.itemRightLayout.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private void addTagIcons(ArrayList<String> tagsIconList,
			LinearLayout mTagIcons) {
		if (tagsIconList != null) {
			for (String url : tagsIconList) {
				MyImageView iv = new MyImageView(mContext);
				iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2), 0);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						DisplayUtil.dip2px(mContext, 16),
						DisplayUtil.dip2px(mContext, 16));

				ImageLoader.getInstance().displayImage(url, iv, options_icon);
				iv.setLayoutParams(lp);
				mTagIcons.addView(iv);
			}
		}
	}

	private int getStringWidth(String str, TextView tv) {
		Rect rect = new Rect();
		TextPaint paint = tv.getPaint();
		paint.getTextBounds(str, 0, str.length(), rect);
		int w = rect.width();
		return w;
	}

	public static class ViewHolder {
		public MyImageView mImgPic;
		public TextView mTextTitle;
		public TextView mTextCommentRate;
		public ImageButton mBtnDel;

		public MyImageView mImgPic_1;
		public TextView mTextTitle_1;
		public TextView mTextCommentRate_1;
		public ImageButton mBtnDel_1;
		public View itemLeftLayout;
		public View itemRightLayout;
		public View mTopSign;

	}

	@Override
	public void onClick(View v) {
		// Taps arriving too close together are dropped so a double tap does not open two screens
		// or two dialogs.
		if (Util.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.item_service_left_layout:
		case R.id.item_service_right_layout:
			CrashHandler
					.addTouchAction("ServiceAdapter : item_service_left_layout");
			// Both card layouts share this branch; the index tag tells them apart, and the bounds
			// check skips a tag that no longer fits the current list.
			int position = (Integer) v.getTag();
			if (position >= 0 && position < list.size()) {
				openServiceDetailsActivity(list.get(position));
			}
			break;
		case R.id.item_service_btn_delete_faverite:
		case R.id.item_service_btn_delete_faverite_1:
			CrashHandler
					.addTouchAction("ServiceAdapter : item_service_btn_delete_faverite");
			// Both delete buttons share this branch; the tag holds the service id set in getView.
			String id = (String) v.getTag();
			showDeleteFaveriteDialog(id);
			break;
		}
	}

	/**
	 * Builds a confirmation dialog whose cancel button has no action and whose confirm button
	 * first dismisses the dialog and then starts the delete request for the given id.
	 */
	private void showDeleteFaveriteDialog(final String id) {
		final MyAlertDialog mDialog = new MyAlertDialog(mContext);
		mDialog.setTitle("确认要取消关注？");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler
						.addTouchAction("ServiceAdapter : showDeleteFaveriteDialog_ok");
				mDialog.dismiss();
				deleteFaverite(id);
			}
		});
	}

	/**
	 * Sends the delete-collection request for the service id and handles the result in listener
	 * callbacks.
	 */
	private void deleteFaverite(final String serviceId) {
		ServiceManager.getInstance(mContext).loadDelCollectionServices(
				serviceId, new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						// On success, only a MyCollectionActivity host is told to drop the id and
						// refresh; with any other host, the list here is left unchanged.
						if (mContext instanceof MyCollectionActivity) {
							((MyCollectionActivity) mContext)
									.delFaveriteAndRefresh(serviceId);
						}
					}

					@Override
					public void onFail(String msg) {
						// On failure, the message from the request is shown as a toast.
						MyToast.showToast(mContext, msg);
					}
				});
	}

	private void openServiceDetailsActivity(Service1 mService1) {
		// An H5 flag of 1 opens the service's web URL in BannerWebviewActivity; any other value
		// opens the native details screen with the service id and the origin mFrom.
		if (mService1.getH5enable() == 1) {
			Intent intent = new Intent(mContext, BannerWebviewActivity.class);
			intent.putExtra("url", mService1.getH5url());
			mContext.startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, ServiceDetailsActivity.class);
			intent.putExtra("service_id", mService1.getId());
			intent.putExtra("shopFromPath", mFrom);
			mContext.startActivity(intent);
		}
	}

}
