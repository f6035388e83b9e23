/*
 * Shows a two-pane category screen: a left list of category names and a right list whose rows each
 * hold a three-column grid of tags. On every start it requests categories with tags for the
 * current city through DownloadCenter. On success it parses the JSON "data" array with Gson into
 * categoryTagsList and caches the raw array through DB; on failure it reads that cache back
 * instead. refreshContent then binds both adapters to the one shared list. The two scroll
 * listeners and the left-row click keep the panes in step, using the isClickLeft flag and a
 * one-position offset between them.
 */
package com.ralnolin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.CategoryDetailsActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.MsgListActivity;
import com.ralnolin.activity.SearchActivity;
import com.ralnolin.activity.SpeechSearchActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.CategoryTags;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.util.NetUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the title search, voice search, message and refresh buttons itself; row and
 * tag clicks use listeners set inside the adapters.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Inflated once and reused, so the lists, adapters and loaded data survive the fragment's view
	 * being destroyed and recreated.
	 */
	private View rootView;

	public static final int PAGE_COUNT=20;
	private MyProgressBarDialog mProgressDialog;
    
    private MyFlexibleListView mRightListView;
    /**
     * Backing list for both adapters and both scroll listeners; loads refill it in place with
     * clear and addAll, so the adapters keep reading the same reference.
     */
    private ArrayList<CategoryTags> categoryTagsList;
	private TextView tvMsgNum;
	private CategoryTagsAdapter mServiceAdapter;
	/**
	 * Built once in init: the default drawable stands in while loading, for an empty URI and on
	 * failure, and images are cached in memory and on disc.
	 */
	private DisplayImageOptions options;
	//    	标签没有数据的时候的页面
		private View noServiceData_bg;
		
		/**
		 * Shown only when a load fails with no cached data and no network connection.
		 */
		private View noNetworkView;
		private TextView connErrorText;

		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			//标签显示图片的宽高(共3列)
			int dp65 = DisplayUtil.dip2px(getActivity(), 65);
			// Takes 11/15 of the screen width and subtracts 65 dp, then splits it into three
			// columns, with integer division flooring each step; at 1080 px and density 3 that is
			// 1080/15 = 72, times 11 = 792, minus 195 = 597, and 597/3 gives imageWH = 199.
			int screenWidth = (Util.getScreenWidth(getActivity()) / 15) * 11 - dp65;
			imageWH = screenWidth / 3;
		}
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// init runs only on the first call, because it needs the freshly inflated view and
			// must not rebuild the lists on a recreated view.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_category, null);
				init();
			}
			// A reused view may still be attached to its previous container, and Android throws if
			// a view that already has a parent is added to another, so it is detached first.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
	    

		/**
		 * Side length in pixels of every tag icon, applied to both width and height by
		 * MyGridViewAdapter.
		 */
		private int imageWH;
		/**
		 * Requires rootView to be inflated already, since setView looks up all widgets in it.
		 */
		private void init() {
			mProgressDialog = new MyProgressBarDialog(getActivity());
			categoryTagsList = new ArrayList<CategoryTags>();
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_pic_default) 
					.showImageForEmptyUri(R.drawable.img_pic_default) 
					.showImageOnFail(R.drawable.img_pic_default) 
					.cacheInMemory(true) 
					.cacheOnDisc(true) 
					.imageScaleType(ImageScaleType.EXACTLY)
					.build();
			setView(rootView);
		}
		
		
		@Override
		public void onStart() {
			super.onStart();
			// Reloads on every start, so returning to this screen always refetches the categories
			// for the current city.
			loadCategoryTab();
			RalnolinApplication.setOrderClickAction("class");
		}
		
		@Override
		public void onResume() {
			super.onResume();
			RalnolinApplication.setOrderClickAction("class");
			// Reports this screen by its page name on every resume.
			UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
			User user = UserManager.getInstance(getActivity()).getUser();
			// The badge is cleared when nobody is logged in; otherwise the count comes from the
			// host activity, which the cast requires to be MainActivity.
			showUnreadMsg(user == null ? 0 : ((MainActivity) getActivity()).getUnreadMsgCount());
			getViewHeight();
		}
		/**
		 * Row height of the left list in pixels, 50 dp; the left scroll listener snaps rows using
		 * it.
		 */
		private int itemHeight;
		private void getViewHeight(){
			int dp50 = DisplayUtil.dip2px(getActivity(), 50);
			itemHeight = dp50;
		}

		/**
		 * Shows the progress dialog, fetches categories with tags for the current city, and fills
		 * categoryTagsList from the response or from the cached copy.
		 */
		private void loadCategoryTab()  {
			mProgressDialog.show();
	    	String name;
			try {
				// The city name goes into a query parameter, so it is URL-encoded as UTF-8; if
				// that encoding fails, the method returns before any request is sent.
				name = URLEncoder.encode(RalnolinApplication.getCity().getName(),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
	    	String url = RalnolinApplication.BASE_URL+"/ralnolin/rest/category/withtags?manualCity="+name;
	    	DownloadTask task = new DownloadTask();
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			task.mUrl = url;
			task.mIsSimple = true;
			task.mTag = "loadCategoryTab";
			// Tag and id share one string for this request.
			task.mId = "loadCategoryTab";
			DownloadCenter.getInstance(getActivity()).start(task,
					new MyDownloadListener() { 
						@Override
						public void onSuccess(JSONObject jsonObject) {
							// A missing or empty "data" array gives an empty list, which shows the
							// no-data background, and leaves the earlier cache untouched because
							// saving happens only inside this branch.
							JSONArray array = jsonObject.optJSONArray("data");
							ArrayList<CategoryTags> mList = new ArrayList<CategoryTags>();
							if (array != null && array.length() > 0) {
								Gson gson = new Gson();
								for (int i = 0; i < array.length(); i++) {
									CategoryTags fromJson = gson.fromJson(array.optJSONObject(i).toString(),CategoryTags.class);
									mList.add(fromJson);
								}
								DB.saveCategoryTags(getActivity(),array.toString());
							}
							// The list is refilled in place rather than replaced, because both
							// adapters read this field.
							if (categoryTagsList == null) {
								categoryTagsList = new ArrayList<CategoryTags>();
							} else {
								categoryTagsList.clear();
							}
							categoryTagsList.addAll(mList);
							refreshContent();
							if (mProgressDialog != null)
								mProgressDialog.cancel();
							if (noNetworkView != null)
								noNetworkView.setVisibility(View.GONE);

						}

						@Override
						public void onFail(String msg) {
							// Falls back to the JSON array string saved by the last successful
							// load that returned at least one category.
							String categoryTags = DB.getCategoryTags(getActivity());
							if(categoryTags != null){
								if (categoryTagsList == null) {
									categoryTagsList = new ArrayList<CategoryTags>();
								} else {
									categoryTagsList.clear();
								}
								// A parse error is printed and whatever entries were added before
								// it are still shown.
								try {
									JSONArray jsonArray = new JSONArray(categoryTags);
									if(jsonArray != null){
										Gson gson = new Gson();
										for (int i = 0; i < jsonArray.length(); i++) {
											CategoryTags fromJson = gson.fromJson(jsonArray.optJSONObject(i).toString(),CategoryTags.class);
											categoryTagsList.add(fromJson);
										}
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								refreshContent();
								if (noNetworkView != null)
									noNetworkView.setVisibility(View.GONE);
							}else{
								// With no cache, the error view appears only when there is no
								// network; with a network it stays hidden and only the toast
								// reports the failure.
								boolean isLine = NetUtils.hasNetwork(getActivity());
								if(isLine){
									if (noNetworkView != null)
										noNetworkView.setVisibility(View.GONE);
								}else{
									connErrorText.setText(msg);
									noNetworkView.setVisibility(View.VISIBLE);
								}
							}
							if (mProgressDialog != null) {
								mProgressDialog.cancel();
							}
							// The failure message is toasted in every failure case, including when
							// cached data was shown.
							MyToast.showToast(getActivity(), msg);
						}
					});
	    }
		
		private void setView(View view){
			view.findViewById(R.id.category_title_search).setOnClickListener(this);
			view.findViewById(R.id.category_title_search_ifly).setOnClickListener(this);
			view.findViewById(R.id.category_title_btn_msg).setOnClickListener(this);
			// From KitKat on, a spacer the height of the status bar is shown when the status bar
			// text is dark or on API 23 and above. Its height comes from the application value,
			// falling back to Util's measurement; if both are 0, the layout height is kept.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {  
				View statusbarLayout = view.findViewById(R.id.category_mystatusbar_bg);
				if(RalnolinApplication.isStatusbarTxtDark()||(Build.VERSION.SDK_INT >= 23)){
					statusbarLayout.setVisibility(View.VISIBLE);
					int statusHeight = RalnolinApplication.getStatusHeight();
					if(statusHeight == 0){
						statusHeight = Util.getStatusBarHeight(getActivity());
					}
					if(statusHeight != 0){
						statusbarLayout.getLayoutParams().height = statusHeight;
					}
				}
			}

			tvMsgNum = (TextView) view
					.findViewById(R.id.category_title_text_unread_msg);

			noServiceData_bg = view.findViewById(R.id.layout_category_service_nodata_bg);
			// Each list gets a scroll listener that moves the other list, so the selected left row
			// follows the right list and the reverse.
			mLeftListView = (MyFlexibleListView) view.findViewById(R.id.category_tab_left_recyclerview);
			mLeftListView.setOnScrollListener(new MyLeftListViewScrollListener());
			mRightListView = (MyFlexibleListView) view.findViewById(R.id.category_refresh_listview);
			mRightListView.setOnScrollListener(new MyRightListViewScrollListener());
			noNetworkView = view.findViewById(R.id.category_layout_connection_error_bg);
			connErrorText = (TextView) view.findViewById(R.id.category_text_connection_error);
			view.findViewById(R.id.category_btn_refresh).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Taps that come too quickly after the previous one are ignored for all buttons.
			if (!Util.isFastDoubleClick()) {
				switch (v.getId()) {
				case R.id.category_title_search:
					/**
					 * 点击事件统计
					 */
					CrashHandler.addTouchAction("CategoryFragment : category_title_search");
					getActivity().startActivity(new Intent(getActivity(),SearchActivity.class));
					break;
					
				case R.id.category_title_search_ifly:
					CrashHandler.addTouchAction("CategoryFragment : category_title_search_ifly");
					Intent intent  = new Intent(getActivity(),SpeechSearchActivity.class);
					intent.putExtra("fromActivity", "SearchActivity");
					startActivity(intent);
					break;
				case R.id.category_title_btn_msg:
					/**
					 * 点击事件统计
					 */
					CrashHandler.addTouchAction("CategoryFragment : category_title_btn_msg");
					// Opening messages requires a logged-in user; checkIsLogin opens the login
					// screen instead and returns false.
					if (checkIsLogin()) {
						getActivity().startActivity(new Intent(getActivity(),MsgListActivity.class));
					}
					break;
				case R.id.category_btn_refresh:
					/**
					 * 点击事件统计
					 */
					CrashHandler.addTouchAction("CategoryFragment : category_btn_refresh");
					// The dialog appears at once, and the reload starts after 1000 ms on the main
					// thread; loadCategoryTab shows the same dialog again.
					mProgressDialog.show();
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							loadCategoryTab();
						}
					}, 1000);
					break;
				}
			}
		}
		/**
		 * 刷新内容
		 */
		private void refreshContent() {
			// On the first non-empty result it creates and sets both adapters; later calls only
			// notify them. When the list is empty it shows the no-data background and notifies any
			// adapters that already exist, so their rows clear. Any exception is printed and
			// swallowed.
			try {
				if (mRightListView != null) {
					mProgressDialog.cancel();
					if (categoryTagsList.size() > 0) {
						noServiceData_bg.setVisibility(View.GONE);
						if (mServiceAdapter != null) {
							mServiceAdapter.notifyDataSetChanged();
						} else {
							mServiceAdapter = new CategoryTagsAdapter();
							mRightListView.setAdapter(mServiceAdapter);
						}
						if (leftListAdapter != null) {
							leftListAdapter.notifyDataSetChanged();
						}else{
							leftListAdapter = new LeftListAdapter();
							mLeftListView.setAdapter(leftListAdapter);
						}
					} else {
						noServiceData_bg.setVisibility(View.VISIBLE);
						if (mServiceAdapter != null) {
							mServiceAdapter.notifyDataSetChanged();
						}
						if (leftListAdapter != null) {
							leftListAdapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * 打开分类详情页
		 */
		private void openCategoryDetailsActivity(String category_id,String sub_id,String name) {
			// An empty category id opens nothing. The "sub_name" extra carries sub_id, which may
			// be null, a tag name or a tag id, depending on the caller.
			if(!TextUtils.isEmpty(category_id)){
				RalnolinApplication.setOrderClickAction("class");
				Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
				intent.putExtra("category_id", category_id);
				intent.putExtra("sub_name", sub_id);
				intent.putExtra("category_name", name);
				startActivity(intent);
			}
		}
		
		/**		检查是否登录 */
		private boolean checkIsLogin(){
			// Returns true when a user is logged in; otherwise it starts the login screen and
			// returns false, so callers just skip their action.
			User user = UserManager.getInstance(getActivity()).getUser();
			if(user==null){
				getActivity().startActivity(new Intent(getActivity(),ThirdpartyLoginActivity.class));
				return false;
			}else{
				return true;
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only request code 102 with RESULT_OK triggers a reload.
			if(requestCode == 102 && resultCode == Activity.RESULT_OK){
				loadCategoryTab();
			}
		}

		@Override
		public String currentPageName() {
			// The simple class name is the page name reported in onResume.
			return CategoryFragment.class.getSimpleName();
		}
		
	    @Override
	    public void onDestroyView() {
	    	super.onDestroyView();	    	
	    }

	    @Override
		public void onDestroy() {
	    	super.onDestroy();
	    }
	    /**
	     * 更新未读消息数量
	     * @param num
	     */
	    public void showUnreadMsg(int num) {
			// Does nothing before the view is built. Zero or a negative count hides the badge, but
			// the text is still set.
			if (tvMsgNum != null) {
				tvMsgNum.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
				tvMsgNum.setText(String.valueOf(num));
			}
		}
		/**
		 * 打开标签(左侧tab)
		 * @param categoryId
		 */
		public void openServiceCategory(String categoryId) {
			// After a 1000 ms delay, scrolls the left list to the index of the first category
			// whose id matches. If the list is still empty when the delayed run fires, or no id
			// matches, nothing moves.
			if (TextUtils.isEmpty(categoryId)) {
				return;
			}
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (categoryTagsList ==null||categoryTagsList.size()<=0) {
						return;
					}
					for (int i = 0; i < categoryTagsList.size(); i++) {
						CategoryTags sc = categoryTagsList.get(i);
						if (TextUtils.equals(sc.getId(), categoryId)) {
							if (Build.VERSION.SDK_INT >= 11) {
								mLeftListView.smoothScrollToPositionFromTop(i, 0, 500);
							} else {
								mLeftListView.setSelection(i);
							}
							break;
						}
					}
					
				}
			}, 1000);
		}

		public void openAppointCategory(String categoryId,String typekey) {
			if (TextUtils.isEmpty(categoryId)) {
				return;
			}
		}
		
		private LeftListAdapter leftListAdapter;
		/**
		 * One right-list row per category, each holding its tag grid; rows are recycled through
		 * ViewHolder.
		 */
		private class CategoryTagsAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return categoryTagsList == null ? 0 : categoryTagsList.size();
			}

			@Override
			public Object getItem(int position) {

				return categoryTagsList == null ? null : categoryTagsList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				final ViewHolder mHolder;
				// The rankings listener is attached only when a row view is first inflated;
				// because recycled rows change position, it reads the row index back from the
				// button's tag.
				if(convertView == null){
					mHolder = new ViewHolder();
					convertView = View.inflate(getActivity(), R.layout.item_category_tags, null);
					mHolder.nameLayout = convertView.findViewById(R.id.item_category_tags_name_layout);
					mHolder.bottomLine = convertView.findViewById(R.id.item_category_tags_bottom_line);
					mHolder.viewShade = convertView.findViewById(R.id.item_category_tags_shade);
					mHolder.ivHot = convertView.findViewById(R.id.item_category_tags_iv_hot);
					mHolder.tvName = (TextView) convertView.findViewById(R.id.item_category_tags_name);
					mHolder.btnRankings = (LinearLayout) convertView.findViewById(R.id.item_category_tags_btn_rankings);
					mHolder.gridView = (GridView) convertView.findViewById(R.id.item_category_tags_gridview);
					mHolder.tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					mHolder.btnRankings.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							/**
							 * 点击事件统计
							 */
							CrashHandler.addTouchAction("CategoryFragment : mHolder_btnRankings");
							// The tag is set in getView only when the button is visible, which is
							// the only time it can be clicked.
							int position = (Integer) v.getTag();
							CategoryTags ct = categoryTagsList.get(position);
							openCategoryDetailsActivity(ct.getId(),null,ct.getName());
						}
					});
					convertView.setTag(mHolder);
				}else{
					mHolder = (ViewHolder) convertView.getTag();
				}
				
				// The last category hides its bottom divider.
				if (position == categoryTagsList.size()-1) {
					mHolder.bottomLine.setVisibility(View.GONE);
				}else{
					mHolder.bottomLine.setVisibility(View.VISIBLE);
				}
				
				CategoryTags ct = categoryTagsList.get(position);
				mHolder.tvName.setText(ct.getName());
				// Every visibility, spacing and padding value is set in both branches, because a
				// recycled row keeps whatever the previous category left. Rows with id "300" hide
				// the name and rankings, show the hot image and shade, and give the grid 20 dp top
				// padding with no horizontal spacing.
				if(TextUtils.equals(ct.getId(), "300")){
					mHolder.nameLayout.setVisibility(View.GONE);
					mHolder.btnRankings.setVisibility(View.GONE);
					mHolder.ivHot.setVisibility(View.VISIBLE);
					mHolder.viewShade.setVisibility(View.VISIBLE);
					mHolder.gridView.setHorizontalSpacing(0);
					mHolder.gridView.setPadding(0, DisplayUtil.dip2px(getActivity(), 20), 0, 0);
				}else{
					mHolder.nameLayout.setVisibility(View.VISIBLE);
					mHolder.viewShade.setVisibility(View.GONE);
					mHolder.ivHot.setVisibility(View.GONE);
					mHolder.gridView.setHorizontalSpacing(DisplayUtil.dip2px(getActivity(), 5));
					mHolder.gridView.setPadding(0, 0, 0, 0);
					// "chaoshi" rows keep their name but hide the rankings button.
					if(TextUtils.equals(ct.getId(), "chaoshi")){
						mHolder.btnRankings.setVisibility(View.GONE);
					}else{
						mHolder.btnRankings.setVisibility(View.VISIBLE);
						mHolder.btnRankings.setTag(position);
					}
				}
				// Each bind creates a new grid adapter for this category's tags and then fixes the
				// grid's height to fit all of its rows.
				mHolder.gridView.setAdapter(new MyGridViewAdapter(ct.getTags(),ct.getId(),ct.getName()));
				setGridViewHeightBasedOnChildren(mHolder.gridView);
				return convertView;
			}
			
			/**
			 * Sets an explicit height so the grid inside a list row shows every row at once. Rows
			 * are the item count divided by 3, rounded up: 7 tags give 7 % 3 = 1, so 7/3 + 1 = 3
			 * rows. The height of each of the first `rows` items, measured unconstrained, counts
			 * as one row height. Vertical spacing between rows and the grid's padding are then
			 * added. It requires the grid to have layout params.
			 */
			public void setGridViewHeightBasedOnChildren(GridView gridView) {
			        // 获取GridView对应的Adapter
			        ListAdapter listAdapter = gridView.getAdapter();
			        if (listAdapter == null) {
			            return;
			        }
			        int rows;
			        int columns = 3;
			        int totalHeight = 0;
			        if (listAdapter.getCount() % columns > 0) {
						rows = listAdapter.getCount() / columns + 1;
			        } else {
			            rows = listAdapter.getCount() / columns;
			        }
			        for (int i = 0; i < rows; i++) {
			            View listItem = listAdapter.getView(i, null, gridView);
			            listItem.measure(0, 0);
			            totalHeight += listItem.getMeasuredHeight();
			        }

			        totalHeight +=gridView.getVerticalSpacing()*(rows-1);

			        ViewGroup.LayoutParams params = gridView.getLayoutParams();
			        params.height = totalHeight + gridView.getPaddingTop() + gridView.getPaddingBottom();
			        gridView.setLayoutParams(params);
			    }

			
			/**
			 * For category "300" it shows exactly three tags, or none when fewer than three exist:
			 * 5 tags give 3 and 2 tags give 0. Other categories show all their tags, and null tags
			 * give 0.
			 */
			private class MyGridViewAdapter extends BaseAdapter{
		    	private List<CategoryTags.TagsEntity> lists;
		    	private int count = 0;
		    	private String categoryId;
		    	private String categoryName;
		    	public MyGridViewAdapter(List<CategoryTags.TagsEntity> tags,String categoryId,String categoryName){
		    		if(TextUtils.equals(categoryId, "300")){
		    			count = tags == null?0:tags.size()<3?0:3;
		    		}else{
		    			count = tags == null?0:tags.size();
		    		}
		    		lists = tags;
		    		this.categoryId = categoryId;
		    		this.categoryName = categoryName;
		    	}
				@Override
				public int getCount() {
					return count;
				}

				@Override
				public Object getItem(int position) {
					return lists == null ? null : lists.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Inflates a fresh view on every call without reusing convertView, so each
					// cell gets its own listener and position tag.
					View view = View.inflate(getActivity(), R.layout.item_category_tags_btn, null);
					TextView tvName = (TextView) view.findViewById(R.id.item_category_tags_tv_name);
					ImageView ivIcon = (ImageView) view.findViewById(R.id.item_category_tags_iv_icon);
					CategoryTags.TagsEntity tags = lists.get(position);
					tvName.setText(tags.getName());
					// The click listener reads the position back from this tag.
					view.setTag(position);
					ViewGroup.LayoutParams layoutParams = ivIcon.getLayoutParams();
					layoutParams.height = imageWH;
					layoutParams.width = imageWH;
					ivIcon.setLayoutParams(layoutParams);
					// For category "300", cells get a 20 dp top padding and column-dependent side
					// padding. At dp20 = 60 px, column 0 gets 30 left and 15 right, column 1 gets
					// 15 on both sides, and column 2 gets 15 left and 30 right. Only three
					// positions exist because the count is capped at 3.
					if(TextUtils.equals(categoryId, "300")){
						tvName.setHeight(DisplayUtil.dip2px(getActivity(), 30));
						int dp20 = DisplayUtil.dip2px(getActivity(), 20);
						if(position == 0){
							view.setPadding(dp20/2, dp20, dp20/4, 0);
						}else if(position == 1){
							view.setPadding(dp20/4, dp20, dp20/4, 0);
						}else{
							view.setPadding(dp20/4, dp20, dp20/2, 0);
						}
					}
					ImageLoader.getInstance().displayImage(tags.getTagColorfulImgUrl(), ivIcon, options);
					
					// Tags without a service get the text_8 color and a color filter over the
					// icon; tags with a service get text_1 and no filter.
					if(tags.isHasService()){
						tvName.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
						ivIcon.clearColorFilter();
					}else{
						tvName.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_8));
						ivIcon.setColorFilter(Color.parseColor("#99FFFFFF"));
					}
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							/**
							 * 点击事件统计
							 */
							CrashHandler.addTouchAction("CategoryFragment : GridViewAdapter_btn");
							int position = (Integer) v.getTag();
							CategoryTags.TagsEntity tags = lists.get(position);
							String typeKey;
							// The category id comes from the tag itself and the name from the row.
							// "chaoshi" tags pass their id as the sub value, and other tags pass
							// their name.
							if(TextUtils.equals(categoryId, "chaoshi")){
								typeKey = tags.getId();
							}else{
								typeKey = tags.getName();
							}
							openCategoryDetailsActivity(tags.getCatId(), typeKey, categoryName);
						}
					});
					return view;
				}
		    	
		    }
			
			private class ViewHolder{
				View nameLayout;
				View bottomLine;
				View viewShade;
				View ivHot;
				TextView tvName;
				LinearLayout btnRankings;
				GridView gridView;
			}
			
		}
		/**
		 * One left-list row per category, marking the selected one; it reads the same
		 * categoryTagsList as the right list.
		 */
		private class LeftListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return categoryTagsList == null ? 0 : categoryTagsList.size();
			}

			@Override
			public Object getItem(int position) {

				return categoryTagsList == null ? null : categoryTagsList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				ViewHolder mHolder;
				if(convertView == null){
					// The holder's constructor finds the widgets, adds the click listener and
					// stores itself as the view's tag, which the else branch reads back.
					convertView = View.inflate(getActivity(), R.layout.layout_item_category_tags_left, null);
					mHolder = new ViewHolder(convertView);
				}else{
					mHolder = (ViewHolder) convertView.getTag();
				}

				mBindViewHolder(mHolder,position);
		
				return convertView;
			}
			
			/**
			 * Stores the position on the clickable layout for the click listener. The line and
			 * triangle are shown only for the category whose left-selected flag is set.
			 */
			private void mBindViewHolder(ViewHolder holder, final int position){
				CategoryTags ct = categoryTagsList.get(position);
				holder.mLayout.setTag(position);
				holder.mTvName.setText(ct.getName());
				if(ct.isLeftSelected()){
					holder.mViewLine.setVisibility(View.VISIBLE);
					holder.mIvTriangle.setVisibility(View.VISIBLE);
				}else{
					holder.mViewLine.setVisibility(View.GONE);
					holder.mIvTriangle.setVisibility(View.GONE);
				}
			}
			
			public class ViewHolder{
				public TextView mTvName;
				public View mViewLine;
				public ImageView mIvTriangle;
				public FrameLayout mLayout;
								
				public ViewHolder(View v){
					mTvName =  (TextView) v.findViewById(R.id.item_category_tags_left_tv_name);
					mViewLine =  v.findViewById(R.id.item_category_tags_left_line);
					mIvTriangle = (ImageView) v.findViewById(R.id.item_category_tags_left_triangle);
					mLayout = (FrameLayout) v.findViewById(R.id.item_category_tags_left_layout);
					
					// Sets isClickLeft so the right list's scroll listener does not move the left
					// list back while the right list jumps. It then moves the single selection
					// flag to the tapped category and jumps the right list to position+1, matching
					// the offset the right listener subtracts. The flag clears after 1000 ms.
					mLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							CrashHandler.addTouchAction("CategoryFragment : ViewHolder_mLayout");
							isClickLeft = true;
							int position = (Integer) v.getTag();
							for (CategoryTags tags : categoryTagsList) {
								tags.setLeftSelected(false);
							}
							categoryTagsList.get(position).setLeftSelected(true);
							
							try {
								mRightListView.setSelection(position+1);
							} catch (Exception e) {
							}
							leftListAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									isClickLeft = false;
								}
							}, 1000);
						}
					});
					v.setTag(this);
				}
			}
			
			private void setViewLineColor(View view,int categoryId){
				switch (categoryId) {
				case 25:
				case 60:
					view.setBackgroundColor(Color.parseColor("#1FC66D"));
					break;
				case 23:
				case 34:
				case 35:
				case 26:
				case 36:
				case 21:
					view.setBackgroundColor(Color.parseColor("#38A7FB"));
					break;
				case 20:
				case 200:
				case 300:
					view.setBackgroundColor(Color.parseColor("#FC6143"));
					break;
				case 110:
					view.setBackgroundColor(Color.parseColor("#FC3B7B"));
					break;
				case 22:
					view.setBackgroundColor(Color.parseColor("#FD813C"));
					break;
					
				default:
					view.setBackgroundColor(Color.parseColor("#FC6143"));
					break;
				}
			}
			
		}
	    
	    
	    private MyFlexibleListView mLeftListView;
		/**
		 * Shared between the left-row click and the right scroll listener; while true, right-list
		 * scrolling does not change the left selection.
		 */
		private boolean isClickLeft;
		private class MyLeftListViewScrollListener implements AbsListView.OnScrollListener{
			/**
			 * Set only when a scroll starts from a touch, so the idle state that follows this
			 * listener's own smooth scroll does not trigger another snap.
			 */
			private boolean isTouch;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					isTouch = true;
				} else if (scrollState ==  AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if(isTouch){
						View firstChild = view.getChildAt(0);
						// Rows start at position 1: the list's header above them has no height.
						float scaleY = firstChild == null ? 0 : itemHeight * (view.getFirstVisiblePosition() - 1) - firstChild.getTop();
						int firstVisiblePosition = view.getFirstVisiblePosition();
						int dp50 = itemHeight;
						// With itemHeight 150 px (50 dp at density 3) and first visible position
						// 2, y = 300 - 75 = 225, the middle of that row.
						int y = dp50*firstVisiblePosition-dp50/2;
						int position = firstVisiblePosition;
						// With the numbers above and the first child's top at -100, scaleY = 150 ×
						// 1 + 100 = 250, which exceeds 225, so the list snaps to position 3; at
						// top -50 it is 200 and the list snaps back to 2. A missing first child
						// gives 0.
						if(scaleY>y){
							position = firstVisiblePosition+1;
						}else{
							position = firstVisiblePosition;
						}
						if (Build.VERSION.SDK_INT >= 11) {
							mLeftListView.smoothScrollToPositionFromTop(position, 0, 500);
						} else {
							mLeftListView.setSelection(position);
						}
						isTouch = false;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			
			}
			
		}
		/**
		 * Drives the left list from the right list: the category at the right list's first visible
		 * position becomes the selected left row.
		 */
		private class MyRightListViewScrollListener implements AbsListView.OnScrollListener{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Any exception is swallowed, including a call before leftListAdapter has been
				// created by the first non-empty load.
				try {
					if(!isClickLeft){
						// Positions past the number of categories are ignored.
						if(firstVisibleItem < 0 || firstVisibleItem > categoryTagsList.size()){
							return;
						}
						// Position 0 maps to 1, so the first category is selected while the right
						// list is at its top.
						if(firstVisibleItem == 0){
							firstVisibleItem = 1;
						}
						if (Build.VERSION.SDK_INT >= 11) {
							mLeftListView.smoothScrollToPositionFromTop(firstVisibleItem, 0, 50);
						} else {
							mLeftListView.setSelection(firstVisibleItem);
						}
						for (CategoryTags tags : categoryTagsList) {
							tags.setLeftSelected(false);
						}
						// The right list's position is one ahead of the category index: first
						// visible item 4 scrolls the left list to 4 and selects categoryTagsList
						// index 3.
						categoryTagsList.get(firstVisibleItem-1).setLeftSelected(true);
						leftListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			
			}
			
		}
}
