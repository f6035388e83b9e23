package com.ralnolin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 搜索历史列表: one row per key of the history map, in the map's own (insertion) order, which
 * SearchActivity relies on to find the tapped key. The map is held, not copied, so clearing it
 * and calling notifyDataSetChanged empties the list.
 */
public class SearchHistoryAdapter extends BaseAdapter {

	private Context mContext;
	private LinkedHashMap<String, Integer> mStrings;

	public SearchHistoryAdapter(Context context, LinkedHashMap<String, Integer> strings) {
		mContext = context;
		mStrings = strings;
	}

	/**
	 * Replaces the map; the caller calls notifyDataSetChanged.
	 */
	public void setStrings(LinkedHashMap<String, Integer> strings) {
		mStrings = strings;
	}

	@Override
	public int getCount() {
		return mStrings == null ? 0 : mStrings.size();
	}

	@Override
	public Object getItem(int position) {
		return new ArrayList<String>(mStrings.keySet()).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.layout_item_search_history, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.item_search_history_text);
		tv.setText((String) getItem(position));
		return convertView;
	}
}
