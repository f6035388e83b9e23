/*
 * Lets the user rate an order or service with stars, optional tag buttons, free text and up to
 * four pictures, then sends a new comment or an edit of the one passed in. onCreate fills the
 * screen either from the intent or from the saved bundle, and in edit mode splits the stored
 * comment text back into tags and free text. On submit, myOnClick validates the input,
 * isNeedUpload uploads local pictures one at a time and swaps each path for its returned URL, and
 * submitComment joins tags, text and picture URLs and posts them through OrderManager. The imgs
 * list is the shared state that the picture slots, the picker result, long-press deletion and the
 * upload chain all read and change.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Comment;
import com.ralnolin.bean.Img;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShareData;
import com.ralnolin.control.Path;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import lf.view.tools.ImageGetter;

import org.json.JSONObject;

/**
 * Clicks go to myOnClick from the base class, while rating changes and long presses are handled
 * here directly.
 */
public class CommentOrderActivity extends MyBaseActivity implements RatingBar.OnRatingBarChangeListener, View.OnLongClickListener {
	private RatingBar ratingBar;
	private Button btn_1, btn_2, btn_3;
	private ImageView image_1, image_2, image_3, image_4;

	private EditText serviceET;
	private MyImageView serviceImg;
	private TextView serviceName;

	private MyProgressBarDialog mProgressBarDialog;

	/**
	 * Star count taken from the rating bar, 5 by default; submit refuses 0, and a value below 3
	 * with no pictures triggers the no-picture dialog.
	 */
	private int startNum = 5;
	/**
	 * Picture slots in order, at most four, each either a local file path or an http URL;
	 * uploading replaces local paths with URLs in place.
	 */
	private ArrayList<String> imgs = new ArrayList<String>(4); // 图片

	private static final String COMMENT_DIV = "，"; // 分隔符
	private String mCurCutImagePath;

	private String orderId; // 订单ID
	private String serviceId; // 服务ID

	private String serviceTitle; // 服务名称
	private String serviceImgUrl; // 服务头像地址
	private String commentServiceStr;
	/**
	 * A non-null value means an existing comment is being edited; null means a new one is added.
	 */
	private Comment comment; // 评论条目

