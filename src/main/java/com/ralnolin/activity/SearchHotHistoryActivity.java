/*
 * Runs a keyword search over service items, optionally limited to one shop, with paging,
 * autocomplete suggestions and four filter tabs. A keyword can come from the intent or saved
 * state, the search box, a suggestion pick or speech search. Each one goes through startSearch
 * into searchServiceItem, which sends the keyword, the offset serviceSize and the query string
 * from getParams_2, merges the parsed Price items and hands off to refreshSearchLayout. The first
 * response for each new keyword also fills the three tag lists behind the merchant, category and
 * option tabs; the sort tab uses five fixed options. Filter choices live in the params fields and
 * are rebuilt into the query on every request, so a change to them takes effect on the next
 * startSearch.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.adapter.MyCategoryNameAdapter;
import com.ralnolin.adapter.SearchItemAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.TextTag;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.SildingFinishLayout;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handling by view id lives in myOnClick; item clicks in the tag grid only toggle tag
 * selection in onItemClick.
 */
public class SearchHotHistoryActivity extends MyBaseActivity implements AdapterView.OnItemClickListener{
	
	public static final int PAGE_COUNT = 20;
	/**
	 * Current keyword, trimmed on entry; it is also compared with tabTagSignKey to decide whether
	 * the tag lists belong to this keyword.
	 */
	private String searchKey;
	/**
	 * Saved under the same key as the intent extra, so it survives recreation.
	 */
	private boolean isHot;
	/**
	 * Shop scope passed in by the caller. resetSecondaryTags restores paramsServiceIds to it, and
	 * getParams_2 adds inshop=true while the two match.
	 */
	private String serviceId;
	
	/**
	 * Comma-joined tag ids chosen on tab 1, sent as serviceIds.
	 */
	private String paramsServiceIds; 
	/**
	 * Comma-joined tag texts chosen on tab 2, sent as tag.
	 */
	private String paramsSecondaryTags1; 
	/**
	 * Comma-joined tag texts chosen on tab 3, sent as secondaryTags2.
	 */
	private String paramsSecondaryTags2; 
	/**
	 * View tag of the chosen sort option. recommend is the default and decides whether the sort
	 * tab is drawn gray or red.
	 */
	private String paramsSortBy; 

	private View noServiceData_bg;
	private View noNetworkView;
	private TextView tvNoService;
	private Button btnMyShop;

	// 搜索View
	private EditText mEditSearch;
	private ImageView clear;// 删除
	private View btnSearch;// 搜索
	private View cartLayout;// 购物车
	private TextView textCartNum;// 购物车数量

	private RefreshListView mListView;
	private SearchItemAdapter mSearchAdapter;
	private MyFlexibleListView mAssociateListview;// 联想列表

	private ArrayList<Price> items;
	/**
	 * Offset for the next request: zero on refresh, otherwise the item count after the last
	 * response.
	 */
	private int serviceSize;
	/**
	 * One-shot flag set before a programmatic setText, so the text watcher skips one suggestion
	 * request.
	 */
	private boolean isAssociateItemClick;

	// 分类TabBar
	private View tabwidgetLayout;
	private TextView tvTag1, tvTag2, tvTag3, tvTag4;
	/**
	 * btnTagTemp holds the tab label passed to the previous clickTagContentLayout call and is used
	 * to detect a repeated tap on the same tab.
	 */
	private View btnTag1, btnTag2, btnTag3, btnTag4, btnTagTemp;
	private View ivArrow1, ivArrow2, ivArrow3, ivArrow4;
	/**
	 * Tab whose panel was last opened: 1 to 3 are the tag tabs, 4 is the sort tab, and 0 means no
	 * tab has been tapped yet.
	 */
	private short clickTabIndex;
	/**
	 * Keyword whose response last filled the tag lists; a mismatch with searchKey means the
	 * filters are stale.
	 */
	private String tabTagSignKey; 
	
	/**
	 * Tags for tab 1 built from serviceMap. It is the only list matched by id instead of text.
	 */
	private ArrayList<TextTag> subTagList1;
	private ArrayList<TextTag> subTagList2;
	private ArrayList<TextTag> subTagList3;
	
	//TAB
	private GridView tagContentGridView;// 类别选择
	private MyCategoryNameAdapter mCategoryNameAdapter;
	private LinearLayout tagContentLayout1;
	private LinearLayout tagContentLayout2;
	private TextView tagContentTv1, tagContentTv2, tagContentTv3, tagContentTv4, tagContentTv5;

	//联想
	private ArrayList<String> wordList;
	private ArrayAdapter<String> mAssociateAdapter;
	
	private MyProgressBarDialog mProgressDialog;
	private ServiceManager mServiceInstance;
	
