/*
 * Shows the signed-in user's two favourites lists, prices on the first tab and services on the
 * second, in one pull-to-refresh list. onCreate picks the opening tab from the "type" extra and
 * makes sure a user is present, then calls loadDate. loadDate fetches only the selected tab's
 * list, and the matching refresh method binds that tab's adapter and updates the empty view and
 * the tab count. The tab index, the two cached lists and the two adapters are shared by the tab
 * clicks, the refresh listener and the public delete methods, which edit the cached lists in
 * place.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.adapter.PriceFavoriteAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.ServiceAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionActivity extends MyBaseActivity {

	private View noData;
	private ImageView noDataIv;
	private TextView noDataTv;
	private RefreshListView mWallterFallView;
	private ArrayList<Service1> mServices;
	private ArrayList<Price> mPrices;
	private TextView tvTab1, tvTab2;
	private ServiceAdapter mAdapter;
	private PriceFavoriteAdapter mPriceAdapter;

	private MyProgressBarDialog mProgressBarDialog;
	/**
	 * Optional counts from the launching intent, read only on the "shop" path and only when
	 * exactly two values are given: index 0 for the first tab and index 1 for the second.
	 */
	private int[] item_count;

	// 0,Price  1,Service

	private int tabSelectedIndex;
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		type = getIntent().getStringExtra("type");
		item_count = getIntent().getIntArrayExtra("item_count");
		findViewById(R.id.my_collection_btn_back).setOnClickListener(this);

		noData = findViewById(R.id.my_collection_nodata_layout);
		noDataIv = (ImageView) findViewById(R.id.my_collection_no_data_iv);
		noDataTv = (TextView) findViewById(R.id.my_collection_no_data_tv);
		mWallterFallView = (RefreshListView) findViewById(R.id.my_collection_layout_content);
		mWallterFallView.initFooterView();

		mServices = new ArrayList<Service1>();
		mPrices = new ArrayList<Price>();
		tvTab1 = (TextView) findViewById(R.id.my_collection_btn_tab1);
		tvTab2 = (TextView) findViewById(R.id.my_collection_btn_tab2);
		tvTab1.setOnClickListener(this);
		tvTab2.setOnClickListener(this);
		tvTab1.setSelected(true);
		mWallterFallView.setOnRefreshListener(new MyOnRefreshListener());
		mWallterFallView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_collection_list_text));
		mWallterFallView.setReleaseToRefreshText(getResources().getString(
				R.string.release_to_refresh_collection_list_text));
		mWallterFallView.setRefreshingText(getResources().getString(R.string.refreshing_collection_list_text));

		mProgressBarDialog = new MyProgressBarDialog(this);

		// With "shop" the service tab opens selected and the counts come from the intent; any
		// other value, null included, opens the price tab.
		if (TextUtils.equals(type, "shop")) {
			tabSelectedIndex = 1;
			tvTab1.setSelected(false);
			tvTab2.setSelected(true);
			tvTab1.setTextColor(getResources().getColor(R.color.text_1));
			tvTab2.setTextColor(getResources().getColor(R.color.text_5));
			if (item_count != null && item_count.length == 2) {
				tvTab1.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u54c1(%d)",
						item_count[0]));
				tvTab2.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u5bb6(%d)",
						item_count[1]));
			}
		} else {
			tabSelectedIndex = 0;
			tvTab1.setSelected(true);
			tvTab2.setSelected(false);
			tvTab1.setTextColor(getResources().getColor(R.color.text_5));
			tvTab2.setTextColor(getResources().getColor(R.color.text_1));
			// Prefetches only the service count so the unselected tab's label is filled in; the
			// returned list is not stored, and a failure leaves the label unchanged.
			ServiceManager.getInstance(this).loadCollectionServices(new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray data = obj.optJSONArray("data");
					if (data != null) {
						tvTab2.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u5bb6(%d)",
								data.length()));
					}
				}

				@Override
				public void onFail(String msg) {

				}
			});
		}

		// With no user in memory, a local login is tried first. If it cannot start (false), the
		// splash is opened and this screen closes; otherwise data loads only on its success
		// callback.
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			boolean flag = UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {

				@Override
				public void onSuccess(User user) {
					loadDate();
				}

				@Override
				public void onFail(String msg) {

				}
			});
			if (!flag) {
				openSplash();
				this.finish();
			}
		} else {
			loadDate();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Shows the progress dialog, then loads the list for the current tab. Success replaces the
	 * cached list and hides the dialog through the refresh method; failure shows the message,
	 * cancels the dialog and ends the list's refresh and load states itself.
	 */
	private void loadDate() {
		mProgressBarDialog.show();
		if (tabSelectedIndex == 0) {
			ServiceManager.getInstance(MyCollectionActivity.this).loadCollectionPrices(new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray data = obj.optJSONArray("data");
					Price collectionPrice;
					ArrayList<Price> collectionPrices = new ArrayList<Price>();
					if (data != null) {
						Gson gson = new Gson();
						for (int i = 0; i < data.length(); i++) {
							// A null data array leaves the new list empty, so the price tab then
							// shows its empty view.
							collectionPrice = (Price) gson.fromJson(data.optJSONObject(i).toString(), Price.class);
							collectionPrices.add(collectionPrice);
						}
					}

					// The same list object that was passed to the adapter constructor is cleared
					// and refilled, not replaced.
					if (mPrices == null) {
						mPrices = new ArrayList<Price>();
					} else {
						mPrices.clear();
					}

					mPrices.addAll(collectionPrices);
					// Renders only if the price tab is still selected when the response arrives.
					if (tabSelectedIndex == 0) {
						refreshPricesContent();
					}
				}

				@Override
				public void onFail(String msg) {
					MyToast.showToast(MyCollectionActivity.this, msg);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}

					if (mWallterFallView != null) {
						mWallterFallView.onRefreshFinish();
						mWallterFallView.onLoadFinish(false);
					}
				}
			});
		} else {
			ServiceManager.getInstance(MyCollectionActivity.this).loadCollectionServices(new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray data = obj.optJSONArray("data");
					Service1 collectionService;
					ArrayList<Service1> collectionServices = new ArrayList<Service1>();
					if (data != null) {
						Gson gson = new Gson();
						for (int i = 0; i < data.length(); i++) {
							collectionService = (Service1) gson.fromJson(data
                                    .optJSONObject(i).toString(), Service1.class);
							collectionServices.add(collectionService);
						}
					}

					if (mServices == null) {
						mServices = new ArrayList<Service1>();
					} else {
						mServices.clear();
					}

					mServices.addAll(collectionServices);
					// Same check as the price path, for the service tab.
					if (tabSelectedIndex == 1) {
						refreshServiceContent();
					}
				}

				@Override
				public void onFail(String msg) {
					MyToast.showToast(MyCollectionActivity.this, msg);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}

					if (mWallterFallView != null) {
						mWallterFallView.onRefreshFinish();
						mWallterFallView.onLoadFinish(false);
					}
				}
			});
		}
	}

	/**
	 * Builds the service adapter on first use; after that it reattaches it only if the other tab's
	 * adapter is showing, then notifies it. Service rows get a 4dp divider and price rows none, so
	 * the divider is set on every call.
	 */
	protected void refreshServiceContent() {
		mProgressBarDialog.cancel();
		if (mAdapter == null) {
			mAdapter = new ServiceAdapter(MyCollectionActivity.this, mServices, ShopPathFrom.SHOP_COLLECT);
			mWallterFallView.setAdapter(mAdapter);
		} else {
			if (mWallterFallView.getAdapter() != mAdapter) {
				mWallterFallView.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
		}
		mWallterFallView.setDividerHeight(DisplayUtil.dip2px(this, 4.0F));
		if (mAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
			noDataTv.setText("\u671f\u5f85\u60a8\u7684\u5149\u987e~");
			noDataIv.setImageResource(R.drawable.img_no_collection1);
		}
		// The label count comes from the cached list, so after a load it replaces any count taken
		// from the intent.
		tvTab2.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u5bb6(%d)",
				mServices.size()));
		mWallterFallView.onRefreshFinish();
		mWallterFallView.onLoadFinish(false);
	}

	/**
	 * Price-tab counterpart of refreshServiceContent, with its own adapter, empty-view text and
	 * image.
	 */
	protected void refreshPricesContent() {
		mProgressBarDialog.cancel();
		if (mPriceAdapter == null) {
			mPriceAdapter = new PriceFavoriteAdapter(this, mPrices);
			mWallterFallView.setAdapter(mPriceAdapter);
		} else {
			if (mWallterFallView.getAdapter() != mPriceAdapter) {
				mWallterFallView.setAdapter(mPriceAdapter);
			}
			mPriceAdapter.notifyDataSetChanged();
		}
		mWallterFallView.setDividerHeight(0);
		if (mPriceAdapter.getCount() > 0) {
			noData.setVisibility(View.GONE);
		} else {
			noData.setVisibility(View.VISIBLE);
			noDataTv.setText("\u597d\u670d\u52a1\u671f\u5f85\u60a8\u7684\u53d1\u73b0~");
			noDataIv.setImageResource(R.drawable.img_no_collection);
		}

		tvTab1.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u54c1(%d)",
				mPrices.size()));
		mWallterFallView.onRefreshFinish();
		mWallterFallView.onLoadFinish(false);
	}

	@Override
	protected void myOnClick(View view) {
		switch (view.getId()) {
			case R.id.my_collection_btn_back:
				CrashHandler.addTouchAction("MyCollectionActivity : my_collection_btn_back");
				finish();
				break;
			case R.id.my_collection_btn_tab1:// 我关注商品
				CrashHandler.addTouchAction("MyCollectionActivity : my_collection_btn_tab1");
				// A click on the tab that is already selected does nothing. An empty cache means a
				// network load; a filled cache is only re-rendered.
				if (tabSelectedIndex == 1) {
					tabSelectedIndex = 0;
					if (mPrices == null || mPrices.size() == 0) {
						loadDate();
					} else {
						refreshPricesContent();
					}

					tvTab1.setSelected(true);
					tvTab2.setSelected(false);
					tvTab1.setTextColor(getResources().getColor(R.color.text_5));
					tvTab2.setTextColor(getResources().getColor(R.color.text_1));
				}
				break;
			case R.id.my_collection_btn_tab2:// 我关注商家
				CrashHandler.addTouchAction("MyCollectionActivity : my_collection_btn_tab2");
				if (tabSelectedIndex == 0) {
					tabSelectedIndex = 1;
					if (mServices == null || mServices.size() == 0) {
						loadDate();
					} else {
						refreshServiceContent();
					}

					tvTab1.setSelected(false);
					tvTab2.setSelected(true);
					tvTab1.setTextColor(getResources().getColor(R.color.text_1));
					tvTab2.setTextColor(getResources().getColor(R.color.text_5));
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Removes only the first service whose id matches, then refreshes the adapter, the empty view
	 * and the count. For example, with three services and the second one's id, the list drops to
	 * two and the label shows 2. An id with no match still refreshes the views with the count
	 * unchanged.
	 */
	public void delFaveriteAndRefresh(String id) {
		if (mServices != null) {
			for (int i = 0; i < mServices.size(); i++) {
				Service1 s = mServices.get(i);
				if (TextUtils.equals(s.getId(), id)) {
					mServices.remove(i);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			if (mAdapter.getCount() > 0) {
				noData.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.VISIBLE);
			}
			tvTab2.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u5bb6(%d)",
					mServices.size()));

		}

	}

	/**
	 * Same removal and refresh for the price list and the first tab's label.
	 */
	public void delPriceFaveriteAndRefresh(String id) {
		if (mPrices != null) {
			for (int i = 0; i < mPrices.size(); i++) {
				Price p = mPrices.get(i);
				if (TextUtils.equals(p.getId(), id)) {
					mPrices.remove(i);
					break;
				}
			}
			mPriceAdapter.notifyDataSetChanged();
			if (mPriceAdapter.getCount() > 0) {
				noData.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.VISIBLE);
			}
			tvTab1.setText(String.format("\u6211\u5173\u6ce8\u7684\u5546\u54c1(%d)",
					mPrices.size()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both pulling down and loading more reload the whole list for the current tab; there is no
	 * paging.
	 */
	private class MyOnRefreshListener implements RefreshListView.OnRefreshListener {
		@Override
		public void onRefresh() {
             loadDate();
		}
		
		@Override
		public void onLoadMoreData() {
			loadDate();
		}
	}

	@Override
	protected String currentActivityName() {
		return MyCollectionActivity.class.getSimpleName();
	}

}
