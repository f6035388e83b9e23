/*
 * Lists the reviews of one service in a filterable, paginated list, with five filter tabs that
 * show per-category counts, and handles deleting a review and opening its pictures full-screen.
 * onCreateView builds and caches the layout once; onStart and each tab click call
 * loadComment(true), and the list's load-more callback calls loadComment(false) to append the next
 * page. Each successful load merges the results into the shared comments list and calls
 * refreshCommentData, which binds the adapter, toggles the empty view and advances the pagination
 * offset. The fragment is also the click listener for the adapter rows, so the row delete buttons
 * and picture thumbnails are routed through onClick.
 */
package com.ralnolin.activity.fragment.ShopDetailsFragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.TouchImageActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ShareData;
import com.ralnolin.bean.User;
import com.ralnolin.control.comment.Comment2Manager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CommentAdapter;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.PullPushLayout;
import com.ralnolin.view.RefreshListView;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCommentFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Each filter tab has a pair of labels: the _1 view holds the count, which loadComment and
	 * deleteComment update, and both views are recolored by changeTxtColor to mark the selected
	 * tab.
	 */
	private TextView tv1_1, tv1_2, tv2_1, tv2_2, tv3_1, tv3_2, tv4_1, tv4_2,
			tv5_1, tv5_2;
	private RefreshListView mListComment;
	/**
	 * rootView is inflated once and reused, so the views and listeners survive the fragment's view
	 * being recreated.
	 */
	private View rootView, mLayoutNoComment;
	/**
	 * The same list instance is handed to CommentAdapter, so it is changed in place and followed
	 * by notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<Comment> comments;
	/**
	 * One of "all", "good", "average", "bad" or "hasImg". It is sent as the server filter, and it
	 * selects which tab counter a deletion decrements.
	 */
	private String mCurFilter;
	private String mServiceId;
	/**
	 * The offset sent with the last request; refreshCommentData then sets it to the list size
	 * after the load.
	 */
	private int currCount;
	private CommentAdapter mCommentAdapter;
	/**
	 * Created in onCreate; shown by each load or delete and cancelled by refreshCommentData or by
	 * a failure callback.
	 */
	private MyProgressBarDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new MyProgressBarDialog(getActivity());
	}

	/**
	 * Leaves mServiceId null, so setSerivceId must be called before onStart triggers the first
	 * load.
	 */
	public ShopCommentFragment() {

	}

	public ShopCommentFragment(String serviceId) {
		mServiceId = serviceId;
	}

	/**
	 * 设置ListView的高度
	 * 
	 * @param hight
	 */
	public void setListViewHieght(int hight) {
		// Does nothing until onCreateView has run.
		if (mListComment != null) {
			ViewGroup.LayoutParams params = mListComment.getLayoutParams();
			params.height = hight;
			mListComment.setLayoutParams(params);
		}
	}

	/**
	 * The list height comes from the host activity's minimum pager height minus 51dp. If that
	 * minimum is below 100px, it falls back to the screen height minus 128dp. The casts require
	 * the host to be a ServiceDetailsActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sf_comment,
					container, false);
			rootView.findViewById(R.id.cf_comment_tab_btn_1)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_2)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_3)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_4)
					.setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_5)
					.setOnClickListener(this);

			tv1_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_1_1);
			tv1_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_1_2);
			tv2_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_2_1);
			tv2_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_2_2);
			tv3_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_3_1);
			tv3_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_3_2);
			tv4_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_4_1);
			tv4_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_4_2);
			tv5_1 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_5_1);
			tv5_2 = (TextView) rootView.findViewById(R.id.cf_comment_tab_tv_5_2);

			mListComment = (RefreshListView) rootView
					.findViewById(R.id.cf_comment_list_comment);
			mListComment.initFooterView();
			int minHeight = ((ServiceDetailsActivity) getActivity())
					.getViewPagerMinHeight();
			if (minHeight < 100) {
				minHeight = Util.getScreenHeight(getActivity())
						- DisplayUtil.dip2px(getActivity(), 128);
			}
			ViewGroup.LayoutParams params = mListComment.getLayoutParams();
			params.height = minHeight
					- DisplayUtil.dip2px(getActivity(), 51);
			mListComment.setLayoutParams(params);

			mLayoutNoComment = rootView
					.findViewById(R.id.cf_comment_layout_no_comment);
			changeTxtColor(tv1_1, tv1_2);
			// The default tab is "all", so the first load also fills in every tab counter.
			mCurFilter = "all";
			comments = new ArrayList<Comment>();
			mListComment
					.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
						// Pull-to-refresh is disabled just below, so only load-more does anything.
						@Override
						public void onRefresh() {
						}

						@Override
						public void onLoadMoreData() {
							loadComment(false);
						}
					});
			mListComment.setAllowRefresh(false);
			PullPushLayout parentScrollView = ((ServiceDetailsActivity) getActivity())
					.getScrollView();
			mListComment.setParentScrollView(parentScrollView);
		}
		return rootView;
	}

	/**
	 * Runs on every start, so returning to the screen reloads the first page under the current
	 * filter.
	 */
	@Override
	public void onStart() {
		super.onStart();
		loadComment(true);
	}

	public void setSerivceId(String serviceId) {
		mServiceId = serviceId;
	}

	/**
	 * 评论
	 * 
	 * @param isRefresh
	 */
	public void loadComment(final boolean isRefresh) {
		// A refresh requests offset 0 and replaces the list. Load-more uses the current size as
		// the offset, so with 20 reviews shown the next request starts at 20 and its results are
		// appended.
		if (isRefresh) {
			currCount = 0;
		} else {
			currCount = comments.size();
		}
		mProgressDialog.show();
		Comment2Manager.getInstance(getActivity()).loadServiceComment(
				mServiceId, null, currCount, mCurFilter,
				new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						JSONObject data = obj.optJSONObject("data");
						ArrayList<Comment> mLists = new ArrayList<Comment>();
						if (data != null) {
							// The per-tab totals are written only while the "all" filter is
							// active, so a filtered response leaves the counters as they were.
							if (mCurFilter == "all") {
								tv1_1.setText(String.valueOf(data
										.optInt("totalCount")));
								tv2_1.setText(String.valueOf(data
										.optInt("goodCount")));
								tv3_1.setText(String.valueOf(data
										.optInt("averageCount")));
								tv4_1.setText(String.valueOf(data
										.optInt("badCount")));
								tv5_1.setText(String.valueOf(data
										.optInt("hasImgCount")));
							}

							JSONArray arr = data.optJSONArray("comments");
							if (arr != null) {
								Gson gson = new Gson();
								// Each array element is re-serialized to a string so Gson can map
								// it onto Comment.
								for (int i = 0; i < arr.length(); i++) {
									Comment fromJson = gson.fromJson(arr
											.optJSONObject(i).toString(),
											Comment.class);
									mLists.add(fromJson);
								}
							}
						}
						// The list is cleared only on a refresh, and only after the response
						// arrives, so the old rows stay visible while the request is in flight.
						if (isRefresh) {
							comments.clear();
						}
						comments.addAll(mLists);
						refreshCommentData();
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(getActivity(), msg);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
						// On failure the list is told loading finished with true, and the host
						// activity is notified, which the success path does not do.
						mListComment.onLoadFinish(true);
						((ServiceDetailsActivity) getActivity())
								.loadCommentOver(true);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(
				currentPageName());
	}

	/**
	 * Resets all ten labels to text_1, then highlights the chosen pair with text_5, so only one
	 * tab appears selected.
	 */
	private void changeTxtColor(TextView tv1, TextView tv2) {
		tv1_1.setTextColor(getResources().getColor(R.color.text_1));
		tv1_2.setTextColor(getResources().getColor(R.color.text_1));
		tv2_1.setTextColor(getResources().getColor(R.color.text_1));
		tv2_2.setTextColor(getResources().getColor(R.color.text_1));
		tv3_1.setTextColor(getResources().getColor(R.color.text_1));
		tv3_2.setTextColor(getResources().getColor(R.color.text_1));
		tv4_1.setTextColor(getResources().getColor(R.color.text_1));
		tv4_2.setTextColor(getResources().getColor(R.color.text_1));
		tv5_1.setTextColor(getResources().getColor(R.color.text_1));
		tv5_2.setTextColor(getResources().getColor(R.color.text_1));
		tv1.setTextColor(getResources().getColor(R.color.text_5));
		tv2.setTextColor(getResources().getColor(R.color.text_5));

	}

	/**
	 * Ignored when Util reports a fast double click. Each tab case records the touch, highlights
	 * its tab, sets the filter and reloads from offset 0.
	 */
	@Override
	public void onClick(View v) {
		if (!Util.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.cf_comment_tab_btn_1:
				CrashHandler
						.addTouchAction("CommentFragment : cf_comment_tab_btn_1");
				changeTxtColor(tv1_1, tv1_2);
				mCurFilter = "all";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_2:
				CrashHandler
						.addTouchAction("CommentFragment : cf_comment_tab_btn_2");
				changeTxtColor(tv2_1, tv2_2);
				mCurFilter = "good";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_3:
				CrashHandler
						.addTouchAction("CommentFragment : cf_comment_tab_btn_3");
				changeTxtColor(tv3_1, tv3_2);
				mCurFilter = "average";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_4:
				CrashHandler
						.addTouchAction("CommentFragment : cf_comment_tab_btn_4");
				changeTxtColor(tv4_1, tv4_2);
				mCurFilter = "bad";
				loadComment(true);
				break;
			case R.id.cf_comment_tab_btn_5:
				CrashHandler
						.addTouchAction("CommentFragment : cf_comment_tab_btn_5");
				changeTxtColor(tv5_1, tv5_2);
				mCurFilter = "hasImg";
				loadComment(true);
				break;
			case R.id.item_comment_btn_delete:
				CrashHandler
						.addTouchAction("CommentFragment : item_comment_btn_delete");
				// The delete button's tag is expected to carry the comment id.
				final String commentId = (String) v.getTag();
				final MyAlertDialog mDialog = new MyAlertDialog(getActivity());
				mDialog.setTitle("您确定要删除评论？");
				mDialog.setNegativeButton("取消", null);
				mDialog.setPositiveButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CrashHandler
								.addTouchAction("CommentFragment : mDialog_btn_ok");
						mDialog.dismiss();
						// 删除评论
						deleteComment(commentId);
					}
				});
				break;
			case R.id.item_comment_iv_pic_1:		//评论图片
				CrashHandler
						.addTouchAction("CommentFragment : item_comment_iv_pic_1");
				// Picture tags hold the review's image paths; the index passed matches the
				// thumbnail's position.
				String imgPath = (String) v.getTag();
				showPicBig(imgPath, 0);
				break;
			case R.id.item_comment_iv_pic_2:		//评论图片
				CrashHandler
						.addTouchAction("CommentFragment : item_comment_iv_pic_2");
				String imgPath1 = (String) v.getTag();
				showPicBig(imgPath1, 1);
				break;
			case R.id.item_comment_iv_pic_3:		//评论图片
				CrashHandler
						.addTouchAction("CommentFragment : item_comment_iv_pic_3");
				String imgPath2 = (String) v.getTag();
				showPicBig(imgPath2, 2);
				break;
			case R.id.item_comment_iv_pic_4:		//评论图片
				CrashHandler
						.addTouchAction("CommentFragment : item_comment_iv_pic_4");
				String imgPath3 = (String) v.getTag();
				showPicBig(imgPath3, 3);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * 点击评论图片进入大图界面
	 */
	private void showPicBig(String imgPath,int index) {
		// The tag may list several URLs separated by commas. For "a,b,c" with index 2, three
		// entries are built and the viewer opens on the third. With index 3 the size check fails
		// and nothing opens.
		if (!TextUtils.isEmpty(imgPath)) {
			ArrayList<ShareData> mList = new ArrayList<ShareData>();
			if(imgPath.contains(",")){
				String[] split = imgPath.split(",");
				for (String string : split) {
					ShareData sd = new ShareData();
					sd.setImgUrl(string);
					// Every entry is given type "0".
					sd.setType("0");
					mList.add(sd);
				}
			}else{
				ShareData sd = new ShareData();
				sd.setImgUrl(imgPath);
				sd.setType("0");
				mList.add(sd);
			}
			if(mList.size() > index){
				Intent intent = new Intent(getActivity(),TouchImageActivity.class);
				intent.putExtra("imageData", mList);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		}
	}

	/**
	 * 删除评论
	 */
	private void deleteComment(final String commentId) {
		// Posts to BASE_URL + "/ralnolin/rest/order/{commentId}/buyer_delete_comment" with the
		// comment id in the body, plus the user id when a user is logged in.
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/order/");
		sb.append(commentId);
		sb.append("/buyer_delete_comment");
		RequestParams params = new RequestParams();
		params.setPost(true);
		params.addBodyParameter("commentId", commentId);
		User user = UserManager.getInstance(getActivity()).getUser();
		if (user != null) {
			params.addBodyParameter("userId", user.getUserId());
		}
		DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.isPost = true;
		task.mTag = "loadUserDeleteComment";
		// The task id includes the comment id, so deletions of different reviews get distinct ids.
		task.mId = "loadUserDeleteComment" + commentId;
		task.requestParams = params;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		mProgressDialog.show();
		DownloadCenter.getInstance(getActivity()).start(task,
				new MyDownloadListener() {
					@Override
					public void onSuccess(JSONObject obj) {
						MyToast.showToast(getActivity(), "已删除");
                        try {
                        	// The counters are adjusted locally instead of being re-read from the
                        	// server. The total always drops by one, and the counter of the active
                        	// filter drops too, but neither goes below 0. For example, total "12"
                        	// and good "4" under "good" become "11" and "3".
                        	int numAll = Integer.parseInt(tv1_1.getText().toString());
                        	if(numAll>0){
                        		tv1_1.setText(String.valueOf(numAll - 1));
                        	}
							
							if(mCurFilter=="good"){
								int num = Integer.parseInt(tv2_1.getText().toString());
								if(num>0){
									tv2_1.setText(String.valueOf(num - 1));
								}
							}else if(mCurFilter=="average"){
								int num = Integer.parseInt(tv3_1.getText().toString());
								if(num>0){
									tv3_1.setText(String.valueOf(num - 1));
								}
							}else if(mCurFilter=="bad"){
								int num = Integer.parseInt(tv4_1.getText().toString());
								if(num>0){
									tv4_1.setText(String.valueOf(num - 1));
								}
							}else if(mCurFilter=="hasImg"){
								int num = Integer.parseInt(tv5_1.getText().toString());
								if(num>0){
									tv5_1.setText(String.valueOf(num - 1));
								}
							}
							((ServiceDetailsActivity) getActivity()).refreshCommentCount();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// Reloads from offset 0 so the deleted row disappears.
						loadComment(true);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(getActivity(), msg);
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
	}

	/**
	 * Builds the adapter on the first call and only notifies it on later ones. An empty list swaps
	 * in the no-comment layout.
	 */
	private void refreshCommentData() {
		mProgressDialog.cancel();
		if (mCommentAdapter != null) {
			mCommentAdapter.notifyDataSetChanged();
		} else {
			mCommentAdapter = new CommentAdapter(getActivity(), comments, 0,
					this);
			mListComment.setAdapter(mCommentAdapter);
		}
		if (comments.size() == 0) {
			mListComment.setVisibility(View.INVISIBLE);
			mLayoutNoComment.setVisibility(View.VISIBLE);
		} else {
			mListComment.setVisibility(View.VISIBLE);
			mLayoutNoComment.setVisibility(View.INVISIBLE);
		}
		int oldSize = comments.size();
		mListComment.onRefreshFinish();
		// Passes whether this load grew the list past the request offset. At offset 20, a reply of
		// 10 gives 20 < 30, so true; an empty page gives 20 < 20, so false. A refresh that returns
		// no rows also gives false.
		mListComment.onLoadFinish(currCount < oldSize);
		currCount = oldSize;
	}

	public void setAllowListViewScroll(boolean flag) {
		if(mListComment!=null){
			mListComment.setAllowListViewScroll(flag);
		}
	}
 
	 /**
	  * 更新指定评论的回复数量
	  * @param id
	  * @param num
	  */
	 public void refreshAdapter(String id,int num){
		 // Updates only the first comment whose id matches, and only raises its reply count. A
		 // stored 3 with num 5 becomes 5, while num 2 leaves 3. The adapter is notified even when
		 // no comment matched.
		 if(comments!=null){
			 for (Comment comm : comments) {
				if(!TextUtils.equals(comm.getId(), id)){
					continue;
				}
				if(comm.getCommentNum()<num){
					comm.setCommentNum(num);
				}
				break;
			 }
			if (mCommentAdapter != null) {
				mCommentAdapter.notifyDataSetChanged();
			}
		 }
	 }
	/**
	 * This name is the page identifier that onResume reports through uploadPostEvent.
	 */
	@Override
	public String currentPageName() {
		return ShopCommentFragment.class.getSimpleName();
	}
}
