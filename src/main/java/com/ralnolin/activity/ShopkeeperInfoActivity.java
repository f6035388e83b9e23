/*
 * Shows and edits the signed-in user's profile: avatar, nick, phone verification state, gender and
 * membership level, and offers logout. onCreate restores or receives the serialized Service1,
 * builds round-image display options, loads the current user into `me` through refreshData, and
 * registers a receiver for four broadcast actions that each carry a status flag and a message. An
 * avatar change runs through a picker dialog, then onActivityResult, then CropImageActivity and
 * showImage, and ends in an upload. The upload's broadcast stores the returned URL and sends the
 * profile again. Saving checks the nick and sends `me` to UserManager.modifyUserInfo. `picHead`
 * tells the modify broadcast whether to lock the form and reload.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Picture;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.User;
import com.ralnolin.control.Path;
import com.ralnolin.control.community.CommunityManager;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.LaunchCameraService;
import com.ralnolin.view.ActionSheet;
import com.ralnolin.view.DialogFactory;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyImageView;
import com.ralnolin.view.MyTextWatcher;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.UserPicAdapter;
import com.ralnolin.view.imageviewtool.CircleBitmapDisplayer;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import lf.view.tools.ImageGetter;

public class ShopkeeperInfoActivity extends MyBaseActivity{

	/**
	 * Request code for VerifyPhoneNumActivity. A RESULT_OK reply triggers loadUserInfo.
	 */
	private static final int VERIFY_PHONE = 20;
	public static final String ME_ACTIVITY = "meActivity";
	public static final String PUBLISH_ACTIVITY = "publishActivity";

	// 调用相机拍照，裁剪后的图片路径
	private String mCurCutImagePath;
	/**
	 * Built in onCreate and used for every imgHead load. It shows the default header drawable
	 * while loading, on an empty URI or on failure, caches in memory and on disk, and displays the
	 * image as a circle.
	 */
	private DisplayImageOptions options;
	/**
	 * Set from me.getSex() in refreshData and from the action sheet index. It is copied into `me`
	 * only by submitUserInfo.
	 */
	private int mGender; // 0-表示男，1-表示女
	private EditText editNick;
	private MyImageView imgHead;
	private Button btnNext;
	/**
	 * Profile being edited. It is replaced by refreshData with the cached copy for the session
	 * user's id.
	 */
	private User me;
	private Button logOut;
	/**
	 * Session user taken in onCreate. Its id keys the picture lookups in the receiver and the
	 * upload in showImageAndSave.
	 */
	private User user;
	private Service1 mService;
	/**
	 * Holds USER_ICON or USER_PIC and decides what happens to a cropped image. It is kept in
	 * instance state so it survives the activity being recreated during the camera or crop round
	 * trip.
	 */
	private String modifyPicAction;

	/**
	 * Created and bound only on the first avatar tap. BIND_AUTO_CREATE keeps LaunchCameraService
	 * running while bound, and onDestroy unbinds it.
	 */
	private ServiceConnection conn;
	private TextView editPhone;
	private TextView textVerify;

	private View phone;

	private TextView textGender;
	private View goToVerify;
	private TextView textLevel;
	/**
	 * Looks up the views and registers this activity as their click listener. The clicks are
	 * handled by view id in myOnClick.
	 */
	private void initView(){
		imgHead = (MyImageView) findViewById(R.id.shopkeeper_info_img_head);
		editNick = (EditText) findViewById(R.id.shopkeeper_info_edit_nick);
		editPhone = (TextView) findViewById(R.id.shopkeeper_info_edit_phone);
		textVerify = (TextView) findViewById(R.id.shopkeeper_info_text_verify);
		textGender = (TextView) findViewById(R.id.shopkeeper_info_text_gender);
		textLevel = (TextView) findViewById(R.id.shopkeeper_info_text_level);
		logOut = (Button) findViewById(R.id.shopkeeper_log_out);
		View back = findViewById(R.id.shopkeeper_info_btn_back);
		btnNext = (Button) findViewById(R.id.shopkeeper_info_btn_next);
		phone = findViewById(R.id.shopkeeper_info_layout_phone);
		goToVerify = findViewById(R.id.me_btn_go_to_verify);

		editNick.addTextChangedListener(new MyTextWatcher(this, editNick));
		
		findViewById(R.id.shopkeeper_info_layout_gender).setOnClickListener(this);
		findViewById(R.id.shopkeeper_info_layout_level).setOnClickListener(this);
		findViewById(R.id.shopkeeper_info_layout_modify_psw).setOnClickListener(this);
		back.setOnClickListener(this);
		phone.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		logOut.setOnClickListener(this);
		imgHead.setOnClickListener(this);
	}
	

	/**
	 * With true, shows the go-to-verify hint only for an uncertified phone. With true and a
	 * certified phone, visibility is left as refreshData set it, which is INVISIBLE. With false,
	 * the hint is always hidden.
	 */
	private void isShowArrow(boolean isShow) {
		if (isShow) {
			//未验证
			if (!me.isPhoneCertified()) {
				goToVerify.setVisibility(View.VISIBLE);
			}
		} else {
			goToVerify.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The phone row ignores `enabled` once the number is certified. For example, enabled=true with
	 * a certified phone gives false, so a verified number cannot be opened again.
	 */
	private void setLayoutEnabled(boolean enabled) {
		imgHead.setEnabled(enabled);
		editNick.setEnabled(enabled);
		// 已验证
		phone.setEnabled(me.isPhoneCertified() ? false : enabled);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			String msg = intent.getStringExtra("msg");
			// Head upload succeeded. picHead=true makes the following modify broadcast skip its
			// lock, reload and finish steps. The profile is re-sent so the server stores the new
			// icon URL.
			if ("com.ralnolin.ralnolin.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER".equals(action)) {
				// 头像上传完成
				if (intent.getBooleanExtra("status", false)) {
					picHead = true;
					final String iconUrl = intent.getStringExtra("iconUrl");
					me.setIconUrl(iconUrl);
					ImageLoader.getInstance().displayImage(
							me.getIconUrl(), imgHead, options);
					UserManager.getInstance(ShopkeeperInfoActivity.this).modifyUserInfo(me.getUserId(), me, null);
				} else {
					showToast(msg);
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_PICTURE_DELETE_OVER".equals(action)) {
				if (status) {
					final User user = UserManager.getInstance(context)
							.getUserInfo(
									ShopkeeperInfoActivity.this.user.getUserId());
					if (user != null) {
						user.getPictures().remove(indexPic);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				} else {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_MODIFY_INFO".equals(action)) {
				if (intent.getBooleanExtra("status", false)) {
					// The chat nick update is wrapped so that a failure there still lets the UI
					// steps below run.
					try {
						User currentUser = UserManager.getInstance(ShopkeeperInfoActivity.this)
								.getUser();
						String name = currentUser.getNick();
						EMChatManager.getInstance().updateCurrentUserNick(
								name);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 如果不是上传头像成功
					if (!picHead) {
						// A plain save locks the form, hides the hint, and calls loadUserInfo. On
						// success, loadUserInfo closes the activity.
						setLayoutEnabled(false);
		        		isShowArrow(false);
						showToast("修改信息成功");
						loadUserInfo();
					}
				} else {
					showToast(msg);
				}
			} else if ("com.ralnolin.ralnolin.ACTION_USER_PICTURE_UPLOAD_OVER".equals(action)) {
				if (status) {
					final String urlPic = intent.getStringExtra("picUrl");
					final User user = UserManager.getInstance(context)
							.getUserInfo(
									ShopkeeperInfoActivity.this.user.getUserId());
					if (user != null) {
						Picture picture = new Picture();
						picture.setUrl(urlPic);
						ArrayList<Picture> pictures = user.getPictures();
						// An empty list first gets a blank entry so that add(1, …) cannot throw.
						// The new picture always lands at position 1. For example, [] becomes
						// [blank, new], and [x, a] becomes [x, new, a].
						if (pictures.size() == 0) {
							pictures.add(0, new Picture());
						}
						pictures.add(1, picture);
						if (mAdapter != null) {
							mAdapter.setPictures(pictures);
							mAdapter.notifyDataSetChanged();
						}
					}
				} else {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	private UserPicAdapter mAdapter;
	/**
	 * True after a successful head upload. submitUserInfo resets it to false.
	 */
	private boolean picHead;
	private int indexPic;
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. The actions match the four branches in
	 * mBroadcastReceiver.
	 */
	private void initBroadcast(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_MODIFY_INFO");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_PICTURE_UPLOAD_OVER");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER");
		intentFilter.addAction("com.ralnolin.ralnolin.ACTION_USER_PICTURE_DELETE_OVER");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * With no session user it opens the splash screen. Otherwise it reloads `me` by id from
	 * UserManager and fills the form. A nick that is empty or the literal string "null" is shown
	 * as blank.
	 */
	public void refreshData() {
		User user = UserManager.getInstance(this).getUser();
		if (user == null) {
			openSplash();
		} else {
			me = UserManager.getInstance(this).getUserInfo(user.getUserId());
			String nick = me.getNick();
			String num;
			if (TextUtils.isEmpty(nick) || "null".equals(nick)) {
				nick = "";
			}
			num = me.getPhone();
		    if(!TextUtils.isEmpty(num) && "null".equals(num)){
		    	
		    }
			ImageLoader.getInstance().displayImage(me.getIconUrl(), imgHead,
					options);
			editNick.setText(nick);
			editPhone.setText(me.getPhone());
			
			// A certified phone hides the hint, greys the label and disables the phone row.
			// Otherwise the label uses the text_10 color.
			if(me.isPhoneCertified()){
				goToVerify.setVisibility(View.INVISIBLE);
				textVerify.setText("已验证");
				findViewById(R.id.shopkeeper_info_layout_phone).setEnabled(false);
				textVerify.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
			}else{
				textVerify.setTextColor(ContextCompat.getColor(this, R.color.text_10));
				textVerify.setText("未验证");
			}
			// Only sex 1 shows female. Any other value, including 0, shows male.
			textGender.setText(me.getSex()==1?"女":"男");
			mGender = me.getSex();
			setLevel(me.getLevel());
		}
	}

	/**
	 * Only the exact values 100, 200, 300 and 400 map to named tiers. Any other value, for example
	 * 150 or 0, shows the ordinary member label.
	 */
	private void setLevel(int level) {
		switch (level) {
		case 100:
			textLevel.setText("青铜会员");
			break;
		case 200:
			textLevel.setText("白银会员");
			break;
		case 300:
			textLevel.setText("黄金会员");
			break;
		case 400:
			textLevel.setText("钻石会员");
			break;
		default:
			textLevel.setText("普通会员");
			break;
		}
		
	}


	/**
	 * Each case records a touch action with CrashHandler before acting. btn_next, labelled logout,
	 * opens the logout dialog. The log_out button is labelled save and submits the form.
	 */
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.shopkeeper_info_btn_back:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_btn_back");
			finish();
			break;
		case R.id.shopkeeper_info_btn_next:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_btn_next");
			showLogoutDialog();
			break;
		case R.id.shopkeeper_info_img_head:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_img_head");
			// Marks the coming crop result as an avatar, so onActivityResult sends it to
			// showImage.
			modifyPicAction = USER_ICON;
			if (conn == null) {
			 conn = new ServiceConnection() {
	                @Override
	                public void onServiceConnected(ComponentName name, IBinder service) {

	                }

	                @Override
	                public void onServiceDisconnected(ComponentName name) {

	                }
	           };
            Intent i = new Intent(this, LaunchCameraService.class);
            bindService(i, conn, BIND_AUTO_CREATE);
			}
            String name2 = ImageGetter.getPhotoFileName()+"";
            // Target file for the photo or crop: the service's upload directory plus a generated
            // file name. It is kept in mCurCutImagePath for the camera, crop and permission
            // results.
            mCurCutImagePath = Path.getServiceUploadImg(mService)+ name2;
            DialogFactory.showPicSelectDialog(this,mCurCutImagePath);
			break;
		case R.id.shopkeeper_info_layout_gender:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_layout_gender");
			setTheme(R.style.ActionSheetStyleiOS7);
			ActionSheet.Builder builder = ActionSheet
					.createBuilder(this, getSupportFragmentManager());
			builder.setCancelButtonTitle("取消");
			builder.setOtherButtonTitles("男", "女");
			builder.setCancelableOnTouchOutside(true).setListener(
					new ActionSheet.ActionSheetListener() {

						@Override
						public void onOtherButtonClick(ActionSheet actionSheet,
								int index) {
							// Index 0 is male and 1 is female, matching mGender's encoding. The
							// choice stays local until the next save.
							mGender = index;
							textGender.setText(index==1?"女":"男");
						}

						@Override
						public void onDismiss(ActionSheet actionSheet,
								boolean isCancel) {
						}
					});
			builder.show();
			break;
		case R.id.shopkeeper_info_layout_phone:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_layout_phone");
			Intent intent = new Intent(this,VerifyPhoneNumActivity.class);
			intent.putExtra("phoneNum", me.getPhone());
			startActivityForResult(intent, VERIFY_PHONE);
			break;
		case R.id.shopkeeper_info_layout_modify_psw:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_layout_modify_psw");
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		case R.id.shopkeeper_info_layout_level: // 会员等级
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_info_layout_level");
			// Opens a web page with the user's level passed as a query parameter.
			intent = new Intent(this, BannerWebviewActivity.class);
			intent.putExtra("url", "http://www.shop.example/activity/20160719/index.html?level="+me.getLevel());
			startActivity(intent);
			break;
		case R.id.shopkeeper_log_out:
			CrashHandler.addTouchAction("ShopkeeperInfoActivity : shopkeeper_log_out");
			// The form is enabled and the hint shown before validation. If the nick is rejected,
			// the fields therefore stay editable for another try.
			logOut.setText("保存");
			setLayoutEnabled(true);
			isShowArrow(true);
			
			submitUserInfo();
			break;
		default:
			break;
		}
	}


	/**
	 * Util.length must fall between 4 and 20 inclusive. For example, a length of 3 only shows a
	 * toast, and a length of 4 saves. picHead is cleared so the modify broadcast takes the
	 * plain-save branch.
	 */
	private void submitUserInfo() {
		String nick = editNick.getText().toString().trim();
		int nickLen = Util.length(nick);
		if (nickLen == 0) {
			showToast("请输入昵称!");
		} else if (nickLen < 4 || nickLen > 20) {
			showToast("昵称必须为2-10个字");
		} else {
			me.setNick(nick);
			me.setSex(mGender);
			UserManager.getInstance(this).modifyUserInfo(me.getUserId(), me,
					null);
			picHead = false;
		}
	}

	private void showLogoutDialog() {
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle("确定要退出登录吗？");
		mDialog.setNegativeButton("取消", null);
		// On confirm it logs out, asks the main screen to reload, flags the community home for
		// refresh and clears loginTOF. After 500 ms it returns RESULT_OK, dismisses the dialog and
		// finishes.
		mDialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CrashHandler.addTouchAction("ShopkeeperInfoActivity : showLogoutDialog_ok");
				UserManager.getInstance(ShopkeeperInfoActivity.this).logout();
				sendBroadcast(new Intent("com.ralnolin.ralnolin.broadcast.main_reload_data"));
				CommunityManager.getInstance(ShopkeeperInfoActivity.this).setRefreshHomeData(true);
				loginTOF = false;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						mDialog.dismiss();
						finish();
					}
				}, 500);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (VERIFY_PHONE == requestCode && RESULT_OK == resultCode) {
			loadUserInfo();
		} else if (requestCode == ImageGetter.REQUEST_IMAGE) {
			if (data != null) {
				data.setClass(this, CropImageActivity.class);
				this.startActivityForResult(data, ImageGetter.CUT_IMAGE);
			}
		} else if (requestCode == ImageGetter.CUT_IMAGE && resultCode == RESULT_CANCELED) {
			ImageGetter.getImageFromAlbums(this);
		} else if (requestCode == ImageGetter.CUT_IMAGE) { // 从相册中裁剪好的图片
			if (data != null) {
				mCurCutImagePath = data.getStringExtra("imgPath");
				// USER_ICON results update the avatar. USER_PIC results upload a gallery picture.
				// Any other action value drops the image.
				if(USER_ICON.equals(modifyPicAction)){
					showImage();
				}else if(USER_PIC.equals(modifyPicAction)){
					showImageAndSave(mCurCutImagePath);
				}
			}
		} else if (requestCode == ImageGetter.TYPE_IMAGE) { // 将拍好的图片裁剪
			// After 50 ms the photo file is checked. A missing or empty file is treated as a
			// cancelled shot. An existing file goes to the crop screen under CUT_IMAGE.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						File file = new File(mCurCutImagePath);
						if (file.exists() && file.length() > 0) {
							Intent intent = new Intent(
									ShopkeeperInfoActivity.this,
									CropImageActivity.class);
							intent.putExtra("cameraPath", mCurCutImagePath);
							startActivityForResult(intent, ImageGetter.CUT_IMAGE);
						} else {
							showToast("取消拍照");
						}
					} catch (Exception e) {
						showToast("照片处理出错，请重试一下");
					}
				}
			}, 50);
		}else if (requestCode == 100 && resultCode == 200) {
			setResult(200, data);
			finish();
		}else if (requestCode == 104) { //相机权限
			// Camera permission reply: if granted, the photo is taken into mCurCutImagePath,
			// otherwise a toast asks the user to allow camera use.
			if(resultCode == PermissionsActivity.PERMISSIONS_GRANTED){
				ImageGetter.takeImage(this, mCurCutImagePath);
			}else{
				MyToast.showToast(this, "请打开手机权限设置选择允许风物使用相机");
			}
		}
	}

	

	/**
	 * Reloads the profile by id with flag 1. Success finishes this activity. Failure only shows
	 * the message.
	 */
	public void loadUserInfo() {
		UserManager.getInstance(this).loadUserInfo(me.getUserId(), 1,
				new UserManager.LoginListener() {

					@Override
					public void onSuccess(User user) {
						finish();
					}

					@Override
					public void onFail(String msg) {
						showToast(msg);
					}
				});
	}

	/**
	 * A zero-length file is deleted. Otherwise the image is compressed and uploaded as a user
	 * picture for `user`, at 128 by 128. The receiver's picture-upload branch handles the matching
	 * broadcast.
	 */
	public void showImageAndSave(String path) {
		try {
			File file = new File(path);
			if (file.length() == 0) {
				file.delete();
			} else {
				String imgPath = ImageGetter.compressImage(path, 60);
				UserManager.getInstance(this).upLoadUserPicture(
						user.getUserId(), imgPath, USER_ICON_SIZE,
						USER_ICON_SIZE);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passed as both width and height to the head and picture uploads.
	 */
	public static final int USER_ICON_SIZE = 128;
	private static final String USER_ICON = "user_icon";
	private static final String USER_PIC = "user_pic";

	private void showToast(String msg) {
		MyToast.showToast(this, msg);
	}
	
	/**
	 * The compressed path is set as the service owner's icon and shown at once as a round bitmap.
	 * It is then uploaded as the head picture. The head-upload broadcast replaces this local path
	 * with the returned URL.
	 */
	private void showImage() {
		try {
			File file = new File(mCurCutImagePath);
			if (file.length() == 0) {
				file.delete();
			} else {
				String imgPath = ImageGetter.compressImage(mCurCutImagePath, 60);
				User owner = mService.getOwner();
				owner.setIconUrl(imgPath);
				Bitmap bm = BitmapFactory.decodeFile(imgPath);
				bm = BitmapUtil.toRoundBitmap(bm);
				// decodeFile returns null for an undecodable file, so the view is only updated
				// when a bitmap exists.
				if (bm != null) {
					imgHead.setImageBitmap(bm);
				}
				me.setIconUrl(imgPath);
				if (!TextUtils.isEmpty(me.getIconUrl())) {
					UserManager.getInstance(this).upLoadUserHeadPicture(me.getUserId(), me.getIconUrl(), USER_ICON_SIZE,
							USER_ICON_SIZE);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//要保存的数据类型必须是bundle能够支持的,如布尔
		outState.putSerializable("mService", mService);
		outState.putString("mCurCutImagePath", mCurCutImagePath);
		outState.putString("modifyPicAction", modifyPicAction);
		//一定要写的一行代码,父类的默认实现必须要实现.否则重建失败
		super.onSaveInstanceState(outState);
	}
	
	//用与恢复activity的数据,恢复时机是在onStart,onResume之前,着重点(onStart只是让activity可见,onResume才是给了activity焦点)
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
			modifyPicAction = savedInstanceState.getString("modifyPicAction");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopkeeper_info);
		if (savedInstanceState != null) {
			mService = (Service1) savedInstanceState
					.getSerializable("mService");
		} else {
			mService = (Service1) getIntent().getSerializableExtra("mService");
		}

		// A Service1 with an owner is guaranteed, so showImage's getOwner().setIconUrl and
		// Path.getServiceUploadImg always receive an object.
		if (mService == null) {
			mService = new Service1();
		}
		if (mService.getOwner() == null) {
			User u = new User();

			mService.setOwner(u);
		}
		options = new DisplayImageOptions.Builder()
				// 设置图片在下载期间显示的图片
				.showImageOnLoading(R.drawable.img_append_header_defult)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.img_append_header_defult)
				// 设置图片加载/解码过程中错误时候显示的图片
				.showImageOnFail(R.drawable.img_append_header_defult)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				.considerExifParams(true)
				.displayer(new CircleBitmapDisplayer()) // 圆形显示
				.build();// 构建完成
		
		TextView title = (TextView) findViewById(R.id.shopkeeper_info_layout_title);
		user = UserManager.getInstance(this).getUser();
		initView();
		// `me` is set before refreshData. If no user gets loaded, setLayoutEnabled and isShowArrow
		// below still read a non-null profile.
		me = new User();

		if (user == null) {
			// With no session user, a local login is tried. If it succeeds, `me` stays the blank
			// User, because refreshData is not called here.
			if (!UserManager.getInstance(this).loginFromLocal(null)) {
				openSplash();
			}
		} else {
			refreshData();
		}
		initBroadcast();
		title.setText("个人信息");
		btnNext.setText("退出登录");
		logOut.setText("保存");
		logOut.setVisibility(View.VISIBLE);
		// The form starts editable, with the verify hint shown for an uncertified phone.
		setLayoutEnabled(true);
		isShowArrow(true);
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is removed. The service is unbound only if an avatar
		// tap bound it, and conn is cleared.
		unregisterReceiver(mBroadcastReceiver);
		if(conn != null){
            unbindService(conn);
            conn = null;
		}
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return ShopkeeperInfoActivity.class.getSimpleName();
	}


}
