/*
 * Loads services page by page from ServiceManager and shows them through an adapter that wraps
 * this fragment's own list. The state string chooses the list, the adapter and the ServiceManager
 * call used. Each loadData call gets a sequence number, asks for the page that starts at the
 * current list size and, when the reply is still the latest, replaces the list (on refresh) or
 * appends to it, then calls refreshView. If refreshData is called before the view exists, a flag
 * is set and onCreateView runs the load.
 */
package com.ralnolin.activity.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.adapter.MoreServiceAdapter;
import com.ralnolin.adapter.MoreServiceH5Adapter;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ServiceH5;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多服务: one page of MoreServiceActivity, the services in two columns in the order of its
 * state ("recommend", "new", "sale"; "lifePlus" lists the H5 services instead). Pages of 20 are
 * loaded from the start by refreshData and further on when the list is scrolled to its end.
 */
public class MoreServiceFragment extends BaseFragment {

	private static final String STATE_LIFE_PLUS = "lifePlus";
	/** ServiceManager 每页的数量 */
	private static final int PAGE_SIZE = 20;

	private String state;

	private View rootView;
	private GridView mGridView;
	private View mNoDataView;
	private TextView mTvFooter;
	private MyProgressBarDialog mProgressDialog;

	private ArrayList<Service1> services = new ArrayList<Service1>();
	private ArrayList<ServiceH5> h5Services = new ArrayList<ServiceH5>();
	private BaseAdapter mAdapter;

	/**
	 * Set while a request is out. It stops the scroll listener from asking for the same page twice
	 * and keeps the empty view hidden meanwhile.
	 */
	private boolean isLoading;
	/**
	 * Set false by any successful reply shorter than PAGE_SIZE. Only a later full page sets it
	 * true again.
	 */
	private boolean hasMore = true;
	/** refreshData was called before the fragment was attached */
	private boolean isRefreshPending;
	/** Number of the latest request; replies to earlier ones are dropped */
	private int loadSeq;

	public MoreServiceFragment() {
	}

	public MoreServiceFragment(String state) {
		this.state = state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system recreates fragments through the empty constructor, so the state is kept here.
		if (savedInstanceState != null) {
			state = savedInstanceState.getString("state");
		}
		mProgressDialog = new MyProgressBarDialog(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("state", state);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_more_service, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.more_service_gridview);
		mNoDataView = rootView.findViewById(R.id.more_service_nodata);
		mTvFooter = (TextView) rootView.findViewById(R.id.more_service_tv_footer);

		// The adapter holds the same list object that loadData fills, so a change to the list plus
		// refreshView is all that is needed to update the grid.
		if (isH5()) {
			mAdapter = new MoreServiceH5Adapter(getActivity(), h5Services);
		} else {
			mAdapter = new MoreServiceAdapter(getActivity(), services);
		}
		mGridView.setAdapter(mAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is asked for once the last item is on screen.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& hasMore && !isLoading) {
					// Example: 20 items with 8 visible from item 12 gives 12 + 8 >= 20, so the
					// page starting at offset 20 is requested.
					loadData(false);
				}
			}
		});

		// A refresh asked for before the view existed runs now. Otherwise the new view shows
		// whatever the lists already hold, for example after the view has been recreated.
		if (isRefreshPending) {
			isRefreshPending = false;
			loadData(true);
		} else {
			refreshView();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
	}

	private boolean isH5() {
		return TextUtils.equals(STATE_LIFE_PLUS, state);
	}

	/**
	 * 重新加载第一页
	 */
	public void refreshData() {
		// Before onCreateView there is no view to update, so the refresh waits for
		// isRefreshPending.
		if (getActivity() == null || rootView == null) {
			isRefreshPending = true;
			return;
		}
		loadData(true);
	}

	private void loadData(final boolean isRefresh) {
		// Each call takes a new number. A reply whose number is no longer the latest is dropped,
		// so a refresh started while a page is loading wins, and the late page is not appended to
		// the new list.
		final int seq = ++loadSeq;
		isLoading = true;
		// A refresh starts at offset 0. A next page starts at the number of items already held,
		// for example 40 after two full pages.
		final int start = isRefresh ? 0 : (isH5() ? h5Services.size() : services.size());
		if (isRefresh) {
			// Only a refresh shows the dialog; loading further pages while scrolling happens
			// without it.
			mProgressDialog.show();
		}
		MyDownloadListener listener = new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				if (seq != loadSeq) {
					return;
				}
				isLoading = false;
				// isLoading is cleared before this check, so a reply that arrives after the
				// fragment has left its activity still frees the loader.
				if (getActivity() == null) {
					return;
				}
				mProgressDialog.cancel();
				JSONArray data = obj.optJSONArray("data");
				int count = data == null ? 0 : data.length();
				Gson gson = new Gson();
				if (isH5()) {
					// A refresh replaces the list rather than appending to it, so the first page
					// is not added twice.
					if (isRefresh) {
						h5Services.clear();
					}
					for (int i = 0; i < count; i++) {
						h5Services.add(gson.fromJson(data.optJSONObject(i).toString(), ServiceH5.class));
					}
				} else {
					if (isRefresh) {
						services.clear();
					}
					for (int i = 0; i < count; i++) {
						services.add(gson.fromJson(data.optJSONObject(i).toString(), Service1.class));
					}
				}
				// A short page is the last one.
				hasMore = count >= PAGE_SIZE;
				// A null or missing "data" array counts as an empty page, which also ends paging.
				refreshView();
			}

			@Override
			public void onFail(String msg) {
				if (seq != loadSeq) {
					return;
				}
				isLoading = false;
				if (getActivity() == null) {
					return;
				}
				mProgressDialog.cancel();
				MyToast.showToast(getActivity(), msg);
				refreshView();
			}
		};
		if (isH5()) {
			ServiceManager.getInstance(getActivity()).loadHomeH5Services(start, listener);
		} else {
			ServiceManager.getInstance(getActivity()).loadHomeServices(start, state, listener);
		}
	}

	private void refreshView() {
		if (rootView == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();
		int size = isH5() ? h5Services.size() : services.size();
		// The empty view shows only when nothing is held and no request is out.
		mNoDataView.setVisibility(size == 0 && !isLoading ? View.VISIBLE : View.GONE);
		// The end-of-list footer shows only when there are items and the last page has come back.
		mTvFooter.setVisibility(size > 0 && !hasMore ? View.VISIBLE : View.GONE);
	}

	@Override
	public String currentPageName() {
		return MoreServiceFragment.class.getSimpleName();
	}
}