	private DisplayImageOptions options;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Tag selections, rating and pictures are saved too, so that onCreate can restore what the
		// user changed instead of re-parsing the original comment.
		outState.putString("myOrderId", orderId);
		outState.putString("service_id", serviceId);
		outState.putString("serviceTitle", serviceTitle);
		outState.putString("serviceImgUrl", serviceImgUrl);
		outState.putString("mCurCutImagePath", mCurCutImagePath);
		outState.putSerializable("comment", comment);
		outState.putStringArrayList("imgs", imgs);
		outState.putInt("startNum", startNum);
		outState.putBoolean("btn_1", btn_1.isSelected());
		outState.putBoolean("btn_2", btn_2.isSelected());
		outState.putBoolean("btn_3", btn_3.isSelected());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_order);

		// A first launch reads the intent extras; a recreation reads the bundle written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState == null) {
			orderId = getIntent().getStringExtra("myOrderId");
			serviceId = getIntent().getStringExtra("service_id");
			serviceTitle = getIntent().getStringExtra("serviceTitle");
			serviceImgUrl = getIntent().getStringExtra("serviceImgUrl");
			comment = (Comment) getIntent().getSerializableExtra("comment");
		} else {
			orderId = savedInstanceState.getString("myOrderId");
			serviceId = savedInstanceState.getString("service_id");
			serviceTitle = savedInstanceState.getString("serviceTitle");
			serviceImgUrl = savedInstanceState.getString("serviceImgUrl");
			mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
			comment = (Comment) savedInstanceState.getSerializable("comment");
			imgs = savedInstanceState.getStringArrayList("imgs");
			startNum = savedInstanceState.getInt("startNum", startNum);
		}

		mProgressBarDialog = new MyProgressBarDialog(this);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		serviceImg = (MyImageView) findViewById(R.id.comment_service_img);
		serviceName = (TextView) findViewById(R.id.comment_service_name);
		Button submit = (Button) findViewById(R.id.comment_order_btn_submit2);
		View back = findViewById(R.id.comment_order_btn_back2);
		serviceET = (EditText) findViewById(R.id.comment_service_et);

		ratingBar.setOnRatingBarChangeListener(this);
		submit.setOnClickListener(this);
		back.setOnClickListener(this);

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_pic_default)
				.showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3.0f))).build();

		btn_1 = (Button) findViewById(R.id.comment_select_btn_1);
		btn_2 = (Button) findViewById(R.id.comment_select_btn_2);
		btn_3 = (Button) findViewById(R.id.comment_select_btn_3);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		btn_3.setOnClickListener(this);

		image_1 = (ImageView) findViewById(R.id.comment_image_1);
		image_2 = (ImageView) findViewById(R.id.comment_image_2);
		image_3 = (ImageView) findViewById(R.id.comment_image_3);
		image_4 = (ImageView) findViewById(R.id.comment_image_4);

		image_1.setOnClickListener(this);
		image_2.setOnClickListener(this);
		image_3.setOnClickListener(this);
		image_4.setOnClickListener(this);

		image_1.setOnLongClickListener(this);
		image_2.setOnLongClickListener(this);
		image_3.setOnLongClickListener(this);
		image_4.setOnLongClickListener(this);

		// 动态获取屏幕宽度 设置ImageView宽高
		int ivWH = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 20.0f)) / 4;
		// One LayoutParams object is given to all four slots, so they all get the same size.
		ViewGroup.LayoutParams mParams = image_1.getLayoutParams();
		mParams.width = ivWH;
		mParams.height = ivWH;
		image_1.setLayoutParams(mParams);
		image_2.setLayoutParams(mParams);
		image_3.setLayoutParams(mParams);
		image_4.setLayoutParams(mParams);

		// Without a title from the caller, the name and image are fetched by serviceId instead.
		if (TextUtils.isEmpty(serviceTitle)) {
			// 加载服务信息
			loadServiceInfo();
		} else {
			serviceName.setText(serviceTitle);
			ImageLoader.getInstance().displayImage(serviceImgUrl, serviceImg, options);
		}

		// 当comment不为空时是修改评论，当comment为空时是添加评论
		if (comment != null) {
			((TextView) findViewById(R.id.comment_order_tv_title)).setText("修改评论");
			ratingBar.setRating(comment.getStar());

			// 解析评论文字内容
			String cStr = comment.getComment();

			// The stored text is tags joined by COMMENT_DIV followed by free text, the layout
			// submitComment builds.
			String[] sp = cStr.split(COMMENT_DIV);

			// index counts the characters used by matched tags, 5 per tag including its separator;
			// if segment i does not match a button, index falls behind i*5 and parsing stops, so
			// the rest counts as free text.
			int index = 0;
			for (int i = 0; i < sp.length; i++) {
				// Only the first three segments can be tags, one per button.
				if (i > 2) {
					break;
				}

				if (index != i * 5) {
					break;
				}
				String str = sp[i];
				if (btn_1.getText().equals(str)) {
					if (!btn_1.isSelected()) {
						btn_1.setSelected(true);
						index += 5;
					}
				}
				if (btn_2.getText().equals(str)) {
					if (!btn_2.isSelected()) {
						btn_2.setSelected(true);
						index += 5;
					}
				}
				if (btn_3.getText().equals(str)) {
					if (!btn_3.isSelected()) {
						btn_3.setSelected(true);
						index += 5;
					}
				}
			}
			// Everything after the matched tags is free text, e.g. two matched tags give index 10
			// and serviceET gets the text from position 10 onward.
			if (cStr.length() > index) {
				serviceET.setText(cStr.substring(index, cStr.length()));
			}

			// 设置图片
			String imgPath = comment.getImgPath();
			// On recreation imgs already came from the bundle, so the stored paths are added only
			// on a first launch to avoid duplicates.
			if (savedInstanceState == null && !TextUtils.isEmpty(imgPath)) {
				// imgPath holds comma-joined URLs, the same layout submitComment sends.
				if (imgPath.contains(",")) {
					String[] split = imgPath.split(",");
					for (String str : split) {
						imgs.add(str);
					}
				} else {
					imgs.add(imgPath);
				}
			}
			refreshPicStatus();
		}

		// Runs after the edit-mode parsing, so restored rating and tag selections override the
		// values parsed from the comment.
		if (savedInstanceState != null) {
			ratingBar.setRating(startNum);
			btn_1.setSelected(savedInstanceState.getBoolean("btn_1"));
			btn_2.setSelected(savedInstanceState.getBoolean("btn_2"));
			btn_3.setSelected(savedInstanceState.getBoolean("btn_3"));
			refreshPicStatus();
		}
	}

	/* 获取服务基本信息 */
	private void loadServiceInfo() {
		// Parses the response's data object with Gson and shows its title, and uses the first
		// picture's URL as the service image; any parse exception is caught and ignored.
		ServiceManager.getInstance(CommentOrderActivity.this).loadServiceInfo(serviceId, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONObject data = obj.optJSONObject("data");
				if (data != null) {
					try {
						Gson gson = new Gson();
						Service1 mService = gson.fromJson(data.toString(), Service1.class);

						serviceName.setText(mService.getServiceTitle());

						ArrayList<Img> imgs = mService.getImgs();
						if (imgs != null && imgs.size() > 0) {
							serviceImgUrl = imgs.get(0).getUrl();
						}
						ImageLoader.getInstance().displayImage(serviceImgUrl, serviceImg, options);

					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(CommentOrderActivity.this, msg);
			}
		});

	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.comment_order_btn_back2:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_order_btn_back2");
			finish();
			break;

		case R.id.comment_select_btn_1:
		case R.id.comment_select_btn_2:
		case R.id.comment_select_btn_3:
			// Tag buttons only toggle their selected state; submitComment reads those states.
			v.setSelected(!v.isSelected());
			break;

		case R.id.comment_image_1:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_image_1");
			showPicBig(1);
			break;

		case R.id.comment_image_2:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_image_2");
			showPicBig(2);
			break;

		case R.id.comment_image_3:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_image_3");
			showPicBig(3);
			break;

		case R.id.comment_image_4:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_image_4");
			showPicBig(4);
			break;

		case R.id.comment_order_btn_submit2:
			CrashHandler.addTouchAction("CommentOrderActivity : comment_order_btn_submit2");
			// Validation order: a rating is required, then at least one tag or non-blank text,
			// then a low rating without pictures asks for confirmation.
			if (startNum == 0) {
				MyToast.showToast(CommentOrderActivity.this, "请选择评分");
				break;
			}

			commentServiceStr = serviceET.getText().toString().trim();

			// Checking the text with blanks removed means input made only of whitespace counts as
			// empty.
			String replaceBlank = Util.replaceBlank(commentServiceStr);

			boolean isCheck = false;
			if (btn_1.isSelected() || btn_2.isSelected() || btn_3.isSelected()) {
				isCheck = true;
			}

			if (!isCheck && TextUtils.isEmpty(replaceBlank)) {
				MyToast.showToast(CommentOrderActivity.this, "请选择或输入评价内容");
				break;
			}

			if (imgs.size() == 0 && startNum < 3) {
				showCommentNoPicDialog();
				return;
			}

			// If isNeedUpload starts an upload, submitComment is called from its callback after
			// the last picture is uploaded, not from here.
			mProgressBarDialog.show();
			if (!isNeedUpload()) {
				submitComment();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Shown when there are no pictures and fewer than 3 stars; publishing continues the same
	 * upload-then-submit path, while the other button opens the picture picker because slot 1 is
	 * empty.
	 */
	private void showCommentNoPicDialog() {
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("您对商家的商品不满意吗？");

		mDialog.setMessage("建议您同时上传图片做为证据，以便风物平台协调商家为您解决问题。非常感谢您的评价！您的任何评价都将是我们不断改进服务的动力。");
		mDialog.setPositiveButton("直接发布", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mProgressBarDialog.show();
				if (!isNeedUpload()) {
					submitComment();
				}
			}
		});

		mDialog.setNegativeButton("上传图片", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				showPicBig(1);
			}
		});

	}

	/**
	 * Starts an upload only for the first local path and breaks; each success stores the URL at
	 * that index and calls this method again, so the pictures go up one after another until none
	 * are local and the comment is submitted. Returns true when an upload was started.
	 */
	private boolean isNeedUpload() {
		boolean needUpdate = false;
		for (int i = 0; i < imgs.size(); i++) {
			String picUrl = imgs.get(i);
			final int index = i;

			// Empty strings, the literal "null" and http URLs count as already uploaded.
			if (!TextUtils.isEmpty(picUrl) && !"null".equals(picUrl) && !picUrl.startsWith("http")) {
				needUpdate = true;
				UserManager.getInstance(CommentOrderActivity.this).loadUserPictureUpload(picUrl, new MyDownloadListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						JSONObject data = obj.optJSONObject("data");

						String url = data.optString("url");

						imgs.set(index, url);

						if (!isNeedUpload()) {
							submitComment();
						}
					}

					@Override
					public void onFail(String msg) {
						MyToast.showToast(CommentOrderActivity.this, msg);
						if (mProgressBarDialog != null) {
							// A failed upload stops the chain; the pictures uploaded so far keep
							// their URLs, so a new submit only uploads the ones still local.
							mProgressBarDialog.cancel();
						}
					}
				});
				break;
			}

		}
		return needUpdate;
	}

	/**
	 * 提交评论
	 */
	private void submitComment() {
		mProgressBarDialog.show();

		// 拼接图片路径集合
		String imgPath = "";
		// Joins the URLs with commas and cuts off the trailing comma, e.g. [a, b] becomes "a,b";
		// no pictures gives an empty string.
		if (imgs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String url : imgs) {
				sb.append(url).append(",");
			}
			imgPath = sb.toString();
			imgPath = imgPath.substring(0, imgPath.length() - 1);
		}

		String id = "";
		boolean isOrder = true;
		// An order ID wins over a service ID; only a service ID marks the comment as a service
		// comment through isOrder = false.
		if (!TextUtils.isEmpty(orderId)) {
			id = orderId;
		} else if (!TextUtils.isEmpty(serviceId)) {
			id = serviceId;
			isOrder = false;
		}

		StringBuilder sb = new StringBuilder();
		if (btn_1.isSelected()) {
			sb.append(btn_1.getText()).append(COMMENT_DIV);
		}
		if (btn_2.isSelected()) {
			sb.append(btn_2.getText()).append(COMMENT_DIV);
		}
		if (btn_3.isSelected()) {
			sb.append(btn_3.getText()).append(COMMENT_DIV);
		}
		// With no free text the trailing separator of the last tag is removed; the submit check
		// already made sure at least one tag is selected in this case, so sb is not empty.
		if (TextUtils.isEmpty(Util.replaceBlank(commentServiceStr))) {
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append(commentServiceStr);
		}

		// comment不为空时修改已有评论，为空时新增评论
		if (comment != null) {
			// 为了修改评论成功后返回原订单时更新列表用
			comment.setComment(sb.toString());
			comment.setStar(startNum);
			comment.setImgPath(imgPath);

			OrderManager.getInstance(this).commentOrderUpdate(id, comment.getId(), startNum, sb.toString(), imgPath,
					new MyDownloadListener() {

						@Override
						public void onSuccess(JSONObject obj) {
							mProgressBarDialog.cancel();
							MyToast.showToast(CommentOrderActivity.this, "评论提交成功");

							// 清空缓存目录中的文件
							try {
								// Every file in the cache directory is deleted after a successful
								// submit; any exception, including a missing directory, is caught
								// and ignored.
								File file = new File(Path.getCachePath());
								File[] listFiles = file.listFiles();
								for (File file2 : listFiles) {
									file2.delete();
								}
							} catch (Exception e) {
							}

							// The screen closes one second after success and returns the updated
							// comment as RESULT_OK data.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									Intent data = new Intent();
									data.putExtra("comment", comment);
									setResult(Activity.RESULT_OK, data);
									finish();
								}
							}, 1000);
						}

						@Override
						public void onFail(String msg) {
							MyToast.showToast(CommentOrderActivity.this, msg);
							if (mProgressBarDialog != null) {
								mProgressBarDialog.cancel();
							}
						}
					});
		} else {
			// A new comment is posted either for an order or for a service, depending on isOrder,
			// and the screen closes one second after success with no result data.
			OrderManager.getInstance(this).commentOrder(isOrder, id, startNum, sb.toString(), imgPath, new MyDownloadListener() {

				@Override
				public void onSuccess(JSONObject obj) {
					mProgressBarDialog.cancel();
					MyToast.showToast(CommentOrderActivity.this, "评论提交成功");

					// 清空缓存目录中的文件
					try {
						File file = new File(Path.getCachePath());
						File[] listFiles = file.listFiles();
						for (File file2 : listFiles) {
							file2.delete();
						}
					} catch (Exception e) {
					}

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					}, 1000);
				}

				@Override
				public void onFail(String msg) {
					MyToast.showToast(CommentOrderActivity.this, msg);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.cancel();
					}
				}
			});
		}
	}

	/**
	 * index is 1-based; a filled slot opens the viewer on all pictures at that position, and an
	 * empty slot opens the picker for the remaining room, e.g. two pictures give maxSelectNum 2.
	 */
	private void showPicBig(int index) {
		if (imgs.size() >= index) {
			ArrayList<ShareData> mList = new ArrayList<ShareData>();
			for (String string : imgs) {
				ShareData sd = new ShareData();
				sd.setImgUrl(string);
				sd.setType("0");
				mList.add(sd);
			}

			Intent intent = new Intent(this, TouchImageActivity.class);
			intent.putExtra("imageData", mList);
			intent.putExtra("position", index - 1);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, SelectPictureActivity.class);
			intent.putExtra("maxSelectNum", 4 - imgs.size());
			startActivityForResult(intent, ImageGetter.REQUEST_IMAGE);
		}

	}

	/* ================监听评分改变事件============== */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		ratingBar.setRating(rating);
		// The float rating is truncated, e.g. 3.5 stars are stored as 3.
		startNum = (int) rating;
	}

	/**
	 * Resets to slot 1 visible and the rest invisible, so the hidden slots keep their place in the
	 * row.
	 */
	private void setImageViewGone() {
		image_1.setVisibility(View.VISIBLE);
		image_2.setVisibility(View.INVISIBLE);
		image_3.setVisibility(View.INVISIBLE);
		image_4.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows each filled slot plus one add-picture slot right after them, e.g. two pictures fill
	 * slots 1 and 2, slot 3 shows the add icon and slot 4 stays hidden; with four pictures there
	 * is no add slot.
	 */
	private void refreshPicStatus() {
		setImageViewGone();
		switch (imgs.size()) {
		case 0:
			image_1.setVisibility(View.VISIBLE);
			image_1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_comment_pic_add));
			break;
		case 1:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_comment_pic_add));

			setImageViewPic(imgs.get(0), image_1);

			break;
		case 2:
			image_2.setVisibility(View.VISIBLE);
			image_1.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_comment_pic_add));

			setImageViewPic(imgs.get(0), image_1);

			setImageViewPic(imgs.get(1), image_2);

			break;
		case 3:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_4.setVisibility(View.VISIBLE);
			image_4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_comment_pic_add));

			setImageViewPic(imgs.get(0), image_1);

			setImageViewPic(imgs.get(1), image_2);

			setImageViewPic(imgs.get(2), image_3);

			break;
		case 4:
			image_1.setVisibility(View.VISIBLE);
			image_2.setVisibility(View.VISIBLE);
			image_3.setVisibility(View.VISIBLE);
			image_4.setVisibility(View.VISIBLE);

			setImageViewPic(imgs.get(0), image_1);

			setImageViewPic(imgs.get(1), image_2);

			setImageViewPic(imgs.get(2), image_3);

			setImageViewPic(imgs.get(3), image_4);

			break;
		default:
			break;
		}
	}

	/**
	 * URLs load through the image loader; any other path is decoded from the local file at full
	 * size.
	 */
	private void setImageViewPic(String path, ImageView view) {
		if (path.startsWith("http")) {
			ImageLoader.getInstance().displayImage(path, view);
		} else {
			Bitmap decodeFile = BitmapFactory.decodeFile(path);
			view.setImageBitmap(decodeFile);
		}
	}

	/* ==============长按删除图片============== */
	@Override
	public boolean onLongClick(View v) {
		// Only filled slots can be deleted, so a long press on the add slot does nothing;
		// returning true consumes the event so no click follows.
		switch (v.getId()) {
		case R.id.comment_image_1:
			if (imgs.size() >= 1) {
				delPic(1);
			}
			break;
		case R.id.comment_image_2:
			if (imgs.size() >= 2) {
				delPic(2);
			}
			break;
		case R.id.comment_image_3:
			if (imgs.size() >= 3) {
				delPic(3);
			}
			break;
		case R.id.comment_image_4:
			if (imgs.size() >= 4) {
				delPic(4);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void delPic(final int num) {
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("是否要删除此图片？");
		mDialog.setNegativeButton("取消", null);
		mDialog.setPositiveButton("确定", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CrashHandler.addTouchAction("CommentOrderActivity : mDialog_ok");
				// num is 1-based; removing shifts the later pictures down one slot, and the
				// refresh redraws them.
				imgs.remove(num - 1);
				refreshPicStatus();
				mDialog.dismiss();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Each picked path is compressed and appended; if compression throws FileNotFoundException
		// the original path is kept. The picker's maxSelectNum is what keeps the total at four or
		// fewer.
		if (requestCode == ImageGetter.REQUEST_IMAGE && intent != null) {
			// 获取照片地址
			ArrayList<String> list = intent.getStringArrayListExtra("imageList");
			if (list != null) {
				for (String str : list) {
					try {
						// 压缩图片
						str = ImageGetter.compressImage(str, 80);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					imgs.add(str);
				}
				refreshPicStatus();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return CommentOrderActivity.class.getSimpleName();
	}
}
