/*
 * Shows the signed-in user's own comments, fetched from the server in pages of 20 into one list
 * that backs the adapter. Pull-to-refresh reloads from offset zero and load-more asks for rows
 * after those already held, and currCount carries the offset between a request and
 * refreshCommentData. Row buttons open an editor, delete a comment by POST after confirmation, or
 * open images full screen. Results from other screens patch or reload the list in place.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ralnolin.adapter.MyCommentsAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ShareData;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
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

/**
 * 用户查看个人评价
 */
public class MyCommentsActivity extends MyBaseActivity {
	
	/**
	 * Shown while a delete request runs; both delete callbacks cancel it.
	 */
	private MyProgressBarDialog mProgressDialog;
	
	/** 评论返回码 */
	private static final int COMMENT_BACK = 103;
	private RefreshListView mListComment;
	private View mLayoutNoComment;
	/**
	 * This list is handed to the adapter on first load, and later loads change it in place and
	 * only notify, so replacing the reference would detach it from the adapter.
	 */
	private ArrayList<Comment> comments;
	private MyCommentsAdapter mCommentAdapter;
	/**
	 * Offset sent as the start query parameter; after each successful load, refreshCommentData
	 * sets it to the list size.
	 */
	private int currCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comments);
		
		mProgressDialog = new MyProgressBarDialog(this);
		
		comments = new ArrayList<Comment>();
		findViewById(R.id.my_comments_btn_back).setOnClickListener(this);
		
		mListComment = (RefreshListView) findViewById(R.id.my_comments_listview);
		mListComment.initFooterView();
		mLayoutNoComment = findViewById(R.id.my_comments_layout_no_comment);
		// A refresh discards the old rows once the response arrives, while load-more appends the
		// next page after the rows already held.
		mListComment.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadComment(true);
			}
			@Override
			public void onLoadMoreData() {
				loadComment(false);
			}
		});
		
		loadComment(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * 加载个人评论
	 * 
	 * @param isRefresh 是否从头刷新
	 */
	private void loadComment(final boolean isRefresh){
		// With no user in memory, a local login is tried and the same load is retried on success;
		// on failure the splash screen opens and no request is made.
		User user = UserManager.getInstance(this).getUser();
		if(user == null){
			UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener() {
				@Override
				public void onSuccess(User user) {
					loadComment(isRefresh);
				}
				@Override
				public void onFail(String msg) {
					openSplash(); 
				}
			});
			return;
		}
		// Example: with 40 comments held, load-more requests start=40&size=20, while a refresh
		// requests start=0.
		if(isRefresh){
			currCount = 0;
		}else{
			currCount = comments.size();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/user/").append(user.getUserId()).append("/comments");
		sb.append("?start=").append(currCount);
		sb.append("&size=20");
		
		final DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.mTag = "loadMyComments";
		// The id includes the offset, so requests for different pages get distinct ids.
		task.mId = "loadMyComments" + currCount;
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				// A missing data array becomes an empty page rather than an error; each element is
				// converted to a Comment by Gson.
				JSONArray data = obj.optJSONArray("data");
				ArrayList<Comment> mLists = new ArrayList<Comment>();
				if(data != null){
					Gson gson = new Gson();
					for(int i=0; i<data.length(); i++){
						JSONObject jb = data.optJSONObject(i);
						String tmpStr = jb.toString();
						Comment fromJson = gson.fromJson(tmpStr, Comment.class);
						mLists.add(fromJson);
					}
				}
				// The list is cleared only after a successful response, so a failed refresh leaves
				// the previous rows in place.
				if(isRefresh)
					comments.clear();
				comments.addAll(mLists);
				refreshCommentData();
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyCommentsActivity.this, msg);
				// Both the refresh and load-more states are ended so the list's indicators stop
				// after a failed request.
				if(mListComment != null){
					mListComment.onRefreshFinish();
					mListComment.onLoadFinish(true);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.my_comments_btn_back:
			CrashHandler.addTouchAction("CommentActivity : my_comments_btn_back");
			finish();
			break;
		case R.id.item_my_comments_btn_modify:{
			CrashHandler.addTouchAction("CommentActivity : item_my_comments_btn_modify");
			// The modify button's tag holds the row index; the size check skips indexes past the
			// current list.
			int index = (Integer)v.getTag();
			if(comments != null && comments.size() > index){
				Comment comment = comments.get(index);
				Intent intent = new Intent(this, CommentOrderActivity.class);
				intent.putExtra("comment", comment);
				intent.putExtra("service_id", comment.getServiceId());
				intent.putExtra("myOrderId", comment.getOrderId());
				// Request code 102 comes back to onActivityResult, which swaps in the edited
				// comment.
				startActivityForResult(intent, 102);
			}
			break;
		}case R.id.item_my_comments_btn_delete:{
			CrashHandler.addTouchAction("CommentActivity : item_comment_btn_delete");
			// The delete button's tag carries the comment id, not a row position.
			final String commentId = (String)v.getTag();
			final MyAlertDialog mDialog = new MyAlertDialog(this);
			mDialog.setTitle("您确定要删除评论？");
			mDialog.setNegativeButton("取消", null);
			mDialog.setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashHandler.addTouchAction("CommentActivity : mDialog_ok");
					mDialog.dismiss();
					deleteComment(commentId);
				}
			});
			break;
		}case R.id.item_my_comments_iv_pic_1:{
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_1");
			String imgPath = (String)v.getTag();
			showPicBig(imgPath, 0);
			break;
		}case R.id.item_my_comments_iv_pic_2:{
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_2");
			String imgPath = (String)v.getTag();
			showPicBig(imgPath, 1);
			break;
		}case R.id.item_my_comments_iv_pic_3:{
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_3");
			String imgPath = (String)v.getTag();
			showPicBig(imgPath, 2);
			break;
		}case R.id.item_my_comments_iv_pic_4:{
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_4");
			String imgPath = (String)v.getTag();
			showPicBig(imgPath, 3);
			break;
		}
		}
	}
	
	/**
	 * The tag holds one URL or comma-separated URLs, and index picks which image the viewer opens
	 * first. Example: "a,b" with index 2 gives two items, so no viewer starts.
	 */
	private void showPicBig(String imgPath, int index){
		if(!TextUtils.isEmpty(imgPath)){
			ArrayList<ShareData> mList = new ArrayList<ShareData>();
			if(imgPath.contains(",")){
				String[] split = imgPath.split(",");
				for (String string : split) {
					ShareData sd = new ShareData();
					sd.setImgUrl(string);
					sd.setType("0");
					mList.add(sd);
				}
			} else {
				ShareData sd = new ShareData();
				sd.setImgUrl(imgPath);
				sd.setType("0");
				mList.add(sd);
			}
			if (mList.size() > index) {
				Intent intent = new Intent(this, TouchImageActivity.class);
				intent.putExtra("imageData", mList);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 删除评论
	 * @param commentId 评论id
	 */
	private void deleteComment(final String commentId){
		StringBuilder sb = new StringBuilder();
		sb.append(RalnolinApplication.BASE_URL);
		sb.append("/ralnolin/rest/order/").append(commentId).append("/buyer_delete_comment");
		
		RequestParams params = new RequestParams();
		params.setPost(true);
		params.addBodyParameter("commentId", commentId);
		// userId is added only when a user is in memory; the request is sent either way.
		User user = UserManager.getInstance(this).getUser();
		if(user != null){
			params.addBodyParameter("userId", user.getUserId());
		}
		
		final DownloadTask task = new DownloadTask();
		task.mUrl = sb.toString();
		task.mIsSimple = true;
		task.isPost = true;
		task.mTag = "loadUserDeleteComment";
		task.mId = "loadUserDeleteComment" + commentId;
		task.requestParams = params;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";
		mProgressDialog.show();
		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				MyToast.showToast(MyCommentsActivity.this, "已删除");
				// The first row whose id matches is removed and the loop breaks at once, so
				// iteration never continues over the changed list.
				if (comments != null) {
					int i=0;
					for (Comment c : comments) {
						if(TextUtils.equals(c.getId(), commentId)){
							comments.remove(i);
							if (mCommentAdapter != null)
								mCommentAdapter.notifyDataSetChanged();
							break;
						}
						i++;
					}
				}
				if(mProgressDialog != null){
					mProgressDialog.cancel();
				}
			}
			@Override
			public void onFail(String msg) {
				MyToast.showToast(MyCommentsActivity.this, msg);
				if(mProgressDialog != null){
					mProgressDialog.cancel();
				}
			}
		});
	}
	
	/**
	 * The adapter is created on the first data and only notified afterwards, since it shares the
	 * comments list.
	 */
	private void refreshCommentData(){
		if(mCommentAdapter != null){
			mCommentAdapter.notifyDataSetChanged();
		}else{
			mCommentAdapter = new MyCommentsAdapter(this, comments, this);
			mListComment.setAdapter(mCommentAdapter);
		}
		mListComment.onRefreshFinish();
		// Example: currCount 20 before a load-more that returns 20 rows gives oldSize 40, so true
		// is passed; an empty page gives 20 < 20, so false.
		int oldSize = comments.size();
		mListComment.onLoadFinish(currCount < oldSize);
		currCount = oldSize;
		// An empty list swaps to the no-comments layout; INVISIBLE keeps each hidden view's space
		// in the layout.
		if(comments.size() == 0){
			mListComment.setVisibility(View.INVISIBLE);
			mLayoutNoComment.setVisibility(View.VISIBLE);
		}else{
			mListComment.setVisibility(View.VISIBLE);
			mLayoutNoComment.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A COMMENT_BACK result reloads the first page from scratch.
		if(requestCode == COMMENT_BACK && resultCode == RESULT_OK){
			currCount = 0;
			loadComment(true);
		}else if(requestCode == 102 && resultCode == RESULT_OK){
			// The edited comment replaces the row with the same id in place, so its position in
			// the list is kept.
			Comment comment = (Comment) data.getSerializableExtra("comment");
			if(comments != null && comment != null){
				int i=0;
				for (Comment c : comments) {
					if(TextUtils.equals(c.getId(), comment.getId())){
						comments.set(i, comment);
						if (mCommentAdapter != null) {
							mCommentAdapter.notifyDataSetChanged();
						}
						break;
					}
					i++;
				}
			}
		}else if(requestCode == 22 && resultCode == RESULT_OK){
			int num = data.getIntExtra("reply_num", 0);
			String id = data.getStringExtra("comment_id");
			if(comments != null){
				for (Comment comm : comments) {
					if(TextUtils.equals(comm.getId(), id)){
						if(comm.getCommentNum() < num)
							comm.setCommentNum(num);
						break;
					}
				}
				if (mCommentAdapter != null) {
					mCommentAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String currentActivityName() {
		// The simple class name is returned to the base activity as this screen's name.
		return MyCommentsActivity.class.getSimpleName();
	}
	
}
