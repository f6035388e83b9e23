/*
 * Binds a sectioned City list to a CityPinnedHeaderListView, using a MySectionIndexer to decide
 * which rows start a section and what the floating header shows. Row 0 is the location row with a
 * refresh button. A city whose name is null is shown as a four-column grid of hot cities through
 * HotCityAdapter, and any other city is a plain name row. As the scroll listener it asks the list
 * to reposition its header on every scroll, and as the pinned-header adapter it reports the header
 * state and title. Choices from the grid or from name rows go to MyCityListActivity.goBack.
 */
package com.ralnolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.MyCityListActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.City;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CityPinnedHeaderListView;
import com.ralnolin.view.MySectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter implements
		CityPinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private List<City> mList;

	private LayoutInflater mInflater;

	private MySectionIndexer mIndexer;

	/**
	 * getPinnedHeaderState compares against this to hide the header at one position; every call
	 * that gets past that check resets it to -1.
	 */
	private int mLocationPosition = -1;

	public static class ViewHolder {
		public TextView group_title;
		public TextView city_name;
		public ImageView iv_refresh;
		public GridView gridView;
		public View nameLayout;
	}

	private Context mContext;
	/**
	 * The last hot-city list and grid adapter built in getView; both are replaced each time a
	 * hot-city row is bound.
	 */
	private ArrayList<City> hotKeys;
	private HotCityAdapter hotAdapter;

	public CityListAdapter(List<City> list, MySectionIndexer indexer,
			Context context) {
		this.mList = list;
		this.mIndexer = indexer;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.city_popup_item_view, null);
			cache = new ViewHolder();
			cache.group_title = (TextView) convertView
					.findViewById(R.id.city_popup_item_title);
			cache.city_name = (TextView) convertView
					.findViewById(R.id.city_popup_item_name);
			cache.iv_refresh = (ImageView) convertView
					.findViewById(R.id.city_popup_item_img_refresh);
			cache.gridView = (GridView) convertView
					.findViewById(R.id.city_popup_item_gridview);
			cache.nameLayout = convertView.findViewById(R.id.city_popup_item_name_layout);
			
			cache.group_title.setEnabled(false);
			
			cache.nameLayout.setOnClickListener(this);
			
			// Refresh spins the icon once and restarts location only when the context is a
			// MyCityListActivity.
			cache.iv_refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashHandler.addTouchAction("CityListAdapter : iv_refresh");
					showAnim(v);
					if (mContext instanceof MyCityListActivity) {
						((MyCityListActivity) mContext).startLocation();
					}
				}
			});

			convertView.setTag(cache);
		} else {
			cache = (ViewHolder) convertView.getTag();
		}

		final City city = mList.get(position);

		// A row shows a section title only when it is the first row of its section. Positions 0
		// and 1 get the fixed location and hot labels; other rows get their sort key.
		int section = mIndexer.getSectionForPosition(position);
		if (mIndexer.getPositionForSection(section) == position) {
			cache.group_title.setVisibility(View.VISIBLE);
			cache.group_title.setTag(Integer.valueOf(-1));
			switch (position) {
			case 0:
				cache.group_title.setText("定位");
				break;
			case 1:
				cache.group_title.setText("热门");
				break;
			default:
				cache.group_title.setText(city.getSortKey());
				break;
			}
		} else {
			cache.group_title.setVisibility(View.GONE);
		}
		// onClick reads this position tag back.
		cache.nameLayout.setTag(position);
		if (position == 0) {
			cache.nameLayout.setVisibility(View.VISIBLE);
			cache.gridView.setVisibility(View.GONE);
			cache.iv_refresh.setVisibility(View.VISIBLE);
			cache.city_name.setText(city.getName());
		} else if (city.getName() == null) {
			cache.nameLayout.setVisibility(View.GONE);
			cache.iv_refresh.setVisibility(View.GONE);
			
			hotKeys = city.getHotCity();
			hotAdapter = new HotCityAdapter(mContext, hotKeys);
			cache.gridView.setVisibility(View.VISIBLE);
			cache.gridView.setAdapter(hotAdapter);
			cache.gridView.setOnItemClickListener(this);
			setGridViewHeightBasedOnChildren(cache.gridView, 4);
		} else {
			cache.nameLayout.setVisibility(View.VISIBLE);
			cache.iv_refresh.setVisibility(View.GONE);
			cache.gridView.setVisibility(View.GONE);
			cache.city_name.setText(city.getName());
		}
		return convertView;
	}

	/**
	 * Sets the grid's height to fit all its rows. The row count is the item count divided by the
	 * column count, rounded up. Each row's height comes from measuring the item view built for
	 * that row index, and 4dp is added per row. E.g. 9 cities in 4 columns make 3 rows, so items 0
	 * to 2 are measured and 12dp is added. A missing adapter leaves the height unchanged, and a
	 * column count of zero or less is treated as one.
	 */
	public void setGridViewHeightBasedOnChildren(AbsListView gridView, int cow) {
		// 获取listview的adapter
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// 固定列宽，有多少列
		int col = cow;
		if (col <= 0) {
			col = 1;
		}
		int totalHeight = 0;
		// listAdapter.getCount()是子项的总数，最后得到总行数
		int dip2px = DisplayUtil.dip2px(mContext, 4);

		int length = listAdapter.getCount() % col > 0 ? listAdapter
				.getCount() / col + 1 : listAdapter.getCount() / col;
		for (int i = 0; i < length; i++) {
			View listItem = listAdapter.getView(i, null, gridView);
			// measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight + dip2px * length;
		gridView.setLayoutParams(params);
	}

	/**
	 * One full turn about the view's centre over one second; the view returns to its starting
	 * angle afterwards.
	 */
	private void showAnim(View v) {
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		ra.setFillAfter(false);
		v.startAnimation(ra);

	}

	@Override
	public int getPinnedHeaderState(int position) {

		// Negative positions hide the header. The last row of a section, the row just before the
		// next section's first position, gets the pushed-up state. A -1 from getPositionForSection
		// for the section after this one means there is no next section, so the header simply
		// shows.
		int realPosition = position;
		if (realPosition < 0
				|| (mLocationPosition != -1 && mLocationPosition == realPosition)) {
			return 0; // 不显示
		}

		mLocationPosition = -1;
		int section = mIndexer.getSectionForPosition(realPosition);
		int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
			return 2; // 被下一个分组顶上去
		}

		return 1; // 显示
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {

		// Sets the header text to the indexer's section title for the position; the alpha argument
		// is not used.
		int realPosition = position;
		int section = mIndexer.getSectionForPosition(realPosition);
		String title = (String) mIndexer.getSections()[section];
		((TextView) header.findViewById(R.id.city_popup_item_title))
				.setText(title);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// On every scroll the list is asked to reposition its pinned header for the first visible
		// item.
		if (view instanceof CityPinnedHeaderListView) {
			((CityPinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid taps look up the hot-city list of the row at index 1, the row labelled as hot, and
		// hand the chosen city to goBack; the context must be a MyCityListActivity here.
		CrashHandler.addTouchAction("CityListAdapter : onItemClick");
		City city = mList.get(1);
		ArrayList<City> hotCity = city.getHotCity();
		((MyCityListActivity)mContext).goBack(hotCity.get(position));
	}
	@Override
	public void onClick(View v) {
		// Name-row taps return the city at the tagged position, but only when that city has a sort
		// key.
		CrashHandler.addTouchAction("CityListAdapter : onClick");
		int position = (Integer) v.getTag();
		if (mList.get(position).getSortKey() != null) {
			((MyCityListActivity)mContext).goBack(mList.get(position));
		}
	}

}
