/*
 * Shows one comment with its merchant reply and user replies, and lets the signed-in user post a
 * reply to it. onCreate reads the comment id from the launching intent and calls
 * loadReplyComments, which fetches the detail into the comment field and calls refreshData, so
 * MyAdapter rebuilds the list from that field. Tapping a reply's author name, or the linked nick
 * inside a reply, stores that ReplyComment in replyComment, and submitComment uses it to address
 * the next post. A successful post reloads the detail. Both network calls first make sure a user
 * exists, logging in from local data and retrying if not, and leaving through mFinish returns the
 * reply count and comment id to the caller.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.ReplyComment;
import com.ralnolin.bean.ShareData;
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
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CommentInfoActivity extends MyBaseActivity

{

	private ListView rListView;
	private MyAdapter mAdapter;
	private MyProgressBarDialog mProgressDialog;
	/**
	 * Detail from the last successful load. It is null until the first response arrives, and the
	 * adapter reports zero rows while it is null.
	 */
	private Comment comment;
	/**
	 * Reply the next post answers. It is set by name or link taps and is not cleared after a send,
	 * so later posts keep the same target until another tap.
	 */
	private ReplyComment replyComment;
	/**
	 * Window y of the input box as first measured. It is compared with the current y to tell
	 * whether the layout has shifted, for example because the keyboard moved it.
	 */
	private int etLocation;
	private EditText etInput;
	/**
	 * Id of the comment shown. It is taken from the intent extra and used in the detail URL, the
	 * task id and the result.
	 */
	private String commentId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_info);
		// On a restore the views are not wired and no load is made; openSplash is called instead.
		if (null != savedInstanceState)
		{
			openSplash();
		}
		else
		{
			findViewById(R.id.reply_comment_back).setOnClickListener(this);
			findViewById(R.id.reply_comment_btn_submit).setOnClickListener(this);
			rListView = (ListView) findViewById(R.id.reply_comment_listview);
			etInput = (EditText) findViewById(R.id.reply_comment_et_input);
			mProgressDialog = new MyProgressBarDialog(CommentInfoActivity.this);
			Intent intent = getIntent();
			commentId = intent.getStringExtra("commentId");
			// The IME Done key sends the reply just like the submit button. Other actions return
			// false so the default handling runs.
			etInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean flag = false;
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						submitComment();
						flag = true;
					}
					return flag;
				}
			});
			// The first load runs only after mProgressDialog and rListView exist, because its
			// callbacks use both.
			loadReplyComments();
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		measureEdittextLocation();
	}

	private void measureEdittextLocation()
	{
		// A measurement is taken only while no positive value is stored, so the first good
		// reading, taken 200 ms after a resume, stays the baseline. The delay lets layout finish
		// before the position is read.
		if (this.etLocation <= 0)
		{
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					int[] location = new int[2];
					etInput.getLocationInWindow(location);
					etLocation = location[1];
				}
			}, 200);
		}

	}

	/**
	 * Checks run in this order: signed-in user, non-empty trimmed text, loaded comment; only then
	 * is the reply posted. With no user it logs in from local data and calls itself again on
	 * success, and a failed login does nothing.
	 */
	protected void submitComment()
	{
		User user = UserManager.getInstance(this).getUser();
		if (null == user)
		{
			UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener()
			{
				@Override
				public void onSuccess(User user)
				{
					submitComment();
				}

				@Override
				public void onFail(String msg)
				{
				}
			});
		}
		else
		{
			// Whitespace-only input counts as empty and only shows a toast.
			String input = etInput.getText().toString().trim();
			if (TextUtils.isEmpty(input))
			{
				MyToast.showToast(this, "请输入评论内容");
			}
			else if (comment == null)
			{
				// The reply needs the id of the loaded comment, so the detail is requested again
				// and nothing is sent yet.
				loadReplyComments();
			}
			else
			{
				StringBuilder sb = new StringBuilder();
				// Posts to BASE_URL + /ralnolin/rest/comments/{id}/reply using the loaded
				// comment's id rather than commentId.
				sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/comments/").append(comment.getId()).append("/reply");
				RequestParams params = new RequestParams();
				params.setPost(true);
				params.addBodyParameter("comment", input);
				params.addBodyParameter("userId", user.getUserId());
				params.addBodyParameter("nick", user.getNick());
				// With no reply target, the post answers the comment itself. If the target came
				// through the linked nick (is2Reply true), the reply is addressed to that reply's
				// own replyTo user. If it came through the author name, it is addressed to the
				// reply's author.
				if (replyComment != null)
				{
					if (replyComment.isIs2Reply())
					{
						params.addBodyParameter("reply_to", replyComment.getReplyTo());
						params.addBodyParameter("reply_to_nick", replyComment.getReplyToNick());
					}
					else
					{
						params.addBodyParameter("reply_to", replyComment.getUserId());
						params.addBodyParameter("reply_to_nick", replyComment.getNick());
					}

				}
				DownloadTask task = new DownloadTask();
				task.mUrl = sb.toString();
				task.mIsSimple = true;
				task.isPost = true;
				task.requestParams = params;
				task.mTag = "submitComment";
				task.mId = "submitComment";
				task.cookieStatus = 2;
				task.cookiePath = "linjiacookie";
				mProgressDialog.show();
				// The progress dialog shown above is cancelled in both callbacks. On success the
				// input is cleared and unfocused and the detail reloaded, so the new reply appears
				// in the list.
				DownloadCenter.getInstance(this).start(task, new MyDownloadListener()
				{

					@Override
					public void onSuccess(JSONObject obj)
					{
						if (null != mProgressDialog)
						{
							mProgressDialog.cancel();
						}
						MyToast.showToast(CommentInfoActivity.this, "");
						hideSoftInput();
						etInput.clearFocus();
						etInput.setText("");
						loadReplyComments();
					}

					@Override
					public void onFail(String msg)
					{
						MyToast.showToast(CommentInfoActivity.this, msg);
						if (null != mProgressDialog)
						{
							mProgressDialog.cancel();
						}

					}
				});
			}
		}

	}

	/**
	 * Sends a GET for the detail of commentId with the user id as a query parameter. The login
	 * fallback mirrors submitComment.
	 */
	private void loadReplyComments()
	{
		User user = UserManager.getInstance(this).getUser();
		if (null == user)
		{
			UserManager.getInstance(this).loginFromLocal(new UserManager.LoginListener()
			{
				@Override
				public void onSuccess(User user)
				{
					loadReplyComments();
				}

				@Override
				public void onFail(String msg)
				{
				}
			});
		}
		else
		{

			StringBuilder sb = new StringBuilder();
			sb.append(RalnolinApplication.BASE_URL).append("/ralnolin/rest/comments/").append(commentId).append("/detail");
			sb.append("?userId=").append(user.getUserId());
			DownloadTask task = new DownloadTask();
			task.mUrl = sb.toString();
			task.mIsSimple = true;
			task.mTag = "loadReplyComments";
			task.mId = "loadReplyComments" + commentId;
			task.cookieStatus = 2;
			task.cookiePath = "linjiacookie";
			mProgressDialog.show();
			DownloadCenter.getInstance(this).start(task, new MyDownloadListener()
			{
				@Override
				public void onSuccess(JSONObject obj)
				{
					// A response without a data object leaves comment and the list unchanged, but
					// the dialog is still cancelled. Gson builds a new Comment each time, so a
					// ReplyComment held in replyComment is no longer one of its entries.
					JSONObject optData = obj.optJSONObject("data");
					if (optData != null)
					{
						comment = new Gson().fromJson(optData.toString(), Comment.class);
						refreshData();
					}
					if (null != mProgressDialog)
					{
						mProgressDialog.cancel();
					}
				}

				@Override
				public void onFail(String msg)
				{
					MyToast.showToast(CommentInfoActivity.this, msg);
					if (null != mProgressDialog)
					{
						mProgressDialog.cancel();
					}

				}
			});

		}

	}

	/**
	 * Creates the adapter on the first load and only notifies it afterwards. The adapter reads
	 * comment directly, so no data is passed in.
	 */
	private void refreshData()
	{
		if (mAdapter == null)
		{
			mAdapter = new MyAdapter();
			rListView.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	private class MyAdapter extends BaseAdapter
	{

		private SimpleDateFormat mDateFormat;
		/**
		 * Side of each square thumbnail: the screen width less 95 dp, split four ways. For
		 * example, a width of 1080 px with the 95 dp coming to 285 px gives (1080 - 285) / 4 = 198
		 * px.
		 */
		private int imgWH = (Util.getScreenWidth(CommentInfoActivity.this) - DisplayUtil.dip2px(CommentInfoActivity.this, 95.0F)) / 4;
		/**
		 * Head icons use the placeholder while loading and for empty or failed URLs. They are
		 * cached in memory and on disc and drawn round by CircleBitmapDisplayer.
		 */
		private DisplayImageOptions options_head = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_head_comment).showImageForEmptyUri(R.drawable.icon_head_comment).showImageOnFail(R.drawable.icon_head_comment).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()).build();
		private DisplayImageOptions options_pic = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default).cacheInMemory(true).considerExifParams(true)
				.build();

		public MyAdapter()
		{
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}

		/**
		 * Rows are the comment itself, then a merchant-reply row if that text is non-empty, then
		 * each user reply. For example, a merchant reply and 3 replies give 5 rows.
		 */
		@Override
		public int getCount()
		{
			int count = 0;
			if (comment != null)
			{
				count = 1;
				if (!TextUtils.isEmpty(comment.getReplyComment()))
				{
					count++;
				}
				ArrayList<ReplyComment> replyComments = comment.getReplyComments();
				if (null != replyComments)
				{
					count += replyComments.size();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Row 0 is inflated fresh on every call and convertView is ignored. Its view is never
		 * tagged, so when it is recycled into another row, the tag check below sees null and
		 * inflates a reply layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position == 0)
			{
				convertView = View.inflate(CommentInfoActivity.this, R.layout.layout_item_comment, null);
				ImageView mImagePeople = (ImageView) convertView.findViewById(R.id.item_comment_img_comment_people);
				MyImageView mImageHead = (MyImageView) convertView.findViewById(R.id.item_comment_img_comment_head);
				TextView mTextNick = (TextView) convertView.findViewById(R.id.item_comment_text_comment_nick);
				LinearLayout mPicLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_pic_layout);
				TextView mTextComment = (TextView) convertView.findViewById(R.id.item_comment_text_comment);
				convertView.findViewById(R.id.item_comment_location_btn_like).setVisibility(View.GONE);
				convertView.findViewById(R.id.item_comment_location_btn_reply).setVisibility(View.GONE);
				convertView.findViewById(R.id.item_comment_bottom_line).setVisibility(View.VISIBLE);
				TextView mTextTime = (TextView) convertView.findViewById(R.id.item_comment_text_comment_time);
				ImageView ivPic_1 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_1);
				ImageView ivPic_2 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_2);
				ImageView ivPic_3 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_3);
				ImageView ivPic_4 = (ImageView) convertView.findViewById(R.id.item_comment_iv_pic_4);
				ImageView star_1 = (ImageView) convertView.findViewById(R.id.service_details_img_star_1);
				ImageView star_2 = (ImageView) convertView.findViewById(R.id.service_details_img_star_2);
				ImageView star_3 = (ImageView) convertView.findViewById(R.id.service_details_img_star_3);
				ImageView star_4 = (ImageView) convertView.findViewById(R.id.service_details_img_star_4);
				ImageView star_5 = (ImageView) convertView.findViewById(R.id.service_details_img_star_5);

				LinearLayout mLocationLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_location_layout);
				TextView mTvLocCity = (TextView) convertView.findViewById(R.id.item_comment_location_tv_city);
				TextView mTvLocName = (TextView) convertView.findViewById(R.id.item_comment_location_tv_name);

				// One LayoutParams object is shared by all four thumbnails, so each becomes the
				// same imgWH square.
				android.view.ViewGroup.LayoutParams params2 = ivPic_1.getLayoutParams();
				params2.width = imgWH;
				params2.height = imgWH;
				ivPic_1.setLayoutParams(params2);
				ivPic_2.setLayoutParams(params2);
				ivPic_3.setLayoutParams(params2);
				ivPic_4.setLayoutParams(params2);
				ivPic_1.setOnClickListener(CommentInfoActivity.this);
				ivPic_2.setOnClickListener(CommentInfoActivity.this);
				ivPic_3.setOnClickListener(CommentInfoActivity.this);
				ivPic_4.setOnClickListener(CommentInfoActivity.this);
				ImageLoader.getInstance().displayImage(comment.getIconUrl(), mImageHead, options_head);
				String source = comment.getNick();
				mTextNick.setText(source);
				// Star n is selected when the rating is at least n, so a rating of 3 selects stars
				// 1 to 3.
				int star = comment.getStar();
				star_1.setSelected(star >= 1);
				star_2.setSelected(star >= 2);
				star_3.setSelected(star >= 3);
				star_4.setSelected(star >= 4);
				star_5.setSelected(star >= 5);

				long createTime = comment.getCreatetime();
				Date modifyTime = null;
				// A non-positive time leaves the time text as inflated.
				if (createTime > 0)
				{
					modifyTime = new Date(createTime);
					mTextTime.setText(mDateFormat.format(modifyTime));
				}

				mTextComment.setText(comment.getComment());
				if (comment.getHasOrder())
				{
					mImagePeople.setVisibility(View.VISIBLE);
				}
				else
				{
					mImagePeople.setVisibility(View.GONE);
				}
				String imgThumbPath = comment.getImgThumbPath();

				// The literal string "null" is treated like an empty value here and for the
				// location fields below.
				if (!TextUtils.isEmpty(imgThumbPath) && !TextUtils.equals("null", imgThumbPath))
				{
					mPicLayout.setVisibility(View.VISIBLE);
					String imgPath = comment.getImgPath();
					// Thumbnail URLs are comma-separated and capped at four. Each shown thumbnail
					// is tagged with the full imgPath string, not its own URL. myOnClick pairs
					// that tag with the thumbnail's index, so showPicBig opens the matching image.
					// For example, "a,b,c" shows three thumbnails and hides the fourth.
					if (imgThumbPath.contains(","))
					{
						String[] split = imgThumbPath.split(",");
						int length = split.length;
						if (length > 4)
						{
							length = 4;
						}
						// Only counts 2 to 4 reach a case; any other count leaves the thumbnails
						// as inflated.
						switch (length)
						{
						case 2:
							ImageLoader.getInstance().displayImage(split[0], ivPic_1, options_pic);
							ImageLoader.getInstance().displayImage(split[1], ivPic_2, options_pic);
							ivPic_1.setVisibility(View.VISIBLE);
							ivPic_2.setVisibility(View.VISIBLE);
							ivPic_3.setVisibility(View.GONE);
							ivPic_4.setVisibility(View.GONE);
							ivPic_1.setTag(imgPath);
							ivPic_2.setTag(imgPath);
							break;
						case 3:
							ImageLoader.getInstance().displayImage(split[0], ivPic_1, options_pic);
							ImageLoader.getInstance().displayImage(split[1], ivPic_2, options_pic);
							ImageLoader.getInstance().displayImage(split[2], ivPic_3, options_pic);

							ivPic_1.setVisibility(View.VISIBLE);
							ivPic_2.setVisibility(View.VISIBLE);
							ivPic_3.setVisibility(View.VISIBLE);
							ivPic_4.setVisibility(View.GONE);
							ivPic_1.setTag(imgPath);
							ivPic_2.setTag(imgPath);
							ivPic_3.setTag(imgPath);
							break;
						case 4:
							ImageLoader.getInstance().displayImage(split[0], ivPic_1, options_pic);
							ImageLoader.getInstance().displayImage(split[1], ivPic_2, options_pic);
							ImageLoader.getInstance().displayImage(split[2], ivPic_3, options_pic);
							ImageLoader.getInstance().displayImage(split[3], ivPic_4, options_pic);

							ivPic_1.setVisibility(View.VISIBLE);
							ivPic_2.setVisibility(View.VISIBLE);
							ivPic_3.setVisibility(View.VISIBLE);
							ivPic_4.setVisibility(View.VISIBLE);
							ivPic_1.setTag(imgPath);
							ivPic_2.setTag(imgPath);
							ivPic_3.setTag(imgPath);
							ivPic_4.setTag(imgPath);
							break;
						default:
							break;
						}
					}
					else
					{
						ImageLoader.getInstance().displayImage(imgThumbPath, ivPic_1, options_pic);
						ivPic_1.setVisibility(View.VISIBLE);
						ivPic_2.setVisibility(View.GONE);
						ivPic_3.setVisibility(View.GONE);
						ivPic_4.setVisibility(View.GONE);
						ivPic_1.setTag(imgPath);
					}
				}
				else
				{
					mPicLayout.setVisibility(View.GONE);
				}
				// The location strip appears only when at least one of city, area, first price
				// name or name is non-empty. mTvLocName is hidden in every case.
				boolean hasData = false;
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
				if (TextUtils.isEmpty(city) && TextUtils.isEmpty(area) && TextUtils.isEmpty(fpName) && TextUtils.isEmpty(name))
				{
					mTvLocCity.setVisibility(View.GONE);
				}
				else
				{
					hasData = true;
					mTvLocCity.setText(String.format("%s %s   %s  %s", city, area, fpName, name));
					mTvLocCity.setVisibility(View.VISIBLE);
				}
				mTvLocName.setVisibility(View.GONE);
				mLocationLayout.setVisibility(hasData ? View.VISIBLE : View.GONE);
			}
			else
			{
				MyAdapter.MyHolder mHolder;
				// A recycled view is reused only if it carries a holder, and row-0 views never do.
				if (convertView != null && convertView.getTag() != null)
				{
					mHolder = (MyHolder) convertView.getTag();
				}
				else
				{
					mHolder = new MyHolder();
					convertView = View.inflate(CommentInfoActivity.this, R.layout.item_reply_comment, null);
					mHolder.ivIcom = (ImageView) convertView.findViewById(R.id.item_reply_comment_iv_icon);
					mHolder.tvName = (TextView) convertView.findViewById(R.id.item_reply_comment_tv_name);
					mHolder.tvTime = (TextView) convertView.findViewById(R.id.item_reply_comment_tv_time);
					mHolder.tvContent = (TextView) convertView.findViewById(R.id.item_reply_comment_tv_content);
					mHolder.tvName.setOnClickListener(CommentInfoActivity.this);
					convertView.setTag(mHolder);
				}

				// Row 1 is the merchant reply when its text exists. It has no icon, uses text_5,
				// and its name tag is null, so tapping the name there sets no reply target.
				if (position == 1 && !TextUtils.isEmpty(comment.getReplyComment()))
				{
					mHolder.ivIcom.setVisibility(View.GONE);
					mHolder.tvName.setText("商家回复");
					mHolder.tvName.setTextColor(ContextCompat.getColor(CommentInfoActivity.this, R.color.text_5));
					mHolder.tvContent.setText(comment.getReplyComment());
					long replyTime = comment.getReplyTime();
					if (replyTime > 0)
					{
						Date modifyTime = new Date(replyTime);
						mHolder.tvTime.setText(mDateFormat.format(modifyTime));
					}
					else
					{
						mHolder.tvTime.setText("");
					}
					mHolder.tvName.setTag(null);
				}
				else
				{
					mHolder.ivIcom.setVisibility(View.VISIBLE);
					// Subtracting 1 for the comment row, and 1 more when a merchant row comes
					// first, maps the position to the reply list. For example, with a merchant
					// reply position 4 reads index 2; without one it reads index 3.
					boolean hasReply = !TextUtils.isEmpty(comment.getReplyComment());
					int flag = hasReply ? 1 : 0;

					ArrayList<ReplyComment> replyComments = comment.getReplyComments();
					ReplyComment rc = replyComments.get(position - 1 - flag);
					mHolder.tvName.setText(rc.getNick());
					mHolder.tvName.setTextColor(ContextCompat.getColor(CommentInfoActivity.this, R.color.text_4));
					// Replies with a replyToNick get the clickable prefix from setReplyLink;
					// others show plain text.
					if (TextUtils.isEmpty(rc.getReplyToNick()))
					{
						mHolder.tvContent.setText(rc.getComment());
					}
					else
					{
						setReplyLink(mHolder.tvContent, rc);
					}
					// The name tag carries the reply so that myOnClick can make its author the
					// reply target.
					mHolder.tvName.setTag(rc);
					
					long createTime = rc.getCreatetime();
					if (createTime > 0)
					{
						Date modifyTime = new Date(createTime);
						mHolder.tvTime.setText(mDateFormat.format(modifyTime));
					}
					else
					{
						mHolder.tvTime.setText("");
					}

				}
			}
			return convertView;
		}

		public class MyHolder
		{
			ImageView ivIcom;
			TextView tvName;
			TextView tvContent;
			TextView tvTime;
		}
	}

	/**
	 * The format puts a two-character prefix before the nick, so the span from 2 to 2 + nick
	 * length covers exactly the nick. For example, the nick "Ann" spans characters 2 to 5.
	 * LinkMovementMethod is what lets the span receive taps.
	 */
	private void setReplyLink(TextView tv, ReplyComment rc)
	{
		String replyToNick = rc.getReplyToNick();
		if (TextUtils.isEmpty(replyToNick))
		{
			replyToNick = "";
		}
		String str = String.format("回复%s: %s", replyToNick, rc.getComment());
		SpannableString span = new SpannableString(str);
		int start = 2;
		int end = start + replyToNick.length();
		span.setSpan(new MyURLSpan(rc), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(span, TextView.BufferType.SPANNABLE);

	}

	/**
	 * Clickable span over the replied-to nick. Tapping it makes that reply's replyTo user the
	 * target of the next post.
	 */
	public class MyURLSpan extends ClickableSpan implements UpdateAppearance

	{

		private final ReplyComment rc;

		public MyURLSpan(ReplyComment rc)
		{
			this.rc = rc;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			// The span is drawn without an underline in text_4, the same color as reply author
			// names.
			ds.setUnderlineText(false);
			ds.setColor(getResources().getColor(R.color.text_4));
		}

		@Override
		public void onClick(View widget)
		{
			if (rc != null)
			{
				etInput.setHint(String.format("回复%s评论", rc.getReplyToNick()));
				replyComment = rc;
				// Setting is2Reply to true makes submitComment take reply_to and reply_to_nick
				// from this reply's replyTo fields. The flag is written on the ReplyComment object
				// held by the loaded list.
				replyComment.setIs2Reply(true);
				int[] location = new int[2];
				etInput.getLocationInWindow(location);
				// The keyboard is shown and focus requested only when the input sits within 10 px
				// of the baseline y from measureEdittextLocation. If the layout has shifted, only
				// the hint and the target change.
				if (Math.abs(etLocation - location[1]) < 10)
				{
					showSoftInput();// 唤醒软键盘
					if (!etInput.isFocused())
					{
						etInput.requestFocus();
					} // 请求为焦点。
				}
				etInput.invalidate();
			}
		}
	}

	/**
	 * Handles the back and submit buttons, reply author names and the four thumbnails, all of
	 * which have this activity as their click listener.
	 */
	@Override
	protected void myOnClick(View v)
	{
		switch (v.getId())
		{
		case R.id.reply_comment_back:
			mFinish();
			break;
		case R.id.reply_comment_btn_submit:
			submitComment();
			break;
		case R.id.item_reply_comment_tv_name:
			if (v.getTag() != null)
			{
				ReplyComment rc = (ReplyComment) v.getTag();
				if (rc != null)
				{
					etInput.setHint(String.format("回复%s评论", rc.getNick()));
					replyComment = rc;
					// Setting the flag to false makes submitComment address the reply's author.
					replyComment.setIs2Reply(false);
					int[] location = new int[2];
					etInput.getLocationInWindow(location);
					if (Math.abs(etLocation - location[1]) < 10)
					{
						showSoftInput();
						if (!etInput.isFocused())
						{
							etInput.requestFocus();
						}
					}
					etInput.invalidate();
				}

			}
			break;
		case R.id.item_comment_iv_pic_1:
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_1");
			// The tag is the full comma-separated imgPath set in getView, and the index picks
			// which image opens first. An untagged thumbnail gives null, and showPicBig then does
			// nothing.
			String imgPath = (String) v.getTag();
			showPicBig(imgPath, 0);
			break;
		case R.id.item_comment_iv_pic_2:
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_2");
			String imgPath1 = (String) v.getTag();
			showPicBig(imgPath1, 1);
			break;
		case R.id.item_comment_iv_pic_3:
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_3");
			String imgPath2 = (String) v.getTag();
			showPicBig(imgPath2, 2);
			break;
		case R.id.item_comment_iv_pic_4:
			CrashHandler.addTouchAction("CommentActivity : item_comment_iv_pic_4");
			String imgPath3 = (String) v.getTag();
			showPicBig(imgPath3, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * Splits the path on commas into ShareData entries of type "0". It opens TouchImageActivity at
	 * index only when that many images exist. For example, "a,b,c" with index 2 opens the third
	 * image, while index 3 opens nothing.
	 */
	private void showPicBig(String imgPath, int index)
	{
		if (!TextUtils.isEmpty(imgPath))
		{
			ArrayList<ShareData> mList = new ArrayList<ShareData>();
			if ((imgPath.contains(",")))
			{
				String[] split = imgPath.split(",");
				for (String string : split)
				{
					ShareData sd = new ShareData();
					sd.setImgUrl(string);
					sd.setType("0");
					mList.add(sd);
				}
			}
			else
			{
				ShareData sd = new ShareData();
				sd.setImgUrl(imgPath);
				sd.setType("0");
				mList.add(sd);
			}
			if (mList.size() > index)
			{
				Intent intent = new Intent(this, TouchImageActivity.class);
				intent.putExtra("imageData", mList);
				intent.putExtra("position", index);
				startActivity(intent);
			}
		}
	}

	/**
	 * Back on key down goes through mFinish so the caller always receives the result; other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			mFinish();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	protected void mFinish()
	{		
		// reply_num counts user replies only, not the merchant reply, and is 0 when nothing was
		// loaded.
		int num = comment != null && comment.getReplyComments() != null ? comment.getReplyComments().size() : 0;
		Intent intent = new Intent();
		intent.putExtra("reply_num", num);
		intent.putExtra("comment_id",commentId);
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	protected String currentActivityName()
	{
		return CommentInfoActivity.class.getSimpleName();
	}
}
