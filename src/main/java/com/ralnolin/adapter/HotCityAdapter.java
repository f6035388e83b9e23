/*
 * Fills a grid with one cell per city of the given list, each showing the city's name. The list is
 * held as passed and read on every call, so changes to it show after notifyDataSetChanged; a null
 * list gives an empty grid.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnolin.bean.City;
import com.ralnolin.fengwu.R;

import java.util.ArrayList;

/**
 * 热门城市网格: one cell with the city name per city. CityListAdapter reads the tapped city back
 * from the same list by position.
 */
public class HotCityAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<City> mCities;

	public HotCityAdapter(Context context, ArrayList<City> cities) {
		mContext = context;
		mCities = cities;
	}

	@Override
	public int getCount() {
		return mCities == null ? 0 : mCities.size();
	}

	@Override
	public Object getItem(int position) {
		return mCities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is inflated only when no recycled view is given; a reused one just gets the new
		// name.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.layout_item_hot_city, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.item_hot_city_name);
		tv.setText(mCities.get(position).getName());
		return convertView;
	}
}
