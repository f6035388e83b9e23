/*
 * Shows the user's favorited Price items two to a row: row n pairs list entries 2n and 2n+1, so
 * getCount halves the list size rounded up, and getView always fills the left cell but fills the
 * right cell only when a second entry exists. This one adapter is the click listener for both
 * cells and both delete buttons of every row. The cells carry their list index as a tag and the
 * delete buttons carry the item id. Tapping a cell opens the details activity for that item. A
 * delete button builds a confirmation dialog whose OK button asks ServiceManager to remove the
 * favorite; on success the hosting MyCollectionActivity drops the item and refreshes.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.MyCollectionActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Price;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 功能：我的收藏之服务列表
 */
public class PriceFavoriteAdapter extends BaseAdapter implements
		OnClickListener {
	private ArrayList<Price> list;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions options, options_icon;
	private DecimalFormat df;
	private int mImageWidth, maxWidth;

	public PriceFavoriteAdapter(Context context, ArrayList<Price> list) {
		mContext = context;
		this.list = list;
		// Each picture is a square of half the screen width minus 6dp. For example, a 1080px
		// screen at density 3 gives 540 - 18 = 522px.
		mImageWidth = Util.getScreenWidth(mContext) / 2
				- DisplayUtil.dip2px(mContext, 6f);
		maxWidth = mImageWidth - DisplayUtil.dip2px(mContext, 30f);
		mLayoutInflater = LayoutInflater.from(context);
		// Used for both item pictures: the default picture shows while loading, for an empty url
		// and on failure, and the bitmap is scaled exactly to the square view.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default)
				.showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.build();
		// No placeholders here; addTagIcons uses these options for its small tag icons.
		options_icon = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		df = Util.getDecimalFormat();
	}

	@Override
	public Price getItem(int position) {
		// Takes a flat list index, not a row position; a row's left entry is at position * 2.
		return list == null ? null : list.get(position);
	}

	@Override
	public int getCount() {
		// two items per row
		if (list == null) {
			return 0;
		} else {
			int size = list.size();
			// Rounds up so that a trailing odd item still gets a row: 5 items give 2 + 1 = 3 rows,
			// 4 items give 2 rows, and an empty list gives 0.
			return size % 2 == 0 ? size / 2 : size / 2 + 1;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation, view lookups and listener wiring happen only for a new row view. A recycled
		// view reuses its holder, and the tags below are rewritten on every bind, so the listeners
		// always resolve the current items.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.layout_item_price_favorite, null);
			holder.mTextName = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_name);
			holder.mTextPrice = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_price);
			holder.mTextPriceUnit = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_price_unit);
			holder.mTextOriginalPrice = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_original_price);
			holder.mBtnDel = (ImageButton) convertView
					.findViewById(R.id.item_price_favorite_btn_delete);
			holder.mImgPic = (MyImageView) convertView
					.findViewById(R.id.item_price_favorite_pic);
			holder.mTextName_1 = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_name_1);
			holder.mTextPrice_1 = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_price_1);
			holder.mTextPriceUnit_1 = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_price_unit_1);
			holder.mTextOriginalPrice_1 = (TextView) convertView
					.findViewById(R.id.item_price_favorite_text_original_price_1);
			holder.mBtnDel_1 = (ImageButton) convertView
					.findViewById(R.id.item_price_favorite_btn_delete_1);
			holder.mImgPic_1 = (MyImageView) convertView
					.findViewById(R.id.item_price_favorite_pic_1);
			holder.itemLeftLayout = convertView
					.findViewById(R.id.item_price_favorite_left_layout);
			holder.itemRightLayout = convertView
					.findViewById(R.id.item_price_favorite_right_layout);

			holder.itemLeftLayout.setOnClickListener(this);
			holder.itemRightLayout.setOnClickListener(this);
			holder.mBtnDel.setOnClickListener(this);
			holder.mBtnDel_1.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Always in range because getCount rounds up. For example, with 5 items the last row
		// (position 2) reads index 4. The index is stored as the tag so that onClick can find the
		// item.
		Price leftPrice = list.get(position * 2);
		holder.itemLeftLayout.setTag(position * 2);
		String mTitle = leftPrice.getName();
		holder.mTextName.setText(mTitle);
		// Prices below 0.01 are treated as zero and shown with the free label and no unit.
		if (leftPrice.getPrice() < 0.01) {
			holder.mTextPrice.setText("免费");
			holder.mTextPriceUnit.setText("");
		} else {
			String format = df.format(leftPrice.getPrice());
			holder.mTextPrice.setText(format);
			holder.mTextPriceUnit.setText(leftPrice.getPriceUnit());
		}
		// The struck-through original price appears only when it exceeds the current price by more
		// than 0.009, so rounding noise is ignored. For example, 100 against 80 shows it, while 80
		// against 80 clears the text of a recycled view.
		if (leftPrice.getOriginalPrice() - leftPrice.getPrice() > 0.009) {
			holder.mTextOriginalPrice.setText(Util.priceFormat(
					leftPrice.getOriginalPrice(), 0, leftPrice.getPriceUnit()));
		} else {
			holder.mTextOriginalPrice.setText("");
		}
		// setFlags replaces every paint flag, so the flags are set again on each bind, keeping the
		// strike-through and anti-aliasing.
		holder.mTextOriginalPrice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// The id is stored as a String tag; onClick casts it back to pass it to the delete dialog.
		holder.mBtnDel.setTag(leftPrice.getId());
		String url = leftPrice.getPicUrl();
		// Forces the picture into the mImageWidth square computed in the constructor.
		LayoutParams layoutParams = holder.mImgPic.getLayoutParams();
		layoutParams.height = mImageWidth;
		layoutParams.width = mImageWidth;
		holder.mImgPic.setLayoutParams(layoutParams);
		ImageLoader.getInstance().displayImage(url, holder.mImgPic, options);

		// On the last row of an odd-length list this index equals the size. For example, with 5
		// items row 2 gives index 5, so the right cell is hidden. INVISIBLE is used so the cell
		// still keeps its half of the row.
		int indexRight = position * 2 + 1;
		if (list.size() > indexRight) {
			holder.itemRightLayout.setVisibility(View.VISIBLE);
			Price rightPrice = list.get(indexRight);
			holder.itemRightLayout.setTag(indexRight);// 列表右侧数据
			holder.mTextName_1.setText(rightPrice.getName());
			if (rightPrice.getPrice() < 0.01) {
				holder.mTextPrice_1.setText("免费");
				holder.mTextPriceUnit_1.setText("");
			} else {
				String format = df.format(rightPrice.getPrice());
				holder.mTextPrice_1.setText(format);
				holder.mTextPriceUnit_1.setText(rightPrice.getPriceUnit());
			}
			if (rightPrice.getOriginalPrice() - rightPrice.getPrice() > 0.009) {
				holder.mTextOriginalPrice_1.setText(Util.priceFormat(
						rightPrice.getOriginalPrice(), 0, rightPrice.getPriceUnit()));
			} else {
				holder.mTextOriginalPrice_1.setText("");
			}
			holder.mTextOriginalPrice_1.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.mBtnDel_1.setTag(rightPrice.getId());
			String urlRight = rightPrice.getPicUrl();

			LayoutParams lpParams = holder.mImgPic_1.getLayoutParams();
			lpParams.height = mImageWidth;
			lpParams.width = mImageWidth;
			holder.mImgPic_1.setLayoutParams(lpParams);
			ImageLoader.getInstance().displayImage(urlRight,
					holder.mImgPic_1, options);
		} else {
			holder.itemRightLayout.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Fields ending in _1 belong to the right cell; the others belong to the left cell.
	 */
	public static class ViewHolder {
		public TextView mTextName, mTextOriginalPrice, mTextPrice,
				mTextPriceUnit, mTextName_1, mTextOriginalPrice_1,
				mTextPrice_1, mTextPriceUnit_1;
		public ImageButton mBtnDel, mBtnDel_1;
		public MyImageView mImgPic, mImgPic_1;
		public View itemLeftLayout, itemRightLayout;
	}

	/**
	 * Appends one 16dp square icon per url, with 2dp right padding, to the given layout. A null
	 * list adds nothing, and existing children are kept.
	 */
	private void addTagIcons(ArrayList<String> tagIcons, LinearLayout mTagIcons) {
		if (tagIcons != null) {
			for (String url : tagIcons) {
				MyImageView iv = new MyImageView(mContext);
				iv.setPadding(0, 0, DisplayUtil.dip2px(mContext, 2f), 0);
				LayoutParams params = new LayoutParams(
						DisplayUtil.dip2px(mContext, 16),
						DisplayUtil.dip2px(mContext, 16));
				ImageLoader.getInstance().displayImage(url, iv, options_icon);
				iv.setLayoutParams(params);
				mTagIcons.addView(iv);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// 防止2次点击
		if (Util.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.item_price_favorite_left_layout:
		case R.id.item_price_favorite_right_layout:
			CrashHandler
					.addTouchAction("PriceFavoriteAdapter : item_price_favorite_left_layout");
			// The tag is the list index set in getView. The bounds check skips the click if the
			// list has shrunk since that row was bound.
			int index = (Integer) v.getTag();
			if (index >= 0 && index < list.size()) {
				Price p = list.get(index);
				openServiceDetailsActivity(p);
			}
			break;

		case R.id.item_price_favorite_btn_shade:
		case R.id.item_price_favorite_btn_shade_1:
			CrashHandler
					.addTouchAction("PriceFavoriteAdapter : item_price_favorite_btn_shade");
			int _index = (Integer) v.getTag();
			if (_index >= 0 && _index < list.size()) {
				Price p = list.get(_index);
				openServiceDetailsActivity(p);
			}
			break;

		// The delete buttons carry the item id rather than an index.
		case R.id.item_price_favorite_btn_delete:
		case R.id.item_price_favorite_btn_delete_1:
			final String id = (String) v.getTag();
			showDeleteFaveriteDialog(id);
			break;

		}

	}

	/**
	 * The negative button has no listener. The positive button dismisses the dialog before
	 * starting the network delete.
	 */
	private void showDeleteFaveriteDialog(final String id) {
		final MyAlertDialog mDialog = new MyAlertDialog(mContext);
		mDialog.setTitle("确认要取消关注？");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashHandler
						.addTouchAction("PriceFavoriteAdapter : MyAlertDialog_ok");
				mDialog.dismiss();
				deleteFaverite(id);
			}
		});
	}

	/**
	 * 我的关注，取消关注
	 */
	private void deleteFaverite(final String priceId) {
		// The list is changed only after the server confirms the removal, and only when the
		// context is a MyCollectionActivity. On failure the server's message is shown as a toast,
		// and the list stays as it is.
		ServiceManager.getInstance(mContext).loadDelCollectionPrices(priceId,
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						if (mContext instanceof MyCollectionActivity) {
							((MyCollectionActivity) mContext)
									.delPriceFaveriteAndRefresh(priceId);
						}
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(mContext, msg);
					}
				});
	}

	/**
	 * The details screen receives only the item id, under the "id" extra.
	 */
	private void openServiceDetailsActivity(Price p) {
		Intent intent = new Intent();
		intent.setClass(mContext, ServicePriceDetailsActivity.class);
		intent.putExtra("id", p.getId());
		mContext.startActivity(intent);
	}
}
