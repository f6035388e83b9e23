/*
 * Shows a paged, filterable list of comments for one service and price, with five filter tabs
 * whose counts come from the server. loadComment asks Comment2Manager for a page that starts at
 * currCount and uses the current filter. Its success callback parses the "comments" array with
 * Gson into the shared comments list, clearing the list first on a refresh. refreshCommentData
 * then binds that list to the adapter and updates the footer and the empty-state views. Clicks on
 * the tabs and on adapter rows (delete button, image thumbnails) all arrive in onClick, because
 * the adapter is given this fragment as its listener.
 */
package com.ralnolin.activity.fragment.serviceInfoFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.TouchImageActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ShareData;
import com.ralnolin.bean.User;
import com.ralnolin.control.comment.Comment2Manager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CommentAdapter;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private MyProgressBarDialog mProgressDialog;
	private RefreshListView mListComment;
	private View mLayoutNoComment;
	private TextView	tv1_1,tv1_2,tv2_1,tv2_2,tv3_1,tv3_2,tv4_1,tv4_2,tv5_1,tv5_2;

	private CommentAdapter mCommentAdapter;
	private ArrayList<Comment> comments;// 要显示的数据源
	/**
	 * Offset sent to the server: 0 on a refresh, or the current list size on load-more.
	 * refreshCommentData compares it with the new size and then advances it.
	 */
	private int currCount;// 当前滚动到的最后一条数据
	private String mServiceId;   //	服务Id
	private String mPriceId;   //	价格Id
	/**
	 * One of "all", "good", "average", "bad" or "hasImg". It is set by the tab clicks and sent
	 * with every request, and "all" is the only filter under which the tab counts are rewritten.
	 */
	private String mCurFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new MyProgressBarDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// rootView is kept across view recreation, so inflating and wiring listeners happen once,
		// while loadComment(true) below still runs on every onCreateView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sf_comment, container,false);
			rootView.findViewById(R.id.cf_comment_tab_btn_1).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_2).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_3).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_4).setOnClickListener(this);
			rootView.findViewById(R.id.cf_comment_tab_btn_5).setOnClickListener(this);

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
			mLayoutNoComment = rootView
					.findViewById(R.id.cf_comment_layout_no_comment);
			
			// Starts on the "all" tab, highlighted, with an empty list that the first load fills.
			changeTxtColor(tv1_1, tv1_2);
			mCurFilter = "all";
			comments = new ArrayList<Comment>();
			//设置下拉刷新和上拉加载更多
			mListComment
							.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

								@Override
								public void onRefresh() {
									loadComment(true);
								}

								@Override
								public void onLoadMoreData() {
									loadComment(false);
								}
							});
		}
		// Only the service id is saved and restored; mPriceId keeps whatever setSerivceId last set
		// on this instance.
		if (savedInstanceState != null) {
			mServiceId = savedInstanceState.getString("mServiceId");
		}
		loadComment(true);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Only stores the ids used by the next loadComment call; it does not start a load itself.
	 */
	public void setSerivceId(String serviceId,String priceId){
		mServiceId = serviceId;
		mPriceId = priceId;
	}

	// 加载评论信息
	public void loadComment(final boolean isRefresh) {
		// Example: a refresh sends offset 0; load-more with 20 comments already shown sends offset
		// 20, so the server returns the next page.
		if (isRefresh) {
			currCount = 0;
		} else {
			currCount = comments.size();
		}
		// The dialog is cancelled in refreshCommentData on success, or in onFail.
		mProgressDialog.show();
		Comment2Manager.getInstance(getActivity()).loadServiceComment(mServiceId, mPriceId, currCount, mCurFilter,new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				ArrayList<Comment> mLists = new ArrayList<Comment>();
				if (data != null){
					// Tab counts are written only while the "all" filter is active, so switching
					// to another tab keeps the counts from the last "all" response.
					if(mCurFilter == "all"){
						tv1_1.setText(String.valueOf(data.optInt("totalCount")));
						tv2_1.setText(String.valueOf(data.optInt("goodCount")));
						tv3_1.setText(String.valueOf(data.optInt("averageCount")));
						tv4_1.setText(String.valueOf(data.optInt("badCount")));
						tv5_1.setText(String.valueOf(data.optInt("hasImgCount")));
					}
					JSONArray arr = data.optJSONArray("comments");
					if (arr != null) {
						Gson gson=new Gson();
						for(int i=0;i<arr.length();i++){
							Comment fromJson = gson.fromJson(arr.optJSONObject(i).toString(), Comment.class);
							mLists.add(fromJson);
						}
					}
				}
				// The list is cleared only once the response has arrived, so the old comments stay
				// visible while a refresh is pending. A response without data still clears the
				// list on a refresh.
				if (isRefresh) {
					comments.clear();
				}
				comments.addAll(mLists);
				refreshCommentData();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				if (mProgressDialog != null)
					mProgressDialog.cancel();
				// A failure ends both the pull-to-refresh and the load-more states, because either
				// one may have started this request.
				mListComment.onRefreshFinish();
				mListComment.onLoadFinish(true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
	}

	/**
	 * Resets all ten tab labels to text_1, then colours the chosen pair text_5, so exactly one tab
	 * looks selected.
	 */
	private void changeTxtColor(TextView tv1,TextView tv2){
		tv1_1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv1_2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv2_1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv2_2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv3_1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv3_2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv4_1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv4_2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv5_1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv5_2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_1));
		tv1.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
		tv2.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_5));
	}
	
	@Override
	public void onClick(View v) {
		// Repeated fast taps are dropped, so one tab press does not fire two overlapping loads.
		if(Util.isFastDoubleClick()){
			return;
		}
		// Each tab case highlights its labels, sets the filter and reloads from offset 0.
		switch (v.getId()) {
		case R.id.cf_comment_tab_btn_1:
			CrashHandler.addTouchAction("CommentFragment : cf_comment_tab_btn_1");
			changeTxtColor(tv1_1, tv1_2);
			mCurFilter = "all";
			loadComment(true);
			break;
		case R.id.cf_comment_tab_btn_2:
			CrashHandler.addTouchAction("CommentFragment : cf_comment_tab_btn_2");
			changeTxtColor(tv2_1, tv2_2);
			mCurFilter = "good";
			loadComment(true);
			break;
		case R.id.cf_comment_tab_btn_3:
			CrashHandler.addTouchAction("CommentFragment : cf_comment_tab_btn_3");
			changeTxtColor(tv3_1, tv3_2);
			mCurFilter = "average";
			loadComment(true);
			break;
		case R.id.cf_comment_tab_btn_4:
			CrashHandler.addTouchAction("CommentFragment : cf_comment_tab_btn_4");
			changeTxtColor(tv4_1, tv4_2);
			mCurFilter = "bad";
			loadComment(true);
			break;
		case R.id.cf_comment_tab_btn_5:
			CrashHandler.addTouchAction("CommentFragment : cf_comment_tab_btn_5");
			changeTxtColor(tv5_1, tv5_2);
			mCurFilter = "hasImg";
			loadComment(true);
			break;

		// The row's delete button carries the comment id as its tag. The confirm button dismisses
		// the dialog and then calls deleteComment.
		case R.id.item_comment_btn_delete:{ //删除评论
			CrashHandler.addTouchAction("CommentFragment : item_comment_btn_delete");
			final String commentId = (String) v.getTag();
			final MyAlertDialog mDialog = new MyAlertDialog(getActivity());
			mDialog.setTitle("您确定要删除评论？");
			mDialog.setNegativeButton("取消", null);
			mDialog.setPositiveButton("确定",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashHandler.addTouchAction("CommentFragment : mDialog_btn_ok");
					mDialog.dismiss();
					deleteComment(commentId);
				}
			});
			break;
			}

		// The picture views carry the comment's comma-joined image paths as their tag. The number
		// passed selects which image opens first.
		case R.id.item_comment_iv_pic_1:{
			CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_1");
			String imgPath = (String) v.getTag();
			showPicBig(imgPath, 0);
			break;
			}
		case R.id.item_comment_iv_pic_2:{
			CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_2");
			String imgPath = (String) v.getTag();
			showPicBig(imgPath, 1);
			break;
		}
		case R.id.item_comment_iv_pic_3:{
			CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_3");
			String imgPath = (String) v.getTag();
			showPicBig(imgPath, 2);
			break;
		}
		case R.id.item_comment_iv_pic_4:{
			CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_4");
			String imgPath = (String) v.getTag();
			showPicBig(imgPath, 3);
			break;
		}
		}
	}

	/**
	 * Splits the comma-joined paths into ShareData entries of type "0" and opens
	 * TouchImageActivity at index only when that entry exists. For example, "a,b" with index 3
	 * builds two entries and opens nothing; an empty path does nothing.
	 */
	private void showPicBig(String imgPath,int index){
		if(!TextUtils.isEmpty(imgPath)){
			ArrayList<ShareData> mList = new ArrayList<ShareData>();
			if(imgPath.contains(",")){
				String[] split = imgPath.split(",");
				for(String string:split){
					ShareData sd = new ShareData();
					sd.setImgUrl(string);
					sd.setType("0");
					mList.add(sd);
				}
			}else{
				ShareData sd = new ShareData();
				sd.setImgUrl(imgPath);
				sd.setType("0");
				mList.add(sd);
			}
			if(mList.size() > index ){
				Intent intent = new Intent(getActivity(), TouchImageActivity.class);
				intent.putExtra("imageData", mList);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		}
	}

	// 删除本人评论
	private void deleteComment(final String commentId) {
		// POSTs to a per-comment URL with commentId and, if a user is logged in, userId in the
		// body. The task id includes the comment id, so each deletion is a distinct task.
		String	Url = RalnolinApplication.BASE_URL+ "/ralnolin/rest/order/" + commentId+ "/buyer_delete_comment";
			RequestParams params = new RequestParams();
			params.setPost(true);
			params.addBodyParameter("commentId", commentId);
			User user = UserManager.getInstance(getActivity()).getUser();
			if (user != null) {
				params.addBodyParameter("userId", user.getUserId());
			}		
			
			DownloadTask task = new DownloadTask();
			task.mUrl = Url;
			task.mIsSimple = true;
			task.isPost = true;

			task.mTag = "loadUserDeleteComment";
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
							// Reloads from offset 0, then lowers the count label of the current
							// filter locally, never below 0. Under "all" no label is changed here,
							// because the reload response rewrites the counts. If a label is not a
							// number, the NumberFormatException is caught and the label is left as
							// it is.
							loadComment(true);
							try {
								if(mCurFilter == "good"){
									int num = Integer.parseInt(tv2_1.getText().toString());
									if(num>0){
										tv2_1.setText(String.valueOf((num-1)));
									}
								}else if(mCurFilter == "average"){
									int num = Integer.parseInt(tv3_1.getText().toString());
									if(num>0){
										tv3_1.setText(String.valueOf((num-1)));
									}
								}else if(mCurFilter == "bad"){
									int num = Integer.parseInt(tv4_1.getText().toString());
									if(num>0){
										tv4_1.setText(String.valueOf((num-1)));
									}
								}else if(mCurFilter == "hasImg"){
									int num = Integer.parseInt(tv5_1.getText().toString());
									if(num>0){
										tv5_1.setText(String.valueOf((num-1)));
									}
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (mProgressDialog != null)
								mProgressDialog.cancel();
						}

						@Override
						public void onFail(String msg) {
							MyToast.showToast(getActivity(), msg);
							if (mProgressDialog != null)
								mProgressDialog.cancel();
						}
					});
		}

	/**
	 * The first call creates the adapter over the shared comments list, so later calls only need
	 * notifyDataSetChanged to show changes made in place.
	 */
	private void refreshCommentData() {
		mProgressDialog.cancel();
		if (mCommentAdapter != null) {
			mCommentAdapter.notifyDataSetChanged();
		} else {
			mCommentAdapter = new CommentAdapter(getActivity(), comments,
					0,this);
			mListComment.setAdapter(mCommentAdapter);
		}
		mListComment.onRefreshFinish();
		// Example: before a load-more currCount is 20; a list of 30 gives onLoadFinish(true),
		// while an empty page (20 < 20) gives false. On a refresh currCount is 0, so any non-empty
		// result gives true.
		int oldSize = comments.size();
		mListComment.onLoadFinish(currCount < oldSize);
		currCount = oldSize;
		// With no comments, the list is hidden and the no-comment layout is shown; otherwise the
		// reverse.
		if (comments.size() == 0) {
			mListComment.setVisibility(View.INVISIBLE);
			mLayoutNoComment.setVisibility(View.VISIBLE);
		} else {
			mListComment.setVisibility(View.VISIBLE);
			mLayoutNoComment.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 开始使用商城的回调
	 */
	public interface OnCartInteractionListener {
		public void onEnterSupermarket();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreateView when the view is rebuilt.
		outState.putString("mServiceId", mServiceId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String currentPageName() {
		return CommentFragment.class.getSimpleName();
	}

	//更新指定评论的追评数并刷新listview
	public void refreshAdapter(String id,int num){
		if(comments!=null){
			for(Comment comm:comments){
				if(TextUtils.equals(comm.getId(), id)){
					if(comm.getCommentNum()<num){
						comm.setCommentNum(num);
					}
					break;
				}
			}
			if(mCommentAdapter!=null){
				mCommentAdapter.notifyDataSetChanged();
			}
		}
	}
}