	/**
	 * Uses the intent extra keys, so onCreate can read either source with the same names. Filters
	 * and results are not saved, so a recreated activity searches again from the default filters.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("content", searchKey);
		outState.putBoolean("isHot", isHot);
		outState.putString("serviceId", serviceId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Saved state wins over the intent, so a recreated activity keeps the keyword last
		// searched rather than the one it was launched with.
		if(savedInstanceState == null){
			searchKey = intent.getStringExtra("content");
			isHot = intent.getBooleanExtra("isHot", false);
			serviceId = intent.getStringExtra("serviceId");
		} else {
			searchKey = savedInstanceState.getString("content");
			isHot = savedInstanceState.getBoolean("isHot");
			serviceId = savedInstanceState.getString("serviceId");
		}
		if (searchKey != null) {
			searchKey = searchKey.trim();
		}
		// Marks later orders as coming from search; startSearch additionally records the keyword
		// itself.
		RalnolinApplication.setOrderClickAction("search");
		items = new ArrayList<Price>();
		mServiceInstance = ServiceManager.getInstance(this);
		mProgressDialog = new MyProgressBarDialog(this);
		mProgressDialog.setCancelable(true);
		setContentView(R.layout.activity_find_hot_history);
		
		// Starts scoped to the caller's shop with the default sort, the same values
		// resetSecondaryTags later restores.
		paramsServiceIds = serviceId;
		paramsSortBy = "recommend";
		
		noNetworkView = this.findViewById(R.id.category_history_layout_connection_error_bg);
		noServiceData_bg = this.findViewById(R.id.layout_history_nodata_bg);
		tvNoService = (TextView) this.findViewById(R.id.no_service_text2);
		btnMyShop = (Button) findViewById(R.id.btn_my_shop);
		btnMyShop.setOnClickListener(this);
		
		mEditSearch = (EditText) findViewById(R.id.search_edit_search_hot);
		clear = (ImageView) findViewById(R.id.search_edit_clear_hot);
		btnSearch = findViewById(R.id.search_edit_btn_search_hot);
		findViewById(R.id.search_edit_ifly_hot).setOnClickListener(this);
		findViewById(R.id.category_history_btn_back).setOnClickListener(this);

		mListView = (RefreshListView) findViewById(R.id.search_history_listView);
		mListView.initFooterView();
		mListView.setPullToRefreshText(getResources().getString(R.string.pull_to_refresh_text));
		mListView.setReleaseToRefreshText(getResources().getString(R.string.release_to_refresh_text));
		mListView.setRefreshingText(getResources().getString(R.string.refreshing_text));
		mListView.setOnRefreshListener(new MySearchRefreshListener());
		mListView.setAllowRefresh(false);
		
		findViewById(R.id.category_history_btn_refresh).setOnClickListener(this);

		cartLayout = findViewById(R.id.search_history_cart_layout);
		textCartNum = (TextView) findViewById(R.id.search_history_cart_tv_count);

		findViewById(R.id.search_history_input_associate_listview);
		mAssociateListview = (MyFlexibleListView) findViewById(R.id.search_history_input_associate_listview);
		// The flag is set before setText so the watcher fired by setText does not request
		// suggestions for the word just picked. The id is used as the index, which for an
		// ArrayAdapter equals the position.
		mAssociateListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isAssociateItemClick = true;
				searchKey = wordList.get((int) id);
				mEditSearch.setText(searchKey);
				startSearch(true);
				hideSoftInput();
			}
		});

		tabwidgetLayout = findViewById(R.id.search_tabwidget_layout);
		tvTag1 = (TextView) findViewById(R.id.search_tabwidget_text_1);
		tvTag2 = (TextView) findViewById(R.id.search_tabwidget_text_2);
		tvTag3 = (TextView) findViewById(R.id.search_tabwidget_text_3);
		tvTag4 = (TextView) findViewById(R.id.search_tabwidget_text_4);
		ivArrow1 = findViewById(R.id.search_tabwidget_iv_arrow_1);
		ivArrow2 = findViewById(R.id.search_tabwidget_iv_arrow_2);
		ivArrow3 = findViewById(R.id.search_tabwidget_iv_arrow_3);
		ivArrow4 = findViewById(R.id.search_tabwidget_iv_arrow_4);
		btnTag1 = findViewById(R.id.search_tabwidget_btn_1);
		btnTag2 = findViewById(R.id.search_tabwidget_btn_2);
		btnTag3 = findViewById(R.id.search_tabwidget_btn_3);
		btnTag4 = findViewById(R.id.search_tabwidget_btn_4);
		btnTag1.setOnClickListener(this);
		btnTag2.setOnClickListener(this);
		btnTag3.setOnClickListener(this);
		btnTag4.setOnClickListener(this);
		//TabTag
		tagContentLayout1 = (LinearLayout) findViewById(R.id.category_details_tag_content_layout1);
		tagContentLayout2 = (LinearLayout) findViewById(R.id.category_details_tag_content_layout2);
		tagContentLayout1.setOnClickListener(this);
		tagContentLayout2.setOnClickListener(this);
		
		
		tagContentGridView = (GridView) findViewById(R.id.category_details_tag_gridview);
		tagContentGridView.setOnItemClickListener(this);
		tagContentGridView.setSelector(R.color.translucent);
		findViewById(R.id.category_details_tag_btn_reset).setOnClickListener(this);
		findViewById(R.id.category_details_tag_btn_set).setOnClickListener(this);
		tagContentTv1 = (TextView) findViewById(R.id.category_details_tag_btn_sort1);
		tagContentTv2 = (TextView) findViewById(R.id.category_details_tag_btn_sort2);
		tagContentTv3 = (TextView) findViewById(R.id.category_details_tag_btn_sort3);
		tagContentTv4 = (TextView) findViewById(R.id.category_details_tag_btn_sort4);
		tagContentTv5 = (TextView) findViewById(R.id.category_details_tag_btn_sort5);
		tagContentTv1.setOnClickListener(this);
		tagContentTv2.setOnClickListener(this);
		tagContentTv3.setOnClickListener(this);
		tagContentTv4.setOnClickListener(this);
		tagContentTv5.setOnClickListener(this);

		clear.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		cartLayout.setOnClickListener(this);
		// setText runs before the text watcher is attached, so the initial keyword does not
		// trigger a suggestion request.
		mEditSearch.setText(searchKey);
		mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
		mEditSearch.addTextChangedListener(new MyTextChangedListener());
		
		SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout)findViewById(R.id.sildingFinishLayout);
		mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

			@Override
			public void onSildingFinish() {
				SearchHotHistoryActivity.this.finish();
			}
		});
		mSildingFinishLayout.setTouchView(mSildingFinishLayout);

		// The dialog is closed by refreshSearchLayout on success or by the failure callback.
		mProgressDialog.show();
		startSearch(true);
		refreshCartGoodsCount();
	}

	@Override
	public void onStart() {
		// Recounted on every start, so the badge reflects cart changes made while the activity was
		// in the background.
		refreshCartGoodsCount();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reuses the same wordList instance, so an adapter created on the first non-empty result keeps
	 * seeing later results after notifyDataSetChanged. A failed request leaves the current
	 * suggestions as they are.
	 */
	private void loadWords(String key){
		ServiceManager.getInstance(this).loadSearchAutoCompleteWords(key, new MyDownloadListener(){

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray optArr = obj.optJSONArray("data");
				if(wordList == null){
					wordList = new ArrayList<String>();
				} else {
					wordList.clear();
				}
				if(optArr != null){
					for(int i = 0 ; i < optArr.length() ; i++){
						// Each array element is turned into text with toString, so non-string
						// entries appear as their JSON text.
						wordList.add(optArr.opt(i).toString());
					}
				}
				if(wordList.size() > 0){
					// 联想 List
					mAssociateListview.setVisibility(View.VISIBLE);
					if (mAssociateAdapter == null) {
						mAssociateAdapter = new ArrayAdapter<String>(SearchHotHistoryActivity.this, R.layout.item_search_associate_text, wordList);
						mAssociateListview.setAdapter(mAssociateAdapter);
					} else {
						mAssociateAdapter.notifyDataSetChanged();
					}
				} else {
					mAssociateListview.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFail(String msg) {
				
			}});
	}
	
	/**
	 * Shows the cart total on the badge, capped as 99+ above 99 (for example, 150 shows 99+), and
	 * hides the badge at zero or below.
	 */
	public void refreshCartGoodsCount() {
		int count = CartManager.getInstance(this).getGoodsTotalCount();
		if (count > 0) {
			if (count > 99) {
				textCartNum.setText("99+");
			} else {
				textCartNum.setText(String.valueOf(count));
			}
			textCartNum.setVisibility(View.VISIBLE);
		} else {
			textCartNum.setVisibility(View.GONE);
		}
	}

	/**
	 * A refresh restarts from offset 0, while load more keeps the current offset. The keyword is
	 * recorded in RalnolinApplication before the request.
	 */
	private void startSearch(boolean isRefresh){
		// Resetting the offset makes the request fetch the first page; refreshSearchLayout then
		// sets the offset to the new item count.
		if(isRefresh){
			serviceSize = 0;
		}
		RalnolinApplication.setOrderClickSearchIntent(searchKey);
		searchServiceItem(isRefresh);
	}
	
	private void searchServiceItem(final boolean isRefresh){
		// A new keyword is searched without the filters chosen for the last one.
		if(!TextUtils.equals(tabTagSignKey, searchKey)) resetSecondaryTags();
		String params = getParams_2();
		// serviceSize is the paging offset. The response is appended to items unless isRefresh
		// clears them first.
		ServiceManager.getInstance(this).loadServicesItemForSearch(searchKey, serviceSize, params, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				JSONArray jsonItems = data.optJSONArray("items");
				// The keyword is stored in search history only when it returned at least one item.
				if(jsonItems != null && jsonItems.length() > 0){
					mServiceInstance.addHistorySearchKey(searchKey, 1);
				}
				CartManager cartInstance = CartManager.getInstance(SearchHotHistoryActivity.this);
				ArrayList<Price> pList = new ArrayList<Price>();
				for(int i = 0 ; jsonItems != null && i < jsonItems.length() ; i++){
					JSONObject optJSONObject = jsonItems.optJSONObject(i);
					// Gson fills the bean, then pic_url and price_unit are copied from the raw
					// JSON with an empty default. The cart's buy count for that item is set on the
					// bean before it is added.
					Price fromJson = new Gson().fromJson(optJSONObject.toString(), Price.class);
					fromJson.setMarket(false);
					fromJson.setPicUrl(optJSONObject.optString("pic_url", ""));
					fromJson.setPriceUnit(optJSONObject.optString("price_unit", ""));
					cartInstance.setPricesBuyCount(fromJson);
					pList.add(fromJson);
				}
				if(items == null){
					items = new ArrayList<Price>();
				}
				// Clearing only after parsing keeps the old rows in place until the new page is
				// ready.
				if(isRefresh){
					items.clear();
				}
				items.addAll(pList);

				// Tag lists are parsed once per keyword, so later pages and filter changes for the
				// same keyword keep the lists and the user's selections.
				if(!TextUtils.equals(tabTagSignKey, searchKey)){
					tabTagSignKey = searchKey;
					parserTabTags(data.optJSONObject("filterView"));
				}

				refreshSearchLayout(isRefresh);
			}

			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(SearchHotHistoryActivity.this, msg);
				if (mListView != null) {
					mListView.onRefreshFinish();
					mListView.onLoadFinish(true);
				}
			}
			// Builds the three tag lists from filterView and shows only the tabs that have tags.
			// serviceMap maps id to name; serviceInScopeMap and serviceScoreMap, looked up by the
			// same id, add the scope flag and score. Lists are cleared in place rather than
			// replaced, so an adapter already holding one sees the new contents. A missing
			// filterView hides the whole tab bar.
			public void parserTabTags(JSONObject fvObj){
				if(fvObj != null){
					JSONObject sismObj = fvObj.optJSONObject("serviceInScopeMap");
					JSONObject smObj = fvObj.optJSONObject("serviceMap");
					JSONObject ssmObj = fvObj.optJSONObject("serviceScoreMap");
					if(subTagList1 == null){
						subTagList1 = new ArrayList<TextTag>();
					} else {
						subTagList1.clear();
					}
					if(smObj != null){
						@SuppressWarnings("unchecked")
						Iterator<String> keys = smObj.keys();
						if(keys != null){
							while(keys.hasNext()){
								String id = keys.next();
								TextTag tt = new TextTag();
								tt.setId(id);
								tt.setText(smObj.optString(id));
								if(sismObj != null){
									tt.setInDistanceScope(sismObj.optBoolean(id));
								}
								if(ssmObj != null){
									tt.setServiceScore(ssmObj.optString(id));
								}
								subTagList1.add(tt);
							}
						}
					}
					JSONArray ptArr = fvObj.optJSONArray("priceTagList");
					if(subTagList2 == null){
						subTagList2 = new ArrayList<TextTag>();
					} else {
						subTagList2.clear();
					}
					if(ptArr != null){
						String str = null;
						for(int i = 0 ; i < ptArr.length() ; i++){
							str = ptArr.optString(i);
							subTagList2.add(new TextTag(str));
						}
					}
					JSONArray pstArr = fvObj.optJSONArray("priceSubTagList");
					if(subTagList3 == null){
						subTagList3 = new ArrayList<TextTag>();
					} else {
						subTagList3.clear();
					}
					if(pstArr != null){
						String str = null;
						for(int i = 0 ; i < pstArr.length() ; i++){
							str = pstArr.optString(i);
							subTagList3.add(new TextTag(str));
						}
					}
					// The sort tab has no list, so btnTag4 keeps its layout visibility.
					btnTag1.setVisibility(subTagList1.size() == 0 ? View.GONE : View.VISIBLE);
					btnTag2.setVisibility(subTagList2.size() == 0 ? View.GONE : View.VISIBLE);
					btnTag3.setVisibility(subTagList3.size() == 0 ? View.GONE : View.VISIBLE);
					if(subTagList1.size() == 0 && subTagList2.size() == 0 && subTagList3.size() == 0){
						tabwidgetLayout.setVisibility(View.GONE);
					} else {
						tabwidgetLayout.setVisibility(View.VISIBLE);
						// Called again because resetSecondaryTags can mark the caller's shop as
						// selected only once subTagList1 is filled; the earlier call in
						// searchServiceItem ran before that.
						resetSecondaryTags();
					}
				} else {
					tabwidgetLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Every pair starts with &, and the whole string is passed to loadServicesItemForSearch. For
	 * example, serviceId 12 with no tags and the default sort gives
	 * &serviceIds=12&inshop=true&sort_by=recommend&sort=desc; choosing price gives sort=asc
	 * instead. Empty fields add nothing.
	 */
	public String getParams_2(){
		StringBuilder params = new StringBuilder();
		try {
			if(!TextUtils.isEmpty(paramsServiceIds)){
				params.append("&").append("serviceIds").append("=").append(URLEncoder.encode(paramsServiceIds,"UTF-8"));
				if(TextUtils.equals(paramsServiceIds, serviceId)){
					params.append("&").append("inshop").append("=").append("true");
				}
			}
			if(!TextUtils.isEmpty(paramsSecondaryTags1)){
				params.append("&").append("tag").append("=").append(URLEncoder.encode(paramsSecondaryTags1,"UTF-8"));
			}
			if(!TextUtils.isEmpty(paramsSecondaryTags2)){
				params.append("&").append("secondaryTags2").append("=").append(URLEncoder.encode(paramsSecondaryTags2,"UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		// sort_by is appended without URL encoding, so the option tags must already be query-safe
		// text.
		if(!TextUtils.isEmpty(paramsSortBy)){
			params.append("&").append("sort_by").append("=").append(paramsSortBy);
			if(TextUtils.equals(paramsSortBy, "price")){
				params.append("&").append("sort").append("=").append("asc");
			} else {
				params.append("&").append("sort").append("=").append("desc");
			}
		}
		return params.toString();
	}
	
	/**
	 * The adapter is built once around the items list itself, so later in-place changes to items
	 * need only notifyDataSetChanged.
	 */
	private void refreshSearchLayout(boolean isRefresh){
		mAssociateListview.setVisibility(View.GONE);
		if (mSearchAdapter != null) {
			mSearchAdapter.notifyDataSetChanged();
		} else {
			mSearchAdapter = new SearchItemAdapter(this, items);
			mListView.setAdapter(mSearchAdapter);
		}
		int size = items.size();
		if (size > 0) {
			mListView.setVisibility(View.VISIBLE);
			noServiceData_bg.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			noServiceData_bg.setVisibility(View.VISIBLE);
			// With no shop, category or option filter, nothing matched the keyword and no reset is
			// offered. Otherwise the reset button is shown, and its click in myOnClick resets the
			// filters and searches again.
			if(TextUtils.isEmpty(paramsServiceIds) && TextUtils.isEmpty(paramsSecondaryTags1) && TextUtils.isEmpty(paramsSecondaryTags2)){
				tvNoService.setText("没有找到相关的商品");
				btnMyShop.setVisibility(View.GONE);
			} else {
				tvNoService.setText("抱歉，暂时还没有相关商品");
				btnMyShop.setVisibility(View.VISIBLE);
				btnMyShop.setText("全部重置");
			}
		}
		mListView.onRefreshFinish();
		// True only when this response grew the list. For example, with 20 items before and 20
		// more arriving, 20 < 40 gives true, while an empty page gives 20 < 20, false. On a
		// refresh serviceSize is 0, so any non-empty result gives true.
		mListView.onLoadFinish(serviceSize < size);
		if(isRefresh){
			mListView.setSelection(0);
		}
		// Becomes the offset of the next load-more request.
		serviceSize = size;
		mProgressDialog.cancel();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
		// Clears the keyword recorded by startSearch so it does not outlive this screen.
		RalnolinApplication.setOrderClickSearchIntent(null);
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_my_shop:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : btn_my_shop");
			resetSecondaryTags();
			startSearch(true);
			break;
		case R.id.category_history_btn_back:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_history_btn_back");
			// Back first dismisses an open suggestion list and finishes only when none is shown,
			// the same as onKeyDown.
			if(mAssociateListview.getVisibility() == View.VISIBLE){
				mAssociateListview.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		case R.id.search_edit_clear_hot:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_edit_clear_hot");
			mEditSearch.setText("");
			mEditSearch.requestFocus();
			break;
		case R.id.search_edit_ifly_hot:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_edit_ifly_hot");
			// 211 is the request code checked in onActivityResult.
			startActivityForResult(new Intent(this,SpeechSearchActivity.class), 211);
			break;
		case R.id.search_edit_btn_search_hot:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_edit_btn_search_hot");
			// A blank keyword is ignored and leaves the dialog hidden.
			searchKey = mEditSearch.getText().toString().trim();
			if(!TextUtils.isEmpty(searchKey)){
				mProgressDialog.show();
				startSearch(true);
			}
			break;
			
		case R.id.search_tabwidget_btn_1:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_tabwidget_btn_1");
			// clickTagContentLayout runs before clickTabIndex changes, so it still sees the
			// previously open tab and can restore that tab's label drawable.
			clickTagContentLayout(tvTag1,ivArrow1);
			clickTabIndex = 1;
			// Rebuilds the grid's selections from the applied params, which drops toggles that
			// were never confirmed.
			refreshCategoryNameAdapter(1);
			break;
		case R.id.search_tabwidget_btn_2:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_tabwidget_btn_2");
			clickTagContentLayout(tvTag2,ivArrow2);
			clickTabIndex = 2;
			refreshCategoryNameAdapter(2);
			break;
		case R.id.search_tabwidget_btn_3:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_tabwidget_btn_3");
			clickTagContentLayout(tvTag3,ivArrow3);
			clickTabIndex = 3;
			refreshCategoryNameAdapter(3);
			break;
		case R.id.search_tabwidget_btn_4:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_tabwidget_btn_4");
			clickTagContentLayout(tvTag4,ivArrow4);
			clickTabIndex = 4;
			// The sort tab uses the fixed options in tagContentLayout2, so there is no grid to
			// refresh.
			break;
		case R.id.search_history_cart_layout:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : search_history_cart_layout");
			if (checkIsLogin()) {
				startActivity(new Intent(this, MyCartActivity.class));
			}
			break;
		case R.id.category_details_tag_content_layout1:
			// Tapping the overlay closes the panel without applying anything. Toggled tags stay
			// marked until refreshCategoryNameAdapter derives them again on the next opening.
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_content_layout1");
			//遮罩
			resetSelectedStr();
			tagContentLayout1.setVisibility(View.GONE);
			break;
		case R.id.category_details_tag_btn_reset:
			// Clears only the open tab's selections, applies the empty selection and searches
			// again; other tabs keep their filters.
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_reset");
			//重置
			if(clickTabIndex == 1){
				for(TextTag tt : subTagList1){
					tt.setSelected(false);
				}
			} else if(clickTabIndex == 2){
				for(TextTag tt : subTagList2 ){
					tt.setSelected(false);
				}
			} else if(clickTabIndex == 3){
				for(TextTag tt : subTagList3){
					tt.setSelected(false);
				}
			}
			setSelectedStr();
			tagContentLayout1.setVisibility(View.GONE);
			startSearch(true);
			break;
		case R.id.category_details_tag_btn_set:
			// Applies the open tab's toggled tags to its params and label, closes the panel and
			// searches from the first page.
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_set");
			//确认
			setSelectedStr();
			tagContentLayout1.setVisibility(View.GONE);
			startSearch(true);
			break;
		case R.id.category_details_tag_content_layout2:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_content_layout2");
			tagContentLayout2.setVisibility(View.GONE);
			// Closing the sort panel through its overlay also clears the sort tab's selected
			// state.
			btnTag4.setSelected(false);
			break;
		case R.id.category_details_tag_btn_sort1:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_sort1");
			setSortStatus(tagContentTv1);
			break;
		case R.id.category_details_tag_btn_sort2:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_sort2");
			setSortStatus(tagContentTv2);
			break;
		case R.id.category_details_tag_btn_sort3:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_sort3");
			setSortStatus(tagContentTv3);
			break;
		case R.id.category_details_tag_btn_sort4:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_sort4");
			setSortStatus(tagContentTv4);
			break;
		case R.id.category_details_tag_btn_sort5:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : category_details_tag_btn_sort5");
			setSortStatus(tagContentTv5);
			break;
		case R.id.category_history_btn_refresh:
			CrashHandler.addTouchAction("SearchHotHistoryActivity : btn_refresh");
			mProgressDialog.show();
			startSearch(true);
			break;
		}
	}
	
	/**
	 * Turns the open tab's selected tags into its request param and label. Tab 1 shows tag names
	 * but sends tag ids, while tabs 2 and 3 send the same comma-joined names they show. With no
	 * selection, the tab gets its placeholder label, plain color and gray arrow. The sort tab is
	 * handled by setSortStatus instead.
	 */
	public void setSelectedStr() {
		if(clickTabIndex == 1){
			ivArrow1.setVisibility(View.GONE);
			String s = getTagStr(subTagList1);
			if(TextUtils.isEmpty(s)){
				paramsServiceIds = "";
				tvTag1.setText("商家");
				tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			} else {
				paramsServiceIds = getTagId(subTagList1);
				tvTag1.setText(s);
				tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		} else if(clickTabIndex == 2){
			ivArrow2.setVisibility(View.GONE);
			String s = getTagStr(subTagList2);
			if(TextUtils.isEmpty(s)){
				paramsSecondaryTags1 = "";
				tvTag2.setText("分类");
				tvTag2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			} else {
				paramsSecondaryTags1 = s;
				tvTag2.setText(s);
				tvTag2.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		} else if(clickTabIndex == 3){
			ivArrow3.setVisibility(View.GONE);
			String s = getTagStr(subTagList3);
			if(TextUtils.isEmpty(s)){
				paramsSecondaryTags2 = "";
				tvTag3.setText("筛选项");
				tvTag3.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			} else {
				paramsSecondaryTags2 = s;
				tvTag3.setText(s);
				tvTag3.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		}
	}
	
	/**
	 * Restores the open tab's look from the params already applied, without touching params or tag
	 * selections; used when a panel is dismissed without confirming.
	 */
	public void resetSelectedStr(){
		if(clickTabIndex == 1){
			ivArrow1.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsServiceIds)){
				tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			} else {
				tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		} else if(clickTabIndex == 2){
			ivArrow2.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsSecondaryTags1)){
				tvTag2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			} else {
				tvTag2.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		} else if(clickTabIndex == 3){
			ivArrow3.setVisibility(View.GONE);
			if(TextUtils.isEmpty(paramsSecondaryTags2)){
				tvTag3.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			} else {
				tvTag3.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		}  else if(clickTabIndex == 4){
			ivArrow4.setVisibility(View.GONE);
			if(TextUtils.equals(paramsSortBy, "recommend")){
				tvTag4.setTextColor(ContextCompat.getColor(this, R.color.text_1));
				setTextViewDrawable(tvTag4, R.drawable.img_category_gray_arrow_1);
			} else {
				tvTag4.setTextColor(ContextCompat.getColor(this, R.color.text_5));
				setTextViewDrawable(tvTag4, R.drawable.img_category_red_arrow_1);
			}
		}
	}
	
	/**
	 * Joins the texts of selected tags in list order with commas and drops the trailing comma. For
	 * example, A and C selected out of A, B, C gives A,C; no selection gives an empty string.
	 */
	public String getTagStr(ArrayList<TextTag> ttList){
		StringBuilder sb = new StringBuilder();
		for(TextTag tt : ttList){
			if(tt.isSelected()){
				sb.append(tt.getText()).append(",");
			}
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.lastIndexOf(","));
		}
		return sb.toString();
	}
	
	/**
	 * Works like getTagStr but joins ids; setSelectedStr uses it only for tab 1.
	 */
	public String getTagId(ArrayList<TextTag> ttList){
		StringBuilder sb = new StringBuilder();
		for(TextTag tt : ttList){
			if(tt.isSelected()){
				sb.append(tt.getId()).append(",");
			}
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.lastIndexOf(","));
		}
		return sb.toString();
	}
	
	/**
	 * Points the shared grid adapter at tab i's list and selects exactly the tags named in that
	 * tab's applied param, matching ids on tab 1 and texts on tabs 2 and 3. A value with commas is
	 * split and each part matched. A single value is matched whole, so an empty param selects
	 * nothing unless a tag's id or text is empty. Other values of i leave the grid unchanged.
	 */
	public void refreshCategoryNameAdapter(int i){
		ArrayList<TextTag> ttList = null;
		String s = "";
		if(i == 1){
			ttList = subTagList1;
			s = paramsServiceIds;
		} else if (i == 2){
			ttList = subTagList2;
			s = paramsSecondaryTags1;
		} else if (i == 3){
			ttList = subTagList3;
			s = paramsSecondaryTags2;
		}
		if(ttList != null){
			String[] split = null;
			for(TextTag tt : ttList){
				tt.setSelected(false);
			}
			// A value without a comma skips splitting and is compared whole below.
			if(s != null && s.contains(",")){
				split = s.split(",");
			} 
			if(split != null){
				for(String str : split){
					for(TextTag tt : ttList){
						if(i == 1){
							if(TextUtils.equals(str, tt.getId())){
								tt.setSelected(true);
							}
						} else {
							if(TextUtils.equals(str, tt.getText())){
								tt.setSelected(true);
							}
						}
					}
				}
			} else {
				for(TextTag tt : ttList){
					if(i == 1){
						if(TextUtils.equals(s, tt.getId())){
							tt.setSelected(true);
						}
					} else {
						if(TextUtils.equals(s, tt.getText())){
							tt.setSelected(true);
						}
					}
				}
			}
			// Tab 1 uses two columns and the others three, and the height grows one step per row
			// past the base. For example, tab 2 with 12 tags fails 12 < 10 and passes 12 < 13,
			// giving 196dp; tab 1 with 5 tags gets 152dp. Heights run 152, 196, 240, 284 and cap
			// at 328dp.
			int baseNum = 0, ratioNum = 0;
			if(i == 1){
				baseNum = 6;
				ratioNum = 2;
			} else {
				baseNum = 10;
				ratioNum = 3;
			}
			ViewGroup.LayoutParams params = tagContentGridView.getLayoutParams();
			if(ttList.size() < baseNum){
				params.height =  (int) DisplayUtil.dip2px(this, 152);
			} else if(ttList.size() < baseNum + ratioNum){
				params.height = (int) DisplayUtil.dip2px(this, 196);
			} else if(ttList.size() < baseNum + ratioNum*2) {
				params.height =  (int) DisplayUtil.dip2px(this, 240);
			} else if(ttList.size() < baseNum + ratioNum*3) {
				params.height =  (int) DisplayUtil.dip2px(this, 284);
			} else {
				params.height = (int) DisplayUtil.dip2px(this, 328);
			}
			tagContentGridView.setLayoutParams(params);
			tagContentGridView.setNumColumns(ratioNum);
			// One adapter serves all three tabs: setLists swaps the list, and the icon flag is on
			// only for tab 1.
			if (mCategoryNameAdapter == null) {
				mCategoryNameAdapter = new MyCategoryNameAdapter(this,ttList);
				mCategoryNameAdapter.setShowIcon(i == 1 ? true : false);
				tagContentGridView.setAdapter(mCategoryNameAdapter);
			} else {
				mCategoryNameAdapter.setShowIcon(i == 1 ? true : false);
				mCategoryNameAdapter.setLists(ttList);
				mCategoryNameAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Opens or closes the panel for the tapped tab and fixes the arrows. It first hides every
	 * arrow and redraws the previous tab's label, since clickTabIndex still holds the old value.
	 * Tabs 1 to 3 share tagContentLayout1, which closes only when the same tab is tapped while it
	 * is open; tab 4 toggles tagContentLayout2. A closed tab gets a _1 drawable and an open tab a
	 * _2 drawable, gray with no filter applied and red otherwise. Opening one panel hides the
	 * other.
	 */
	public void clickTagContentLayout(TextView btnTag,View arrow) {
		
		ivArrow1.setVisibility(View.GONE);
		ivArrow2.setVisibility(View.GONE);
		ivArrow3.setVisibility(View.GONE);
		ivArrow4.setVisibility(View.GONE);
		if (clickTabIndex == 1) {
			if (TextUtils.isEmpty(paramsServiceIds)) {
				setTextViewDrawable(tvTag1, R.drawable.img_category_gray_arrow_1);
			} else {
				setTextViewDrawable(tvTag1, R.drawable.img_category_red_arrow_1);
			}
		} else if (clickTabIndex == 2) {
			if (TextUtils.isEmpty(paramsSecondaryTags1)) {
				setTextViewDrawable(tvTag2, R.drawable.img_category_gray_arrow_1);
			} else {
				setTextViewDrawable(tvTag2, R.drawable.img_category_red_arrow_1);
			}
		} else if (clickTabIndex == 3) {
			if (TextUtils.isEmpty(paramsSecondaryTags2)) {
				setTextViewDrawable(tvTag3, R.drawable.img_category_gray_arrow_1);
			} else {
				setTextViewDrawable(tvTag3, R.drawable.img_category_red_arrow_1);
			}
		} else {
			if(TextUtils.equals(paramsSortBy, "recommend")){
				setTextViewDrawable(tvTag4, R.drawable.img_category_gray_arrow_1);
			} else {
				setTextViewDrawable(tvTag4, R.drawable.img_category_red_arrow_1);
			}
		}

		if (btnTag != tvTag4) {
			// btnTagTemp is the label from the previous call, so a second tap on the same tab
			// closes its panel.
			if (btnTag == btnTagTemp && tagContentLayout1.getVisibility() == View.VISIBLE) {
				arrow.setVisibility(View.GONE);
				tagContentLayout1.setVisibility(View.GONE);
				if (btnTag == tvTag1) {
					if (TextUtils.isEmpty(paramsServiceIds)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				} else if (btnTag == tvTag2) {
					if (TextUtils.isEmpty(paramsSecondaryTags1)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				} else if (btnTag == tvTag3) {
					if (TextUtils.isEmpty(paramsSecondaryTags2)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
					}
				}
			} else {
				arrow.setVisibility(View.VISIBLE);
				tagContentLayout1.setVisibility(View.VISIBLE);
				if (btnTag == tvTag1) {
					if (TextUtils.isEmpty(paramsServiceIds)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				} else if (btnTag == tvTag2) {
					if (TextUtils.isEmpty(paramsSecondaryTags1)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				} else if (btnTag == tvTag3) {
					if (TextUtils.isEmpty(paramsSecondaryTags2)) {
						setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
					} else {
						setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
					}
				}
			}
			tagContentLayout2.setVisibility(View.GONE);
		} else {
			if (tagContentLayout2.getVisibility() == View.VISIBLE) {
				arrow.setVisibility(View.GONE);
				tagContentLayout2.setVisibility(View.GONE);
				if(TextUtils.equals(paramsSortBy, "recommend")){
					setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_1);
				} else {
					setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_1);
				}
			} else {
				arrow.setVisibility(View.VISIBLE);
				tagContentLayout2.setVisibility(View.VISIBLE);
				if(TextUtils.equals(paramsSortBy, "recommend")){
					setTextViewDrawable(btnTag, R.drawable.img_category_gray_arrow_2);
				} else {
					setTextViewDrawable(btnTag, R.drawable.img_category_red_arrow_2);
				}
			}
			tagContentLayout1.setVisibility(View.GONE);
		}
		btnTagTemp = btnTag;
	}

	/**
	 * setCompoundDrawables uses the drawable's own bounds, so the bounds are first set from its
	 * minimum size. The drawable goes in the end slot and clears the other three compound slots.
	 */
	public void setTextViewDrawable(TextView btnTag, int id) {
		Drawable leftDrawable = ContextCompat.getDrawable(this, id);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		btnTag.setCompoundDrawables(null, null, leftDrawable, null);
	}

	/**
	 * Marks tv as the only chosen sort option, stores its view tag as paramsSortBy and searches
	 * again. The first option is treated as the default and puts the sort tab back to its
	 * placeholder label and gray arrow. Other methods pick gray or red by comparing paramsSortBy
	 * with recommend, so the two agree only while the first option's tag is recommend.
	 */
	private void setSortStatus(TextView tv) {
		tagContentTv1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tagContentTv2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tagContentTv3.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tagContentTv4.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tagContentTv5.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tagContentTv1.setCompoundDrawables(null, null, null, null);
		tagContentTv2.setCompoundDrawables(null, null, null, null);
		tagContentTv3.setCompoundDrawables(null, null, null, null);
		tagContentTv4.setCompoundDrawables(null, null, null, null);
		tagContentTv5.setCompoundDrawables(null, null, null, null);
		ivArrow4.setVisibility(View.GONE);
		tv.setTextColor(ContextCompat.getColor(this, R.color.text_5));
		Drawable leftDrawable = ContextCompat.getDrawable(this, R.drawable.img_sub_category_select);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		tv.setCompoundDrawables(null, null, leftDrawable, null);
		// The option's view tag must be a String; any other type throws ClassCastException here.
		paramsSortBy = (String)tv.getTag();
		if(tv == tagContentTv1){
			tvTag4.setText("排序");
			tvTag4.setTextColor(ContextCompat.getColor(this, R.color.text_1));
			Drawable gDrawable = ContextCompat.getDrawable(this, R.drawable.img_category_gray_arrow_1);
			gDrawable.setBounds(0, 0, gDrawable.getMinimumWidth(), gDrawable.getMinimumHeight());
			tvTag4.setCompoundDrawables(null, null, gDrawable, null);
		} else {
			tvTag4.setText(tv.getText());
			tvTag4.setTextColor(ContextCompat.getColor(this, R.color.text_5));
			Drawable leftDrawable2 = ContextCompat.getDrawable(this, R.drawable.img_category_red_arrow_1);
			leftDrawable2.setBounds(0, 0, leftDrawable2.getMinimumWidth(), leftDrawable2.getMinimumHeight());
			tvTag4.setCompoundDrawables(null, null, leftDrawable2, null);
		}
		tagContentLayout2.setVisibility(View.GONE);
		btnTag4.setSelected(false);
		startSearch(true);
	}
	
	/**
	 * Returns all four tabs to their placeholder labels and gray arrows, unselects every tag and
	 * restores the default params: shop scope back to serviceId, no category or option tags,
	 * recommend sort. If serviceId matches a tag in subTagList1, that tag is selected again and
	 * tab 1 shows its name in red, keeping the shop scope visible as an active filter. It does not
	 * start a search.
	 */
	private void resetSecondaryTags(){
		tvTag1.setText("商家");
		tvTag2.setText("分类");
		tvTag3.setText("筛选项");
		tvTag4.setText("排序");
		
		if(subTagList1 != null){
			for(TextTag tt : subTagList1 ){
				tt.setSelected(false);
			}
		}
		if(subTagList2 != null){
			for(TextTag tt : subTagList2 ){
				tt.setSelected(false);
			}
		}
		if(subTagList3 != null){
			for(TextTag tt : subTagList3 ){
				tt.setSelected(false);
			}
		}

		tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tvTag2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tvTag3.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		tvTag4.setTextColor(ContextCompat.getColor(this, R.color.text_1));
		// One drawable instance with one set of bounds is shared by all four labels.
		Drawable leftDrawable = ContextCompat.getDrawable(this, R.drawable.img_category_gray_arrow_1);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		tvTag1.setCompoundDrawables(null, null, leftDrawable, null);
		tvTag2.setCompoundDrawables(null, null, leftDrawable, null);
		tvTag3.setCompoundDrawables(null, null, leftDrawable, null);
		tvTag4.setCompoundDrawables(null, null, leftDrawable, null);
		paramsServiceIds = serviceId;
		paramsSecondaryTags1 = "";
		paramsSecondaryTags2 = "";
		paramsSortBy = "recommend";
		
		if(!TextUtils.isEmpty(serviceId) && subTagList1 != null){
			for (TextTag tt : subTagList1) {
				if (TextUtils.equals(serviceId, tt.getId())) {
					tt.setSelected(true);
					tvTag1.setText(tt.getText());
					tvTag1.setTextColor(ContextCompat.getColor(this, R.color.text_5));
					Drawable red = ContextCompat.getDrawable(this, R.drawable.img_category_red_arrow_1);
					red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
					tvTag1.setCompoundDrawables(null, null, red, null);
				}
			}
		}
	}

	/**
	 * Toggles the tapped tag in the open tab's list; the change reaches the request only when
	 * confirm calls setSelectedStr. The position indexes the same list that
	 * refreshCategoryNameAdapter gave the adapter for that tab.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(clickTabIndex == 1){
			TextTag tt = subTagList1.get(position);
			tt.setSelected((tt.isSelected() ? false : true));
		} else if (clickTabIndex == 2){
			TextTag tt = subTagList2.get(position);
			tt.setSelected((tt.isSelected() ? false : true));
		} else if (clickTabIndex == 3){
			TextTag tt = subTagList3.get(position);
			tt.setSelected((tt.isSelected() ? false : true));
		}
		// The adapter exists here because the grid has items only after refreshCategoryNameAdapter
		// created it.
		mCategoryNameAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 211 matches the speech search request; a cancelled result or a missing intent changes
		// nothing.
		if (requestCode == 211 && resultCode == RESULT_OK) {
			if (data != null) {
				searchKey = data.getStringExtra("content");
				// Set before setText so the recognized text does not fetch suggestions.
				isAssociateItemClick = true;
				mEditSearch.setText(searchKey);
				// Filters from the previous keyword are dropped before searching the spoken one.
				resetSecondaryTags();
				startSearch(true);
			}
		}
	}
	
	/**
	 * Back first closes the suggestion list and consumes the event; any other case falls through
	 * to the base handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(mAssociateListview.getVisibility() == View.VISIBLE){
				mAssociateListview.setVisibility(View.GONE);
				consume = true;
			}
		}
		if(!consume){
			 consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}
	
 	private class MyOnEditorActionListener implements TextView.OnEditorActionListener{
		@Override
		public boolean onEditorAction(TextView v, int action, KeyEvent keyEvent) {
			boolean handled = false;
			// IME_NULL covers the enter key on a hardware keyboard, so both it and the soft
			// keyboard's search action start a search. The event is reported handled even when the
			// box is blank, in which case nothing else happens.
			if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_NULL) {
				searchKey = mEditSearch.getText().toString().trim();
				if(!TextUtils.isEmpty(searchKey)){
					mProgressDialog.show();
					startSearch(true);
				}
				handled = true;
			} 
			return handled;
	    }
	}

	private class MyTextChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Clearing the box hides both the suggestions and the clear button.
			if (TextUtils.isEmpty(s)) {
				mAssociateListview.setVisibility(View.GONE);
				clear.setVisibility(View.GONE);
			} else {
				// Only the first non-empty change after the flag is set skips the suggestion
				// request; each later change by typing fetches suggestions.
				if(!isAssociateItemClick){
					loadWords(s.toString());
				}
				isAssociateItemClick = false;
				clear.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Pull to refresh reloads from offset 0, while loading more requests from serviceSize and
	 * appends.
	 */
	private class MySearchRefreshListener implements RefreshListView.OnRefreshListener {
		@Override
		public void onRefresh() {
			startSearch(true);
		}
		@Override
		public void onLoadMoreData() {
			startSearch(false);
		}
	}
	
	@Override
	protected String currentActivityName() {
		return SearchHotHistoryActivity.class.getSimpleName();
	}
}
