/*
 * Binds a list of Comment objects to rows of layout_item_comment. Every row gets avatar, nick,
 * stars, date and text; simpleType then picks the rest: 0 adds like and reply counts, a delete
 * button, up to four thumbnails and a merchant reply, 1 adds a location line, 2 adds a shorter
 * name line, and other values stop there. The adapter handles like, reply and whole-row taps
 * itself, while delete and picture taps go to the listener passed in. A like tap checks login,
 * posts a like or unlike request through DownloadCenter and, on success, updates that Comment and
 * redraws the list.
 */
package com.ralnolin.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.activity.CommentInfoActivity;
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

public class CommentAdapter extends BaseAdapter implements View.OnClickListener
{

	/**
	 * Held by reference as given. A null list yields zero rows, and requestCommentLike edits its
	 * entries in place.
	 */
	private List<Comment> objects;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Formats creation times as year-month-day, using the default locale and time zone.
	 */
	private SimpleDateFormat mDateFormat;

	/**
	 * Read every time a row is bound, but the whole-row click listener for type 0 is attached only
	 * when a view is first inflated.
	 */
	private int simpleType;
	private View.OnClickListener onClickListener;

	/**
	 * Side length in pixels of each square thumbnail: screen width minus 95 dp, shared by four
	 * slots. For example, with a 1080 px wide screen and 95 dp coming to 285 px, (1080 - 285) / 4
	 * gives 198 after integer division.
	 */
	private int imgWH;

