/*
 * Shows one category's results in a pull-to-refresh list, either priced items or shops depending
 * on isLoadShop, with a four-tab filter bar above it. The first three tabs open one shared grid of
 * selectable TextTag options, and the fourth opens a sort panel. Applying a choice stores it in
 * the params fields and calls reloadContent, which encodes those fields into a query string for
 * ServiceManager. The network callbacks fill priceList or serviceList, then refreshContent or
 * refreshServiceList rebind the adapter and the empty-state views. clickTabIndex is the shared
 * state that tells the grid-click, reset and apply handlers which option list they act on, so a
 * tab must be opened before its options are used.
 */
package com.ralnolin.activity.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.CategoryDetailsActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.adapter.HomeServiceAdapter;
import com.ralnolin.adapter.MyCategoryNameAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.CateSubTag;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.TextTag;
import com.ralnolin.bean.User;
import com.ralnolin.control.category.CategoryManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.ServiceAdapter;
import com.ralnolin.view.pullableview.PullableScrollView;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类页面二级界面
 */
@SuppressLint("ValidFragment")
public class ServiceGridViewFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener {
    /** 筛选 **/
	public static final int SEARCH = 0;
	/** 附近搜索 **/
	public static final int SEARCH_NEAR = 1;
	/** 分类服务 **/
	public static final int CATEGORY_SERVICE = 2;
	/** 分类店铺 **/
	public static final int CATEGORY_SHOP = 3;
	
	/** 每页显示个数 **/
	public static final int PAGE_COUNT = 20;
	
    /** 当前点击的标签序号 **/
    private short clickTabIndex = 0;
    /**
     * Initial tag for this page. The literal 全部 means no preset first-tab filter; any other value
     * is copied by setSecondaryTags into paramsServiceIds and the first tab label. It is also a
     * key into the secondary-tag map and is passed to the shop search.
     */
    private String tagId;
    /**
     * When non-empty, setSecondaryTags uses this instead of tagId as the key into the
     * secondary-tag map.
     */
    private String tagName;
    
    /** 数据列表 **/
    private RefreshListView mListView;
    /** 进度条 **/
    private MyProgressBarDialog mProgressDialog;
    
    /** 上一页总数 **/
    private int mSize;
    
    /**
     * Empty-state container, shown whenever the bound list has no entries.
     */
    private View noServiceData_bg;
    private TextView tvNoService;
    /**
     * Button in the empty state. onClick decides what it does from the filter fields, not from its
     * label: it resets all filters in item mode when any filter is set, and otherwise opens the
     * shop flow.
     */
    private Button btnMyShop;
    
    /** Service管理类 **/
    private ServiceManager mServiceInstance;
    private CategoryManager categoryInstance;
    private ServiceAdapter mServiceAdapter;
    /**
     * Shop results for isLoadShop mode. It is created lazily in loadServiceForCategory, so
     * refreshData treats null the same as empty.
     */
    private ArrayList<Service1> serviceList;
    private HomeServiceAdapter mPriceAdapter;
    /**
     * Item results for the default mode; its size is the paging offset for a load-more in
     * reloadContent.
     */
    private ArrayList<Price> priceList;
    
    /**
     * Category sent with every request; cleared in onDestroy. Three specific values change the
     * first tab's default label in getFirstTabName.
     */
    private String mCategoryId;
    
	/** 参数 **/
	private String paramsServiceIds;
	/**
	 * Comma-joined texts of the options selected on the second tab, sent as secondaryTags1; empty
	 * means no filter.
	 */
	private String paramsSecondaryTags1;
	/**
	 * Comma-joined texts of the options selected on the third tab, sent as secondaryTags2; empty
	 * means no filter.
	 */
	private String paramsSecondaryTags2;
	/**
	 * Sort key copied from the tag of the chosen sort TextView. The value recommend makes the
	 * fourth tab look inactive, and price also adds ascending order to the request.
	 */
	private String paramsSortBy;
	
	/**
	 * Labels of the four tabs. Colour text_5 with a red arrow marks an active filter; text_1 with
	 * a gray arrow marks an inactive one.
	 */
	private TextView tvTag1;
	private TextView tvTag2;
	private TextView tvTag3;
	private TextView tvTag4;
	/**
	 * Clickable containers of the tabs. setSecondaryTags hides btnTag2 and btnTag3 or sets their
	 * layout weight, depending on how many secondary groups the category has.
	 */
	private View btnTag1;
	private View btnTag2;
	private View btnTag3;
	private View btnTag4;
	/**
	 * Indicators under each tab, made visible only for the tab whose panel is open.
	 */
	private View ivArrow1;
	private View ivArrow2;
	private View ivArrow3;
	private View ivArrow4;
	
	/**
	 * Option panel shared by tabs one to three, holding the grid plus the reset and apply buttons.
	 * A tap on its background closes it without applying.
	 */
	private LinearLayout tagContentLayout1;
	/**
	 * Sort panel for the fourth tab.
	 */
	private LinearLayout tagContentLayout2;
	private LinearLayout tagLayout;
	
	/**
	 * Grid of TextTag options. refreshCategoryNameAdapter points its adapter at whichever
	 * subTagList belongs to the open tab.
	 */
	private GridView tagContentGridView;
	private TextView tagContentTv1;
	private TextView tagContentTv2;
	private TextView tagContentTv3;
	private TextView tagContentTv4;
	private TextView tagContentTv5;
	
	/**
	 * Last tab label passed to clickTagContentLayout. It tells a second tap on the same tab
	 * (close) from a tap on another tab (open), and refreshData uses its selected state to decide
	 * whether to reopen a panel.
	 */
	private View btnTagTemp;
	/**
	 * Kept across view recreation, so onCreateView inflates and wires the views only once.
	 * onDestroyView detaches it from its parent so it can be returned again.
	 */
	private View rootView;
	// 总共多少条数据
	private int totalNum;
	
	/**
	 * Option lists for tabs one, two and three. A TextTag's selected flag is the choice in the
	 * grid that has not been applied yet; the applied choice lives in the matching params field.
	 */
	private ArrayList<TextTag> subTagList1;
	private ArrayList<TextTag> subTagList2;
	private ArrayList<TextTag> subTagList3;
	/**
	 * One adapter is reused for all three option lists.
	 */
	private MyCategoryNameAdapter mCategoryNameAdapter;
	/**
	 * Names of the first and second secondary-tag groups for the current category. They serve as
	 * default labels for tabs two and three and as the group that findGroupIndex looks up.
	 */
	private String[] textTabName = new String[2];
	
	/** 是否加载店铺数据 **/
	private boolean isLoadShop;
	
	/**
	 * Listeners saved by the setters, so onCreateView can attach them when they are set before the
	 * view exists.
	 */
	private RefreshListView.OnScrollYListener mOnScrollListener;
	private PullableScrollView.OnScrollSlideListener mOnScrollSlideListener;
	
