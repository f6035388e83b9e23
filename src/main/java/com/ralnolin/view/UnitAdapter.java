package com.ralnolin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

import java.util.ArrayList;

/**
 * Grid of plain words (price units, hot search keys). Item ids equal positions, which callers use
 * as the index into their list. The list is held, not copied, so callers change it and call
 * notifyDataSetChanged.
 */
public class UnitAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mList;

	public UnitAdapter(Context context, ArrayList<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.layout_item_unit, null);
		}
		tv = (TextView) convertView.findViewById(R.id.item_unit_text);
		tv.setText(mList.get(position));
		return convertView;
	}
}
