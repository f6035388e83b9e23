/*
 * Binds a list of Comment objects to list rows and handles the buttons in each row. getView
 * inflates a row only when no recycled view is given and caches its children in ViewHolder. On
 * every call it rebinds all fields from the Comment at that position and stores the row position,
 * comment id, service id or image path in view tags. Clicks on like, reply and the service title
 * come back to onClick here, which reads those tags. Modify, delete and picture clicks go to the
 * listener passed in by the caller. A like click checks login, sends a POST and, on success, edits
 * the Comment in place and refreshes the list.
 */
package com.ralnolin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.CommentInfoActivity;
import com.ralnolin.activity.ServiceDetailsActivity;
import com.ralnolin.activity.ThirdpartyLoginActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.imageviewtool.CircleBitmapDisplayer;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的评论列表适配器
 */
public class MyCommentsAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Used to inflate rows, start activities and start downloads; the reply click casts it to
     * Activity, so it must be an Activity for that path to work.
     */
    private Context mContext;
    /**
     * Holds the caller's list reference rather than a copy, so changes made by the caller or by a
     * successful like show after notifyDataSetChanged.
     */
    private List<Comment> objects;
    private LayoutInflater mLayoutInflater;

    /**
     * Shows creation times as a date only, with no time of day, in the default locale.
     */
    private SimpleDateFormat mDateFormat;

    /**
     * One dialog shared by every like request: shown just before a request starts and cancelled in
     * both the success and failure callbacks.
     */
    private MyProgressBarDialog mProgressDialog;
    /**
     * Head images show the same placeholder while loading, for an empty URL and on failure, are
     * drawn as circles, and are cached in memory and on disc.
     */
    private DisplayImageOptions options_head;
    /**
     * Comment pictures have no loading placeholder and are cached in memory only.
     */
    private DisplayImageOptions options_pic;

    /**
     * Side length in pixels of each of the four square picture cells.
     */
    private int imgWH;
    /**
     * Supplied by the caller and attached to the modify, delete and picture views; this adapter
     * never handles those clicks itself.
     */
    private View.OnClickListener onClickListener;

    public MyCommentsAdapter(Context context, List<Comment> objectsList, View.OnClickListener onClickListener) {
        mContext = context;
        objects = objectsList;
        this.onClickListener=onClickListener;
        mLayoutInflater = LayoutInflater.from(context);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Screen width minus a 95 dp margin, split into four cells; for example, if dip2px gives
        // 285 px on a 1080 px screen, each cell is 795 / 4 = 198 px (integer division).
        imgWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 95)) / 4;
        //头像
        options_head = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_head_comment)
                .showImageForEmptyUri(R.drawable.icon_head_comment)
                .showImageOnFail(R.drawable.icon_head_comment)
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();//图片缓存策略
        //评论图片
        options_pic = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_pic_default)
                .showImageOnFail(R.drawable.img_pic_default)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();//图片缓存策略
        mProgressDialog = new MyProgressBarDialog(context);
    }

    public int getCount() {
        // A null list counts as empty, so the list never asks getView for rows in that case.
        return objects == null ? 0 : objects.size();
    }

    public Object getItem(int pos) {
        return objects == null ? null : objects.get(pos);
    }

    public long getItemId(int pos) {
        // The position serves as the id, so ids change whenever the list is reordered.
        return pos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Read before the recycle check because every bind below needs it; the list must be
        // non-null here.
        final Comment mComment=objects.get(position);
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_my_comments, null);
            holder.mImageHead = (MyImageView) convertView.findViewById(R.id.item_my_comments_img_comment_head);
            holder.mTextNick = (TextView) convertView.findViewById(R.id.item_my_comments_text_comment_nick);
            holder.mBtnModify= (TextView) convertView.findViewById(R.id.item_my_comments_btn_modify);
            holder.mBtnDel= (TextView) convertView.findViewById(R.id.item_my_comments_btn_delete);
            holder.mPicLayout = (LinearLayout) convertView.findViewById(R.id.item_my_comments_pic_layout);
            holder.mTextComment = (TextView) convertView.findViewById(R.id.item_my_comments_text_comment);
            holder.mBtnLike = (TextView) convertView.findViewById(R.id.item_my_comments_location_btn_like);
            holder.mBtnReply = (TextView) convertView.findViewById(R.id.item_my_comments_location_btn_reply);
            holder.mTextTime = (TextView) convertView.findViewById(R.id.item_my_comments_text_comment_time);
            holder.ivPic_1 = (ImageView) convertView.findViewById(R.id.item_my_comments_iv_pic_1);
            holder.ivPic_2 = (ImageView) convertView.findViewById(R.id.item_my_comments_iv_pic_2);
            holder.ivPic_3 = (ImageView) convertView.findViewById(R.id.item_my_comments_iv_pic_3);
            holder.ivPic_4 = (ImageView) convertView.findViewById(R.id.item_my_comments_iv_pic_4);
            holder.star_1 = (ImageView) convertView.findViewById(R.id.item_my_comments_img_star_1);
            holder.star_2 = (ImageView) convertView.findViewById(R.id.item_my_comments_img_star_2);
            holder.star_3 = (ImageView) convertView.findViewById(R.id.item_my_comments_img_star_3);
            holder.star_4 = (ImageView) convertView.findViewById(R.id.item_my_comments_img_star_4);
            holder.star_5 = (ImageView) convertView.findViewById(R.id.item_my_comments_img_star_5);
            holder.mLocationLayout = (LinearLayout) convertView.findViewById(R.id.item_my_comments_location_layout);
            holder.mShopLayout = (LinearLayout) convertView.findViewById(R.id.item_my_comments_title_layout);
            holder.mTvServiceName = (TextView) convertView.findViewById(R.id.item_my_comments_text_title);
            holder.mTvLocName = (TextView) convertView.findViewById(R.id.item_my_comments_location_tv_name);

            // Pictures are sized to imgWH once per inflated row; recycled rows keep the size they
            // already have.
            ViewGroup.LayoutParams params = holder.ivPic_1.getLayoutParams();
            params.width = imgWH;
            params.height = imgWH;
            holder.ivPic_1.setLayoutParams(params);
            // Pictures 2 to 4 are given the same LayoutParams object, so they share one width and
            // height.
            ViewGroup.LayoutParams params2 = holder.ivPic_2.getLayoutParams();
            params2.width = imgWH;
            params2.height = imgWH;
            holder.ivPic_2.setLayoutParams(params2);
            holder.ivPic_3.setLayoutParams(params2);
            holder.ivPic_4.setLayoutParams(params2);
            // Listeners are attached once per inflated row; the data each click needs travels in
            // view tags that are reset on every bind.
            holder.mBtnLike.setOnClickListener(this);
            holder.mBtnReply.setOnClickListener(this);
            holder.mShopLayout.setOnClickListener(this);
            holder.mBtnModify.setOnClickListener(onClickListener);
            holder.mBtnDel.setOnClickListener(onClickListener);
            holder.ivPic_1.setOnClickListener(onClickListener);
            holder.ivPic_2.setOnClickListener(onClickListener);
            holder.ivPic_3.setOnClickListener(onClickListener);
            holder.ivPic_4.setOnClickListener(onClickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each of the five star views is turned on when the rating reaches its index; a rating of
        // 3 selects stars 1 to 3, and 0 or less selects none.
        ImageLoader.getInstance().displayImage(mComment.getIconUrl(), holder.mImageHead, options_head);
        String nick = mComment.getNick();
        holder.mTextNick.setText(nick);
        //星级
        int star = mComment.getStar();
        holder.star_1.setSelected(star >= 1);
        holder.star_2.setSelected(star >= 2);
        holder.star_3.setSelected(star >= 3);
        holder.star_4.setSelected(star >= 4);
        holder.star_5.setSelected(star >= 5);
        // 格式化时间
        long createTime = mComment.getCreatetime();
        // A non-positive time shows blank text, which also clears the date left over from a
        // recycled row.
        if (createTime > 0) {
            Date modifyTime = new Date(createTime);
            holder.mTextTime.setText(mDateFormat.format(modifyTime));
        } else {
            holder.mTextTime.setText("");
        }

        holder.mTextComment.setText(mComment.getComment());
        //评论主题
        String serviceTitle = mComment.getServiceTitle();
        // The literal text "null" is treated as missing and shown as empty.
        if (TextUtils.isEmpty(serviceTitle) || "null".equals(serviceTitle)) {
            serviceTitle = "";
        }
        holder.mTvServiceName.setText(serviceTitle);
        // Tags read by onClick: the title layout carries the service id, like carries the row
        // position, reply carries the comment id.
        holder.mShopLayout.setTag(mComment.getServiceId());
        holder.mBtnLike.setTag(position);
        holder.mBtnReply.setTag(mComment.getId());
        //点赞数
        int likeNum = mComment.getLikeNum();
        // Likes shown are capped at 999, and zero or negative counts show as "0"; the Comment
        // keeps the real value.
        if (likeNum > 0) {
            if (likeNum > 999) {
                likeNum = 999;
            }
            holder.mBtnLike.setText(String.valueOf(likeNum));
        } else {
            holder.mBtnLike.setText("0");
        }
        holder.mBtnLike.setSelected(mComment.isLike());
        //评论数
        int commentNum = mComment.getCommentNum();
        // Comment counts are capped at 999 but have no lower clamp, so a negative count is shown
        // as it is.
        if (commentNum > 999) {
            commentNum = 999;
        }
        holder.mBtnReply.setText(String.valueOf(commentNum));
        holder.mBtnReply.setSelected(mComment.isCommented());
        // For the caller's listener, modify carries the row position and delete carries the
        // comment id.
        holder.mBtnModify.setTag(position);
        holder.mBtnDel.setTag(mComment.getId());
        //评论图片
        String imgThumbPath = mComment.getImgThumbPath();
        // A missing thumbnail list, or the text "null", hides the whole picture row.
        if (TextUtils.isEmpty(imgThumbPath) || TextUtils.equals("null", imgThumbPath)) {
            holder.mPicLayout.setVisibility(View.GONE);
        } else {
            holder.mPicLayout.setVisibility(View.VISIBLE);
            // Every visible picture is tagged with the same full imgPath string, not its own
            // thumbnail, so the click listener gets all full paths at once.
            String imgPath = mComment.getImgPath();
            if (imgThumbPath.contains(",")) {
                // String.split drops trailing empty entries: "a,b,c,d,e" gives 5 and is cut to 4,
                // while "a," gives 1 and lands in case 1.
                String[] thumbArr = imgThumbPath.split(",");
                int picCount = thumbArr.length;
                if (picCount > 4) {//取前4张
                    picCount = 4;
                }
                switch (picCount) {
                    case 1:
                        ImageLoader.getInstance().displayImage(thumbArr[0], holder.ivPic_1, options_pic);
                        holder.ivPic_1.setVisibility(View.VISIBLE);
                        holder.ivPic_2.setVisibility(View.GONE);
                        holder.ivPic_3.setVisibility(View.GONE);
                        holder.ivPic_4.setVisibility(View.GONE);
                        holder.ivPic_1.setTag(imgPath);
                        break;
                    case 2:
                        ImageLoader.getInstance().displayImage(thumbArr[0], holder.ivPic_1, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[1], holder.ivPic_2, options_pic);
                        holder.ivPic_1.setVisibility(View.VISIBLE);
                        holder.ivPic_2.setVisibility(View.VISIBLE);
                        holder.ivPic_3.setVisibility(View.GONE);
                        holder.ivPic_4.setVisibility(View.GONE);
                        holder.ivPic_1.setTag(imgPath);
                        holder.ivPic_2.setTag(imgPath);
                        break;
                    case 3:
                        ImageLoader.getInstance().displayImage(thumbArr[0], holder.ivPic_1, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[1], holder.ivPic_2, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[2], holder.ivPic_3, options_pic);
                        holder.ivPic_1.setVisibility(View.VISIBLE);
                        holder.ivPic_2.setVisibility(View.VISIBLE);
                        holder.ivPic_3.setVisibility(View.VISIBLE);
                        holder.ivPic_4.setVisibility(View.GONE);
                        holder.ivPic_1.setTag(imgPath);
                        holder.ivPic_2.setTag(imgPath);
                        holder.ivPic_3.setTag(imgPath);
                        break;
                    case 4:
                        ImageLoader.getInstance().displayImage(thumbArr[0], holder.ivPic_1, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[1], holder.ivPic_2, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[2], holder.ivPic_3, options_pic);
                        ImageLoader.getInstance().displayImage(thumbArr[3], holder.ivPic_4, options_pic);
                        holder.ivPic_1.setVisibility(View.VISIBLE);
                        holder.ivPic_2.setVisibility(View.VISIBLE);
                        holder.ivPic_3.setVisibility(View.VISIBLE);
                        holder.ivPic_4.setVisibility(View.VISIBLE);
                        holder.ivPic_1.setTag(imgPath);
                        holder.ivPic_2.setTag(imgPath);
                        holder.ivPic_3.setTag(imgPath);
                        holder.ivPic_4.setTag(imgPath);
                        break;
                    // A split that yields no entries hides the picture row.
                    default:
                        holder.mPicLayout.setVisibility(View.GONE);
                        break;
                }
            } else {
                // With no comma the whole string is one thumbnail URL shown in the first cell.
                ImageLoader.getInstance().displayImage(imgThumbPath, holder.ivPic_1, options_pic);
                holder.ivPic_1.setVisibility(View.VISIBLE);
                holder.ivPic_2.setVisibility(View.GONE);
                holder.ivPic_3.setVisibility(View.GONE);
                holder.ivPic_4.setVisibility(View.GONE);
                holder.ivPic_1.setTag(imgPath);
            }
        }
        //评论的城市和位置
        String city = mComment.getCity();
        String area = mComment.getArea();
        // City, area, first price name and name are each cleaned the same way, with "null" turned
        // into an empty string.
        if (TextUtils.isEmpty(city) || TextUtils.equals("null", city)) {
            city = "";
        }
        if (TextUtils.isEmpty(area) || TextUtils.equals("null", area)) {
            area = "";
        }
        String fpName = mComment.getFirstPriceName();
        String name = mComment.getName();
        if (TextUtils.isEmpty(fpName) || TextUtils.equals("null", fpName)) {
            fpName = "";
        }
        if (TextUtils.isEmpty(name) || TextUtils.equals("null", name)) {
            name = "";
        }

        // The location text is hidden only when all four parts are empty.
        if (TextUtils.isEmpty(city) && TextUtils.isEmpty(area) && TextUtils.isEmpty(fpName) && TextUtils.isEmpty(name)) {
            holder.mTvLocName.setVisibility(View.GONE);
        } else {
            // Empty parts leave their spaces in place; city "A" with the rest empty gives "A"
            // followed by four spaces.
            holder.mTvLocName.setText(String.format("%s %s  %s %s", city, area, fpName, name));
            holder.mTvLocName.setVisibility(View.VISIBLE);
        }
        // The location layout is always shown, even when its text view is hidden.
        holder.mLocationLayout.setVisibility(View.VISIBLE);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any action runs.
        if (Util.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_my_comments_location_btn_reply:
                CrashHandler.addTouchAction("CommentActivity : item_my_comments_location_btn_reply");
                // The reply view is tagged with the comment id in getView.
                String commnetId = (String) v.getTag();
                if (!TextUtils.isEmpty(commnetId)) {
                    // Started for a result with request code 22, so the hosting Activity can react
                    // when the comment screen closes.
                    Intent intent = new Intent(mContext, CommentInfoActivity.class);
                    intent.putExtra("commentId", commnetId);
                    ((Activity) mContext).startActivityForResult(intent, 22);
                }
                break;
            case R.id.item_my_comments_location_btn_like:
                CrashHandler.addTouchAction("CommentActivity : item_my_comments_location_btn_like");
                // Not being logged in opens the login screen and sends no request; the tag is the
                // row position set in getView.
                if (checkIsLogin()) {
                    requestCommentLike((Integer) v.getTag());
                }
                break;

            case R.id.item_my_comments_title_layout:
                CrashHandler.addTouchAction("CommentActivity : item_my_comments_location_btn_reply");
                // The title layout is tagged with the service id; an empty id makes the tap do
                // nothing.
                String serviceId = (String) v.getTag();
                if (!TextUtils.isEmpty(serviceId)) {
                    Intent intent = new Intent(mContext, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", serviceId);
                    mContext.startActivity(intent);
                }
                break;
        }

    }

    /**
     * 点赞.
     */
    private void requestCommentLike(final int index) {
        // Returns early when the list is gone or has shrunk since the row was bound, so a stale
        // position cannot index past the end.
        if (objects == null || objects.size() <= index) {
            return;
        }
        final Comment comment = objects.get(index);
        User user = UserManager.getInstance(mContext).getUser();
        if (user == null) {
            return;
        }
        // Toggles the current state: an already liked comment sends type 0 to remove the like,
        // otherwise type 1 adds it.
        int type = comment.isLike() ? 0 : 1;// 0取消点赞, 1点赞
        String baseUrl = RalnolinApplication.BASE_URL;
        String commentId = comment.getId();
        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("type", String.valueOf(type));
        params.addBodyParameter("userId", user.getUserId());
        DownloadTask task = new DownloadTask();
        // The comment id is placed in the path and the user id goes in the POST body.
        task.mUrl = baseUrl + "/ralnolin/rest/comments/" + commentId + "/like";
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "requestCommentLike";
        // The type is part of the task id, so like and unlike requests get different ids.
        task.mId = "requestCommentLike" + type;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";

        mProgressDialog.show();
        // Copied to a final local so the callback applies the same direction that was sent.
        final int commentType = type;
        DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject jsonResult) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                // The list may have changed while the request ran, so the liked comment itself is
                // updated locally by one instead of being reloaded; for example, unliking a comment
                // with 5 likes leaves 4.
                if (objects == null) {
                    return;
                }
                if (commentType == 0) { // 取消点赞
                    comment.setLike(false);
                    comment.setLikeNum(comment.getLikeNum() - 1);
                } else {
                    comment.setLike(true);
                    comment.setLikeNum(comment.getLikeNum() + 1);
                }
                // Rebinding runs the 999 cap and selection logic again on the updated Comment.
                notifyDataSetChanged();
            }

            @Override
            public void onFail(String errMsg) {
                // On failure the Comment is left unchanged, so the row keeps its previous like
                // state.
                MyToast.showToast(mContext, errMsg);
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * 检查是否登录.若未登录，则弹出登陆界面.
     *
     * @return true已登录，false需要操作登录.
     */
    private boolean checkIsLogin() {
        // Returns true only when UserManager has a user; otherwise it opens the login screen as a
        // side effect and returns false.
        boolean isLogin = true;
        Context context = mContext;
        User user = UserManager.getInstance(context).getUser();
        if (user == null) {// 未登录，需要登录
            isLogin = false;
            context.startActivity(new Intent(context, ThirdpartyLoginActivity.class));
        }
        return isLogin;
    }

    /**
     * Holds the row's child views so that findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        public MyImageView mImageHead;
        public TextView mTextNick;
        public TextView mTextTime;
        public LinearLayout mPicLayout;
        public TextView mTextComment;
        public TextView mBtnReply, mBtnLike, mBtnModify, mBtnDel;
        public ImageView ivPic_1, ivPic_2, ivPic_3, ivPic_4;
        public ImageView star_1, star_2, star_3, star_4, star_5;
        public TextView mTvLocCity;// 位置.
        public TextView mTvLocName;
        public TextView mTvServiceName;
        public LinearLayout mLocationLayout;// 位置布局.
        public LinearLayout mShopLayout;
    }
}