	/**
	 * No-arg constructor; category, tag and tag name stay null until setCategoryId is called.
	 */
	public ServiceGridViewFragment() {}
	
    /**
     * Stores the category and tags only in fields, not in an arguments bundle; the ValidFragment
     * suppression on the class covers this constructor.
     */
    public ServiceGridViewFragment(String id,String tagId,String tagName) {
        mCategoryId = id;
        this.tagId = tagId;
        this.tagName = tagName;
    }
    
    /**
     * Chooses shop mode. Set it before onResume, because refreshData branches on this flag.
     */
    public void setLoadShop(boolean isLoadShop) {
        this.isLoadShop = isLoadShop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // priceList exists from creation, while serviceList is only created on the first shop
        // load.
        priceList = new ArrayList<Price>();
        mServiceInstance = ServiceManager.getInstance(getActivity());
        mProgressDialog = new MyProgressBarDialog(getActivity());
        mProgressDialog.setCancelable(true);
        categoryInstance = CategoryManager.getInstance(getActivity());
        // Default sort; while the value stays recommend, the fourth tab is drawn as inactive.
        paramsSortBy= "recommend";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view from an earlier call, so only the user-dependent button visibility below
        // is recomputed each time.
        if(rootView ==null){
            rootView = inflater.inflate(R.layout.view_service_refresh_gridview, null);
            mListView = (RefreshListView) rootView.findViewById(R.id.refresh_gridview);
            noServiceData_bg = rootView.findViewById(R.id.layout_service_nodata_bg);
            mListView.initFooterView();
            mListView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_text));
            mListView.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh_text));
            mListView.setRefreshingText(getResources().getString(R.string.refreshing_text));
            mListView.setOnRefreshListener(new MyRefreshListene());
            // Attaches any listeners stored by setListViewScrollListener or
            // setListViewSlideListener before the view existed; either may still be null here.
            mListView.setOnScrollYListener(mOnScrollListener);
            mListView.setOnScrollListener(mOnScrollSlideListener);
            mListView.setAllowRefresh(false);
            
            rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);
            
            btnTag1 = rootView.findViewById(R.id.category_details_tag_btn_1);
            btnTag2 = rootView.findViewById(R.id.category_details_tag_btn_2);
            btnTag3 = rootView.findViewById(R.id.category_details_tag_btn_3);
            btnTag4 = rootView.findViewById(R.id.category_details_tag_btn_4);
    		tvTag1 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_1);
    		tvTag2 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_2);
            tvTag3 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_3);
            tvTag4 = (TextView) rootView.findViewById(R.id.category_details_tag_tv_4);
            ivArrow1 = rootView.findViewById(R.id.category_details_iv_arrow_1);
            ivArrow2 = rootView.findViewById(R.id.category_details_iv_arrow_2);
            ivArrow3 = rootView.findViewById(R.id.category_details_iv_arrow_3);
            ivArrow4 = rootView.findViewById(R.id.category_details_iv_arrow_4);
            btnTag1.setOnClickListener(this);
            btnTag2.setOnClickListener(this);
            btnTag3.setOnClickListener(this);
            btnTag4.setOnClickListener(this);
            tagLayout = (LinearLayout) rootView.findViewById(R.id.category_details_tag_layout);
            
            
            tagContentLayout1 = (LinearLayout) rootView.findViewById(R.id.category_details_tag_content_layout1);
            tagContentLayout2 = (LinearLayout) rootView.findViewById(R.id.category_details_tag_content_layout2);
            tagContentLayout1.setOnClickListener(this);
            tagContentLayout2.setOnClickListener(this);
            
            tagContentGridView = (GridView) rootView.findViewById(R.id.category_details_tag_gridview);
            tagContentGridView.setOnItemClickListener(this);
            // A transparent selector, so the only visible selection is the adapter's own drawing
            // of each TextTag.
            tagContentGridView.setSelector(R.color.translucent);
            
    		rootView.findViewById(R.id.category_details_tag_btn_reset).setOnClickListener(this);
    		rootView.findViewById(R.id.category_details_tag_btn_set).setOnClickListener(this);
    		
            tagContentTv1 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort1);
            tagContentTv2 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort2);
            tagContentTv3 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort3);
            tagContentTv4 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort4);
            tagContentTv5 = (TextView) rootView.findViewById(R.id.category_details_tag_btn_sort5);
            tagContentTv1.setOnClickListener(this);
            tagContentTv2.setOnClickListener(this);
            tagContentTv3.setOnClickListener(this);
            tagContentTv4.setOnClickListener(this);
            tagContentTv5.setOnClickListener(this);
            
            // Must run after the tab labels and btnTag2/btnTag3 are found, because it writes their
            // labels, weights and visibility. It also seeds paramsServiceIds from tagId.
            setSecondaryTags(tagId);
            
            tvNoService = (TextView) rootView.findViewById(R.id.no_service_text2);
            btnMyShop = (Button) rootView.findViewById(R.id.btn_my_shop);
            btnMyShop.setOnClickListener(this);
        }
        // The user's state can change between visits, so this button's visibility is checked again
        // on every view creation.
        User user = UserManager.getInstance(getActivity()).getUser();
        if (user != null && user.isHasService()) {
        	btnMyShop.setVisibility(View.GONE);
        } else {
        	btnMyShop.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads or rebinds the data each time the fragment resumes.
		refreshData();
	}
	
	/**
	 * Fetches from offset zero when the current mode's list is empty, and otherwise only rebinds
	 * what is already held. Shop mode hides the whole filter bar; item mode shows it and may
	 * reopen the last tab's panel.
	 */
	public void refreshData() {
		if(isLoadShop){
			if (serviceList == null || serviceList.size() == 0) {
				loadServiceForCategory(true);
			} else {
				refreshServiceList();
			}
			// 隐藏二级标签选择
			tagLayout.setVisibility(View.GONE);
			tagContentLayout1.setVisibility(View.GONE);
			tagContentLayout2.setVisibility(View.GONE);
		}else{
			if (priceList == null || priceList.size() == 0) {
				reloadContent(true);
			} else {
				refreshContent();
			}
			// 显示二级标签选择
			tagLayout.setVisibility(View.VISIBLE);
			// A panel is shown again only when the last tab passed to clickTagContentLayout
			// reports itself selected; the sort panel is chosen when that tab is btnTag4, the
			// shared option panel otherwise.
			if(btnTagTemp !=null){
				if(btnTagTemp.isSelected()){
					if(btnTagTemp== btnTag4){
						tagContentLayout2.setVisibility(View.VISIBLE);
					}else{
						tagContentLayout1.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Drops taps that Util.isFastDoubleClick flags, so rapid repeats do not start duplicate
		// loads or double toggles.
		if(Util.isFastDoubleClick()) {// 过滤快速点击事件
			return;
		}
		switch(v.getId()) {
			case R.id.btn_my_shop:
				CrashHandler.addTouchAction("ServiceGridViewFragment : btn_my_shop");
				// In item mode with any filter applied, this button resets everything: it clears
				// every option selection, restores the default labels and arrows, empties the
				// filter fields and reapplies the default sort. Otherwise it goes on to the
				// network check and opens the shop flow.
				if(!isLoadShop && (!TextUtils.isEmpty(paramsServiceIds) || !TextUtils.isEmpty(paramsSecondaryTags1) || !TextUtils.isEmpty(paramsSecondaryTags2))){
					if (subTagList1!=null){
						for (TextTag tt : subTagList1) {
							tt.setSelected(false);
						}
					}
					if (subTagList2!=null){
						for (TextTag tt : subTagList2) {
							tt.setSelected(false);
						}
					}
					if (subTagList3!=null){
						for (TextTag tt : subTagList3) {
							tt.setSelected(false);
						}
					}
					// Restores the group labels of tabs two and three. The first-tab label and
					// filter it sets are overwritten by the next lines, so a reset leaves no
					// first-tab filter even when tagId names one.
					setSecondaryTags(tagId);
					tvTag1.setText(getFirstTabName());
					tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
					setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
					tvTag2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
					setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
					tvTag3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
					setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
					tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
					setTextViewDrawable(tvTag4, R.drawable.img_category_gray_arrow_1);
					paramsServiceIds="";
					paramsSecondaryTags1="";
					paramsSecondaryTags2="";
					paramsSortBy="recommend";
					// setSortStatus reads paramsSortBy back from the first option's tag and calls
					// reloadContent, so this one call both restyles the sort panel and fetches
					// again.
					setSortStatus(tagContentTv1);
					break;
				}
				if(!CommonUtils.isNetWorkConnected(getActivity())) {
					MyToast.showToast(getActivity(),"请检查网络连接！");
					break;
				}
				// Only these two host activities are handled; with any other host the tap does
				// nothing.
				if(getActivity() instanceof MainActivity){
					((MainActivity)getActivity()).goToPlayShop();
				}else if(getActivity() instanceof CategoryDetailsActivity){
					((CategoryDetailsActivity)getActivity()).goToPlayShop();
				}
				break;
			case R.id.category_details_tag_content_layout1:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_content_layout1");
				// Closes the panel without applying. The tab is restyled from its applied filter,
				// and the grid selections stay as they are until refreshCategoryNameAdapter syncs
				// them on the next open.
				resetSelectedStr();
				tagContentLayout1.setVisibility(View.GONE);
				break;
			case R.id.category_details_tag_btn_reset:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_reset");
				// Reset clears only the open tab's options and then applies through
				// setSelectedStr, so only that tab's filter becomes empty before the list reloads.
				if(clickTabIndex == 1){
					if (subTagList1!=null){
						for (TextTag tt : subTagList1) {
							tt.setSelected(false);
						}
					}
				}else if(clickTabIndex == 2){
					if (subTagList2!=null){
						for (TextTag tt : subTagList2) {
							tt.setSelected(false);
						}
					}
				}else if(clickTabIndex == 3){
					if (subTagList3!=null){
						for (TextTag tt : subTagList3) {
							tt.setSelected(false);
						}
					}
				}
				setSelectedStr();
				tagContentLayout1.setVisibility(View.GONE);
				reloadContent(true);
				break;
			case R.id.category_details_tag_btn_set:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_set");
				setSelectedStr();
				tagContentLayout1.setVisibility(View.GONE);
				reloadContent(true);
				break;
			case R.id.category_details_tag_content_layout2:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_content_layout2");
				tagContentLayout2.setVisibility(View.GONE);
				btnTag4.setSelected(false);
				// Closing the sort panel without choosing an option. The tab is shown as inactive
				// only while its label is still the default 排序 text that setSortStatus sets for
				// the first option.
				if(TextUtils.equals("排序", tvTag4.getText().toString())){
					tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
					Drawable gray = ContextCompat.getDrawable(getActivity(), R.drawable.img_category_gray_arrow_1);
					gray.setBounds(0, 0, gray.getMinimumWidth(), gray.getMinimumHeight());
					tvTag4.setCompoundDrawables(null, null, gray, null);
				}else{
					tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
					Drawable red = ContextCompat.getDrawable(getActivity(), R.drawable.img_category_red_arrow_1);
					red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
					tvTag4.setCompoundDrawables(null, null, red, null);
				}
				break;
				
			case R.id.category_details_tag_btn_sort1:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_sort1");
				setSortStatus(tagContentTv1);
				break;
				
			case R.id.category_details_tag_btn_sort2:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_sort2");
				setSortStatus(tagContentTv2);
				break;
				
			case R.id.category_details_tag_btn_sort3:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_sort3");
				setSortStatus(tagContentTv3);
				break;
				
			case R.id.category_details_tag_btn_sort4:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_sort4");
				setSortStatus(tagContentTv4);
				break;
				
			case R.id.category_details_tag_btn_sort5:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_sort5");
				setSortStatus(tagContentTv5);
				break;
				
			// 品牌标签
			case R.id.category_details_tag_btn_1:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_1");
				clickTagContentLayout(tvTag1,ivArrow1);
				// clickTagContentLayout reads clickTabIndex as the previously open tab in order to
				// restyle its arrow, so the index is updated only after that call.
				clickTabIndex = 1;
				// Brand options are built until a non-empty list exists; later opens only re-sync
				// them with the committed filter. Tabs 2 and 3 rebuild on every open.
				if(subTagList1 == null || subTagList1.isEmpty()){
					loadServiceForCategoryName();
				}else{
					refreshCategoryNameAdapter(1);
				}
				break;
			case R.id.category_details_tag_btn_2://属性标签
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_2");
				clickTagContentLayout(tvTag2,ivArrow2);
				clickTabIndex = 2;
				// Tab two's options depend on the applied first-tab value, so they are rebuilt on
				// every open.
				loadCategorySubTag2();
				break;
			case R.id.category_details_tag_btn_3:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_3");
				clickTagContentLayout(tvTag3,ivArrow3);
				clickTabIndex = 3;
				loadCategorySubTag3();
				break;
			// 排序标签
			case R.id.category_details_tag_btn_4:
				CrashHandler.addTouchAction("ServiceGridViewFragment : category_details_tag_btn_4");
				clickTagContentLayout(tvTag4,ivArrow4);
				clickTabIndex = 4;
				break;
			case R.id.btn_refresh:
				CrashHandler.addTouchAction("ServiceGridViewFragment : btn_refresh");
				// Retry from the empty state fetches from offset zero in the current mode.
				if(isLoadShop){
					loadServiceForCategory(true);
				}else{
					reloadContent(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the open tab's grid selections: it joins the selected texts, stores them in that
	 * tab's filter field and shows them as the label in active colours. With nothing selected, the
	 * filter becomes empty and the label falls back to a default. For example, options A and C
	 * selected on tab one give paramsServiceIds "A,C" and the label "A,C".
	 */
	public void setSelectedStr() {
		if(clickTabIndex == 1){
			ivArrow1.setVisibility(View.GONE);
			String s = getTagStr(subTagList1);
			if(TextUtils.isEmpty(s)){
				paramsServiceIds = "";
				tvTag1.setText(getFirstTabName());
				tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			}else{
				// getTagStr is called again here and yields the same text as s, since no selection
				// changed in between.
				paramsServiceIds = getTagStr(subTagList1);
				tvTag1.setText(s);
				tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 2){
			ivArrow2.setVisibility(View.GONE);
			String s = getTagStr(subTagList2);
			if(TextUtils.isEmpty(s)){
				paramsSecondaryTags1 = "";
				// For 全部, the label falls back to the stored group name, or to the fixed 分类 text
				// when that is empty. Otherwise the label is taken from the category's group list
				// only when the list has exactly one group; with any other count, the label keeps
				// its current text.
				if(TextUtils.equals(tagId, "全部")) {
					String str = textTabName[0];
					if(TextUtils.isEmpty(str)){
						str = "分类";
					}
					tvTag2.setText(str);
				}else{
					LinkedHashMap<String, ArrayList<CateSubTag>> tags = categoryInstance.getSecondaryTags();
					ArrayList<CateSubTag> arr = tags.get(tagId);
					if(arr != null && arr.size() ==1){
						// Uses the group whose name matches textTabName[0], and falls back to
						// index 0 when none matches.
						int index = findGroupIndex(0, arr);
						if(index == -1){
							index = 0;
						}
						tvTag2.setText(arr.get(index).getGroup());
					}
				}
				tvTag2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			}else{
				paramsSecondaryTags1 = s;
				tvTag2.setText(s);
				tvTag2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 3){
			ivArrow3.setVisibility(View.GONE);
			String s = getTagStr(subTagList3);
			if(TextUtils.isEmpty(s)){
				paramsSecondaryTags2 = "";
				if(TextUtils.equals(tagId, "全部")) {
					String str = textTabName[1];
					if(TextUtils.isEmpty(str)){
						str = "筛选项";
					}
					tvTag3.setText(str);
				}else{
					LinkedHashMap<String, ArrayList<CateSubTag>> tags = categoryInstance.getSecondaryTags();
					ArrayList<CateSubTag> arr = tags.get(tagId);
					// With exactly two groups, the label is the group matching textTabName[1], or
					// the first group's name when no group matches.
					if(arr != null && arr.size() ==2){
						int index = findGroupIndex(1, arr);
						if(index == -1){
							index = 0;
						}
						tvTag3.setText(arr.get(index).getGroup());
					}
				}
				tvTag3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			}else{
				paramsSecondaryTags2 = s;
				tvTag3.setText(s);
				tvTag3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		}
	}
	/**
	 * Default first-tab label: 分类 for category ids 420, 430 and 460, and 品牌 for any other id,
	 * including null.
	 */
	private String getFirstTabName(){
		if(TextUtils.equals(mCategoryId, "420") || TextUtils.equals(mCategoryId, "430") || TextUtils.equals(mCategoryId, "460")) {
			return "分类";
		}
		return "品牌";
	}

	/**
	 * Restyles the open tab from its applied filter without reading or changing the grid
	 * selections; used when a panel is closed without applying.
	 */
	public void resetSelectedStr() {
		if(clickTabIndex == 1){
			ivArrow1.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsServiceIds)){
				tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			}else{
				tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 2){
			ivArrow2.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsSecondaryTags1)){
				tvTag2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			}else{
				tvTag2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 3){
			ivArrow3.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsSecondaryTags2)){
				tvTag3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			}else{
				tvTag3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 4){
			ivArrow4.setVisibility(View.GONE);
			if(TextUtils.equals(paramsSortBy, "recommend")){
				tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
				setTextViewDrawable(tvTag4, R.drawable.img_category_gray_arrow_1);
			}else{
				tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
				setTextViewDrawable(tvTag4, R.drawable.img_category_red_arrow_1);
			}
		}
	}

	/**
	 * Joins the texts of selected tags with commas and drops the trailing comma. It returns an
	 * empty string for a null list or when nothing is selected. For example, [A selected, B, C
	 * selected] gives "A,C".
	 */
	public String getTagStr(ArrayList<TextTag> ttList){
		if(ttList != null){
			StringBuilder sb = new StringBuilder();
			for (TextTag tt : ttList) {
				if(tt.isSelected()){
					sb.append(tt.getText()).append(",");
				}
			}
			if(sb.length()>0){
				// lastIndexOf finds the comma added after the final entry, so only that comma is
				// removed.
				sb.deleteCharAt(sb.lastIndexOf(","));
			}
			return sb.toString();
		}
		return "";
	}
	/**
	 * Same join as getTagStr, but using each selected tag's id instead of its text.
	 */
	public String getTagId(ArrayList<TextTag> ttList){
		if(ttList != null){
			StringBuilder sb = new StringBuilder();
			for (TextTag tt : ttList) {
				if(tt.isSelected()){
					sb.append(tt.getId()).append(",");
				}
			}
			if(sb.length()>0){
				sb.deleteCharAt(sb.lastIndexOf(","));
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * 刷新标签列表
	 */
	public void refreshCategoryNameAdapter(int i){
		// Syncs the chosen list with its applied filter: all flags are cleared, then a tag is
		// selected again when its text equals the whole filter or one comma-separated piece of it.
		// For example, filter "A,C" selects A and C again. An index other than 1, 2 or 3 leaves
		// ttList null, and nothing changes.
		ArrayList<TextTag> ttList = null;
		String s = "";
		if(i==1){
			ttList = subTagList1;
			s = paramsServiceIds;
		}else if(i ==2){
			ttList = subTagList2;
			s = paramsSecondaryTags1;
		}else if(i ==3){
			ttList = subTagList3;
			s = paramsSecondaryTags2;
		}
		if(ttList != null){
			for (TextTag tt : ttList) {
				tt.setSelected(false);
			}
			String[] split = null;
			if(s!=null && s.contains(",")){
				split = s.split(",");
			}
			if(split != null){
				for (String str : split) {
					for (TextTag tt : ttList) {
						if(TextUtils.equals(str, tt.getText())){
							tt.setSelected(true);
						}
					}
				}
			}else{
				for (TextTag tt : ttList) {
					if(TextUtils.equals(s, tt.getText())){
						tt.setSelected(true);
					}
				}
			}
			
			// Grid height in dp grows with the option count in steps of three, which is one row at
			// three columns: under 10 options 152, under 13 196, under 16 240, under 19 284,
			// otherwise 328. For example, 14 options fall in the under-16 band and get 240dp.
			final int gridViewHeight = 152,gridViewWidth = 196,
					gridViewHeight2 = 240,gridViewWidth2 = 284,gridViewHeight3 = 328;
			final int ratioNum = 3,baseNum=10;
			ViewGroup.LayoutParams params = tagContentGridView.getLayoutParams();
			if(ttList.size()<baseNum){
				params.height = DisplayUtil.dip2px(getActivity(), gridViewHeight);
			}else if(ttList.size()<baseNum+ratioNum){
				params.height = DisplayUtil.dip2px(getActivity(),gridViewWidth);
			}else if(ttList.size()<baseNum+ratioNum*2){
				params.height = DisplayUtil.dip2px(getActivity(), gridViewHeight2);
			}else if(ttList.size()<baseNum+ratioNum*3){
				params.height = DisplayUtil.dip2px(getActivity(), gridViewWidth2);
			}else{
				params.height = DisplayUtil.dip2px(getActivity(), gridViewHeight3);
			}
			tagContentGridView.setLayoutParams(params);
			tagContentGridView.setNumColumns(ratioNum);
			// The adapter is created once and then pointed at whichever list the open tab uses,
			// since all three tabs share this grid.
			if(mCategoryNameAdapter == null){
				mCategoryNameAdapter = new MyCategoryNameAdapter(getActivity(), ttList);
				tagContentGridView.setAdapter(mCategoryNameAdapter);
			}else{
				mCategoryNameAdapter.setLists(ttList);
				mCategoryNameAdapter.notifyDataSetChanged();
			}
			tagContentLayout1.postInvalidate();
		}
	}

	/**
	 * 点击标签按钮
	 * @param btnTag
	 * @param arrow 图标
	 */
	public void clickTagContentLayout(TextView btnTag,View arrow) {
		// Toggles the panel for the tapped tab. First every indicator is hidden, and the
		// previously open tab, still named by clickTabIndex, gets its collapsed arrow in gray or
		// red according to its applied filter. Then the tapped tab either closes its panel if it
		// is open, or opens it with the expanded arrow. The sort tab uses the second panel and the
		// others share the first, so opening one always hides the other.
		ivArrow1.setVisibility(View.GONE);
		ivArrow2.setVisibility(View.GONE);
		ivArrow3.setVisibility(View.GONE);
		ivArrow4.setVisibility(View.GONE);
		if(clickTabIndex == 1){
			if(TextUtils.isEmpty(paramsServiceIds)){
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			}else{
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 2){
			if(TextUtils.isEmpty(paramsSecondaryTags1)){
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			}else{
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		}else if(clickTabIndex == 3){
			if(TextUtils.isEmpty(paramsSecondaryTags2)){
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			}else{
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		}else {
			if(TextUtils.equals(paramsSortBy, "recommend")){
				setTextViewDrawable(tvTag4, R.drawable.img_category_gray_arrow_1);
			}else{
				setTextViewDrawable(tvTag4, R.drawable.img_category_red_arrow_1);
			}
		}
		if(btnTag == tvTag4){
			if(tagContentLayout2.getVisibility() == View.VISIBLE){
				arrow.setVisibility(View.GONE);
				tagContentLayout2.setVisibility(View.GONE);
				if(TextUtils.equals(paramsSortBy, "recommend")){
					setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
				}else{
					setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
				}
			}else{
				arrow.setVisibility(View.VISIBLE);
				tagContentLayout2.setVisibility(View.VISIBLE);
				if(TextUtils.equals(paramsSortBy, "recommend")){
					setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
				}else{
					setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
				}
			}
			tagContentLayout1.setVisibility(View.GONE);
		}else{
			
			// Closing needs both the same tab as last time and the panel still visible. If the
			// panel was hidden elsewhere, a tap on the same tab opens it again.
			if(btnTag ==btnTagTemp && tagContentLayout1.getVisibility() == View.VISIBLE){
				arrow.setVisibility(View.GONE);
				tagContentLayout1.setVisibility(View.GONE);
				if(btnTag == tvTag1){
					if(TextUtils.isEmpty(paramsServiceIds)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				}else if(btnTag == tvTag2){
					if(TextUtils.isEmpty(paramsSecondaryTags1)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				}else if(btnTag == tvTag3){
					if(TextUtils.isEmpty(paramsSecondaryTags2)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				}
			}else{
				arrow.setVisibility(View.VISIBLE);
				tagContentLayout1.setVisibility(View.VISIBLE);
				if(btnTag == tvTag1){
					if(TextUtils.isEmpty(paramsServiceIds)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				}else if(btnTag == tvTag2){
					if(TextUtils.isEmpty(paramsSecondaryTags1)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				}else if(btnTag == tvTag3){
					if(TextUtils.isEmpty(paramsSecondaryTags2)){
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					}else{
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				}
			}
			
			tagContentLayout2.setVisibility(View.GONE);
		}
		// Remembered for the next call and for refreshData.
		btnTagTemp = btnTag;
	}
	/**
	 * setCompoundDrawables does not measure the drawable, so bounds are set first from its minimum
	 * size. The image goes on the right side of the text.
	 */
	public void setTextViewDrawable(TextView btnTag,int id){
		Drawable red = ContextCompat.getDrawable(getActivity(), id);
		red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
		btnTag.setCompoundDrawables(null, null, red, null);
	}

	/**
	 * Makes tv the only highlighted sort option, stores its view tag as paramsSortBy, updates the
	 * fourth tab's label, closes the sort panel and reloads from offset zero. The first option
	 * restores the default 排序 label in gray; any other option copies its text into the tab in red.
	 * The cast needs each option's tag to be a String or null.
	 */
	private void setSortStatus(TextView tv){
		tagContentTv1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tagContentTv2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tagContentTv3.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tagContentTv4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tagContentTv5.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tagContentTv1.setCompoundDrawables(null, null, null, null);
		tagContentTv2.setCompoundDrawables(null, null, null, null);
		tagContentTv3.setCompoundDrawables(null, null, null, null);
		tagContentTv4.setCompoundDrawables(null, null, null, null);
		tagContentTv5.setCompoundDrawables(null, null, null, null);
		ivArrow4.setVisibility(View.GONE);
		
		tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
		Drawable right = ContextCompat.getDrawable(getActivity(), R.drawable.img_sub_category_select);
		right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
		tv.setCompoundDrawables(null, null, right, null);
		// A null tag leaves paramsSortBy null, and reloadContent then sends no sort parameter.
		paramsSortBy = (String) tv.getTag();
		if(tv == tagContentTv1){
			tvTag4.setText("排序");
			tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
			Drawable gray = ContextCompat.getDrawable(getActivity(), R.drawable.img_category_gray_arrow_1);
			gray.setBounds(0, 0, gray.getMinimumWidth(), gray.getMinimumHeight());
			tvTag4.setCompoundDrawables(null, null, gray, null);
		}else{
			tvTag4.setText(tv.getText());
			tvTag4.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
			Drawable red = ContextCompat.getDrawable(getActivity(), R.drawable.img_category_red_arrow_1);
			red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
			tvTag4.setCompoundDrawables(null, null, red, null);
		}
		tagContentLayout2.setVisibility(View.GONE);
		btnTag4.setSelected(false);
		reloadContent(true);
	}
	
	/**
	 * Sets up the tabs from the category's secondary-tag map. A specific tag becomes the applied
	 * first-tab filter. The group list, keyed by tagName when set and by tag otherwise, decides
	 * tabs two and three: one group shows only tab two at double weight, two or more show both at
	 * equal weight from the first two groups, and none hides both. The group names are kept in
	 * textTabName.
	 */
	private void setSecondaryTags(String tag){
		LinkedHashMap<String, ArrayList<CateSubTag>> tags = categoryInstance.getSecondaryTags();
		// With no map, nothing is changed, and the first tab also keeps whatever label it had.
		if(tags == null) return;
		if(!TextUtils.equals(tag, "全部")){
			tvTag1.setText(tag);
			paramsServiceIds = tag;
			tvTag1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
			setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
		}else{
			tvTag1.setText(getFirstTabName());
		}
		ArrayList<CateSubTag> arr = null;
		if(TextUtils.isEmpty(tagName)){
			arr = tags.get(tag);
		}else{
			arr = tags.get(tagName);
		}
		if(arr != null && arr.size() != 0){
			if(arr.size() ==1){
				btnTag2.setVisibility(View.VISIBLE);
				String group = arr.get(0).getGroup();
				textTabName[0] = group;
				tvTag2.setText(group);
				btnTag3.setVisibility(View.GONE);
				((LinearLayout.LayoutParams)btnTag2.getLayoutParams()).weight = 2;
			}else{
				((LinearLayout.LayoutParams)btnTag2.getLayoutParams()).weight = 1;
				((LinearLayout.LayoutParams)btnTag3.getLayoutParams()).weight = 1;
				btnTag2.setVisibility(View.VISIBLE);
				btnTag3.setVisibility(View.VISIBLE);
				String group = arr.get(0).getGroup();
				textTabName[0] = group;
				String group1 = arr.get(1).getGroup();
				textTabName[1] = group1;
				tvTag2.setText(group);
				tvTag3.setText(group1);
			}
		}else{
			btnTag2.setVisibility(View.GONE);
			btnTag3.setVisibility(View.GONE);
		}
	}
	/**
	 * Rebinds priceList to the list and updates the empty state. With filters applied, the
	 * empty-state button becomes 全部重置, which onClick handles as a reset. Paging is told more data
	 * exists while the loaded count is below totalNum: 20 loaded of 45 means more, 45 of 45 means
	 * no more.
	 */
	private void refreshContent() {
		try {
			if ((priceList != null) && (mListView != null) && (mServiceInstance != null)) {
				mProgressDialog.cancel();
				int serviceSize = priceList.size();
				if (mPriceAdapter != null) {
					ListAdapter adapter = mListView.getAdapter();
					if (adapter instanceof HeaderViewListAdapter) {
						ListAdapter wrappedAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
						// ListView wraps its adapter in a HeaderViewListAdapter when it has
						// headers or footers. Unwrapping shows whether the shop adapter is still
						// bound, and in that case the item adapter is set again.
						if (wrappedAdapter != mPriceAdapter) {
							mListView.setAdapter(mPriceAdapter);
						}
					}
					mPriceAdapter.notifyDataSetChanged();
				} else {
					mPriceAdapter = new HomeServiceAdapter(getActivity(), priceList);
					mListView.setAdapter(mPriceAdapter);
				}
				if (serviceSize > 0) {
					noServiceData_bg.setVisibility(View.GONE);
				} else {
					noServiceData_bg.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(paramsServiceIds) && TextUtils.isEmpty(paramsSecondaryTags1) && TextUtils.isEmpty(paramsSecondaryTags2)) {
						tvNoService.setText("没找到相关商品");
						
						User user = UserManager.getInstance(getActivity()).getUser();
						if (user != null && user.isHasService()) {
				        	btnMyShop.setVisibility(View.GONE);
				        } else {
				        	btnMyShop.setVisibility(View.VISIBLE);
				        	btnMyShop.setText(R.string.me_no_shop);
				        }
					}else{
						tvNoService.setText("抱歉，暂时还没有相关商品");
						btnMyShop.setVisibility(View.VISIBLE);
						btnMyShop.setText("全部重置");
					}
				}
				 mListView.onRefreshFinish();
				mListView.onLoadFinish(serviceSize < totalNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected void refreshServiceList() {
		mProgressDialog.cancel();
		mListView.setVisibility(View.VISIBLE);
		int serviceSize = serviceList.size();
		if (mServiceAdapter != null) {
			ListAdapter adapter = mListView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				ListAdapter wrappedAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				if (wrappedAdapter != mServiceAdapter) {
					mListView.setAdapter(mServiceAdapter);
				}
			}
			mServiceAdapter.notifyDataSetChanged();
		} else {
			mServiceAdapter = new ServiceAdapter(getActivity(), serviceList,ShopPathFrom.SHOP_CLASSIFY);
			mListView.setAdapter(mServiceAdapter);
		}
		
		if (serviceSize > 0) {
			noServiceData_bg.setVisibility(View.GONE);
		} else {
			noServiceData_bg.setVisibility(View.VISIBLE);
			tvNoService.setText("没找到相关店铺");
			
			User user = UserManager.getInstance(getActivity()).getUser();
			if (user != null && user.isHasService()) {
	        	btnMyShop.setVisibility(View.GONE);
	        } else {
	        	btnMyShop.setVisibility(View.VISIBLE);
	        	btnMyShop.setText(R.string.me_no_shop);
	        }
		}
		 mListView.onRefreshFinish();
		mListView.onLoadFinish(mSize < serviceSize);
		mSize = serviceSize;
	}
	
	
	/**
	 * 根据分类加载商品
	 * 
	 * @param isRefreshData
	 *            是否重新刷新数据
	 */
	private void reloadContent(final boolean isRefreshData) {
		// Fetches one page of items for mCategoryId and does nothing when the fragment is
		// detached. The filter fields are URL-encoded as UTF-8; sort_by is appended as it is, plus
		// sort=asc for price. For example, paramsServiceIds "A,B" with sort price gives
		// "&tag=A%2CB&sort_by=price&sort=asc".
		if (getActivity() != null) {
			mProgressDialog.show();
			
			if (priceList == null) {
				priceList = new ArrayList<Price>();
			}
			
			int start = 0;
			if (isRefreshData) {
				start = 0;
			} else {
				// A load-more starts after the items already held.
				start = priceList.size();
			}
			
			/** 参数 **/
			StringBuilder params = new StringBuilder();
			try{
				if(!TextUtils.isEmpty(paramsServiceIds)) {
					params.append("&tag=").append(URLEncoder.encode(paramsServiceIds,"UTF-8"));
				}
				if(!TextUtils.isEmpty(paramsSecondaryTags1)) {
					params.append("&secondaryTags1=").append(URLEncoder.encode(paramsSecondaryTags1,"UTF-8"));
				}
				if(!TextUtils.isEmpty(paramsSecondaryTags2)) {
					params.append("&secondaryTags2=").append(URLEncoder.encode(paramsSecondaryTags2,"UTF-8"));
				}
			}catch(UnsupportedEncodingException e){}
			if(!TextUtils.isEmpty(paramsSortBy)) {
				params.append("&sort_by=").append(paramsSortBy);
				if(TextUtils.equals(paramsSortBy,"price")) {
					params.append("&sort=asc");
				}
			}
			
			ServiceManager.getInstance(getActivity()).loadServiceItemsForCategory(start, this.mCategoryId, params.toString(), new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					// totalNum, read from data, is the count that refreshContent compares the
					// loaded items against.
					JSONObject jsonObj = obj.optJSONObject("data");
					totalNum = jsonObj.optInt("totalNum");
					JSONArray jsonArray = jsonObj.optJSONArray("items");
					// Clearing in the callback rather than before the request keeps the old items
					// in place until the new ones arrive.
					if (isRefreshData) {
						priceList.clear();
					}
					
					if (jsonArray != null) {
						Gson gson = new Gson();
						for (int i = 0; i < jsonArray.length(); i++) {
							Price fromJson = gson.fromJson(jsonArray.opt(i).toString(), Price.class);
							priceList.add(fromJson);
						}
					}
					refreshContent();
				}
				
				@Override
				public void onFail(String msg) {
					// Ends the refresh and loading state, and passes the same value refreshContent
					// uses when more data remains.
					MyToast.showToast(getActivity(), msg);
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					if (mListView != null) {
						mListView.onRefreshFinish();
						mListView.onLoadFinish(true);
					}
				}
			});
		}
	}
	
	
	/**
	 * 分类
	 * 
	 * @param isRefresh
	 *            是否重新刷新数据
	 */
	private void loadServiceForCategory(final boolean isRefresh) {
		// Shop-mode fetch through the search-category call, using mCategoryId and tagId. mSize
		// serves both as the request offset and as the size before the load that
		// refreshServiceList compares against. Shops already in serviceList, by Service1 equality,
		// are skipped. Unlike reloadContent, no progress dialog is shown.
		if (serviceList == null) {
			serviceList = new ArrayList<Service1>();
		}
		if (isRefresh) {
			mSize = 0;
		} else {
			mSize = serviceList.size();
		}
		ServiceManager.getInstance(getActivity()).loadServicesForSearchCategory(mSize, mCategoryId, tagId, 
			new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					// After this clear, the contains check below finds nothing, so the duplicate
					// filter only matters for load-more.
					if (isRefresh) {
						serviceList.clear();
					}
					JSONArray data = obj.optJSONArray("data");
					if (data != null) {
						try {
							// New shops are collected separately and added in one step. A parse
							// error stops collection and drops every new entry from that page.
							ArrayList<Service1> sList = new ArrayList<Service1>();
							Gson gson = new Gson();
							for (int i = 0; i < data.length(); i++) {
								Service1 fromJson = gson.fromJson(data.optJSONObject(i).toString(), Service1.class);
								if (!serviceList.contains(fromJson)) {
									sList.add(fromJson);
								}
							}
							serviceList.addAll(sList);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					refreshServiceList();
				}
				
				@Override
				public void onFail(String msg) {
					MyToast.showToast(getActivity(), msg);
					if (mListView != null) {
						 mListView.onRefreshFinish();
						mListView.onLoadFinish(true);
					}
				}
			});
	}
	
	/**
	 * Builds the first tab's options. In a CategoryDetailsActivity host, they are that activity's
	 * category names, without ids. When that gives nothing, they come from the first page of the
	 * shop search, with each result's title as text and serviceId as id. If that fetch fails, only
	 * a toast is shown.
	 */
	private void loadServiceForCategoryName() {
		if (subTagList1 == null) {
			subTagList1 = new ArrayList<TextTag>();
		}else{
			subTagList1.clear();
		}
		if(getActivity() instanceof CategoryDetailsActivity){
			ArrayList<String> cList = ((CategoryDetailsActivity)getActivity()).getCategoryList();
				if(cList != null){
					for (String str : cList) {
						subTagList1.add(new TextTag(str));
					}
				}
		}
		if(subTagList1.size()==0){
			ServiceManager.getInstance(getActivity()).loadServicesForSearchCategory(0, mCategoryId, tagId,
			new MyDownloadListener() {
				@Override
				public void onSuccess(JSONObject obj) {
					JSONArray data = obj.optJSONArray("data");
					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject optJObJ = data.optJSONObject(i);
							String title = optJObJ.optString("title");
							String id = optJObJ.optString("serviceId");
							TextTag tt = new TextTag();
							tt.setText(title);
							tt.setId(id);
							subTagList1.add(tt);
						}
					}
					refreshCategoryNameAdapter(1);
					
				}
				@Override
				public void onFail(String msg) {
					MyToast.showToast(getActivity(), msg);
				}
			});
		}else{
			refreshCategoryNameAdapter(1);
		}
	}
	/**
	 * Rebuilds tab two's options from the secondary-tag map, keyed by the applied first-tab
	 * filter: each comma-separated value, the single value, or, with no filter, every category
	 * name from a CategoryDetailsActivity host. Only the group named textTabName[0] in each entry
	 * is used, and each tag text is added once. For example, filter "A,B" gives group G's tags
	 * from A, then any new ones from B.
	 */
	private void loadCategorySubTag2() {
		if (subTagList2 == null) {
			subTagList2 = new ArrayList<TextTag>();
		}else{
			subTagList2.clear();
		}
		String s = paramsServiceIds;
		String[] split = null;
		if(s!=null && s.contains(",")){
			split = s.split(",");
		}
		ArrayList<CateSubTag> arr = null;
		LinkedHashMap<String, ArrayList<CateSubTag>> tags = categoryInstance.getSecondaryTags();
		// With no map, subTagList2 stays cleared and the grid is not refreshed.
		if(tags == null) return;
		if(split !=null){
			for (String str : split) {
				arr = tags.get(str);
				if(arr != null && arr.size()>0){
					int index = findGroupIndex(0, arr);
					// Unlike setSelectedStr there is no fallback to index 0, so an entry without a
					// group named textTabName[0] adds nothing.
					if(index != -1){
						ArrayList<String> arrTag = arr.get(index).getTags();
						for (String key : arrTag) {
							TextTag textTag = new TextTag(key);
							if(!subTagList2.contains(textTag)){
								subTagList2.add(textTag);
							}
						}
					}
				}
			}
		}else if(!TextUtils.isEmpty(s)){
			arr = tags.get(s);
			if(arr != null && arr.size()>0){
				int index = findGroupIndex(0, arr);
				if(index != -1){
					ArrayList<String> arrTag = arr.get(index).getTags();
					for (String key : arrTag) {
						TextTag textTag = new TextTag(key);
						if(!subTagList2.contains(textTag)){
							subTagList2.add(textTag);
						}
					}
				}
			}
		}else if(getActivity() instanceof CategoryDetailsActivity){
			ArrayList<String> cList = ((CategoryDetailsActivity)getActivity()).getCategoryList();
			for (String key : cList) {
				arr = tags.get(key);
				if(arr != null && arr.size()>0){
					int index = findGroupIndex(0, arr);
					if(index != -1){
						ArrayList<String> arrTag = arr.get(index).getTags();
						for (String key2 : arrTag) {
							TextTag textTag = new TextTag(key2);
							if(!subTagList2.contains(textTag)){
								subTagList2.add(textTag);
							}
						}
					}
				}
			}
		}
		refreshCategoryNameAdapter(2);
	}
	/**
	 * Returns the position in arr of the group named textTabName[arrIndex], or -1 when that name
	 * is empty, null or absent. For example, with textTabName[1] "X" and groups [W, X], it returns
	 * 1.
	 */
	private int findGroupIndex(int arrIndex,ArrayList<CateSubTag> arr){
		int index = -1;
		if(!TextUtils.isEmpty(textTabName[arrIndex])){
			for (int i = 0; i <  arr.size() ; i++) {
				CateSubTag cst = arr.get(i);
				if(TextUtils.equals(textTabName[arrIndex], cst.getGroup())){
					index = i;
					break;
				}
			}
		}
		return index;
	}
	/**
	 * Same construction as loadCategorySubTag2 for the third tab, matching textTabName[1] and
	 * using only entries with at least two groups.
	 */
	private void loadCategorySubTag3() {
		if (subTagList3 == null) {
			subTagList3 = new ArrayList<TextTag>();
		}else{
			subTagList3.clear();
		}
		String s = paramsServiceIds;
		String[] split = null;
		if(s!=null && s.contains(",")){
			split = s.split(",");
		}
		ArrayList<CateSubTag> arr = null;
		LinkedHashMap<String, ArrayList<CateSubTag>> tags = categoryInstance.getSecondaryTags();
		if(tags == null) return;
		if(split !=null){
			for (String str : split) {
				arr = tags.get(str);
				// Entries with only one group have no second group, so they are skipped.
				if(arr != null && arr.size()>1){
					int index = findGroupIndex(1, arr);
					if(index != -1){
						ArrayList<String> arrTag = arr.get(index).getTags();
						for (String key : arrTag) {
							TextTag textTag = new TextTag(key);
							if(!subTagList3.contains(textTag)){
								subTagList3.add(textTag);
							}
						}
					}
				}
			}
		}else if(!TextUtils.isEmpty(s)){
			arr = tags.get(s);
			if(arr != null){
				if(arr.size()>1){
					int index = findGroupIndex(1, arr);
					if(index != -1){
						ArrayList<String> arrTag = arr.get(index).getTags();
						for (String key : arrTag) {
							TextTag textTag = new TextTag(key);
							if(!subTagList3.contains(textTag)){
								subTagList3.add(textTag);
							}
						}
					}
				}
			}
		}else if(getActivity() instanceof CategoryDetailsActivity){
			ArrayList<String> cList = ((CategoryDetailsActivity)getActivity()).getCategoryList();
			for (String key : cList) {
				arr = tags.get(key);
				if(arr != null && arr.size()>1){
					int index = findGroupIndex(1, arr);
					if(index != -1){
						ArrayList<String> arrTag = arr.get(index).getTags();
						for (String key2 : arrTag) {
							TextTag textTag = new TextTag(key2);
							if(!subTagList3.contains(textTag)){
								subTagList3.add(textTag);
							}
						}
					}
				}
			}
		}
		refreshCategoryNameAdapter(3);
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// A view that already has a parent cannot be added to another, so the kept rootView is
		// detached to let onCreateView return it for a new container.
		if(rootView !=null){
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destruction, getCategoryId returns null.
		mCategoryId = null;
	}

	@Override
	public String currentPageName() {
		return ServiceGridViewFragment.class.getSimpleName();
	}
	
	public RefreshListView getmListView() {
		return mListView;
	}

	/** 滚动到顶部 **/
	public void scroll2Top() {
		if(mListView != null) {
			// A synthetic ACTION_CANCEL first ends any touch gesture the list is tracking, and
			// then the list jumps to the first row.
			mListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
			mListView.setSelection(0);
		}
	}

	/** 设置列表高度 **/
	public void setMarginTop(int page) {
		// Sets the list height to the argument in pixels. It must run after onCreateView, and the
		// cast needs the list's layout params to be FrameLayout params.
		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams)mListView.getLayoutParams();
		layoutParam.height = page;
		mListView.setLayoutParams(layoutParam);
		mListView.invalidate();
	}

	/**
	 * Stored for onCreateView and also applied now, so it works whether it is called before or
	 * after the view exists.
	 */
	public void setListViewScrollListener(RefreshListView.OnScrollYListener l) {
		this.mOnScrollListener = l;
		if(mListView != null) {
			mListView.setOnScrollYListener(l);
		}
	}
	public void setListViewSlideListener(PullableScrollView.OnScrollSlideListener l) {
		this.mOnScrollSlideListener = l;
		if(mListView != null) {
			mListView.setOnScrollListener(l);
		}
	}

	public String getCategoryId() {
		return mCategoryId;
	}

	/**
	 * Only updates the fields. The next request uses them, but the labels and paramsServiceIds
	 * that setSecondaryTags derived from the old tagId are not recomputed.
	 */
	public void setCategoryId(String mCategoryId, String tagId) {
		this.mCategoryId = mCategoryId;
		this.tagId = tagId;
	}
	
	/**
     * 上拉加载、下拉刷新
     *
     */
	public class MyRefreshListene implements RefreshListView.OnRefreshListener {
		/** 触发下拉刷新 **/
		@Override
		public void onRefresh() {
			// Refresh fetches from offset zero and replaces the current mode's data.
			if(isLoadShop){
				loadServiceForCategory(true);
			}else{
				reloadContent(true);
			}
		}
		/** 触发加载更多 **/
		@Override
		public void onLoadMoreData() {
			// Load-more keeps the existing data and appends the next page in the current mode.
			if(isLoadShop){
				loadServiceForCategory(false);
			}else{
				reloadContent(false);
			}
		}
	}

	/**
	 * Toggles the tapped option in the open tab's list without applying it. position indexes that
	 * tab's list, which refreshCategoryNameAdapter keeps bound to the grid. When clickTabIndex is
	 * 0 or 4, the grid is only redrawn.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(clickTabIndex == 1){
			TextTag tt = subTagList1.get(position);
			tt.setSelected(!tt.isSelected());
		}else if(clickTabIndex == 2){
			TextTag tt = subTagList2.get(position);
			tt.setSelected(!tt.isSelected());
		}else if(clickTabIndex == 3){
			TextTag tt = subTagList3.get(position);
			tt.setSelected(!tt.isSelected());
		}
		mCategoryNameAdapter.notifyDataSetChanged();
	}
	
	
}
