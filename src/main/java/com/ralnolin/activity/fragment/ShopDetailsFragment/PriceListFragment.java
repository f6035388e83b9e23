/*
 * Shows a shop's goods as a list, with a category filter grid, a sales-sort tab, a price-sort
 * toggle and a favorite button on each row. The host activity hands in data through setPrices and
 * setPriceCategorys. The full list stays in prices, and the adapter reads sortPrices. Every filter
 * or sort clears sortPrices, refills it from prices, optionally sorts it, then notifies the
 * adapter. onCreateView casts the host to ServiceDetailsActivity and copies prices, so the
 * fragment must sit in that activity and have its prices set before its view is first built.
 */
package com.ralnolin.activity.fragment.ShopDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ServicePriceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Promotion.TotalReduceEntity;
import com.ralnolin.bean.SubCategories;
import com.ralnolin.bean.User;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.PullPushLayout;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.ViewUtil;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 服务商家的商品界面
 *
 */
public class PriceListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Price-sort state read by mySort. NORMAL means no price sort; the sales tab sets it back to
	 * NORMAL, and each click on the price tab flips it between DESC and ASC.
	 */
	private ShortStatus shortStatus = ShortStatus.NORMAL; // 排序状态
	/**
	 * Unfiltered source list. Code here only reads it, and every filter or sort rebuilds
	 * sortPrices from it.
	 */
	private ArrayList<Price> prices;
	/**
	 * Holds the caller's categories plus the "all" entry with an empty id, which setPriceCategorys
	 * inserts at index 0.
	 */
	private ArrayList<SubCategories> categorys;// 商品分类
	/**
	 * The list both the adapter and the click handlers index into. It is refilled in place, so the
	 * adapter always sees the same instance.
	 */
	private ArrayList<Price> sortPrices;// 当前显示的商品
	private TextView tvTab2, tvTab3, tvTab4;
	private ImageView ivTab2Arrow;
	private ImageView ivTab4UpArrow, ivTab4DownArrow;
	/**
	 * Value in dp. setGridViewHeightBasedOnChildren derives each grid row's height from it: 30 * 2
	 * - 10 = 50dp.
	 */
	private final static int CATEGORY_ITEM_HEIGHT = 30;
	private MyBaseAdapter mAdapter;

	private Context mContext;
	private View rootView;
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	private View btnTab2;
	private String mServiceId;
	private boolean isPreview;
	/**
	 * Created in onCreate with pattern "####0.##", which prints at most two decimals and drops
	 * trailing zeros: 12.50 becomes "12.5" and 8.0 becomes "8".
	 */
	private DecimalFormat df;
	/**
	 * When this is 1, rows priced at or above appointmentMinBill get the appointment badge, and
	 * that badge hides the row's other price tags.
	 */
	private int supportAppointment;
	private double appointmentMinBill;
	private View categoryLayout;
	private GridView categoryGridview;
	private int linePadding;
	private RefreshListView mListView;

	public PriceListFragment() {
	}

	public PriceListFragment(ArrayList<Price> prices) {
		this.prices = prices;
	}

	/**
	 * Rebuilds sortPrices as an unsorted copy of the new list. It does not reapply the current
	 * category filter or sort, and does not reset the tab visuals. The adapter is notified only
	 * once the view exists.
	 */
	public void setPrices(ArrayList<Price> prices, String serviceId, int supportAl, double minBill) {
		this.prices = prices;
		mServiceId = serviceId;
		supportAppointment = supportAl;
		appointmentMinBill = minBill;
		if (sortPrices == null) {
			sortPrices = new ArrayList<Price>();
		} else {
			sortPrices.clear();
		}
		sortPrices.addAll(prices);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Mutates the caller's list by inserting a preselected entry with an empty id at index 0. A
	 * null or empty list is stored unchanged, and refreshCategoryView then disables the category
	 * tab. Calling this twice on the same list adds a second such entry.
	 */
	public void setPriceCategorys(ArrayList<SubCategories> categorys) {
		if (categorys != null && categorys.size() > 0) {
			SubCategories sc = new SubCategories();
			sc.setName("全部分类");
			sc.setId("");
			sc.setSelected(true);
			categorys.add(0, sc);
		}
		this.categorys = categorys;
	}

	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Uses the same placeholder while loading, for an empty URI and on failure. Caches on disk
		// only, not in memory, and rounds the corners by 3dp.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(getActivity(), 3))).build();
		df = new DecimalFormat("####0.##");
		sortPrices = new ArrayList<Price>();
		linePadding = DisplayUtil.dip2px(mContext, 15);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once and handed back on later calls. onDestroyView detaches it
		// from its old parent so it can be re-added to a new container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_listview, container, false);
			mListView = (RefreshListView) rootView.findViewById(R.id.layout_listview);
			mListView.initFooterView();

			tvTab2 = (TextView) rootView.findViewById(R.id.pl_tv_tab2);
			tvTab3 = (TextView) rootView.findViewById(R.id.pl_btn_tab_3);
			tvTab4 = (TextView) rootView.findViewById(R.id.pl_tv_tab4);
			btnTab2 = rootView.findViewById(R.id.pl_btn_tab_2);
			ivTab2Arrow = (ImageView) rootView.findViewById(R.id.pl_iv_tab2_arrow);
			ivTab4UpArrow = (ImageView) rootView.findViewById(R.id.pl_iv_tab4_up_arrow);
			ivTab4DownArrow = (ImageView) rootView.findViewById(R.id.pl_iv_tab4_down_arrow);

			tvTab3.setOnClickListener(this);
			btnTab2.setOnClickListener(this);
			rootView.findViewById(R.id.pl_btn_tab_4).setOnClickListener(this);

			categoryLayout = rootView.findViewById(R.id.layout_service_category_layout);
			categoryGridview = (GridView) rootView.findViewById(R.id.layout_service_category_gridview);
			categoryLayout.setOnClickListener(this);

			// If the host reports under 100 px, falls back to screen height minus 128dp. For a
			// 1920 px screen at density 3, that is 1920 - 384 = 1536 px.
			int height = ((ServiceDetailsActivity) mContext).getViewPagerMinHeight();
			if (height < 100) {
				height = Util.getScreenHeight(mContext) - DisplayUtil.dip2px(mContext, 88 + 40);
			}

			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			// Continuing the example, the list gets 1536 - 123 = 1413 px.
			params.height = height - DisplayUtil.dip2px(mContext, 41);
			mListView.setLayoutParams(params);

			if (sortPrices == null) {
				sortPrices = new ArrayList<Price>();
			} else {
				sortPrices.clear();
			}
			// The first display is prices in their original order, with no filter or sort.
			sortPrices.addAll(prices);

			mAdapter = new MyBaseAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setAllowRefresh(false);
			mListView.onLoadFinish(false);
			PullPushLayout parentScrollView = ((ServiceDetailsActivity) mContext).getScrollView();
			mListView.setParentScrollView(parentScrollView);

			refreshCategoryView();
		}
		return rootView;
	}

	private void refreshCategoryView() {
		// Needs more than one entry because index 0 is always the synthetic "all" entry. A shop
		// with no real categories gets a disabled, greyed tab.
		if (categorys != null && categorys.size() > 1) { // 大于一(默认有一个)才显示
			btnTab2.setEnabled(true);
			categoryGridview.setAdapter(new MyCategoryAdapter());
			setGridViewHeightBasedOnChildren(categoryGridview, categorys.size());
		} else {
			btnTab2.setEnabled(false);
			tvTab2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hint));
			ivTab2Arrow.setImageResource(R.drawable.img_category_bar_selected_arrow);
		}
	}

	/**
	 * 旋转View
	 * 
	 * @param v
	 * @param fromDegrees
	 * @param toDegrees
	 */
	protected void rotateView(View v, float fromDegrees, float toDegrees) {
		// Rotates about the view's own center over 200ms. setFillAfter keeps the final angle after
		// the animation ends.
		RotateAnimation ra = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(200);
		ra.setFillAfter(true);
		v.startAnimation(ra);
	}

	/**
	 * An empty id, which is what the "all" entry carries, copies every price. Any other id keeps
	 * only exact categoryId matches. After that the active price sort is reapplied. Sales order is
	 * not reapplied: after the sales tab, shortStatus is NORMAL, so a filtered list comes out in
	 * the order of prices.
	 */
	public void refreshPriceList(String id) {
		sortPrices.clear();
		if (TextUtils.isEmpty(id)) {
			sortPrices.addAll(prices);
		} else {
			for (int i = 0; i < prices.size(); i++) {
				Price price = prices.get(i);
				if (TextUtils.equals(price.getCategoryId(), id)) {
					sortPrices.add(price);
				}
			}
		}
		mySort(shortStatus);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public int getListViewHieght() {
		// Returns 50dp plus the height ViewUtil measures over the list's children. Before the view
		// exists, the result is just the 50dp.
		int totalHeight = DisplayUtil.dip2px(mContext, 50);
		if (null != mListView) {
			totalHeight += ViewUtil.setListViewHeightBasedOnChildren1(mListView);
		}
		return totalHeight;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only shows or hides the category panel and highlights the tab; sortPrices is left as it
		// is. Every branch scrolls to the top over 300ms so the reordered list starts at its first
		// row.
		case R.id.pl_btn_tab_2:
			if (categoryLayout.getVisibility() == View.VISIBLE) {
				categoryLayout.setVisibility(View.GONE);
			} else {
				categoryLayout.setVisibility(View.VISIBLE);
			}
			tvTab3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
			tvTab2.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_red));
			ivTab2Arrow.setImageResource(R.drawable.img_category_red_arrow_2);
			mListView.smoothScrollToPositionFromTop(0, 0, 300);
			break;
		// Resets the category to "all" and clears the price sort, then orders by sales, highest
		// first. Subtracting lhs from rhs gives 45 - 120 = -75 for lhs 120 and rhs 45, so the 120
		// item comes first.
		case R.id.pl_btn_tab_3: // 销量
			shortStatus = ShortStatus.NORMAL;
			resetCategoryViewSelected();
			resetTextViewColor();
			tvTab3.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_red));

			sortPrices.clear();
			sortPrices.addAll(prices);
			Collections.sort(sortPrices, new Comparator<Price>() {
				@Override
				public int compare(Price lhs, Price rhs) {
					return rhs.getSalesNum() - lhs.getSalesNum();
				}
			});
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mListView.smoothScrollToPositionFromTop(0, 0, 300);
			break;

		// The first click, from NORMAL or ASC, goes to DESC; the next goes to ASC. It sorts the
		// currently filtered sortPrices in place, so the chosen category is kept. DESC lights the
		// up arrow and puts the cheapest item first; ASC lights the down arrow and puts the
		// dearest item first.
		case R.id.pl_btn_tab_4: // 价格
			tvTab3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
			tvTab4.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_red));
			if (shortStatus == ShortStatus.DESC) {
				shortStatus = ShortStatus.ASC;
				ivTab4UpArrow.setImageResource(R.drawable.img_service_list_arrow_gray);
				ivTab4DownArrow.setImageResource(R.drawable.img_service_list_arrow_red);
			} else {
				shortStatus = ShortStatus.DESC;
				ivTab4UpArrow.setImageResource(R.drawable.img_service_list_arrow_red);
				ivTab4DownArrow.setImageResource(R.drawable.img_service_list_arrow_gray);
			}

			mySort(shortStatus);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mListView.smoothScrollToPositionFromTop(0, 0, 300);
			break;

		// Tap on the panel background. If a specific category is shown, tab2 carries its name and
		// the panel just closes. If tab2 reads "分类", the list returns to all prices in their
		// original order without calling mySort, even when shortStatus is not NORMAL.
		case R.id.layout_service_category_layout:
			if (!TextUtils.equals(tvTab2.getText(), "分类")) {
				categoryLayout.setVisibility(View.GONE);
			} else {
				// 点击全部分类
				resetCategoryViewSelected();
				tvTab3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
				tvTab2.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_red));
				ivTab2Arrow.setImageResource(R.drawable.img_category_red_arrow_2);

				sortPrices.clear();
				sortPrices.addAll(prices);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				mListView.smoothScrollToPositionFromTop(0, 0, 300);
			}
			break;

		// The tag is the row position, written on every bind in getView. The action is dropped
		// when the user isn't logged in.
		case R.id.service_sub_item_btn_collection:
			if (checkIsLogin()) {
				favoriteGoods((Integer) v.getTag());
			}
			break;
		}
	}

	/**
	 * 检查是否登陆了
	 * 
	 * @return true：登陆了 /false没有登陆
	 */
	public boolean checkIsLogin() {
		// With no logged-in user, this opens the login screen and returns false. The caller then
		// abandons the action, so the user must tap again after logging in.
		boolean flag = true;
		if (UserManager.getInstance(mContext).getUser() == null) { // 未登录
			mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
			flag = false;
		}

		return flag;
	}

	/**
	 * Positions past the end of the list are ignored. The callbacks capture the Price object
	 * itself rather than the position, so a reply updates the right item even if the list was
	 * reordered or refiltered meanwhile. Removing a favorite goes through ServiceManager. Adding
	 * one posts userId, serviceId and priceId straight to the favorites endpoint. The icon changes
	 * only on success; a failure shows the returned message.
	 */
	private void favoriteGoods(int position) {
		if (sortPrices == null || position >= sortPrices.size()) {
			return;
		}
		final Price price = sortPrices.get(position);
		if (price.isFavorite()) { // 已收藏--->取消收藏
			ServiceManager.getInstance(mContext).loadDelCollectionPrices(price.getId(), new MyDownloadListener() {
				public void onSuccess(JSONObject arg0) {
					price.setFavorite(false);
					mAdapter.notifyDataSetChanged();
				}

				public void onFail(String arg0) {
					MyToast.showToast(mContext, arg0);
				}
			});

		} else { // 未收藏--->收藏
			User user = UserManager.getInstance(mContext).getUser();
			RequestParams params = new RequestParams();
			params.setPost(true);
			if (user != null) {
				params.addBodyParameter("userId", user.getUserId());
			}
			params.addBodyParameter("serviceId", mServiceId);
			params.addBodyParameter("priceId", price.getId());
			DownloadTask task = new DownloadTask();
			task.mUrl = RalnolinApplication.BASE_URL + "/ralnolin/rest/favorites";
			task.mIsSimple = true;
			task.requestParams = params;
			task.mTag = "addfavoriteGoods";
			task.mId = "addfavoriteGoods";
			task.isPost = true;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {
				public void onSuccess(JSONObject object) {
					price.setFavorite(true);
					mAdapter.notifyDataSetChanged();
				}

				public void onFail(String arg0) {
					MyToast.showToast(mContext, arg0);
				}
			});
		}
	}

	/**
	 * NORMAL leaves the list untouched. The comparator first yields 1 when lhs costs more than
	 * rhs, then negates that for any status but DESC. Under DESC with prices 20 and 35, sub gives
	 * a negative value, so the result is -1 and 20 comes first; ASC reverses this.
	 * Collections.sort is stable, so equal prices keep their previous relative order.
	 */
	private void mySort(final ShortStatus mStatus) {
		if (mStatus != ShortStatus.NORMAL) {
			Collections.sort(sortPrices, new Comparator<Price>() {
				@Override
				public int compare(Price lhs, Price rhs) {
					int result = 0;
					if (ArithTool.sub(lhs.getPrice(), rhs.getPrice()) > 0) {
						result = 1;
					} else if (ArithTool.sub(lhs.getPrice(), rhs.getPrice()) < 0) {
						result = -1;
					}
					if (mStatus != ShortStatus.DESC) {
						result = -result;
					}
					return result;
				}
			});
		}
	}

	/**
	 * Leaves only the empty-id "all" entry selected, closes the panel and restores the default
	 * label. The early return for an empty or null list happens before the grid adapter is
	 * touched; refreshCategoryView installs that adapter only when categories exist.
	 */
	private void resetCategoryViewSelected() {
		if (categorys == null || categorys.size() == 0) {
			return;
		}
		for (SubCategories s : categorys) {
			s.setSelected(TextUtils.isEmpty(s.getId()));
		}
		((MyCategoryAdapter) categoryGridview.getAdapter()).notifyDataSetChanged();
		categoryLayout.setVisibility(View.GONE);
		tvTab2.setText("分类");
	}

	private void resetTextViewColor() {
		// Tab2 turns plain grey when categories exist and a fixed lighter grey when they don't.
		// All sort arrows turn grey.
		if (categorys != null && categorys.size() > 0) {
			tvTab2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
		} else {
			tvTab2.setTextColor(Color.parseColor("#DADADA"));
		}
		tvTab3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
		tvTab4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_hui));
		ivTab2Arrow.setImageResource(R.drawable.img_category_gray_arrow_2);
		ivTab4UpArrow.setImageResource(R.drawable.img_service_list_arrow_gray);
		ivTab4DownArrow.setImageResource(R.drawable.img_service_list_arrow_gray);
	}

	private enum ShortStatus {
		DESC, ASC, NORMAL;
	}

	/**
	 * 商品Adapter
	 * 
	 */
	private class MyBaseAdapter extends BaseAdapter {

		public int getCount() {
			// Both lookups read sortPrices, so any rebuild of it followed by notifyDataSetChanged
			// is enough to redraw the list.
			return sortPrices == null ? 0 : sortPrices.size();
		}

		public Object getItem(int position) {
			return sortPrices == null ? null : sortPrices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder. Anything set conditionally below is therefore
		 * set in both branches, so a recycled row never keeps a previous item's state.
		 */
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.service_details_sub_item, null);
				mHolder.ivIcon = (MyImageView) convertView.findViewById(R.id.service_sub_item_image);
				mHolder.tvName = (TextView) convertView.findViewById(R.id.service_sub_item_name);
				mHolder.tvDes = (TextView) convertView.findViewById(R.id.service_sub_item_describe);
				mHolder.tvPri = (TextView) convertView.findViewById(R.id.service_sub_item_text_price);
				mHolder.tvPriOld = (TextView) convertView.findViewById(R.id.service_sub_item_text_price_old);

				mHolder.mTextDiscount = (TextView) convertView.findViewById(R.id.service_sub_item_text_discount);
				mHolder.mTextRetrench = (TextView) convertView.findViewById(R.id.service_sub_item_text_retrench);
				mHolder.mIvCollection = (ImageView) convertView.findViewById(R.id.service_sub_item_iv_collection);
				mHolder.mBtnCollection = convertView.findViewById(R.id.service_sub_item_btn_collection);
				mHolder.mIvXYHF = (ImageView) convertView.findViewById(R.id.service_sub_item_service_iv_xyhf);
				mHolder.mTvFR = (TextView) convertView.findViewById(R.id.service_sub_item_text_first_reduce);
				mHolder.mTvTR = (TextView) convertView.findViewById(R.id.service_sub_item_text_total_reduce);
				mHolder.mTextUnit = (TextView) convertView.findViewById(R.id.item_service_text_price_unit_item);
				mHolder.mBtnCollection.setOnClickListener(PriceListFragment.this);
				mHolder.tvPriOld.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Must be rewritten on every bind: a recycled row's button would otherwise carry the
			// position of the item it showed before.
			mHolder.mBtnCollection.setTag(position);
			Price price = sortPrices.get(position);
			double discount;
			boolean visible = false;
			mHolder.tvName.setText(price.getName());
			double pri;
			// A price under 0.01 counts as "no price": the text is blanked and the unit hidden.
			// The literal string "null" as the unit shows "起" instead.
			if ((pri = price.getPrice()) < 0.01) {
				mHolder.tvPri.setText("");
				mHolder.mTextUnit.setVisibility(View.GONE);
			} else {
				mHolder.mTextUnit.setVisibility(View.VISIBLE);
				String p = df.format(pri);
				if ("null".equals(price.getPriceUnit())) {
					mHolder.tvPri.setText(p);
					mHolder.mTextUnit.setText("起");
				} else {
					mHolder.tvPri.setText(p);
					mHolder.mTextUnit.setText(price.getPriceUnit());
				}
			}
			// 判断是否支持极速预约
			if (supportAppointment == 1 && ArithTool.sub(price.getPrice(), appointmentMinBill) >= 0) {
				visible = true;
				mHolder.mIvXYHF.setVisibility(View.VISIBLE);
			} else {
				mHolder.mIvXYHF.setVisibility(View.GONE);
			}

			// Discount is expressed in tenths, price / (original / 10). For price 68 and original
			// 80, that is 68 / 8 = 8.5, shown as "8.5折". It is hidden at 10 or more, meaning no
			// reduction, or when there is no price.
			discount = ArithTool.div(price.getPrice(), price.getOriginalPrice() / 10, 1);
			if (visible || pri < 0.01 || discount >= 10) {
				mHolder.mTextDiscount.setVisibility(View.GONE);
			} else {
				mHolder.mTextDiscount.setText(String.format("%s折", df.format(discount)));
				mHolder.mTextDiscount.setVisibility(View.VISIBLE);
			}
			// Reuses discount for the saving in yuan: 80 - 68 = 12 gives "12元". A threshold of
			// 0.009 stops floating-point noise from showing a zero saving.
			discount = price.getOriginalPrice() - price.getPrice();
			if (visible || discount <= 0.009) {
				mHolder.mTextRetrench.setVisibility(View.GONE);
			} else {
				mHolder.mTextRetrench.setText(String.format("%s元", df.format(discount)));
				mHolder.mTextRetrench.setVisibility(View.VISIBLE);
			}
			if (!visible) {
				List<Promotion.TotalReduceEntity> total_reduce = price.getTotalPromotions();
				if (total_reduce != null && total_reduce.size() > 0) {
					// The list is known to be non-empty here, so getReduceEntity returns a rule
					// and not null.
					TotalReduceEntity tre = getReduceEntity(price, total_reduce);
					mHolder.mTvTR.setVisibility(View.VISIBLE);
					mHolder.mTvTR
							.setText(String.format("满%s减%s", df.format(tre.getTotal()), df.format(tre.getReduce())));
					visible = true;
				} else {
					mHolder.mTvTR.setVisibility(View.GONE);
				}
				List<Promotion.TotalReduceEntity> first_reduce = price.getFirstPromotions();
				if (first_reduce != null && first_reduce.size() > 0) {
					mHolder.mTvFR.setVisibility(View.VISIBLE);
					TotalReduceEntity tre = getReduceEntity(price, first_reduce);
					// Shows "首单满X减Y" only when the threshold exceeds both the reduction and the
					// item price. With total 100, reduce 10 and price 68, that text appears. With
					// total 50 against price 68, it falls back to "首单立减10".
					if (ArithTool.sub(tre.getTotal(), tre.getReduce()) > 0
							&& ArithTool.sub(tre.getTotal(), price.getPrice()) > 0) {
						mHolder.mTvFR.setText(String.format("首单满%s减%s", df.format(tre.getTotal()),
								df.format(tre.getReduce())));
					} else {
						mHolder.mTvFR.setText(String.format("首单立减%s", df.format(tre.getReduce())));
					}
					visible = true;
				} else {
					mHolder.mTvFR.setVisibility(View.GONE);
				}
			}

			if (price.isFavorite()) {
				mHolder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_1);
			} else {
				mHolder.mIvCollection.setImageResource(R.drawable.img_service_item_collection_0);
			}
			// The struck-through old price appears only when no badge was shown and a real saving
			// exists.
			if (!visible && price.getOriginalPrice() - price.getPrice() > 0.009) {
				mHolder.tvPriOld.setText(df.format(price.getOriginalPrice()) + "元");
				mHolder.tvPriOld.setVisibility(View.VISIBLE);
			} else {
				mHolder.tvPriOld.setVisibility(View.GONE);
			}

			String sd = price.getDescription();
			// Treats a null description and the literal "null" alike, as empty.
			if (sd == null || "null".equals(sd)) {
				sd = "";
			}
			mHolder.tvDes.setText(sd.trim());

			// 加载图片
			String url = price.getPicUrl();
			ImageLoader.getInstance().displayImage(url, mHolder.ivIcon, options);

			return convertView;
		}

		private class ViewHolder {
			MyImageView ivIcon;/*** 服务Icon */
			TextView tvName, tvDes, tvPri, tvPriOld;
			TextView mTextDiscount; // 折扣
			TextView mTextRetrench; // 立减
			TextView mTextUnit; // 价格单位
			ImageView mIvCollection; // 收藏
			View mBtnCollection; // 收藏
			ImageView mIvXYHF; // 协议行放
			TextView mTvFR; // 首单立减、减免
			TextView mTvTR; // 满减、减免

		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Reports the page name each time the fragment resumes, before the superclass call.
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获得优选的奖励结果类
	 * 
	 * @param sh
	 *            用户需要支付的费用
	 * @param total_reduce
	 *            活动列表
	 * @return TotalReduceEntity
	 */
	private TotalReduceEntity getReduceEntity(Price sh, List<TotalReduceEntity> total_reduce) {
		// Splits the rules into reachable ones (threshold at or below the price) and unreachable
		// ones. Among reachable rules it keeps the largest reduction, breaking ties with the lower
		// threshold. Among unreachable rules it keeps the lowest threshold, breaking ties with the
		// larger reduction. A reachable rule always wins. For price 68 with rules (50,5), (60,5),
		// (80,10), it returns (50,5); for price 40, it returns (80,10). It returns null only for
		// an empty list.
		TotalReduceEntity tre1 = null; // 超过总额的优惠
		TotalReduceEntity tre2 = null; // 低于总额的优惠
		for (TotalReduceEntity tr : total_reduce) {
			if (tr.getTotal() <= sh.getPrice()) {
				if (tre2 == null) {
					tre2 = tr;
				} else if (tre2.getReduce() < tr.getReduce()) {
					tre2 = tr;
				} else if (tre2.getReduce() == tr.getReduce() && tre2.getTotal() > tr.getTotal()) {
					tre2 = tr;
				}
			} else {
				if (tre1 == null) {
					tre1 = tr;
				} else if (tre1.getTotal() > tr.getTotal()) {
					tre1 = tr;
				} else if (tre1.getTotal() == tr.getTotal() && tre1.getReduce() < tr.getReduce()) {
					tre1 = tr;
				}
			}
		}
		if (tre2 != null) {
			tre1 = tre2;
		}
		return tre1;
	}

	@Override
	public String currentPageName() {
		return PriceListFragment.class.getSimpleName();
	}

	@Override
	public void onDestroyView() {
		// Detaches the cached root view so the next onCreateView can attach it to a new container.
		// The cast relies on the view still having a ViewGroup parent.
		if (rootView != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		super.onDestroyView();
	}

	public void setAllowListViewScroll(boolean allowListViewScroll) {
		// Does nothing before the view is created.
		if (mListView != null) {
			mListView.setAllowListViewScroll(allowListViewScroll);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mContext, ServicePriceDetailsActivity.class);
		// Uses id, not position. getItemId returns the data index, and the list's wrapping adapter
		// maps it past any header rows.
		intent.putExtra("id", sortPrices.get((int) id).getId());
		intent.putExtra("isPreview", isPreview);
		startActivity(intent);
	}

	/**
	 * Rows are count / 3, rounded up, at 50dp each. Seven entries (six plus "all") give 3 rows, so
	 * 150dp. This fixes the grid's height so it shows every entry without scrolling.
	 */
	private void setGridViewHeightBasedOnChildren(GridView gv, int count) {
		int totalHeight = 0;
		int column = 3;
		int rowNum;
		int itemHeight = DisplayUtil.dip2px(mContext, CATEGORY_ITEM_HEIGHT * 2 - 10);
		if (count % column > 0) {
			rowNum = count / column + 1;
		} else {
			rowNum = count / column;
		}
		totalHeight = itemHeight * rowNum;
		ViewGroup.LayoutParams params = gv.getLayoutParams();
		params.height = totalHeight;
		gv.setLayoutParams(params);
	}

	private class MyCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categorys == null ? 0 : categorys.size();
		}

		@Override
		public Object getItem(int position) {
			return categorys == null ? null : categorys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh cell on every call instead of recycling, so each cell gets its own
			// click listener bound to its position tag.
			View view = View.inflate(mContext, R.layout.item_price_list_category, null);
			SubCategories sc = categorys.get(position);
			TextView tv = (TextView) view.findViewById(R.id.price_list_category_tv_name);
			ImageView iv = (ImageView) view.findViewById(R.id.price_list_category_iv_point);
			LinearLayout bottomLine = (LinearLayout) view.findViewById(R.id.price_list_category_bottom_line);
			tv.setText(sc.getName());
			if (sc.isSelected()) {
				tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				iv.setVisibility(View.VISIBLE);
			} else {
				tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				iv.setVisibility(View.GONE);
			}
			// The first column gets left padding and the third column right padding; the middle
			// column's bottom line spans full width.
			if (position % 3 == 0) {
				bottomLine.setPadding(linePadding, 0, 0, 0);
			} else if (position % 3 == 2) {
				bottomLine.setPadding(0, 0, linePadding, 0);
			}
			view.setTag(Integer.valueOf(position));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears every selection and marks only the tapped entry, then filters. An
					// empty id restores the default tab label; any other id shows the category's
					// name. The panel closes afterwards.
					int index = (Integer) v.getTag();
					for (SubCategories sc : categorys) {
						sc.setSelected(false);
					}
					SubCategories sc = categorys.get(index);
					sc.setSelected(true);
					refreshPriceList(sc.getId());
					if (TextUtils.isEmpty(sc.getId())) {
						tvTab2.setText("分类");
					} else {
						tvTab2.setText(sc.getName());
					}
					notifyDataSetChanged();
					categoryLayout.setVisibility(View.GONE);
				}
			});
			return view;
		}

	}

}
