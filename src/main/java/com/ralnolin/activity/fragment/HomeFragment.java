/*
 * Builds and refreshes an Android home screen: a fragment that shows an auto-scrolling banner
 * pager, a paged category grid, up to four promotion tiles and a list of service groups, and sends
 * taps to other activities. The header data loads as a chain: loadBannerList ends in
 * refreshListHeaderViews(1), which requests categories; their result reaches
 * refreshListHeaderViews(2), which requests promotions; that result ends in
 * refreshListHeaderViews(3). The service list loads on its own path through reloadSerContent. Each
 * source is saved to DB on success and read back on failure or at view creation, so the screen
 * fills from cache before the network answers. The root view is inflated once and kept across view
 * recreation, and refreshCommunityInfo reloads everything only when the selected city's name
 * changes.
 */
package com.ralnolin.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.activity.BannerWebviewActivity;
import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.CategoryDetailsActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.MoreServiceActivity;
import com.ralnolin.activity.MsgListActivity;
import com.ralnolin.activity.MyCityListActivity;
import com.ralnolin.activity.MyUriParseUtil;
import com.ralnolin.activity.RegistActivity;
import com.ralnolin.activity.SearchActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.adapter.HomeAdapter;
import com.ralnolin.adapter.HomeCategoryAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Banner;
import com.ralnolin.bean.Category;
import com.ralnolin.bean.City;
import com.ralnolin.bean.HomePromotion;
import com.ralnolin.bean.HomeServiceItem;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.User;
import com.ralnolin.control.category.CategoryManager;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.AutoScrollViewPager;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.pullableview.PullToRefreshLayout;
import com.ralnolin.view.pullableview.PullToRefreshLayout.OnRefreshListener;
import com.ralnolin.view.pullableview.PullableScrollView;
import com.ralnolin.view.pullableview.PullableScrollView.OnScrollSlideListener;
import com.easemob.util.NetUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the title buttons, the join button, the retry button and
 * btnHongbao, all handled in onClick.
 */
public class HomeFragment extends BaseFragment implements OnClickListener {

	public static final int PAGE_COUNT = 20;

	/**
	 * Number of categories on one page of the category pager; also the count at or above which the
	 * pager is sized for two rows of tiles.
	 */
	private static final int CATEGORY_COUNT = 8;

	/**
	 * Taken from getActivity() in onCreate and used afterwards for resources, toasts, dialogs and
	 * DB access, so later calls assume the fragment was attached when it was created.
	 */
	private Context mContext;

	private AutoScrollViewPager mBannerViewPager;
	private AutoScrollViewPager mCategoryViewPager;
	private CirclePageIndicator indicator;
	private CirclePageIndicator cateIndicator;

	private ImageView btn_msg;
	private View btnSearch;

	private LinearLayout btnSelectCity;
	private TextView tv_cityName;

	private TextView tvMsgNum;

	private LinearLayout promotionLayout;
	private ListView serviceGridView;

	private DisplayImageOptions bannerOptions;
	private DisplayImageOptions promotionOptions;

	/**
	 * Created on the first successful service load and reused afterwards; because it wraps the
	 * same services list, later loads only need notifyDataSetChanged.
	 */
	private HomeAdapter serviceAdapter;

	/**
	 * Backs serviceAdapter; loads clear and refill this same instance instead of replacing it, so
	 * the adapter sees the new content.
	 */
	private ArrayList<HomeServiceItem> services;

	/**
	 * Backs the banner pager and is refilled in place by each loader; whenever a load leaves it
	 * empty, one placeholder banner with an empty image URL is added so the pager still shows the
	 * default image.
	 */
	private ArrayList<Banner> banners;

	/**
	 * Flat list of categories that MyCategoryPagerAdapter cuts into pages of CATEGORY_COUNT.
	 */
	private ArrayList<Category> categorys;

	/**
	 * Holds at most four promotions; its size picks which promotion layout setPromotionsView
	 * builds.
	 */
	private ArrayList<HomePromotion> mHomePromotions1;

	/**
	 * Becomes true once banner, category or promotion data is parsed from the network or from a
	 * non-empty cache; nothing in this class sets it back to false, so after that the no-network
	 * panel stays hidden on promotion failures.
	 */
	private boolean isHasData;

	private ServiceManager mServiceInstance;
	private MyProgressBarDialog mProgressDialog;

	private PullableScrollView homeScrollView;

	private PullToRefreshLayout homeRefreshLayout;

	/**
	 * Inflated once in onCreateView and returned again on later calls, which keeps the loaded
	 * content across view recreation.
	 */
	private View rootView;
	private View bannerView;
	private View layoutCategoryBar;
	private int displayWidth;
	private int bannerViewHeight;

	private View bottomView;

	private View joinLayout;

	private View noNetworkView;
	private TextView connErrorText;

	/**
	 * Holds the city name the content was last loaded for; refreshCommunityInfo compares the
	 * current city against it and reloads only on a difference. Starts null.
	 */
	private String currCommunityId;

	private View statusbarLayout;

	/**
	 * Passed to startAutoScroll in both places that set up the banner pager.
	 */
	private static final int AUTO_LOOP_TIME = 5000;

	private ImageButton btnHongbao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		displayWidth = Util.getScreenWidth(mContext);
		mServiceInstance = ServiceManager.getInstance(mContext);
		mProgressDialog = new MyProgressBarDialog(mContext);

		// Integer division runs before the multiply, so the height keeps a 25:14 width-to-height
		// ratio rounded down; on a 1080 px wide screen, 1080 / 25 = 43 and 43 * 14 = 602 px.
		bannerViewHeight = displayWidth / 25 * 14;

