package com.ralnolin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one per fragment of the list, in list order. The list is held, not
 * copied: callers that add a fragment call notifyDataSetChanged.
 */
public class FragmentServiceListAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragmentList;

	public FragmentServiceListAdapter(FragmentManager fm, List<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