	private DisplayImageOptions options_head;
	private DisplayImageOptions options_pic;
	
	
	private MyProgressBarDialog mProgressDialog;
	/**
	 * @param simpleType
	 *            0:查看店铺的评论类型1:个人中心的评论
	 */
	public CommentAdapter(Context context, List<Comment> objects, int simpleType, View.OnClickListener onClickListener)
	{
		mContext = context;
		this.objects = objects;
		this.simpleType = simpleType;
		this.onClickListener = onClickListener;
		mLayoutInflater = LayoutInflater.from(mContext);
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		imgWH = (Util.getScreenWidth(context) - DisplayUtil.dip2px(context, 95))/4;
		options_head = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_head_comment) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.icon_head_comment)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_head_comment) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是够缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new CircleBitmapDisplayer()) // 设置成圆形图片
				.build(); // 创建配置过得DisplayImageOptions对象

		// Unlike the avatar options, thumbnails have no loading placeholder and are cached only in
		// memory.
		options_pic = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_pic_default)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.img_pic_default) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.build(); // 创建配置过得DisplayImageOptions对象
		
		// Built once with the adapter's context and reused for every like request.
		mProgressDialog = new MyProgressBarDialog(context);
	}

	/**
	 * Child views are looked up only when no recycled view is passed in. Everything after that
	 * rebinds the row, so each branch that shows, hides or tags a widget also handles the opposite
	 * case; otherwise a recycled row would keep the previous comment's state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder viewHolder;
		Comment comment = objects.get(position);
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_item_comment, null);
			viewHolder.layoutItem = convertView.findViewById(R.id.item_comment_layout_item);
			viewHolder.mImagePeople = (ImageView) convertView.findViewById(R.id.item_comment_img_comment_people);
			viewHolder.mImageHead = (MyImageView) convertView.findViewById(R.id.item_comment_img_comment_head);
			viewHolder.mTextNick = (TextView) convertView.findViewById(R.id.item_comment_text_comment_nick);
			viewHolder.mBtnDel = (TextView) convertView.findViewById(R.id.item_comment_btn_delete);
			viewHolder.mPicLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_pic_layout);

			viewHolder.mTextComment = (TextView) convertView.findViewById(R.id.item_comment_text_comment);

			viewHolder.mBtnLike = (TextView) convertView.findViewById(R.id.item_comment_location_btn_like);
			viewHolder.mBtnReply = (TextView) convertView.findViewById(R.id.item_comment_location_btn_reply);

			viewHolder.mReplyCommentLine = convertView.findViewById(R.id.item_comment_reply_line);
			viewHolder.mTextReplyComment = (TextView) convertView.findViewById(R.id.item_comment_tv_reply);

			viewHolder.mTextTime = (TextView) convertView.findViewById(R.id.item_comment_text_comment_time);

			viewHolder.ivPic_1 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_1);
			viewHolder.ivPic_2 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_2);
			viewHolder.ivPic_3 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_3);
			viewHolder.ivPic_4 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_4);

			viewHolder.star_1 = (ImageView) convertView.findViewById(R.id.service_details_img_star_1);
			viewHolder.star_2 = (ImageView) convertView.findViewById(R.id.service_details_img_star_2);
			viewHolder.star_3 = (ImageView) convertView.findViewById(R.id.service_details_img_star_3);
			viewHolder.star_4 = (ImageView) convertView.findViewById(R.id.service_details_img_star_4);
			viewHolder.star_5 = (ImageView) convertView.findViewById(R.id.service_details_img_star_5);

			viewHolder.mLocationLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_location_layout);
			viewHolder.mLocationLayout1 = convertView.findViewById(R.id.item_comment_like_and_reply_layout);
			viewHolder.mTvLocName = (TextView) convertView.findViewById(R.id.item_comment_location_tv_name);
			
			// The first thumbnail keeps its own params object. The other three share lp1, so a
			// later change to lp1 resizes all three together.
			ViewGroup.LayoutParams lp = viewHolder.ivPic_1.getLayoutParams();
			lp.width = imgWH;
			lp.height = imgWH;
			viewHolder.ivPic_1.setLayoutParams(lp);
			
			ViewGroup.LayoutParams lp1 = viewHolder.ivPic_2.getLayoutParams();
			lp1.width = imgWH;
			lp1.height = imgWH;
			viewHolder.ivPic_2.setLayoutParams(lp1);
			viewHolder.ivPic_3.setLayoutParams(lp1);
			viewHolder.ivPic_4.setLayoutParams(lp1);

			// onClick below reads the tags set during binding to tell which row was tapped.
			viewHolder.mBtnLike.setOnClickListener(this);
			viewHolder.mBtnReply.setOnClickListener(this);
			if (simpleType == 0)
			{
				viewHolder.layoutItem.setOnClickListener(this);
			}
			// Delete and picture taps go to the caller's listener. Through view tags, delete
			// carries the comment id and each picture carries the comment's imgPath string.
			viewHolder.mBtnDel.setOnClickListener(onClickListener);
			viewHolder.ivPic_1.setOnClickListener(onClickListener);
			viewHolder.ivPic_2.setOnClickListener(onClickListener);
			viewHolder.ivPic_3.setOnClickListener(onClickListener);
			viewHolder.ivPic_4.setOnClickListener(onClickListener);
			// The holder rides on the view's tag so a recycled row skips the findViewById calls
			// above.
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(comment.getIconUrl(), viewHolder.mImageHead, options_head);
		String commentNick = comment.getNick();
		viewHolder.mTextNick.setText(commentNick);

		// A star is selected when the rating reaches its rank. For example, 3 selects the first
		// three and clears the last two; values above 5 select all, and 0 or less selects none.
		int star = comment.getStar();
		viewHolder.star_1.setSelected(star >= 1 ? true : false);
		viewHolder.star_2.setSelected(star >= 2 ? true : false);
		viewHolder.star_3.setSelected(star >= 3 ? true : false);
		viewHolder.star_4.setSelected(star >= 4 ? true : false);
		viewHolder.star_5.setSelected(star >= 5 ? true : false);

		long createTime = comment.getCreatetime();
		// A time of zero or less clears the time text.
		if (createTime > 0)
		{
			Date commentTime = new Date(createTime);
			viewHolder.mTextTime.setText(mDateFormat.format(commentTime));
		} else
		{
			viewHolder.mTextTime.setText("");
		}

		viewHolder.mTextComment.setText(comment.getComment());
		boolean hasOrder = comment.getHasOrder();
		// Types 0 and 1 break out to the location code after the switch. Type 2 and unknown types
		// return early from inside it.
		switch(simpleType){
			case 0:
				if (hasOrder)
				{
					viewHolder.mImagePeople.setVisibility(View.VISIBLE);
				} else
				{
					viewHolder.mImagePeople.setVisibility(View.GONE);
				}
	
				// The like tag is the row position, which requestCommentLike uses as a list index.
				// The reply and row tags carry the comment id, which onClick casts to String.
				viewHolder.mBtnLike.setTag(position);
				viewHolder.mBtnReply.setTag(comment.getId());
				viewHolder.layoutItem.setTag(comment.getId());
				// Counts above 999 show as 999, so 1500 shows 999. A count of zero or less shows
				// the word label instead of a number.
				int likeNum = comment.getLikeNum();
				if (likeNum > 0)
				{
					if (likeNum > 999)
					{
						likeNum = 999;
					}
					viewHolder.mBtnLike.setText(String.valueOf(likeNum));
				} else
				{
					viewHolder.mBtnLike.setText("赞");
				}
	
				// Selection reflects whether the current user has liked the comment, separate from
				// the count text.
				viewHolder.mBtnLike.setSelected(comment.isLike());
	
				int commentNum = comment.getCommentNum();
				if (commentNum > 0)
				{
					if (commentNum > 999)
					{
						commentNum = 999;
					}
					viewHolder.mBtnReply.setText(String.valueOf(commentNum));
				} else
				{
					viewHolder.mBtnReply.setText("评论");
				}
	
				viewHolder.mBtnReply.setSelected(comment.isCommented());
				// The delete tag is refreshed only when the button is made visible for the user's
				// own comment.
				if (comment.isMyComment())
				{
					viewHolder.mBtnDel.setTag(comment.getId());
					viewHolder.mBtnDel.setVisibility(View.VISIBLE);
				} else
				{
					viewHolder.mBtnDel.setVisibility(View.GONE);
				}
	
				// The literal string "null" counts as missing, here and in the name and place
				// fields below.
				String imgThumbPath = comment.getImgThumbPath();
				if (!TextUtils.isEmpty(imgThumbPath)
						&& !TextUtils.equals("null", imgThumbPath))
				{
					viewHolder.mPicLayout.setVisibility(View.VISIBLE);
					String imgPath = comment.getImgPath();
					// Comma-separated thumbnails are split and capped at four. For example,
					// "a,b,c,d,e" fills all four slots and drops "e", while "a,b," gives two
					// entries because split discards trailing empty strings.
					if(imgThumbPath.contains(",")){
						String[] pics = imgThumbPath.split(",");
						int size = pics.length > 4 ? 4 : pics.length;
						switch (size) {
						case 2:
							ImageLoader.getInstance().displayImage(
									pics[0], viewHolder.ivPic_1,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[1], viewHolder.ivPic_2,
									options_pic);
							viewHolder.ivPic_1.setVisibility(View.VISIBLE);
							viewHolder.ivPic_2.setVisibility(View.VISIBLE);
							viewHolder.ivPic_3.setVisibility(View.GONE);
							viewHolder.ivPic_4.setVisibility(View.GONE);
							
							// Every visible slot gets the same whole imgPath value rather than one
							// entry per slot.
							viewHolder.ivPic_1.setTag(imgPath);
							viewHolder.ivPic_2.setTag(imgPath);
							break;
						case 3:
							ImageLoader.getInstance().displayImage(
									pics[0], viewHolder.ivPic_1,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[1], viewHolder.ivPic_2,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[2], viewHolder.ivPic_3,
									options_pic);
							viewHolder.ivPic_1.setVisibility(View.VISIBLE);
							viewHolder.ivPic_2.setVisibility(View.VISIBLE);
							viewHolder.ivPic_3.setVisibility(View.VISIBLE);
							viewHolder.ivPic_4.setVisibility(View.GONE);
							
							viewHolder.ivPic_1.setTag(imgPath);
							viewHolder.ivPic_2.setTag(imgPath);
							viewHolder.ivPic_3.setTag(imgPath);
							break;
						case 4:
							ImageLoader.getInstance().displayImage(
									pics[0], viewHolder.ivPic_1,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[1], viewHolder.ivPic_2,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[2], viewHolder.ivPic_3,
									options_pic);
							ImageLoader.getInstance().displayImage(
									pics[3], viewHolder.ivPic_4,
									options_pic);
							viewHolder.ivPic_1.setVisibility(View.VISIBLE);
							viewHolder.ivPic_2.setVisibility(View.VISIBLE);
							viewHolder.ivPic_3.setVisibility(View.VISIBLE);
							viewHolder.ivPic_4.setVisibility(View.VISIBLE);
							
							viewHolder.ivPic_1.setTag(imgPath);
							viewHolder.ivPic_2.setTag(imgPath);
							viewHolder.ivPic_3.setTag(imgPath);
							viewHolder.ivPic_4.setTag(imgPath);
							break;
	
						case 1:
							ImageLoader.getInstance().displayImage(
									pics[0], viewHolder.ivPic_1,
									options_pic);
							viewHolder.ivPic_1.setVisibility(View.VISIBLE);
							viewHolder.ivPic_2.setVisibility(View.GONE);
							viewHolder.ivPic_3.setVisibility(View.GONE);
							viewHolder.ivPic_4.setVisibility(View.GONE);
							viewHolder.ivPic_1.setTag(imgPath);
							break;

						// A split that yields no entries hides the picture row.
						default:
							viewHolder.mPicLayout.setVisibility(View.GONE);
							break;
						}
					}else{
						// Without a comma, the whole value is one URL shown in the first slot.
						ImageLoader.getInstance().displayImage(
								imgThumbPath, viewHolder.ivPic_1,
								options_pic);
						viewHolder.ivPic_1.setVisibility(View.VISIBLE);
						viewHolder.ivPic_2.setVisibility(View.GONE);
						viewHolder.ivPic_3.setVisibility(View.GONE);
						viewHolder.ivPic_4.setVisibility(View.GONE);
						viewHolder.ivPic_1.setTag(imgPath);
					}
				} else
				{
					viewHolder.mPicLayout.setVisibility(View.GONE);
				}
	
				// A reply is shown after a label colored through an HTML font tag, together with
				// its divider line; otherwise both are hidden.
				String replyComment = comment.getReplyComment();
				if (!TextUtils.isEmpty(replyComment)
						&& !TextUtils.equals("null", replyComment))
				{
					viewHolder.mReplyCommentLine.setVisibility(View.VISIBLE);
					viewHolder.mTextReplyComment.setVisibility(View.VISIBLE);
					viewHolder.mTextReplyComment.setText(Html
							.fromHtml("<font color=\"#E94840\">商家回复: </font>"+replyComment));
				} else
				{
					viewHolder.mReplyCommentLine.setVisibility(View.GONE);
					viewHolder.mTextReplyComment.setVisibility(View.GONE);
				}
				break;
				
			// Nothing extra is bound here; type 1 continues to the location line after the switch.
			case 1:
				break;
				
			// Shows only the two names, forces the location row and people icon on, hides the like
			// and reply row, and returns before the city and area code.
			case 2:
				String fpName2 = comment.getFirstPriceName();
				String name2 = comment.getName();
	
				if (TextUtils.isEmpty(fpName2) || TextUtils.equals("null", fpName2))
				{
					fpName2 = "";
				}
	
				if (TextUtils.isEmpty(name2) || TextUtils.equals("null", name2))
				{
					name2 = "";
				}
	
				// The line hides only when both names are blank. If just one is set, the format
				// keeps the separating space, so "" and "B" give " B".
				if (TextUtils.isEmpty(fpName2) && TextUtils.isEmpty(name2))
				{
					viewHolder.mTvLocName.setVisibility(View.GONE);
				} else
				{
					viewHolder.mTvLocName.setText(String.format("%s %s", fpName2,
							name2));
					viewHolder.mTvLocName.setVisibility(View.VISIBLE);
				}
				viewHolder.mLocationLayout.setVisibility(View.VISIBLE);
				viewHolder.mImagePeople.setVisibility(View.VISIBLE);
				viewHolder.mLocationLayout1.setVisibility(View.GONE);
				return convertView;
				
			// Unknown types return with only the header, stars, time and text bound.
			default:
				return convertView;
		}

		// Reached only by types 0 and 1.
		String city = comment.getCity();
		String area = comment.getArea();

		if (TextUtils.isEmpty(city) || TextUtils.equals("null", city))
		{
			city = "";
		}

		if (TextUtils.isEmpty(area) || TextUtils.equals("null", area))
		{
			area = "";
		}

		String fpName = comment.getFirstPriceName();
		String name = comment.getName();

		if (TextUtils.isEmpty(fpName) || TextUtils.equals("null", fpName))
		{
			fpName = "";
		}

		if (TextUtils.isEmpty(name) || TextUtils.equals("null", name))
		{
			name = "";
		}

		// The line hides only when all four parts are blank. Otherwise empty parts leave their
		// spaces: city "A" and area "B" with no names give "A B" followed by three spaces.
		if (TextUtils.isEmpty(city) && TextUtils.isEmpty(area)
				&& TextUtils.isEmpty(fpName) && TextUtils.isEmpty(name))
		{
			viewHolder.mTvLocName.setVisibility(View.GONE);
		} else
		{
			viewHolder.mTvLocName.setText(String.format("%s %s  %s %s",
					city,
					area,
					fpName,
					name
			));
			viewHolder.mTvLocName.setVisibility(View.VISIBLE);
		}
		viewHolder.mLocationLayout.setVisibility(View.VISIBLE);
		// Only type 1 forces the people icon on and the like row off; type 0 keeps what its switch
		// branch set.
		if(simpleType == 1)
		{
			viewHolder.mImagePeople.setVisibility(View.VISIBLE);
			viewHolder.mLocationLayout1.setVisibility(View.GONE);
			
		}
		return convertView;
	}

	@Override
	public int getCount()
	{
		// A null list is treated as empty.
		return objects == null ? 0 : objects.size();
	}

	@Override
	public Object getItem(int position)
	{
		return objects == null ? null : objects.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * Holds the child views found once per inflated row, reused through the view tag.
	 */
	private class ViewHolder
	{
		public View layoutItem;
		public ImageView mImagePeople;
		public MyImageView mImageHead;
		public TextView mTextNick;
		public TextView mBtnDel;
		public LinearLayout mPicLayout;
		public TextView mTextComment;
		public ImageView star_1, star_2, star_3, star_4, star_5;
		public TextView mTextTime;

		public TextView mBtnLike, mBtnReply;
		public View mReplyCommentLine;
		public TextView mTextReplyComment;
		
		public ImageView ivPic_1,ivPic_2,ivPic_3,ivPic_4;
		
		public View mLocationLayout1;
		public LinearLayout mLocationLayout;
		public TextView mTvLocCity,mTvLocName;
	}

	@Override
	public void onClick(View v)
	{
		// Taps that come too soon after the last one, as judged by Util.isFastDoubleClick, are
		// ignored.
		if (!Util.isFastDoubleClick())
		{
			switch (v.getId())
			{
				case R.id.item_comment_location_btn_like:
					CrashHandler.addTouchAction("CommentActivity : item_comment_location_btn_like");
					// With no logged-in user, checkIsLogin opens the login screen and the like is
					// skipped.
					if(checkIsLogin()){
						requestCommentLike((Integer) v.getTag());
					}
					break;
				case R.id.item_comment_layout_item:
				case R.id.item_comment_location_btn_reply:
					CrashHandler.addTouchAction("CommentActivity : item_comment_location_btn_reply");
					// The row and the reply button both open CommentInfoActivity with request code
					// 22. This casts mContext to Activity, so the adapter needs an Activity
					// context.
					String commentId = (String) v.getTag();
					if (!TextUtils.isEmpty(commentId))
					{
						Intent intent = new Intent(mContext, CommentInfoActivity.class);
						intent.putExtra("commentId", commentId);
						((Activity) mContext).startActivityForResult(intent, 22);
					}
					break;
			}
		}
	}
	
	/**
	 * Posts to BASE_URL + "/ralnolin/rest/comments/<id>/like". The type is 1 to like and 0 to
	 * unlike, chosen from the comment's current state. An index outside the list, or no logged-in
	 * user, returns without a request.
	 */
	private void requestCommentLike(final int index)
	{
		if (objects == null || objects.size() <= index)
		{
			return;
		}
		final Comment comment = objects.get(index);
		User mUser = UserManager.getInstance(mContext).getUser();

		if (mUser != null)
		{
			final int type;
			if (comment.isLike())
			{
				type = 0;
			} else
			{
				type = 1;
			}

			String url = RalnolinApplication.BASE_URL + "/ralnolin/rest/comments/"
					+ comment.getId() + "/like";
			
			RequestParams params = new RequestParams();
			params.setPost(true);
			params.addBodyParameter("type", String.valueOf(type));
			params.addBodyParameter("userId", mUser.getUserId());
			
			DownloadTask task = new DownloadTask();
			task.mUrl = url;
			task.mIsSimple = true;
			task.isPost = true;
			task.requestParams = params;
			task.mTag = "requestCommentLike";
			// The id appends the type, so a like and an unlike get different ids:
			// requestCommentLike1 versus requestCommentLike0.
			task.mId = task.mTag+type;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			// Shown before the request starts and cancelled in both callbacks.
			mProgressDialog.show();
			
			DownloadCenter.getInstance(mContext).start(task, new MyDownloadListener(){
				@Override
				public void onSuccess(JSONObject response) {
					if(mProgressDialog != null){
						mProgressDialog.cancel();
					}
					// The liked comment itself is updated because the list can change while the
					// request is running.
					if (objects != null)
					{
						// Type 0 means an unlike went through, so the flag goes off and the count
						// drops by one (5 becomes 4). Type 1 sets the flag and adds one.
						if (type == 0)
						{
							comment.setLike(false);
							comment.setLikeNum(comment.getLikeNum() - 1);
						} else
						{
							comment.setLike(true);
							comment.setLikeNum(comment.getLikeNum() + 1);
						}
						notifyDataSetChanged();
					}
				}
				
				@Override
				public void onFail(String msg) {
					// On failure the message is shown and the Comment is left unchanged.
					MyToast.showToast(mContext, msg);
					if(mProgressDialog != null){
						mProgressDialog.cancel();
					}
				}
			});
		}
	}

	/**
	 * Returns whether UserManager has a user. When it has none, it also starts
	 * ThirdpartyLoginActivity as a side effect.
	 */
	private boolean checkIsLogin()
	{
		User user = UserManager.getInstance(mContext).getUser();
		if (user == null)
		{
			mContext.startActivity(new Intent(mContext, ThirdpartyLoginActivity.class));
			return false;
		}
		return true;
	}
}
