/*
 * Shows a paged, filterable list of comments for the technician whose id arrives in the launching
 * Intent or the saved state. onCreate wires five filter tabs and a pull-to-refresh list, then
 * calls loadComment, which builds a GET URL from the technician id, the offset in currCount and
 * the filter in mCurFilter. The JSON reply is parsed with Gson into the shared comments list, and
 * refreshCommentData redraws the adapter and moves currCount forward. Clicks from the tabs, the
 * back button and list rows all go through myOnClick, which can open a delete confirmation that
 * ends in deleteComment, or open a full-screen image viewer.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ShareData;
import com.ralnolin.bean.User;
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

public class CommentListActivity extends MyBaseActivity {
    /**
     * Read from savedInstanceState when the activity is recreated and otherwise from the Intent
     * extra; onSaveInstanceState writes it back, so it survives recreation.
     */
    private String technicianId;
    private TextView tv1_1,tv1_2,tv2_1,tv2_2,tv3_1,tv3_2,tv4_1,tv4_2,tv5_1,tv5_2;
    private View mLayoutNoComment;
    private CommentAdapter mCommentAdapter;
    private ArrayList<Comment> comments;
    private RefreshListView mListComment;
    private MyProgressBarDialog mProgressDialog;
    /**
     * Offset sent as start in each page request; loadComment sets it before the request and
     * refreshCommentData resets it to the list size after the reply.
     */
    private int currCount;
    /**
     * Must hold one of these five literals before loadComment runs, because it is appended to the
     * request URL as the filter value.
     */
    private String mCurFilter;//筛选类型(all、good、average、bad、hasImg)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        //ininData
        if (savedInstanceState != null) {
            // Restoring from the saved bundle first keeps the technician id when the activity is
            // rebuilt.
            this.technicianId = savedInstanceState.getString("technicianId");
        } else {
            this.technicianId = getIntent().getStringExtra("technicianId");
        }

        mProgressDialog = new MyProgressBarDialog(this);
        //initView
        findViewById(R.id.comment_list_back).setOnClickListener(this);
        findViewById(R.id.comment_list_tab_btn_1).setOnClickListener(this);
        findViewById(R.id.comment_list_tab_btn_2).setOnClickListener(this);
        findViewById(R.id.comment_list_tab_btn_3).setOnClickListener(this);
        findViewById(R.id.comment_list_tab_btn_4).setOnClickListener(this);
        findViewById(R.id.comment_list_tab_btn_5).setOnClickListener(this);
        tv1_1 = (TextView)findViewById(R.id.comment_list_tab_tv_1_1);
        tv1_2 = (TextView)findViewById(R.id.comment_list_tab_tv_1_2);
        tv2_1 = (TextView)findViewById(R.id.comment_list_tab_tv_2_1);
        tv2_2 = (TextView)findViewById(R.id.comment_list_tab_tv_2_2);
        tv3_1 = (TextView)findViewById(R.id.comment_list_tab_tv_3_1);
        tv3_2 = (TextView)findViewById(R.id.comment_list_tab_tv_3_2);
        tv4_1 = (TextView)findViewById(R.id.comment_list_tab_tv_4_1);
        tv4_2 = (TextView)findViewById(R.id.comment_list_tab_tv_4_2);
        tv5_1 = (TextView)findViewById(R.id.comment_list_tab_tv_5_1);
        tv5_2 = (TextView)findViewById(R.id.comment_list_tab_tv_5_2);
        mListComment = (RefreshListView) findViewById(R.id.comment_list_list_comment);
        // The footer is set up before the refresh listener is attached, ahead of any load-more
        // callback.
        mListComment.initFooterView();
        mLayoutNoComment = findViewById(R.id.comment_list_layout_no_comment);
        // Starts with the first tab highlighted, matching the "all" filter set on the next line.
        changeTxtColor(tv1_1, tv1_2);
        mCurFilter = "all";

        comments = new ArrayList<Comment>();
        // Pulling down reloads from offset 0; reaching the footer asks for the next page from the
        // current list size.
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

    /**
     * When isRefresh is true the offset is 0 and the reply replaces the list; otherwise the offset
     * is the number already shown and the reply is appended. For example, with 40 comments loaded,
     * a load-more request asks for start=40&size=20.
     */
    public void loadComment(final boolean isRefresh) {
        if (isRefresh) {
            currCount = 0;
        } else {
            currCount = comments.size();
        }
        mProgressDialog.show();
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/service/")
                .append(technicianId).append("/bytech/comments");
        // The page size is fixed at 20 per request.
        sb.append("?start=").append(currCount).append("&size=20");
        sb.append("&filter=").append(mCurFilter);
        User user = UserManager.getInstance(this).getUser();
        // userId is appended only when a user is logged in; anonymous requests omit it.
        if(user!=null){
            sb.append("&userId=").append(user.getUserId());
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "loadMyComments";
        // The id includes the offset, so each page request gets a different id.
        task.mId = "loadMyComments" + currCount;
        DownloadCenter.getInstance(this).start(task,new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                ArrayList<Comment> mLists = new ArrayList<Comment>();
                if (data != null) {
                    //重新设置评论统计数
                    if(mCurFilter=="all"){
                        tv1_1.setText(String.valueOf(data.optInt("totalCount")));
                        tv2_1.setText(String.valueOf(data.optInt("goodCount")));
                        tv3_1.setText(String.valueOf(data.optInt("averageCount")));
                        tv4_1.setText(String.valueOf(data.optInt("badCount")));
                        tv5_1.setText(String.valueOf(data.optInt("hasImgCount")));
                    }
                    JSONArray arr = data.optJSONArray("comments");
                    // A missing data object or comments array leaves mLists empty, so a refresh
                    // still clears the list and shows the empty layout.
                    if (arr != null) {
                        Gson gson = new Gson();
                        for (int i = 0; i < arr.length(); i++) {
                            Comment fromJson = gson.fromJson(
                                    arr.optJSONObject(i).toString(), Comment.class);
                            mLists.add(fromJson);
                        }
                    }
                }
                // The old items are cleared only after the reply arrives, so the previous page
                // stays visible while the request is in flight.
                if (isRefresh) {
                    comments.clear();
                }
                comments.addAll(mLists);
                refreshCommentData();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(CommentListActivity.this, msg);
                // The failure path only shows the message and closes the dialog; the list is left
                // as it was.
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * First resets all ten tab labels to text_1 and then colours the chosen pair with text_5.
     * Doing it in this order means only the selected tab stays highlighted.
     */
    private void changeTxtColor(TextView tv1,TextView tv2){
        tv1_1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv1_2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv2_1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv2_2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv3_1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv3_2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv4_1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv4_2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv5_1.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv5_2.setTextColor(ContextCompat.getColor(this, R.color.text_1));
        tv1.setTextColor(ContextCompat.getColor(this, R.color.text_5));
        tv2.setTextColor(ContextCompat.getColor(this, R.color.text_5));
    }

    @Override
    protected void myOnClick(View v) {
        // Every click, including list-row clicks, is dropped when Util reports a fast double
        // click.
        if (!Util.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.comment_list_back://返回
                    // These labels are recorded with CrashHandler.addTouchAction, leaving a trail
                    // of user actions.
                    CrashHandler.addTouchAction("CommentFragment : comment_list_back");
                    finish();
                    break;
                // Each tab click recolours its label pair, sets the filter string and reloads from
                // offset 0.
                case R.id.comment_list_tab_btn_1://全部
                    CrashHandler.addTouchAction("CommentFragment : comment_list_tab_btn_1");
                    changeTxtColor(tv1_1, tv1_2);
                    mCurFilter = "all";
                    loadComment(true);
                    break;
                case R.id.comment_list_tab_btn_2://好评
                    CrashHandler.addTouchAction("CommentFragment : comment_list_tab_btn_2");
                    changeTxtColor(tv2_1, tv2_2);
                    mCurFilter = "good";
                    loadComment(true);
                    break;
                case R.id.comment_list_tab_btn_3://中评
                    CrashHandler.addTouchAction("CommentFragment : comment_list_tab_btn_3");
                    changeTxtColor(tv3_1, tv3_2);
                    mCurFilter = "average";
                    loadComment(true);
                    break;
                case R.id.comment_list_tab_btn_4://差评
                    CrashHandler.addTouchAction("CommentFragment : comment_list_tab_btn_4");
                    changeTxtColor(tv4_1, tv4_2);
                    mCurFilter = "bad";
                    loadComment(true);
                    break;
                case R.id.comment_list_tab_btn_5://有图
                    CrashHandler.addTouchAction("CommentFragment : comment_list_tab_btn_5");
                    changeTxtColor(tv5_1, tv5_2);
                    mCurFilter = "hasImg";
                    loadComment(true);
                    break;
                case R.id.item_comment_btn_delete://删除评论
                    CrashHandler.addTouchAction("CommentFragment : item_comment_btn_delete");
                    // Row views reach this switch with data in their tag: the comment id for the
                    // delete button and comma-separated image paths for the picture views.
                    final String commentId = (String)v.getTag();
                    final MyAlertDialog mDialog = new MyAlertDialog(this);
                    mDialog.setTitle("您确定要删除评论？");
                    mDialog.setNegativeButton("取消", null);
                    // The delete request is sent only from the positive button, after the dialog
                    // is dismissed; the negative button has no listener.
                    mDialog.setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashHandler.addTouchAction("CommentFragment : mDialog_btn_ok");
                            mDialog.dismiss();
                            deleteComment(commentId);
                        }
                    });
                    break;
                // The four picture views differ only in the index passed, which selects the
                // starting image in the viewer.
                case R.id.item_comment_iv_pic_1://有图
                    CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_1");
                    String imgPath = (String) v.getTag();
                    showPicBig(imgPath, 0);
                    break;
                case R.id.item_comment_iv_pic_2://有图
                    CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_2");
                    String imgPath1 = (String) v.getTag();
                    showPicBig(imgPath1, 1);
                    break;
                case R.id.item_comment_iv_pic_3://有图
                    CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_3");
                    String imgPath2 = (String) v.getTag();
                    showPicBig(imgPath2, 2);
                    break;
                case R.id.item_comment_iv_pic_4://有图
                    CrashHandler.addTouchAction("CommentFragment : item_comment_iv_pic_4");
                    String imgPath3 = (String) v.getTag();
                    showPicBig(imgPath3, 3);
                    break;
            }
        }
    }

    /**
     * Turns the comma-separated path string into a list of ShareData items with type "0" and opens
     * TouchImageActivity at the given index. For example, "a.jpg,b.jpg" with index 3 gives only
     * two items, so nothing opens. An empty or null path does nothing.
     */
    private void showPicBig(String imgPath,int index){
        if (!TextUtils.isEmpty(imgPath)) {
            ArrayList<ShareData> mList = new ArrayList<>();
            if (imgPath.contains(",")) {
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
            // This guard keeps the viewer from starting when the tapped slot has no matching
            // image.
            if(mList.size()>index) {
                Intent intent = new Intent(CommentListActivity.this, TouchImageActivity.class);
                intent.putExtra("imageData", mList);
                intent.putExtra("position", index);// 默认选中第几个
                startActivity(intent);
            }
        }
    }

    /**
     * Sends a POST with the comment id both in the path and in the body, plus userId when a user
     * is logged in. On success it reloads the list from offset 0 and lowers the count on the
     * current filter tab.
     */
    private void deleteComment(final String commentId) {
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/order/")
                .append(commentId).append("/buyer_delete_comment");
        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("commentId", commentId);
        User user = UserManager.getInstance(this).getUser();
        if(user!=null){
            params.addBodyParameter("userId", user.getUserId());
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.isPost = true;
        task.mTag = "loadUserDeleteComment";
        task.mId = "loadUserDeleteComment" + commentId;
        task.requestParams = params;
        // Cookie handling for this request is set through cookieStatus and cookiePath on the task.
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        mProgressDialog.show();
        DownloadCenter.getInstance(this).start(task,new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(CommentListActivity.this, "已删除");
                // The reload starts before the local count update; under the "all" filter the
                // reloaded reply resets all counts, so no branch below handles "all".
                loadComment(true);
                // 改变评论统计数
                try {
                    // Lowers only the current tab's count by one and never lets it go below zero.
                    // For example, with tv2_1 at "5" on the good filter it becomes "4". The total
                    // in tv1_1 is not changed here.
                    if (mCurFilter == "good") {// 好评
                        int num = Integer.parseInt(tv2_1.getText().toString());
                        if (num > 0) {
                            tv2_1.setText(String.valueOf(num - 1));
                        }
                    } else if (mCurFilter == "average") {// 中评
                        int num = Integer.parseInt(tv3_1.getText().toString());
                        if (num > 0) {
                            tv3_1.setText(String.valueOf(num - 1));
                        }
                    } else if (mCurFilter == "bad") {// 差评
                        int num = Integer.parseInt(tv4_1.getText().toString());
                        if (num > 0) {
                            tv4_1.setText(String.valueOf(num - 1));
                        }
                    } else if (mCurFilter == "hasImg") {// 有图
                        int num = Integer.parseInt(tv5_1.getText().toString());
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
                MyToast.showToast(CommentListActivity.this, msg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 刷新界面和提示
     */
    private void refreshCommentData() {
        // Called on every successful page load, so the progress dialog opened in loadComment is
        // closed here.
        mProgressDialog.cancel();
        // The adapter is created once over the comments list and attached; later replies only call
        // notifyDataSetChanged.
        if (mCommentAdapter != null) {
            mCommentAdapter.notifyDataSetChanged();
        } else {
            mCommentAdapter = new CommentAdapter(this, comments, 0, this);
            mListComment.setAdapter(mCommentAdapter);
        }

        mListComment.onRefreshFinish();
        int oldSize = comments.size();
        // Passes whether this reply grew the list beyond the offset it was sent with. For example,
        // if 20 comments are shown and a load-more returns none, currCount 20 is not less than
        // size 20, so false is passed.
        mListComment.onLoadFinish(currCount < oldSize);
        // After this the offset equals the list size, ready for the next load-more.
        currCount = oldSize;
        // With no comments the list is hidden and the empty-state layout is shown; otherwise the
        // reverse. INVISIBLE keeps the hidden view's space in the layout.
        if (comments.size() == 0) {
            mListComment.setVisibility(View.INVISIBLE);
            mLayoutNoComment.setVisibility(View.VISIBLE);
        } else {
            mListComment.setVisibility(View.VISIBLE);
            mLayoutNoComment.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the id so onCreate can restore it when the activity is recreated.
        outState.putString("technicianId", this.technicianId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String currentActivityName() {
        return CommentListActivity.class.getSimpleName();
    }
}