		// The empty-URI drawable is what the placeholder banner (image URL "") shows; loading and
		// failed images use the other default drawable.
		bannerOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_banner_default_bg_1)
				.showImageForEmptyUri(R.drawable.img_banner_default_bg)
				.showImageOnFail(R.drawable.img_banner_default_bg_1)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// Promotion images get memory and disk caching but no placeholder drawables.
		promotionOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated tree is built once; onDestroyView removes it from its old parent so
		// returning it here again does not attach a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home, null);

			tv_cityName = (TextView) rootView
					.findViewById(R.id.home_select_city_text);
			btn_msg = (ImageView) rootView.findViewById(R.id.home_title_btn_msg);
			btnSearch = rootView.findViewById(R.id.home_title_btn_search);

			statusbarLayout = rootView.findViewById(R.id.home_mystatusbar_bg);
			// The status bar strip is shown from KitKat on, but before Marshmallow only when the
			// application reports dark status bar text.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
					&& (RalnolinApplication.isStatusbarTxtDark() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				statusbarLayout.setVisibility(View.VISIBLE);
				int statusBarHeight = RalnolinApplication.getStatusHeight();
				// Falls back to measuring the status bar when the application has no stored
				// height; if both give 0 the strip keeps its layout height.
				if (statusBarHeight == 0) {
					statusBarHeight = Util.getStatusBarHeight(getActivity());
				}
				if (statusBarHeight != 0) {
					statusbarLayout.getLayoutParams().height = statusBarHeight;
				}
			}

			btnSelectCity = (LinearLayout) rootView
					.findViewById(R.id.home_btn_select_city);
			tvMsgNum = (TextView) rootView.findViewById(R.id.home_title_text_unread_msg);

			homeRefreshLayout = (PullToRefreshLayout) rootView
					.findViewById(R.id.home_refresh_layout);
			homeScrollView = (PullableScrollView) rootView
					.findViewById(R.id.pullable_center_view);

			homeRefreshLayout.setPullToRefreshText(getResources().getString(
					R.string.pull_to_refresh_text));
			homeRefreshLayout.setReleaseToRefreshText(getResources().getString(
					R.string.release_to_refresh_text));
			homeRefreshLayout.setRefreshingText(getResources().getString(
					R.string.refreshing_text));

			// Load-more is switched off, so the pull layout is used only for pull-down refresh.
			homeRefreshLayout.setCanLoadMoer(false);
			homeRefreshLayout.setOnRefreshListener(new MyListRefreshListener());
			bottomView = rootView.findViewById(R.id.home_bottom_view);

			promotionLayout = (LinearLayout) rootView
					.findViewById(R.id.home_promotion_view);

			joinLayout = rootView.findViewById(R.id.home_join_layout);
			rootView.findViewById(R.id.home_btn_join).setOnClickListener(this);

			serviceGridView = (ListView) rootView
					.findViewById(R.id.home_service_listview);

			noNetworkView = rootView
					.findViewById(R.id.home_layout_connection_error_bg);
			connErrorText = (TextView) rootView
					.findViewById(R.id.home_text_connection_error);
			rootView.findViewById(R.id.home_btn_refresh).setOnClickListener(this);

			btnSelectCity.setOnClickListener(this);
			btn_msg.setOnClickListener(this);
			btnSearch.setOnClickListener(this);

			btnHongbao = (ImageButton) rootView.findViewById(R.id.home_btn_hongbao);
			btnHongbao.setOnClickListener(this);

			/**
			 * 初始化banner
			 */
			initBannerView();
			/**
			 * 初始化分类
			 */
			initCategoryView();

			// Sets up the scroll listener that slides btnHongbao aside while the page scrolls.
			setScrollView();

			// Fills banners, categories and promotions from the DB cache first so the screen has
			// content before any network reply; this must follow initCategoryView because
			// loadDefaultCategory may call refreshHomeCategoryBar, which needs the category views.
			loadDefaultBannerList();
			loadDefaultCategory();
			loadDefaultPromotionsData();

			// Cached promotions are capped at four, so a non-empty list passes a size from 1 to 4
			// and picks the matching layout; an empty list goes to setPromotionsView(0), whose
			// default branch hides the promotion area.
			if (mHomePromotions1.size() == 0) {
				setPromotionsView(0);
			} else {
				promotionLayout.setVisibility(View.VISIBLE);
				promotionLayout.removeAllViews();
				if (mHomePromotions1.size() > 0) {
					setPromotionsView(mHomePromotions1.size());
				}
			}
		}
		return rootView;
	}

	/**
	 * Slides btnHongbao partly out while the scroll view moves and back when it stops, and only
	 * acts while the button is visible.
	 */
	private void setScrollView() {

		homeScrollView.setOnScrollListener(new OnScrollSlideListener() {

			// Keeps one scroll gesture from restarting the hide animation on every slide event;
			// onStop clears it so the next gesture hides the button again.
			boolean isSlide = false;

			@Override
			public void onStop() {
				isSlide = false;
				if (btnHongbao.getVisibility() == View.VISIBLE) {
					// Runs on each stop event while the button is visible, sliding it back to its
					// resting place.
					showHongbaoBtn();
				}
			}

			@Override
			public void onSlide() {
				if (btnHongbao.getVisibility() == View.VISIBLE && !isSlide) {
					isSlide = true;
					hideHongbaoBtn();
				}
			}
		});
	}

	private void hideHongbaoBtn() {
		// Moves the button to the right by 80% of its own width over 200 ms; setFillAfter keeps it
		// at the end position, which is why the btnHongbao click clears the animation before
		// hiding the button.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.8f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		anim.setFillAfter(true);
		anim.setDuration(200);
		btnHongbao.startAnimation(anim);
	}

	private void showHongbaoBtn() {
		// The reverse of hideHongbaoBtn: starts 80% of the width to the right and returns to the
		// original place over 200 ms.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		anim.setFillAfter(true);
		anim.setDuration(200);
		btnHongbao.startAnimation(anim);
	}

	/**
	 * 初始化banner
	 */
	private void initBannerView() {
		bannerView = rootView.findViewById(R.id.home_banner_view);
		mBannerViewPager = (AutoScrollViewPager) rootView
				.findViewById(R.id.home_banner_viewpager);
		LayoutParams lp = mBannerViewPager.getLayoutParams();
		lp.height = bannerViewHeight;
		mBannerViewPager.setLayoutParams(lp);
		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

		// This runs before loadDefaultBannerList, so banners may still be null here;
		// MyPagerAdapter counts null as zero pages, and setBannerViewVisibility later installs a
		// fresh adapter over the loaded list.
		mBannerViewPager.setAdapter(new MyPagerAdapter(banners, true));

		indicator.setViewPager(mBannerViewPager);
		indicator.setSnap(true);

		mBannerViewPager.setScrollFactgor(5);
		// Keeps up to four pages on each side of the current one alive in the ViewPager.
		mBannerViewPager.setOffscreenPageLimit(4);
		mBannerViewPager.startAutoScroll(AUTO_LOOP_TIME);
	}

	/**
	 * 初始化分类
	 */
	private void initCategoryView() {
		layoutCategoryBar = rootView.findViewById(R.id.home_category_view);
		mCategoryViewPager = (AutoScrollViewPager) rootView
				.findViewById(R.id.home_category_viewpager);
		cateIndicator = (CirclePageIndicator) rootView.findViewById(R.id.home_category_indicator);
	}

	/**
	 * One step of the header load chain: type 1 follows the banner load and requests categories,
	 * type 2 follows the category load and requests promotions, type 3 follows the promotion load
	 * and closes the progress dialog. Returns early when the fragment is detached, which also
	 * stops the chain from going further.
	 */
	private void refreshListHeaderViews(int type) {
		if (getActivity() == null) {
			return;
		}
		switch (type) {
		case 1:
			// An empty banner result still gets one placeholder page, so the banner area shows the
			// default image rather than nothing.
			if (banners.size() == 0) {
				Banner banner = new Banner();
				banner.setImgUrl("");
				banners.add(banner);
			}
			setBannerViewVisibility(true);
			loadCategoryList1();
			break;
		case 2:
			refreshHomeCategoryBar();
			loadHomePromotions();
			break;
		case 3:
			// Unlike onCreateView, an empty result here keeps the promotion area visible:
			// setPromotionsView(200) adds no view, so the area is only cleared.
			if (mHomePromotions1.size() == 0) {
				promotionLayout.setVisibility(View.VISIBLE);
				promotionLayout.removeAllViews();
				setPromotionsView(200);
			} else {
				promotionLayout.setVisibility(View.VISIBLE);
				promotionLayout.removeAllViews();
				if (mHomePromotions1.size() > 0) {
					setPromotionsView(mHomePromotions1.size());
				}
			}
			mProgressDialog.cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * A new adapter is set on each call instead of notifying the old one, since banners is
	 * refilled in place; the page indicator is bound and shown only when there is more than one
	 * banner, and hidden otherwise.
	 */
	private void setBannerViewVisibility(boolean isVisibility) {
		if (bannerView != null) {
			if (isVisibility) {
				bannerView.setVisibility(View.VISIBLE);
				if (mBannerViewPager != null) {
					mBannerViewPager.setAdapter(new MyPagerAdapter(banners,
							true));
					mBannerViewPager.setScrollFactgor(5);
					mBannerViewPager.setOffscreenPageLimit(4);
					mBannerViewPager.startAutoScroll(AUTO_LOOP_TIME);
					if (indicator != null) {
						if (banners.size() > 1) {
							indicator.setViewPager(mBannerViewPager);
							indicator.setSnap(true);
							indicator
									.setPageColor(ContextCompat.getColor(mContext,
											R.color.home_cate_point_page));
							indicator
									.setFillColor(ContextCompat.getColor(mContext,
											R.color.home_cate_point_fill_1));
							indicator.setVisibility(View.VISIBLE);
						} else {
							indicator.setVisibility(View.GONE);
						}
					}
				}
			} else {
				bannerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * type is the number of promotions to lay out and must not exceed mHomePromotions1.size(),
	 * since case n reads indices 0 to n-1. Case 200 adds nothing and leaves visibility unchanged,
	 * and any other value outside 1 to 4, 0 included, hides promotionLayout. Callers clear
	 * promotionLayout first, because the chosen view is appended to it.
	 */
	private void setPromotionsView(int type) {
		View mPromotionView = null;
		switch (type) {
		case 1:
			mPromotionView = View.inflate(mContext,
					R.layout.header_home_promotion_1, null);
			LinearLayout layout_1 = (LinearLayout) mPromotionView
					.findViewById(R.id.promotion_layout_1);
			ImageView iv_1_1 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_1_1);
			TextView tv_title_1_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_1_1);
			TextView tv_desc_1_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_1_1);
			// The single tile's height is the screen width divided by 6.53; on a 1080 px screen,
			// 1080 / 6.53 gives 165 px after the cast.
			int height = (int) (displayWidth / 6.53);
			LayoutParams layoutParams_1 = layout_1.getLayoutParams();
			layoutParams_1.height = height;
			layout_1.setLayoutParams(layoutParams_1);
			// The image is a square 10 dp smaller than the tile; at density 3, 165 - 30 = 135 px
			// on each side.
			int iv_wh = height - DisplayUtil.dip2px(getActivity(), 10);
			LayoutParams iv_1_1_lp = iv_1_1.getLayoutParams();
			iv_1_1_lp.width = iv_wh;
			iv_1_1_lp.height = iv_wh;
			iv_1_1.setLayoutParams(iv_1_1_lp);
			HomePromotion homePromotion = mHomePromotions1.get(0);
			// Each tile opens its promotion's URL through MyPromotionOnClickListener with
			// "index_event" as the referer.
			layout_1.setOnClickListener(new MyPromotionOnClickListener(homePromotion
					.getUrl(), "index_event"));
			ImageLoader.getInstance().displayImage(homePromotion.getImg(),
					iv_1_1, promotionOptions);
			tv_title_1_1.setText(homePromotion.getTitle());
			tv_desc_1_1.setText(homePromotion.getSubject());
			break;
		case 2:
			mPromotionView = View.inflate(mContext,
					R.layout.header_home_promotion_2, null);
			LinearLayout layout_2 = (LinearLayout) mPromotionView
					.findViewById(R.id.promotion_layout_2);
			ImageView iv_2_1 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_2_1);
			TextView tv_title_2_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_2_1);
			TextView tv_desc_2_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_2_1);
			ImageView iv_2_2 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_2_2);
			TextView tv_title_2_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_2_2);
			TextView tv_desc_2_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_2_2);
			View btn_2_1 = mPromotionView
					.findViewById(R.id.promotion_layout_2_1);
			View btn_2_2 = mPromotionView
					.findViewById(R.id.promotion_layout_2_2);
			// Two tiles share the width left after 35 dp; at density 3 on a 1080 px screen, (1080
			// - 105) / 2 = 487 px, which becomes the row height.
			int height_2 = (displayWidth - DisplayUtil.dip2px(mContext, 35)) / 2;
			LayoutParams layoutParams_2 = layout_2.getLayoutParams();
			layoutParams_2.height = height_2;
			layout_2.setLayoutParams(layoutParams_2);

			HomePromotion homePromotion_2_1 = mHomePromotions1.get(0);
			ImageLoader.getInstance().displayImage(homePromotion_2_1.getImg(),
					iv_2_1, promotionOptions);
			tv_title_2_1.setText(homePromotion_2_1.getTitle());
			tv_desc_2_1.setText(homePromotion_2_1.getSubject());

			HomePromotion homePromotion_2_2 = mHomePromotions1.get(1);
			ImageLoader.getInstance().displayImage(homePromotion_2_2.getImg(),
					iv_2_2, promotionOptions);
			tv_title_2_2.setText(homePromotion_2_2.getTitle());
			tv_desc_2_2.setText(homePromotion_2_2.getSubject());

			btn_2_1.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_2_1.getUrl(), "index_event"));
			btn_2_2.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_2_2.getUrl(), "index_event"));
			break;
		case 3:
			mPromotionView = View.inflate(mContext,
					R.layout.header_home_promotion_3, null);

			LinearLayout layout_3 = (LinearLayout) mPromotionView
					.findViewById(R.id.promotion_layout_3);
			ImageView iv_3_1 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_3_1);
			TextView tv_title_3_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_3_1);
			TextView tv_desc_3_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_3_1);
			ImageView iv_3_2 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_3_2);
			TextView tv_title_3_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_3_2);
			TextView tv_desc_3_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_3_2);
			ImageView iv_3_3 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_3_3);
			TextView tv_title_3_3 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_3_3);
			TextView tv_desc_3_3 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_3_3);
			View btn_3_1 = mPromotionView
					.findViewById(R.id.promotion_layout_3_1);
			View btn_3_2 = mPromotionView
					.findViewById(R.id.promotion_layout_3_2);
			View btn_3_3 = mPromotionView
					.findViewById(R.id.promotion_layout_3_3);

			// The three-tile row is the width divided by 2.25 high: 1080 / 2.25 = 480 px on a 1080
			// px screen.
			int layoutHeight = (int) (displayWidth / 2.25);
			LayoutParams layoutParams_3 = layout_3.getLayoutParams();
			layoutParams_3.height = layoutHeight;
			layout_3.setLayoutParams(layoutParams_3);

			// Only the first image is resized, to a square 55 dp smaller than the row; at density
			// 3, 480 - 165 = 315 px. The other two images keep their layout sizes.
			int ivHw = layoutHeight - DisplayUtil.dip2px(mContext, 55);
			LayoutParams lp_iv_1 = iv_3_1.getLayoutParams();
			lp_iv_1.height = ivHw;
			lp_iv_1.width = ivHw;
			iv_3_1.setLayoutParams(lp_iv_1);

			HomePromotion homePromotion_3_1 = mHomePromotions1.get(0);
			ImageLoader.getInstance().displayImage(homePromotion_3_1.getImg(),
					iv_3_1, promotionOptions);
			tv_title_3_1.setText(homePromotion_3_1.getTitle());
			tv_desc_3_1.setText(homePromotion_3_1.getSubject());

			HomePromotion homePromotion_3_2 = mHomePromotions1.get(1);
			ImageLoader.getInstance().displayImage(homePromotion_3_2.getImg(),
					iv_3_2, promotionOptions);
			tv_title_3_2.setText(homePromotion_3_2.getTitle());
			tv_desc_3_2.setText(homePromotion_3_2.getSubject());

			HomePromotion homePromotion_3_3 = mHomePromotions1.get(2);
			ImageLoader.getInstance().displayImage(homePromotion_3_3.getImg(),
					iv_3_3, promotionOptions);
			tv_title_3_3.setText(homePromotion_3_3.getTitle());
			tv_desc_3_3.setText(homePromotion_3_3.getSubject());

			btn_3_1.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_3_1.getUrl(), "index_event"));
			btn_3_2.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_3_2.getUrl(), "index_event"));
			btn_3_3.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_3_3.getUrl(), "index_event"));
			break;
		case 4:
			mPromotionView = View.inflate(mContext,
					R.layout.header_home_promotion_4, null);
			LinearLayout layout_4 = (LinearLayout) mPromotionView
					.findViewById(R.id.promotion_layout_4);
			ImageView iv_4_1 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_4_1);
			TextView tv_title_4_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_4_1);
			TextView tv_desc_4_1 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_4_1);
			ImageView iv_4_2 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_4_2);
			TextView tv_title_4_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_4_2);
			TextView tv_desc_4_2 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_4_2);
			ImageView iv_4_3 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_4_3);
			TextView tv_title_4_3 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_4_3);
			TextView tv_desc_4_3 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_4_3);
			ImageView iv_4_4 = (ImageView) mPromotionView
					.findViewById(R.id.promotion_iv_4_4);
			TextView tv_title_4_4 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_title_4_4);
			TextView tv_desc_4_4 = (TextView) mPromotionView
					.findViewById(R.id.promotion_tv_desc_4_4);
			View btn_4_1 = mPromotionView
					.findViewById(R.id.promotion_layout_4_1);
			View btn_4_2 = mPromotionView
					.findViewById(R.id.promotion_layout_4_2);
			View btn_4_3 = mPromotionView
					.findViewById(R.id.promotion_layout_4_3);
			View btn_4_4 = mPromotionView
					.findViewById(R.id.promotion_layout_4_4);

			LayoutParams layoutParams_4 = layout_4.getLayoutParams();
			// Same row height as the three-tile layout; no image is resized in this case.
			layoutParams_4.height = (int) (displayWidth / 2.25);
			layout_4.setLayoutParams(layoutParams_4);

			HomePromotion homePromotion_4_1 = mHomePromotions1.get(0);
			ImageLoader.getInstance().displayImage(homePromotion_4_1.getImg(),
					iv_4_1, promotionOptions);
			tv_title_4_1.setText(homePromotion_4_1.getTitle());
			tv_desc_4_1.setText(homePromotion_4_1.getSubject());

			HomePromotion homePromotion_4_2 = mHomePromotions1.get(1);
			ImageLoader.getInstance().displayImage(homePromotion_4_2.getImg(),
					iv_4_2, promotionOptions);
			tv_title_4_2.setText(homePromotion_4_2.getTitle());
			tv_desc_4_2.setText(homePromotion_4_2.getSubject());

			HomePromotion homePromotion_4_3 = mHomePromotions1.get(2);
			ImageLoader.getInstance().displayImage(homePromotion_4_3.getImg(),
					iv_4_3, promotionOptions);
			tv_title_4_3.setText(homePromotion_4_3.getTitle());
			tv_desc_4_3.setText(homePromotion_4_3.getSubject());

			HomePromotion homePromotion_4_4 = mHomePromotions1.get(3);
			ImageLoader.getInstance().displayImage(homePromotion_4_4.getImg(),
					iv_4_4, promotionOptions);
			tv_title_4_4.setText(homePromotion_4_4.getTitle());
			tv_desc_4_4.setText(homePromotion_4_4.getSubject());

			btn_4_1.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_4_1.getUrl(), "index_event"));
			btn_4_2.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_4_2.getUrl(), "index_event"));
			btn_4_3.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_4_3.getUrl(), "index_event"));
			btn_4_4.setOnClickListener(new MyPromotionOnClickListener(
					homePromotion_4_4.getUrl(), "index_event"));
			break;
		// Used by refreshListHeaderViews(3) for an empty list: no view is inflated and visibility
		// is left as the caller set it.
		case 200:
			break;
		default:
			promotionLayout.setVisibility(View.GONE);
			break;
		}
		// Only the four counted cases produce a view; the others leave promotionLayout without a
		// new child.
		if (mPromotionView != null) {
			promotionLayout.addView(mPromotionView);
		}
	}

	/**
	 * Delegates to the service list loader; header content is loaded separately through
	 * loadBannerList.
	 */
	private void reloadContent(boolean isRefresh) {
		reloadSerContent(isRefresh);
	}

	/**
	 * 重新加载服务列表
	 * 
	 * @param isRefresh
	 */
	private void reloadSerContent(final boolean isRefresh) {
		if (services == null) {
			services = new ArrayList<HomeServiceItem>();
		}

		// true means a pull-down or forced reload from the network; false means load-more, which
		// fetches nothing.
		if (isRefresh) {
			bottomView.setVisibility(View.GONE);
			// Requests page 0 only; the callbacks below replace the whole list rather than
			// appending pages.
			mServiceInstance.loadHomeServiceItem(0, new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray jsonArray = obj.optJSONArray("data");
					if (jsonArray != null && jsonArray.length() > 0) {
						Gson gson = new Gson();
						ArrayList<HomeServiceItem> items = new ArrayList<HomeServiceItem>();
						for (int i = 0; i < jsonArray.length(); i++) {
							HomeServiceItem fromJson = gson.fromJson(jsonArray
									.optJSONObject(i).toString(),
									HomeServiceItem.class);
							// Groups with a null or empty item list are dropped, so they never
							// reach the adapter.
							if (fromJson.getItems() == null
									|| fromJson.getItems().size() == 0) {
								continue;
							}
							items.add(fromJson);
						}

						// isRefresh is always true inside this branch, so each success replaces
						// the list. If every entry was dropped, the list is left empty and the
						// join layout shows.
						if (isRefresh) {
							services.clear();
						}
						services.addAll(items);
						if (services == null || services.size() == 0) {
							joinLayout.setVisibility(View.VISIBLE);
							if (serviceAdapter != null) {
								serviceAdapter.notifyDataSetChanged();
							}
							homeRefreshLayout.refreshFinish(0);
						} else {
							joinLayout.setVisibility(View.GONE);
							refreshServiceContent(isRefresh);
						}
						if (isRefresh) {
							// The raw array is cached, groups dropped above included, so the
							// fallback in onFail filters them again when reading it back.
							DB.saveHomeServices(mContext, jsonArray.toString());
						}
					} else {
						// A missing or empty data array shows the join layout but leaves services
						// and the list as they were.
						joinLayout.setVisibility(View.VISIBLE);
						homeRefreshLayout.refreshFinish(0);
					}
					// Closes the progress dialog whatever branch was taken above.
					mProgressDialog.cancel();
				}

				@Override
				public void onFail(String msg) {
					// Shows the error and then tries to rebuild the list from the last cached
					// response.
					MyToast.showToast(mContext, msg);
					if (isRefresh) {
						String data = DB.getHomeServices(mContext);
						try {
							// An empty cache string makes the JSONArray constructor throw
							// JSONException, caught below; services is cleared only after the
							// cache parses, so a bad cache keeps the current list.
							JSONArray arr = new JSONArray(data);
							if (arr != null && arr.length() > 0) {
								Gson gson = new Gson();
								services.clear();
								for (int i = 0; i < arr.length(); i++) {

									HomeServiceItem fromJson = gson.fromJson(arr.optJSONObject(i).toString(), HomeServiceItem.class);
									if (fromJson.getItems() == null || fromJson.getItems().size() == 0) {
										continue;
									}
									services.add(fromJson);
								}
								refreshServiceContent(isRefresh);
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 0 成功，1 失败
						homeRefreshLayout.refreshFinish(1);
					} else {
						homeRefreshLayout
								.loadmoreFinish(1);
					}
					mProgressDialog.cancel();
				}
			});
		} else {
			// Load-more does not fetch anything; it just shows the bottom view and reports success
			// at once.
			bottomView.setVisibility(View.VISIBLE);
			homeRefreshLayout.loadmoreFinish(0);
		}
	}

	/**
	 * Binds services to the list, sizes the list to its rows, shows it and reports the result to
	 * the pull layout; any exception is printed and ignored.
	 */
	private void refreshServiceContent(boolean isRefresh) {

		try {

			bottomView.setVisibility(View.VISIBLE);
			if (serviceAdapter == null) {
				serviceAdapter = new HomeAdapter(mContext, services);
				serviceGridView.setAdapter(serviceAdapter);
			} else {
				serviceAdapter.notifyDataSetChanged();
			}

			// Must follow the adapter update, since the height is measured from the adapter's
			// current rows.
			setListViewHeightBasedOnChildren(mContext, serviceGridView);

			setServiceViewVisibility(true);
			if (isRefresh) {
				homeRefreshLayout.refreshFinish(0);
			} else {
				homeRefreshLayout.loadmoreFinish(0);
				// Posted rather than run directly, so the 68 dp scroll happens after this pass has
				// set the new list height.
				new Handler().post(new Runnable() {
					public void run() {
						homeScrollView.scrollBy(0, DisplayUtil.dip2px(mContext, 68));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the list's height to the sum of its rows' measured heights, so the list shows every row
	 * and does not need to scroll on its own. Each row is built fresh through getView with no
	 * recycled view and measured with unspecified size (measure(0, 0)). Does nothing when no
	 * adapter is set.
	 */
	public void setListViewHeightBasedOnChildren(Context context, ListView listView) {

		ListAdapter gridAdapter = listView.getAdapter();

		if (gridAdapter != null) {

			// 列数
			int columns = 1;
			int rows;

			// 根据列数计算行数
			if (gridAdapter.getCount() % columns > 0) {
				rows = gridAdapter.getCount() / columns + 1;
			} else {
				rows = gridAdapter.getCount() / columns;
			}

			int totalHeight = 0;

			for (int i = 0; i < rows; i++) {

				View listItem = gridAdapter.getView(i, null, listView);

				listItem.measure(0, 0);

				totalHeight += listItem.getMeasuredHeight();

			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight;
			listView.setLayoutParams(params);
		}
	}

	/**
	 * 设置服务标签的排列
	 * 
	 * @param b
	 */
	private void setServiceViewVisibility(boolean b) {
		// Hiding also clears services, so a hidden list keeps no stale items.
		if (b) {
			serviceGridView.setVisibility(View.VISIBLE);
		} else {
			if (services != null) {
				services.clear();
			}
			serviceGridView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Reloads the screen for the city stored in RalnolinApplication only when its name differs
	 * from currCommunityId; called from onResume after a delay and when the city picker returns.
	 * It shows the progress dialog, which refreshListHeaderViews(3) or a failure callback cancels
	 * later, scrolls back to the top, and starts both the header chain and the service reload.
	 */
	public void refreshCommunityInfo() {
		City mCity = RalnolinApplication.getCity();
		if (!TextUtils.equals(currCommunityId, mCity.getName())) {
			refreshCityName(mCity);
			mProgressDialog.show();
			// Stored before the loads start, so another call for the same city while they run does
			// nothing.
			currCommunityId = new String(mCity.getName());
			UserManager.getInstance(getActivity()).loadGeneralConfig();
			// Posted so the scroll to the top runs after the current work on the main thread.
			new Handler().post(new Runnable() {
				public void run() {
					homeScrollView.scrollTo(0, 0);
				}
			});
			loadBannerList();
			reloadContent(true);
		}
	}

	public void refreshCityName(City mCity) {
		if (tv_cityName != null) {
			tv_cityName.setText(mCity.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());

		// Waits 800 ms after resume before checking the city; each resume schedules one check,
		// which does nothing if the city is unchanged.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshCommunityInfo();
			}
		}, 800);

		User user = UserManager.getInstance(getActivity()).getUser();
		// The unread count is read from the host only for a logged-in user, and the cast requires
		// that host to be MainActivity.
		int msg = user == null ? 0 : ((MainActivity) getActivity())
				.getUnreadMsgCount();
		showUnreadMsg(msg);

		// The registration dialog opens by itself only for a guest, and only when DB reports a
		// first run.
		if (user == null) {
			if (DB.checkIsFirstRun(mContext)) {
				showNewRegistHB();
			}
		}
	}

	/**
	 * btnHongbao is shown only to guests and hidden once a user is logged in.
	 */
	public void refreshHongbaoStatus() {
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null) {
			btnHongbao.setVisibility(View.VISIBLE);
		} else {
			btnHongbao.setVisibility(View.GONE);
		}
	}

	/**
	 * Cuts categories into pages of CATEGORY_COUNT, each page a grid with its own
	 * HomeCategoryAdapter; maxCount is handed on to that adapter unchanged.
	 */
	private class MyCategoryPagerAdapter extends PagerAdapter {

		private ArrayList<Category> mList;
		private int maxCount;

		public MyCategoryPagerAdapter(ArrayList<Category> mLists,
				int maxCount) {
			mList = mLists;
			this.maxCount = maxCount;
		}

		@Override
		public int getCount() {
			if (mList == null) {
				return 0;
			}
			int size = mList.size();
			// Page count is the size divided by eight, rounded up: 17 categories give 2 full pages
			// plus 1 for the remainder, 3 in all; 16 give exactly 2.
			return size % CATEGORY_COUNT > 0 ? size / CATEGORY_COUNT + 1 : size
					/ CATEGORY_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = View.inflate(mContext,
					R.layout.layout_home_category_gridview, null);

			GridView categoryGridView = (GridView) view
					.findViewById(R.id.home_category_gridview);

			// Takes the slice starting at position * 8 and stopping at eight items or the end of
			// the list; with 17 categories, page 2 holds index 16 only.
			int index = position * CATEGORY_COUNT;

			ArrayList<Category> cs = new ArrayList<Category>();
			for (int i = index; i < mList.size() && i < index
					+ CATEGORY_COUNT; i++) {
				cs.add(mList.get(i));
			}
			HomeCategoryAdapter homeCategoryAdapter = new HomeCategoryAdapter(
					mContext, cs, maxCount);
			categoryGridView.setAdapter(homeCategoryAdapter);
			categoryGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (Util.isFastDoubleClick()) {
						return;
					}
					// Passes the item id from HomeCategoryAdapter, which openCategoryServicePage
					// uses as the index within the current page.
					openCategoryServicePage((int) id);
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 刷新首页的分类栏
	 */
	private void refreshHomeCategoryBar() {
		// Rebuilds the category pager from categorys, hiding the whole bar when the list is empty
		// and sizing the pager for one or two rows of tiles.
		if (layoutCategoryBar == null || categorys == null) {
			return;
		}
		if (categorys.size() > 0) {
			layoutCategoryBar.setVisibility(View.VISIBLE);
			if (mCategoryViewPager == null) {
				return;
			}
			/**
			 * 设置控件高度
			 */
			int height = 0;
			int maxCount = CATEGORY_COUNT;
			if (categorys.size() >= CATEGORY_COUNT) {
				// Two rows when there is at least a full page of categories: on a 1080 px screen
				// at density 3, 1080 / 75 = 14, 14 * 26 = 364, minus 30 gives 334 px per row, so
				// 668 px in all.
				height = (displayWidth / 75 * 26 - DisplayUtil.dip2px(mContext, 10)) * 2;
			} else {
				height = (displayWidth / 75 * 26 - DisplayUtil.dip2px(mContext, 10));
			}
			LayoutParams params = mCategoryViewPager.getLayoutParams();
			params.height = height;
			mCategoryViewPager.setLayoutParams(params);

			// A fresh adapter replaces the old one and the pager goes back to the first page.
			mCategoryViewPager.setAdapter(new MyCategoryPagerAdapter(categorys,
					maxCount));
			mCategoryViewPager.setCurrentItem(0);
			if (indicator != null) {
				int count = 0;
				int size = categorys.size();
				// Same rounded-up page count as the adapter's getCount; the indicator is bound
				// only when there is more than one page.
				count = size % CATEGORY_COUNT > 0 ? size / CATEGORY_COUNT + 1
						: size / CATEGORY_COUNT;
				if (count > 1) {
					cateIndicator.setViewPager(mCategoryViewPager);
					cateIndicator.setSnap(true);
					cateIndicator.setCentered(true);
					cateIndicator.setPageColor(ContextCompat.getColor(mContext,
							R.color.home_cate_point_page));
					cateIndicator.setFillColor(ContextCompat.getColor(
							mContext, R.color.home_cate_point_fill));
					cateIndicator.setVisibility(View.VISIBLE);
				} else {
					cateIndicator.setVisibility(View.GONE);
				}
			}
		} else {
			layoutCategoryBar.setVisibility(View.GONE);
		}
	}

	/**
	 * position is the index within the currently shown page; listIndex adds the page offset to get
	 * the index into categorys.
	 */
	private void openCategoryServicePage(int position) {
		if (categorys.size() > position) {
			int listIndex = mCategoryViewPager.getCurrentItem()
					* CATEGORY_COUNT + position;
			// listIndex counts from 0. Indexes 0 to 7 (the whole first page) are tagged
			// "category" and the rest "category2". Example: page 1,
			// position 2 gives 1 * 8 + 2 = 10, which is "category2".
			if (listIndex < CATEGORY_COUNT) {
				RalnolinApplication.setOrderClickAction("category");
			} else {
				RalnolinApplication.setOrderClickAction("category2");
			}
			Category category = categorys.get(listIndex);
			String uri = category.getUri();
			if (!TextUtils.isEmpty(uri)) {
				// URIs starting with "app" go to MyUriParseUtil with "index_category" as the
				// referer; any exception there is swallowed, so a link it cannot handle leaves the
				// screen as it is.
				if (uri.startsWith("app")) {
					try {
						new MyUriParseUtil(getActivity(),
								"index_category").parserUri(uri);
					} catch (Exception e) {

					}
				} else {
					Intent webIntent = new Intent(getActivity(),
							BannerWebviewActivity.class);
					webIntent.putExtra("url", uri);
					startActivity(webIntent);
				}
			} else {
				// A category with no URI is matched by id: "chaoshi" opens either a web page or
				// the host's category tab, and every other id opens the category details screen.
				if (TextUtils.equals(category.getId(), "chaoshi")) {
					String supermarketId = CommunityManager.getInstance(mContext).getSupermarketInfo().getId();
					// With no supermarket id set, a fixed web page opens with its title bar
					// hidden.
					if (TextUtils.isEmpty(supermarketId)) {
						Intent supermarketWebIntent = new Intent(getActivity(), BannerWebviewActivity.class);
						supermarketWebIntent.putExtra("url", "http://www.home-service.example/super/advertising.html?type=cusumer");
						supermarketWebIntent.putExtra("hideTitle", true);
						startActivity(supermarketWebIntent);
					} else {
						if (mContext instanceof MainActivity) {
							((MainActivity) getActivity()).change2CategoryFragment();
						}
					}
				} else {
					Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
					intent.putExtra("category_id", category.getId());
					// Started from the activity with request code 32112, so the result reaches the
					// activity's onActivityResult, not this fragment's.
					getActivity().startActivityForResult(intent, 32112);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Rapid repeat taps are dropped before any action runs.
		if (Util.isFastDoubleClick()) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.home_btn_select_city:
			CrashHandler.addTouchAction("HomeFragment : home_btn_select_city");
			intent = new Intent(getActivity(), MyCityListActivity.class);
			// Started from the fragment with request code 101, so the picker's result comes back
			// to onActivityResult below.
			startActivityForResult(intent, 101);
			break;
		case R.id.home_title_btn_search:
			CrashHandler.addTouchAction("HomeFragment : home_title_btn_search");
			getActivity().startActivity(
					new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.home_title_btn_msg:
			CrashHandler.addTouchAction("HomeFragment : home_title_btn_msg");
			// For a guest, checkIsLogin opens the login screen instead of the message list.
			if (checkIsLogin()) {
				getActivity().startActivity(
						new Intent(getActivity(), MsgListActivity.class));
			}
			break;
		case R.id.promotion_layout_service_top_tv_shop:
			CrashHandler.addTouchAction("HomeFragment : promotion_layout_service_top_tv_shop");
			startActivity(new Intent(mContext, MoreServiceActivity.class));
			break;
		case R.id.home_btn_refresh:
			CrashHandler.addTouchAction("HomeFragment : home_btn_refresh");
			// The dialog appears at once; the reload starts one second later, and the end of the
			// header chain closes the dialog.
			mProgressDialog.show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					loadBannerList();
					reloadContent(true);
				}
			}, 1000);
			break;
		case R.id.home_btn_hongbao:
			CrashHandler.addTouchAction("HomeFragment : home_btn_hongbao");
			// Clearing the animation drops the fill-after offset before the button is hidden; the
			// dialog's dismiss listener shows the button again.
			btnHongbao.clearAnimation();
			btnHongbao.setVisibility(View.GONE);
			showNewRegistHB();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a dialog asking for a phone number and, on a valid number, opens the registration
	 * screen with it; closing the dialog in any way shows btnHongbao again.
	 */
	private void showNewRegistHB() {
		final Dialog mDialog = new Dialog(getActivity(), R.style.dialog_no_title);
		mDialog.setContentView(R.layout.dialog_new_regist_hb);
		final EditText etInput = (EditText) mDialog
				.findViewById(R.id.dialog_new_regist_et_input);

		mDialog.findViewById(R.id.dialog_new_regist_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler.addTouchAction("HomeFragment : dialog_new_regist_btn_close");
				mDialog.dismiss();
			}
		});

		mDialog.findViewById(R.id.dialog_new_regist_btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler.addTouchAction("HomeFragment : dialog_new_regist_btn_submit");
				// Checks in order: an empty entry and a number Util.isPhoneNumber rejects each
				// show a toast and keep the dialog open; only a valid number opens RegistActivity
				// and dismisses.
				String phone = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					MyToast.showToast(mContext, "请输入手机号码!");
				} else {
					if (!Util.isPhoneNumber(phone)) {
						MyToast.showToast(mContext, "不支持此号码!");
					} else {
						Intent intent = new Intent();
						intent.setClass(mContext, RegistActivity.class);
						intent.putExtra("phoneNum", phone);
						startActivity(intent);
						mDialog.dismiss();
					}
				}
			}
		});

		// Sets the button visible on every dismiss, whatever the login state.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				btnHongbao.setVisibility(View.VISIBLE);
			}
		});

		mDialog.getWindow().setWindowAnimations(R.style.dialog_no_title_anim);
		// The dialog takes 80% of the screen width, e.g. 864 px on a 1080 px screen.
		mDialog.getWindow().getAttributes().width = (int) (Util.getScreenWidth(mContext) * 0.8);
		mDialog.show();
	}

	/**
	 * Returns true for a logged-in user; for a guest it opens the login screen and returns false.
	 */
	private boolean checkIsLogin() {
		User user = UserManager.getInstance(getActivity()).getUser();
		if (user == null) {
			getActivity().startActivity(
					new Intent(getActivity(), ThirdpartyLoginActivity.class));
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick from the city list with result data triggers a reload, and
		// refreshCommunityInfo still skips it if the name did not change.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
			refreshCommunityInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 广告banner单击事件
	 * 
	 * @param b
	 * @param isTopBanner
	 */
	private void bannerClick(Banner b, boolean isTopBanner) {
		// Also drops null banners, such as a tap that arrives with no tag.
		if (Util.isFastDoubleClick() || b == null) {
			return;
		}
		if (isTopBanner) {
			RalnolinApplication.setOrderClickAction("banner");
		} else {
			RalnolinApplication.setOrderClickAction("adbanner");
		}
		String href = b.getTarget();
		// A target that is empty or only whitespace makes the banner do nothing, not even record
		// the click.
		if (TextUtils.isEmpty(href) || TextUtils.isEmpty(href.trim())) {
			return;
		}
		// The click is uploaded before routing, so it is recorded even when the type matches
		// neither branch below.
		UserManager.getInstance(mContext).uploadUserClickBannerEvent(href);
		if ("webpage".equals(b.getType())) {
			if (href.startsWith("app")) {
				try {
					new MyUriParseUtil(getActivity(), "banner")
							.parserUri(href);
				} catch (Exception e) {

				}
			} else {
				Intent intent = new Intent(getActivity(),
						BannerWebviewActivity.class);
				intent.putExtra("url", href);
				startActivity(intent);
			}
		} else if ("service".equals(b.getType())) {
			Intent intent = new Intent(getActivity(),
					ServiceDetailsActivity.class);
			intent.putExtra("service_id", href);
			intent.putExtra("shopFromPath", ShopPathFrom.SHOP_BANNER);
			startActivity(intent);
		}
	}

	/**
	 * 下拉刷新回调接口
	 */
	private class MyListRefreshListener implements OnRefreshListener {

		/**
		 * 刷新数据 onRefresh
		 */
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// A pull-down reloads the header chain and the service list together.
			loadBannerList();
			reloadContent(true);
		}

		/**
		 * onLoadMore 加载更多
		 */
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// Load-more fetches nothing: reloadContent(false) just reports success to the pull
			// layout.
			reloadContent(false);
		}

		@Override
		public void onScroll(float slideOffset) {
		}
	}

	/**
	 * Shows one full-width image per banner; isTopBanner is passed on to bannerClick to choose the
	 * click tag.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		private ArrayList<Banner> mList;
		private boolean isTopBanner;

		public MyPagerAdapter(ArrayList<Banner> mBanners, boolean isTopBanner) {
			mList = mBanners;
			this.isTopBanner = isTopBanner;
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView view = new ImageView(container.getContext());
			view.setScaleType(ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(
					mList.get(position).getImgUrl(), view, bannerOptions);
			// The banner is stored on the view so the click handler reads it back from the tag
			// instead of indexing the list again.
			view.setTag(mList.get(position));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashHandler.addTouchAction("HomeFragment : Banner_" + position);
					bannerClick((Banner) v.getTag(), isTopBanner);
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 加载广告列表
	 */
	private void loadBannerList() {

		// Shown here and cancelled when the chain ends at refreshListHeaderViews(3), or by a
		// failing promotion request.
		mProgressDialog.show();

		ServiceManager.getInstance(getActivity()).loadBannerList(
				new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						JSONArray data = obj.optJSONArray("data");
						// The list is refilled in place, so the pager adapter keeps pointing at
						// the same object.
						if (banners == null) {
							banners = new ArrayList<Banner>();
						} else {
							banners.clear();
						}
						if (data != null && data.length() > 0) {
							isHasData = true;
							Gson gson = new Gson();
							for (int i = 0; i < data.length(); i++) {
								Banner banner = gson.fromJson(
										data.optString(i), Banner.class);
								banners.add(banner);
							}
							DB.saveBannerData(mContext, data.toString());
						} else {
							// An empty result is cached as "", which the cache readers skip;
							// refreshListHeaderViews(1) then adds the placeholder banner.
							DB.saveBannerData(mContext, "");
						}
						refreshListHeaderViews(1);
					}

					@Override
					public void onFail(String msg) {
						// Does nothing once the context is gone, so a late failure cannot touch
						// the views.
						if (mContext == null) {
							return;
						}
						if (banners == null) {
							banners = new ArrayList<Banner>();
						} else {
							banners.clear();
						}
						String bData = DB.getBannerData(mContext);
						try {
							if (!TextUtils.isEmpty(bData)) {
								JSONArray arr = new JSONArray(bData);
								if (arr != null) {
									isHasData = true;
									Gson gson = new Gson();
									for (int i = 0; i < arr.length(); i++) {
										Banner banner = gson.fromJson(
												arr.optString(i), Banner.class);
										banners.add(banner);
									}
								}
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Continues the chain even when neither the network nor the cache gave any
						// banners.
						refreshListHeaderViews(1);
					}
				});
	}

	/**
	 * 加载分类列表
	 */
	private void loadCategoryList1() {
		// Requests the home categories; both callbacks continue the chain with
		// refreshListHeaderViews(2).
		CategoryManager.getInstance(getActivity()).loadServiceCategory1(
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						JSONArray data = obj.optJSONArray("data");
						if (categorys != null) {
							categorys.clear();
						} else {
							categorys = new ArrayList<Category>();
						}
						if (data != null && data.length() > 0) {
							isHasData = true;
							Gson gson = new Gson();
							ArrayList<Category> list = new ArrayList<Category>();
							for (int i = 0; i < data.length(); i++) {
								Category one = gson.fromJson(data.opt(i)
										.toString(), Category.class);
								list.add(one);
							}
							categorys.addAll(list);
							// The whole response array is cached for loadDefaultCategory to read
							// back on failure or at start-up.
							DB.saveHomeCategory(mContext, data.toString());
						} else {
							DB.saveHomeCategory(mContext, "");
						}
						refreshListHeaderViews(2);
					}

					@Override
					public void onFail(String msg) {
						// On failure the list is rebuilt from the cache before the chain moves on
						// to promotions.
						loadDefaultCategory();
						refreshListHeaderViews(2);
					}
				});
	}

	/**
	 * Rebuilds categorys from the cached JSON; a missing or unparseable cache leaves it empty.
	 */
	private void loadDefaultCategory() {
		if (categorys != null) {
			categorys.clear();
		} else {
			categorys = new ArrayList<Category>();
		}
		String data = DB.getHomeCategory(mContext);
		try {
			if (!TextUtils.isEmpty(data)) {
				JSONArray arr = new JSONArray(data);
				if (arr != null) {
					isHasData = true;
					Gson gson = new Gson();
					for (int i = 0; i < arr.length(); i++) {
						Category one = gson.fromJson(arr.opt(i).toString(),
								Category.class);
						categorys.add(one);
					}
					// The bar is refreshed here only when the cache parsed;
					// refreshListHeaderViews(2) refreshes it again in the failure path.
					refreshHomeCategoryBar();
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds banners from the cached JSON and shows the banner area; with no cache string the
	 * area is left as it is.
	 */
	private void loadDefaultBannerList() {
		if (banners != null) {
			banners.clear();
		} else {
			banners = new ArrayList<Banner>();
		}
		String data = DB.getBannerData(mContext);
		try {
			if (!TextUtils.isEmpty(data)) {
				JSONArray arr = new JSONArray(data);
				if (arr != null) {
					Gson gson = new Gson();
					for (int i = 0; i < arr.length(); i++) {
						Banner one = gson.fromJson(arr.opt(i).toString(),
								Banner.class);
						banners.add(one);
					}
					// A cached but empty array ("[]") still gives one placeholder banner.
					if (banners.size() == 0) {
						Banner banner = new Banner();
						banner.setImgUrl("");
						banners.add(banner);
					}
					setBannerViewVisibility(true);
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last step of the header chain; both callbacks end in refreshListHeaderViews(3), which draws
	 * the promotion layout.
	 */
	private void loadHomePromotions() {
		ServiceManager.getInstance(getActivity()).loadHomePromotions(
				new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						// The response is expected to hold a "data" object with an "activity"
						// array inside it.
						JSONArray arrActivity = obj.optJSONObject("data")
								.optJSONArray("activity");
						if (mHomePromotions1 == null) {
							mHomePromotions1 = new ArrayList<HomePromotion>();
						} else {
							mHomePromotions1.clear();
						}
						Gson gson = new Gson();
						if (arrActivity != null && arrActivity.length() > 0) {
							for (int i = 0; i < arrActivity.length(); i++) {
								// The network path keeps at most the first 4 activities, and the
								// whole array goes to the cache. loadDefaultPromotionsData reads
								// up to 4 from that cache. So the same data shows a layout of up
								// to four items online, after a failed request or at start-up.
								if (i == 4) {
									break;
								}
								HomePromotion hp = gson.fromJson(arrActivity
										.optJSONObject(i).toString(),
										HomePromotion.class);
								mHomePromotions1.add(hp);
							}
							DB.saveHomePromotions1(mContext,
									arrActivity.toString());
						} else {
							DB.saveHomePromotions1(mContext, "");
						}
						// A successful response hides the no-network panel, even if it carried no
						// promotions.
						noNetworkView.setVisibility(View.GONE);
						refreshListHeaderViews(3);
					}

					@Override
					public void onFail(String msg) {
						if (mContext == null) {
							return;
						}
						loadDefaultPromotionsData();
						refreshListHeaderViews(3);
						// The no-network panel appears only when nothing has ever been loaded and
						// the device has no network; the server's message replaces the default
						// text when present.
						if (!isHasData
								&& !NetUtils.hasNetwork(getActivity())) {
							noNetworkView.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(msg)) {
								connErrorText.setText(msg);
							}
						}
						MyToast.showToast(mContext, msg);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
	}

	/**
	 * 加载缓存中的活动信息
	 */
	private void loadDefaultPromotionsData() {
		// Rebuilds mHomePromotions1 from the cached array, keeping at most its first four entries.
		if (mHomePromotions1 == null) {
			mHomePromotions1 = new ArrayList<HomePromotion>();
		} else {
			mHomePromotions1.clear();
		}
		String promotionsData = DB.getHomePromotions1(mContext);
		try {
			if (!TextUtils.isEmpty(promotionsData)) {
				// Set as soon as the cache string is non-empty, before it is parsed.
				isHasData = true;
				JSONArray arr = new JSONArray(promotionsData);
				if (arr != null) {
					Gson gson = new Gson();
					for (int i = 0; i < arr.length(); i++) {
						if (i == 4) {
							break;
						}
						HomePromotion hp = gson.fromJson(arr.optJSONObject(i)
								.toString(), HomePromotion.class);
						mHomePromotions1.add(hp);
					}
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the kept root view from its container, so onCreateView can return it again
		// without it already having a parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String currentPageName() {
		return HomeFragment.class.getSimpleName();
	}

	/**
	 * Opens a promotion's link: URLs starting with "app" go to MyUriParseUtil with the given
	 * referer, other URLs open in BannerWebviewActivity, and an empty URL does nothing.
	 */
	private class MyPromotionOnClickListener implements OnClickListener {

		private String url;
		private String referer;

		public MyPromotionOnClickListener(String url, String referer) {
			this.url = url;
			this.referer = referer;
		}

		@Override
		public void onClick(View view) {
			if (Util.isFastDoubleClick()) {
				return;
			}
			// The click is tagged as "activity" before the link is handled, even when the URL
			// turns out to be empty.
			RalnolinApplication.setOrderClickAction("activity");
			CrashHandler.addTouchAction("HomeFragment : MyPromotionOnClickListener");
			if (!TextUtils.isEmpty(url)) {
				if (url.startsWith("app")) {
					try {
						new MyUriParseUtil(getActivity(), referer)
								.parserUri(url);
					} catch (Exception e) {

					}
				} else {
					// One specific page requires a logged-in user; when isLogin returns false the
					// click stops here without opening it.
					if (TextUtils.equals(url,
							"http://www.home-service.example/activity/20160713/willshare.html")) {
						if (!isLogin()) {
							return;
						}
					}
					Intent intent = new Intent(getActivity(),
							BannerWebviewActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Clears focus from the activity's focused view on every call before returning the fragment's
	 * view.
	 */
	@Override
	public View getView() {
		Activity currentActivity = getActivity();
		View focusView = currentActivity.getCurrentFocus();
		if (focusView != null) {
			focusView.clearFocus();
		}
		View view = super.getView();
		return view;
	}

	/**
	 * 显示或隐藏消息未读数量
	 * @param msg
	 */
	public void showUnreadMsg(int msg) {
		// The badge is visible only for a count above zero, but its text is updated in both cases.
		if (tvMsgNum != null) {
			tvMsgNum.setVisibility(msg > 0 ? View.VISIBLE : View.GONE);
			tvMsgNum.setText(String.valueOf(msg));
		}
	}
}
