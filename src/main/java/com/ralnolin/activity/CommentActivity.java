/*
 * Shows the comments for one service in a pull-to-refresh list with five filter tabs and per-tab
 * counts, and handles deleting a comment and enlarging its pictures. onCreate reads the service
 * id, title and image URL from the launching intent, wires the tabs and list, and calls
 * loadComment, which asks Comment2Manager for one page starting at an offset and merges the parsed
 * Comment objects into the shared comments list before refreshCommentData rebinds the adapter. The
 * fields mCurFilter, currCount and comments are shared by every load, so a tab click sets
 * mCurFilter before calling loadComment(true). The menu button opens CommentOrderActivity once
 * UserManager.commentOk succeeds, and an OK result from it triggers a reload and makes the back
 * button return RESULT_OK.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.ShareData;
import com.ralnolin.bean.User;
import com.ralnolin.control.comment.Comment2Manager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CommentAdapter;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.SildingFinishLayout;
import com.ralnolin.view.listener.MyBtnTouchListener;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends MyBaseActivity {

    /**
     * Request code for CommentOrderActivity, matched in onActivityResult so that only that
     * screen's result triggers a reload.
     */
    private static final int COMMENT_BACK = 103;
    private RefreshListView mListComment;
    private View mLayoutNoComment;
    private MyProgressBarDialog mProgressDialog;
    private String mServiceId;
    private String serviceTitle;
    private String serviceImgUrl;
    /**
     * Each tab has two text views; the one ending in _1 holds that tab's count from the server,
     * and both are recoloured together by changeTxtColor to mark the selected tab.
     */
    private TextView tv1_1, tv1_2, tv2_1, tv2_2, tv3_1, tv3_2, tv4_1, tv4_2,
            tv5_1, tv5_2;
    /**
     * Backing list handed to CommentAdapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same list object across loads.
     */
    private ArrayList<Comment> comments;
    /**
     * Offset of the next page request; loadComment sets it before each request and
     * refreshCommentData then moves it to the list size, which is how it detects whether a load
     * added rows.
     */
    private int currCount;
    /**
     * Filter value sent with each load, one of "all", "good", "average", "bad" or "hasImg"; it
     * also decides which counter deleteComment lowers.
     */
    private String mCurFilter;
    private CommentAdapter mCommentAdapter;
    /**
     * Becomes true once CommentOrderActivity returns RESULT_OK, so the back button passes
     * RESULT_OK on to whoever started this screen.
     */
    private boolean commentTOF = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        mServiceId = getIntent().getStringExtra("service_id");
        serviceTitle = getIntent().getStringExtra("serviceTitle");
        serviceImgUrl = getIntent().getStringExtra("serviceImgUrl");
        mProgressDialog = new MyProgressBarDialog(this);

        View btnBack = findViewById(R.id.comment_btn_back);
        btnBack.setOnClickListener(this);

        View btnMenu = findViewById(R.id.comment_btn_menu);
        // The menu button is made visible and clickable only when the user config exists and
        // enables comments; otherwise it keeps whatever visibility the layout gives it and has no
        // click listener.
        Config config = UserManager.getInstance(this).getConfig();
        if (config != null && config.isOpen_comment()) {
            btnMenu.setVisibility(View.VISIBLE);
            btnMenu.setOnClickListener(this);
            btnMenu.setOnTouchListener(new MyBtnTouchListener());
        }

        findViewById(R.id.comment_tab_btn_1).setOnClickListener(this);
        findViewById(R.id.comment_tab_btn_2).setOnClickListener(this);
        findViewById(R.id.comment_tab_btn_3).setOnClickListener(this);
        findViewById(R.id.comment_tab_btn_4).setOnClickListener(this);
        findViewById(R.id.comment_tab_btn_5).setOnClickListener(this);

        tv1_1 = (TextView) findViewById(R.id.comment_tab_tv_1_1);
        tv1_2 = (TextView) findViewById(R.id.comment_tab_tv_1_2);
        tv2_1 = (TextView) findViewById(R.id.comment_tab_tv_2_1);
        tv2_2 = (TextView) findViewById(R.id.comment_tab_tv_2_2);
        tv3_1 = (TextView) findViewById(R.id.comment_tab_tv_3_1);
        tv3_2 = (TextView) findViewById(R.id.comment_tab_tv_3_2);
        tv4_1 = (TextView) findViewById(R.id.comment_tab_tv_4_1);
        tv4_2 = (TextView) findViewById(R.id.comment_tab_tv_4_2);
        tv5_1 = (TextView) findViewById(R.id.comment_tab_tv_5_1);
        tv5_2 = (TextView) findViewById(R.id.comment_tab_tv_5_2);

        mListComment = (RefreshListView) findViewById(R.id.comment_list_comment);
        // The footer has to be set up before the refresh listener can deliver onLoadMoreData calls
        // for paging.
        mListComment.initFooterView();
        mLayoutNoComment = findViewById(R.id.comment_layout_no_comment);

        // The first tab starts highlighted to match the initial "all" filter set just below.
        changeTxtColor(tv1_1, tv1_2);
        mCurFilter = "all";
        comments = new ArrayList<Comment>();

        // Pull-down reloads from offset zero and replaces the list, while reaching the bottom
        // fetches the next page and appends it.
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
        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        mSildingFinishLayout
                .setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

                    public void onSildingFinish() {
                        finish();
                    }
                });
        // Gives the sliding layout the list as its touch view, so a sideways swipe that finishes
        // the screen can start on the list too.
        mSildingFinishLayout.setTouchView(mListComment);
        loadComment(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Requests one page for mServiceId and mCurFilter starting at currCount. A refresh starts at
     * zero and clears the list on success; a load-more starts at the current size, so with 20
     * comments shown the next request uses offset 20 and the results are appended.
     */
    @SuppressWarnings("unchecked")
    private void loadComment(final boolean isRefresh) {
        if (isRefresh) {
            currCount = 0;
        } else {
            currCount = comments.size();
        }
        Comment2Manager.getInstance(CommentActivity.this).loadServiceComment(
                mServiceId, null, currCount, mCurFilter,
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject obj) {
                        JSONObject data = obj.optJSONObject("data");
                        ArrayList<Comment> mLists = new ArrayList<Comment>();
                        if (data != null) {
                            // The five tab counts are only refreshed while the "all" tab is
                            // active, so switching to another tab leaves the counts from the last
                            // "all" load in place.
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
                            JSONArray arr = data
                                    .optJSONArray("comments");
                            // A response with no data or no comments array yields an empty page;
                            // on refresh that still clears the list, which makes the empty-state
                            // layout appear.
                            if (arr != null) {
                                Gson gson = new Gson();
                                for (int i = 0; i < arr.length(); i++) {
                                    Comment fromJson = gson.fromJson(arr
                                            .optJSONObject(i).toString(),
                                            Comment.class);
                                    mLists.add(fromJson);
                                }
                            }
                        }
                        if (isRefresh) {
                            comments.clear();
                        }
                        comments.addAll(mLists);
                        refreshCommentData();

                    }

                    // On failure the list is left as it was, but both the refresh header and the
                    // load-more footer are closed so the list does not stay stuck in a loading
                    // state.
                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(CommentActivity.this, msg);
                        if (mListComment != null) {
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

    /**
     * Resets all ten tab labels to the normal colour and then paints the given pair with the
     * highlight colour, so exactly the clicked tab stands out.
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

    @Override
    protected void myOnClick(final View view) {
        switch (view.getId()) {
        case R.id.comment_btn_back:
            CrashHandler.addTouchAction("CommentActivity : comment_btn_back");
            // Returns RESULT_OK only when a comment flow finished successfully during this visit;
            // otherwise the caller gets the default result.
            if (commentTOF) {
                setResult(RESULT_OK);
            }
            finish();
            break;
        case R.id.comment_btn_menu:
            CrashHandler.addTouchAction("CommentActivity : comment_btn_menu");

            // The server check via commentOk runs after the login check, and CommentOrderActivity
            // is only opened from its success callback; a failure just shows the returned message.
            if (checkIsLogin()) {
                UserManager.getInstance(CommentActivity.this).commentOk(
                        mServiceId, new MyDownloadListener() {

                            @Override
                            public void onSuccess(JSONObject obj) {
                                Intent intent2 = new Intent(
                                        CommentActivity.this,
                                        CommentOrderActivity.class);
                                intent2.putExtra("service_id", mServiceId);
                                intent2.putExtra("serviceTitle", serviceTitle);
                                intent2.putExtra("serviceImgUrl", serviceImgUrl);
                                startActivityForResult(intent2, COMMENT_BACK);

                            }

                            @Override
                            public void onFail(String msg) {
                                MyToast.showToast(CommentActivity.this, msg);
                            }
                        });
            }

            break;
        case R.id.comment_tab_btn_1:
            CrashHandler.addTouchAction("CommentActivity : comment_tab_btn_1");

            changeTxtColor(tv1_1, tv1_2);
            mCurFilter = "all";
            loadComment(true);
            break;
        case R.id.comment_tab_btn_2:
            CrashHandler.addTouchAction("CommentActivity : comment_tab_btn_2");

            changeTxtColor(tv2_1, tv2_2);
            mCurFilter = "good";
            loadComment(true);
            break;
        case R.id.comment_tab_btn_3:
            CrashHandler.addTouchAction("CommentActivity : comment_tab_btn_3");

            changeTxtColor(tv3_1, tv3_2);
            mCurFilter = "average";
            loadComment(true);
            break;
        case R.id.comment_tab_btn_4:
            CrashHandler.addTouchAction("CommentActivity : comment_tab_btn_4");

            changeTxtColor(tv4_1, tv4_2);
            mCurFilter = "bad";
            loadComment(true);
            break;
        case R.id.comment_tab_btn_5:
            CrashHandler.addTouchAction("CommentActivity : comment_tab_btn_5");

            changeTxtColor(tv5_1, tv5_2);
            mCurFilter = "hasImg";
            loadComment(true);
            break;

        case R.id.item_comment_btn_delete:
            CrashHandler.addTouchAction("CommentActivity : item_comment_btn_delete");
            // The adapter puts the comment id in the delete button's tag; the request is only sent
            // after the user confirms in the dialog.
            final String commentId = (String) view.getTag();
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
        // The four picture slots pass indexes 0 to 3; each view's tag holds the comma-separated
        // URL string for the whole comment, so the index picks which image the viewer opens first.
        case R.id.item_comment_iv_pic_1:
            CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_1");

            String imgPath = (String) view.getTag();
            showPicBig(imgPath, 0);
            break;
        case R.id.item_comment_iv_pic_2:
            CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_2");

            String imgPath1 = (String) view.getTag();
            showPicBig(imgPath1, 1);
            break;
        case R.id.item_comment_iv_pic_3:
            CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_3");

            String imgPath2 = (String) view.getTag();
            showPicBig(imgPath2, 2);
            break;
        case R.id.item_comment_iv_pic_4:
            CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_4");

            String imgPath3 = (String) view.getTag();
            showPicBig(imgPath3, 3);
            break;
        default:
            break;
        }

    }

    /**
     * Splits the tag into one ShareData per URL and opens TouchImageActivity at the given index.
     * For "a.jpg,b.jpg" with index 1 the viewer gets two images and starts at the second; with
     * index 2 nothing opens because only two entries exist. An empty or null string does nothing.
     */
    private void showPicBig(final String imgPath,int index) {
        if(!TextUtils.isEmpty(imgPath)) {
            ArrayList<ShareData> mList = new ArrayList<ShareData>();
            if(imgPath.contains(",")) {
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
            if(mList.size() > index) {
                Intent intent = new Intent(this,TouchImageActivity.class);
                intent.putExtra("imageData",mList);
                intent.putExtra("position",index);
                startActivity(intent);
            }
        }
    }

    /**
     * 删除评论
     */
    private void deleteComment(final String commentId) {
        // The comment id is part of the URL path and is also sent as a POST body field along with
        // the user id when a user is present.
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/order/").append(commentId)
                .append("/buyer_delete_comment");

        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("commentId", commentId);
        User user = UserManager.getInstance(this).getUser();
        if (user != null) {
            params.addBodyParameter("userId", user.getUserId());
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.isPost = true;
        task.mTag = "loadUserDeleteComment";
        // Id combines the tag with the comment id, so for comment "42" it becomes
        // "loadUserDeleteComment42".
        task.mId = task.mTag + commentId;
        task.requestParams = params;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";

        // The progress dialog is shown before the request starts and cancelled in both callbacks,
        // so it is dismissed whether the delete succeeds or fails.
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task,
                new MyDownloadListener() {

                    @Override
                    public void onSuccess(JSONObject obj) {

                        MyToast.showToast(CommentActivity.this, "已删除");
                        // The reload runs in the background, so the tab counter is lowered locally
                        // here; under the "all" tab no counter is touched because that reload
                        // refreshes every count from the server.
                        loadComment(true);

                        try {

                            if (mCurFilter == "good") {

                                // A counter that has not been filled yet or holds non-numeric text
                                // throws NumberFormatException, which is caught below so the
                                // dialog is still cancelled; the value never goes below zero.
                                int num = Integer.parseInt(tv2_1.getText()
                                        .toString());

                                if (num > 0) {
                                    tv2_1.setText(String.valueOf(num - 1));
                                }

                            } else if (mCurFilter == "average") {
                                int num = Integer.parseInt(tv3_1.getText()
                                        .toString());

                                if (num > 0) {
                                    tv3_1.setText(String.valueOf(num - 1));
                                }

                            } else if (mCurFilter == "bad") {
                                int num = Integer.parseInt(tv4_1.getText()
                                        .toString());

                                if (num > 0) {
                                    tv4_1.setText(String.valueOf(num - 1));
                                }

                            }else if (mCurFilter == "hasImg") {
                                int num = Integer.parseInt(tv5_1.getText()
                                        .toString());

                                if (num > 0) {
                                    tv5_1.setText(String.valueOf(num - 1));
                                }

                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        MyToast.showToast(CommentActivity.this, msg);
                        if (mProgressDialog != null) {
                            mProgressDialog.cancel();
                        }
                    }
                });
    }

    /**
     * Creates the adapter on the first load and afterwards only notifies it, since it already
     * holds the comments list. It closes the refresh header, then tells the footer whether this
     * load grew the list: with currCount 20 and 30 comments afterwards it passes true, and with 20
     * afterwards it passes false. currCount is then set to the new size.
     */
    private void refreshCommentData() {
        if (mCommentAdapter != null) {
            mCommentAdapter.notifyDataSetChanged();
        } else {
            mCommentAdapter = new CommentAdapter(CommentActivity.this,
                    comments, 0, this);
            mListComment.setAdapter(mCommentAdapter);
        }
        mListComment.onRefreshFinish();
        int oldSize = comments.size();
        mListComment.onLoadFinish(currCount < oldSize);
        currCount = oldSize;
        // With no comments the list is hidden and the empty-state layout shown; INVISIBLE keeps
        // the list's place in the layout.
        if (comments.size() == 0) {
            mListComment.setVisibility(View.INVISIBLE);
            mLayoutNoComment.setVisibility(View.VISIBLE);
        } else {
            mListComment.setVisibility(View.VISIBLE);
            mLayoutNoComment.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from CommentOrderActivity reloads the first page and marks the screen
        // so back returns RESULT_OK; cancels and other request codes are ignored.
        if (requestCode == COMMENT_BACK && resultCode == RESULT_OK) {
            commentTOF = true;
            currCount = 0;
            loadComment(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the simple class name, which the base activity can use to tell this screen apart.
     */
    @Override
    protected String currentActivityName() {
        return CommentActivity.class.getSimpleName();
    }
}
