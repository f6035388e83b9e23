/*
 * Shows a list of TextTag entries as category tags, each with a name, an icon, an optional score
 * label and an optional divider line. The isShowShopIcon flag switches between a shop style, with
 * store icons, a line and a score, and a plain style with select icons and no score. Selection
 * decides icon and colours, and for unselected tags the distance scope decides the name colour.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.TextTag;
import com.ralnolin.fengwu.R;

import java.util.ArrayList;

public class MyCategoryNameAdapter extends BaseAdapter {
	private ArrayList<TextTag> lists;
	private Context mContext;

	/**
	 * Read on every getView, so changing it affects rows bound after the change.
	 */
	private boolean isShowShopIcon = false;

	public void setShowIcon(boolean isShowShopIcon) {
		this.isShowShopIcon = isShowShopIcon;
	}

	public MyCategoryNameAdapter(Context mContext, ArrayList<TextTag> lists) {
		this.mContext = mContext;
		this.lists = lists;
	}

	/**
	 * Swaps in the new list by reference; rows already shown only change once the list view
	 * rebinds, such as after notifyDataSetChanged.
	 */
	public void setLists(ArrayList<TextTag> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists == null ? 0 : lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists == null ? null : lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused.
		View view = View.inflate(mContext, R.layout.item_category_sub_tag, null);
		TextView tv = (TextView) view.findViewById(R.id.category_sub_tag_tv);
		TextView tvScore = (TextView) view.findViewById(R.id.category_sub_tag_tv_score);
		ImageView iv_icon = (ImageView) view.findViewById(R.id.category_sub_tag_iv_icon);
		View line = view.findViewById(R.id.category_sub_tag_line);
		TextTag tt = lists.get(position);
		// Selected tags always use the text_5 name colour regardless of distance scope.
		if (tt.isSelected()) {
			if (isShowShopIcon) {
				iv_icon.setImageResource(R.drawable.img_category_store_icon_2);
				line.setBackgroundResource(R.color.style_red);
				line.setVisibility(View.VISIBLE);
				tvScore.setVisibility(View.VISIBLE);
				tvScore.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));

			} else {
				line.setVisibility(View.GONE);
				tvScore.setVisibility(View.GONE);
				iv_icon.setImageResource(R.drawable.sub_category_select_icon);
			}

			tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_5));
		} else {
			if (isShowShopIcon) {
				iv_icon.setImageResource(R.drawable.img_category_store_icon_1);
				line.setVisibility(View.VISIBLE);
				line.setBackgroundResource(R.color.view_line);
				tvScore.setVisibility(View.VISIBLE);
				tvScore.setTextColor(ContextCompat.getColor(mContext, R.color.text_score));
			} else {
				line.setVisibility(View.GONE);
				tvScore.setVisibility(View.GONE);
				iv_icon.setImageResource(R.drawable.sub_category_unselect_icon);
			}
			// Only unselected tags are greyed out when outside the distance scope.
			if(tt.isInDistanceScope()){
				tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_1));
			}else{
				tv.setTextColor(ContextCompat.getColor(mContext, R.color.text_hui));
			}
		}
		tv.setText(tt.getText());
		String serviceScore = tt.getServiceScore();
		// Empty, "null" and "0" all leave the score blank; any other value gets the 分 suffix, so
		// "4.5" shows as "4.5分".
		if (TextUtils.isEmpty(serviceScore) || "null".equals(serviceScore) || "0".equals(serviceScore)) {
			serviceScore = "";
		}else{
			serviceScore = String.format("%s分",serviceScore);
		}
		tvScore.setText(serviceScore);
		return view;
	}
}
