package com.ralnolin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.User;
import com.ralnolin.control.Path;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.control.tool.MyDownloadListener1;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import lf.view.tools.ImageGetter;

import org.json.JSONObject;

/**
 * Enabling JavaScript in initWebView would otherwise raise a lint warning.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BannerWebviewActivity extends MyBaseActivity {
	
	/**
	 * Registered in initBoardcast; handles the coupon-URL result and the share-upload result.
	 */
	private MyBroadcastReceiver mReceiver;
	/**
	 * Starts as the launch URL. A successful coupon broadcast replaces it with the success URL.
	 */
	private String url;
	private String shareTitle;
	private String shareUrl;
	private String shareIcon;
	private String shareContent;
	/**
	 * From the launch intent. When it is non-empty, leaving the screen shows an "order not shared"
	 * toast, and onCouponShare2 reports this order after a successful share.
	 */
	private String orderId;
	/**
	 * Holds the page's meta description, set by showWebviewHtmlSource; the top share button uses
	 * it as the share text.
	 */
	private String topShareContent;
	/**
	 * When true, the screen is full screen, the title bar is hidden and a floating back button is
	 * shown instead.
	 */
	private boolean hideTitle;
	private TextView tvTitle;
	private ProgressBar pb;
	private WebView mWebView;
	private View noNetworkView;
	private View titleBar;
	private View bannerBack;
	private View btnClose;
	/**
	 * The last URL loaded through the normal path; the top share button shares it.
	 */
	private String currentUrl;
	private View btnTopShare;
	/**
	 * The two callbacks are kept separately for the two file-chooser signatures. The dialog and
	 * result paths answer whichever one is set and then set it to null.
	 */
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	private ValueCallback<Uri> mUploadMessage;
	private String mCurCutImagePath; // 当前拍照或选择的原始图片路径
	private MyProgressBarDialog mProgressDialog;
	/**
	 * Set only by onCouponCheck and onCouponGet. The coupon broadcast reads it, so that path needs
	 * one of those calls to have run first.
	 */
	private UserManager instance;
	/**
	 * Route prefix. parserUrl takes the route as the text between this prefix and the first '?'.
	 */
	private static final String URL_IDENTIFICATION = "app://";
	private static final String NEXT_ACTION = "nextAction";
	private static final String NEXT_PARAMS = "nextParams";
	private static final String URL_IDENTIFICATION_RALNOLIN = "ralnolin://";
	/**
	 * Rebuilt by each parserUrl call. toShare, toServiceDetails and the delayed "url" next action
	 * read it later.
	 */
	HashMap<String, String> argMap;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh launch reads the intent. A recreated activity reads the bundle instead, which
		// also gives back the photo path of a camera capture still in progress.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			url = intent.getStringExtra("url");
			shareTitle = intent.getStringExtra("shareTitle");
			shareUrl = intent.getStringExtra("shareUrl");
			shareIcon = intent.getStringExtra("shareIcon");
			shareContent = intent.getStringExtra("shareContent");
			orderId = intent.getStringExtra("orderId");
			hideTitle = intent.getBooleanExtra("hideTitle", false);
		} else {
			url = savedInstanceState.getString("url");
			shareTitle = savedInstanceState.getString("shareTitle");
			shareUrl = savedInstanceState.getString("shareUrl");
			shareIcon = savedInstanceState.getString("shareIcon");
			shareContent = savedInstanceState.getString("shareContent");
			orderId = savedInstanceState.getString("orderId");
			hideTitle = savedInstanceState.getBoolean("hideTitle", false);
			mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
		}

		if (hideTitle) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏手机信号/电量等Bar
		}
		setContentView(R.layout.activity_banner_webview);
		// initView must run before initWebView, because initWebView uses mWebView and the receiver
		// uses mProgressDialog, both created in initView.
		initBoardcast();
		initView();
		initWebView(url);
		
		// 条件永不成立，仅保留对JS接口方法的引用
		int i = 3;
		if(i == 2){
			JavascriptInterface javascriptInterface = new JavascriptInterface(this);
			javascriptInterface.onLogin();
			javascriptInterface.getUserInfo();
			javascriptInterface.onCouponGet();
			javascriptInterface.onCouponUse();
			javascriptInterface.onCouponShare();
			javascriptInterface.onCouponShare2();
			javascriptInterface.onCouponCheck();
			javascriptInterface.showWebviewHtmlSource("");
			javascriptInterface.sendAppOrderExtraInfo("", "");
		}
	}
	
	/**
	 * Listens for two app actions: the answer to a coupon-URL request and the answer to a
	 * share-success upload.
	 */
	private void initBoardcast() {
		mReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnolin.ralnolin.ACTION_USER_LOAD_COUPON_URL");
		filter.addAction("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG");
		registerAppReceiver(mReceiver, filter);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean status = intent.getBooleanExtra("status", false);
			// Answer to loadCouponURL started by onCouponGet. If the user qualifies, the page
			// moves to the success URL with the user id added, e.g. a success URL ending in /ok
			// and user 42 load ".../ok?userId=42".
			if("com.ralnolin.ralnolin.ACTION_USER_LOAD_COUPON_URL".equals(action)){
				if(status){
					boolean apply = intent.getBooleanExtra("apply", false);
					if(apply){
						url = intent.getStringExtra("sucessUrl");
						String userId = "?userId="+instance.getUser().getUserId();
						// Skips a missing URL and also the literal text "null".
						if(!TextUtils.isEmpty(url) && !TextUtils.equals("null", url)){
							mWebView.loadUrl(url + userId);
						}
					}else{
						MyToast.showToast(context, "只有本次活动期间注册的新用户才可领取活动奖励");
					}
					// The share fields are replaced on any successful answer, whether or not the
					// user qualified.
					shareUrl = intent.getStringExtra("shareUrl");
					shareIcon = intent.getStringExtra("shareIcon");
					shareTitle = intent.getStringExtra("shareTitle");
					shareContent = intent.getStringExtra("shareContent");
				}else{
					String msg = intent.getStringExtra("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				// Closes the dialog that onCouponGet opened, on both success and failure.
				mProgressDialog.cancel();
			}else if("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG".equals(action)){
				// A failed upload shows the server message. The screen closes in both cases.
				if(!status){
					String msg = intent.getStringExtra("msg");
					MyToast.showToast(context, msg);
				}
				finish();
			}
		}
		
	}
	
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes activity pause and resume on to the page.
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.web_title);
		pb = (ProgressBar) findViewById(R.id.banner_progressBar);
		mWebView = (WebView) findViewById(R.id.banner_webview);
		noNetworkView = findViewById(R.id.banner_layout_connection_error_bg);
		titleBar = findViewById(R.id.webview_layout_statusbar);
		bannerBack = findViewById(R.id.banner_webview_btn_back);
		btnClose = findViewById(R.id.web_btn_close);
		btnTopShare = findViewById(R.id.web_btn_top_share);
		// Only the close button is wired here.
		btnClose.setOnClickListener(this);
		mProgressDialog = new MyProgressBarDialog(this);

		// Only one back control is visible at a time: the title bar's own or the floating one.
		if (hideTitle) {
			titleBar.setVisibility(View.GONE);
			bannerBack.setVisibility(View.VISIBLE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			bannerBack.setVisibility(View.GONE);
		}
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView(final String url) {
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDatabaseEnabled(true);
		settings.setDefaultFontSize(16);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowContentAccess(true);
		int sysVersion = Build.VERSION.SDK_INT;
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists from API 11. It hides the on-screen zoom buttons while
		// pinch zoom stays on.
		if (sysVersion > 10) {
			settings.setDisplayZoomControls(false); // 10以后才有
		}
		// Text autosizing exists from KitKat. Older versions use the normal layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		}
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 保证总是从服务器读取获取
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		// 加入customUserAgent
		String ua = settings.getUserAgentString();
		// Keeps the stock user agent but adds a prefix, so servers can see that requests come from
		// the app.
		settings.setUserAgentString("ralnolin app from android " + ua);

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new myWebChromeClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		// The page reaches this object as window.app; the script injected in onPageFinished
		// depends on that name.
		mWebView.addJavascriptInterface(new JavascriptInterface(this), "app");
		
		// A launch URL that is an app route loads no page. The route is carried out (it may start
		// another screen) and this screen closes.
		if (url.startsWith(URL_IDENTIFICATION)) {
			parserUrl(url);
			finish();
		} else {
			currentUrl = appendUrlParams(url);
			mWebView.loadUrl(currentUrl);
		}
	}

	/**
	 * 添加一些基本字段，例如userId,city等
	 */
	private String appendUrlParams(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (!url.contains("city=")) {
				String city = RalnolinApplication.getCity().getName();
				try {
					// If encoding fails, the exception is swallowed and the city is left out.
					if (url.contains("?")) {
						url += "&city=" + URLEncoder.encode(city, "UTF-8");
					} else {
						url += "?city=" + URLEncoder.encode(city, "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
			if (!url.contains("userId=")) {
				User user = UserManager.getInstance(this).getUser();
				// With no logged-in user, no userId is added.
				if (user != null) {
					if (url.contains("?")) {
						url += "&userId=" + user.getUserId();
					} else {
						url += "?userId=" + user.getUserId();
					}
				}
			}
		}
		return url;
	}

	/**
	 * The argument is used as the request code. With 0, a RESULT_OK answer opens the coupon list
	 * in onActivityResult.
	 */
	private void openLoginActivityForResult(int resultCode) {
		Intent intent = new Intent(this, ThirdpartyLoginActivity.class);
		startActivityForResult(intent, resultCode);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean re;
			// Dials only if an app can handle the intent. Otherwise it shows the number after the
			// 4-character "tel:" prefix, e.g. "tel:123" shows "123".
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				PackageManager pm = getPackageManager();
				ComponentName cn = intent.resolveActivity(pm);
				if (cn == null) {
					String num = "";
					try {
						num = url.substring(4, url.length());
					} catch (Exception e) {
					}
					MyToast.showToast(BannerWebviewActivity.this, "无法拨号:" + num);
				} else {
					startActivity(intent);
				}
				re = true;
			} else if (url.startsWith(URL_IDENTIFICATION)) {
				parserUrl(url);
				re = true;
			} else if (url.startsWith(URL_IDENTIFICATION_RALNOLIN)) {
				Intent intent1;
				try {
					intent1 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					return false;
				}
				intent1.addCategory(Intent.CATEGORY_BROWSABLE);
				intent1.setComponent(null);
				intent1.setSelector(null);
				try {
					startActivity(intent1);
					re = true;
				} catch (ActivityNotFoundException e) {
					re = false;
				}
			} else {
				currentUrl = url;
				re = super.shouldOverrideUrlLoading(view, url);
			}
			return re;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Also closes the refresh dialog, since onPageFinished may not close it after an
			// error.
			mProgressDialog.cancel();
			noNetworkView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
			noNetworkView.setVisibility(View.GONE);
			// The share button stays hidden until the new page reports a description.
			btnTopShare.setVisibility(View.GONE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.cancel();
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// The close button appears only when there is page history to leave. The injected
			// script sends the page's meta description back through the bridge. If a page has no
			// such meta tag, the script fails inside the page and the share button stays hidden.
			if (!hideTitle) {
				if (view.canGoBack()) {
					btnClose.setVisibility(View.VISIBLE);
				} else {
					btnClose.setVisibility(View.GONE);
				}
				view.loadUrl("javascript:window.app.showWebviewHtmlSource(document.getElementsByName('description')[0].content);");
			}
		}

	}

	private class myWebChromeClient extends WebChromeClient {
		private String title;

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The title is stored here and shown only when loading reaches 100.
			this.title = title;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			pb.setProgress(newProgress);
			if (newProgress == 100) {
				tvTitle.setText(title);
			}
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			mUploadMessage = uploadMsg;
			showSelectPicDialog();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		/**
		 * Gives any earlier pending callback a null answer first, so the page is not left waiting,
		 * and then keeps the new one.
		 */
		public boolean onShowFileChooser(WebView webView,
				final ValueCallback<Uri> filePathCallback,
				Object fileChooserParams) {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
			mUploadMessage = filePathCallback;
			showSelectPicDialog();
			return true;
		}

		/**
		 * Returning true means this activity now owns the callback and must answer it once:
		 * through cancel, back key, a damaged image or deliverImagePath.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView,
				final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(null);
				mUploadCallbackAboveL = null;
			}
			mUploadCallbackAboveL = filePathCallback;
			showSelectPicDialog();
			return true;
		}
	}

	private void openActivityAndFinish(Class<? extends Activity> cls) {
		openActivityAndFinish(cls, true);
	}

	/**
	 * When isLogin is true and no user is logged in, the login screen opens instead of the target.
	 * This screen closes in both cases.
	 */
	private void openActivityAndFinish(Class<? extends Activity> cls,
			boolean isLogin) {
		if (isLogin && UserManager.getInstance(this).getUser() == null) {
			startActivity(new Intent(this, ThirdpartyLoginActivity.class));
		} else {
			startActivity(new Intent(this, cls));
		}
		finish();
	}
	
	/**
	 * Starts the merchant app if it is installed. If not, it opens that app's store page, but only
	 * if some app can handle the market intent; otherwise it builds a dialog that opens a download
	 * page.
	 */
	public void goToPlayShop() { 
		String packageName = "com.ralnolin.daowaymerchant";

		Intent intent1 = getPackageManager().getLaunchIntentForPackage(
				packageName);
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			pinfo = null;
			e.printStackTrace();
		}
		// The launch intent is used only after getPackageInfo confirms the package exists.
		if (pinfo != null) {
			startActivity(intent1);
		} else {
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setData(Uri.parse("market://details?id=" + packageName));
			if(checkHasApp(intent2)){
				startActivity(intent2);
			}else{
				final MyAlertDialog mDialog = new MyAlertDialog(this);
				mDialog.setTitle("请先下载“到位商家版”"); 
				mDialog.setNegativeButton("取消", null);
				mDialog.setPositiveButton("去下载", new View.OnClickListener() { 

					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=com.android.daowaymerchant");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						mDialog.dismiss();
					}
				});
				
			}
		}
	}
	
	/**
	 * 检测手机是否有应用可以处理此Intent
	 * @param paramIntent
	 * @return
	 */
	private boolean checkHasApp(Intent paramIntent)
	{
		// Returns true only when at least one activity matches the intent.
		List<ResolveInfo> localList = getPackageManager().queryIntentActivities(
				paramIntent, 32);
		if ((localList != null) && (localList.size() > 0))
			return true;
		return false;
	}
	
	private void showSelectPicDialog() {
		// A call rejected by the double-click guard opens no dialog, and any pending upload
		// callback stays set.
		if (Util.isFastDoubleClick() == false) {
			String name = ImageGetter.getPhotoFileName();
			// Each dialog gets a new target path for the camera. onActivityResult and the
			// permission return for request 104 read it later.
			mCurCutImagePath = Path.MAIN_PATH + "userPic/" + name;
			final Dialog mDialog = new Dialog(this, R.style.dialog_no_title);
			LayoutInflater layoutInflater = getLayoutInflater();
			final View viewContent = layoutInflater.inflate(R.layout.dialog_service_pic, null);
			viewContent.findViewById(R.id.service_pic_btn_album).
			setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View arg0) { 
					CrashHandler.addTouchAction("BannerWebviewActivity : service_pic_btn_album");
					if (Util.isFastDoubleClick() == false) {
						ImageGetter.getImageFromAlbums(BannerWebviewActivity.this);
						mDialog.dismiss();
					}
				}
			});
			viewContent.findViewById(R.id.service_pic_btn_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (Util.isFastDoubleClick() == false) {
						CrashHandler.addTouchAction("BannerWebviewActivity : service_pic_btn_camera");
						String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						PermissionsChecker mPermissionsChecker = new PermissionsChecker(BannerWebviewActivity.this);
						// If camera or storage permission is missing, it goes through the
						// permission screen with request 104 first. When permission is granted,
						// onActivityResult starts the camera with the same path.
						if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
							PermissionsActivity.startActivityForResult(BannerWebviewActivity.this, 104, PERMISSIONS);
						} else {
							ImageGetter.takeImage(BannerWebviewActivity.this, mCurCutImagePath);
						}
						mDialog.dismiss();
					}
				}
			});
			viewContent.findViewById(R.id.service_pic_btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (Util.isFastDoubleClick() == false) {
						CrashHandler.addTouchAction("BannerWebviewActivity : service_pic_btn_cancel");
						// Cancelling answers the pending callback with an empty result (an empty
						// array or null) and clears it, so the page's file input can be used
						// again.
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")); 
						if (mUploadCallbackAboveL != null) {
							mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
							mUploadCallbackAboveL = null;
						} else if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
							mUploadMessage = null;
						}
						mDialog.dismiss();
					}
				}
			});

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mDialog.addContentView(viewContent, params);
			// A touch outside cannot close the dialog. It closes only through its buttons or the
			// back key, and each of these answers the pending callback.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returns false, so after answering the callback the dialog still handles back
					// and closes.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						if (mUploadCallbackAboveL != null) {
							mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
							mUploadCallbackAboveL = null;
						} else if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
							mUploadMessage = null;
						}
					}
					return false;
				}
			});
			mDialog.show();
		}

	}

	private void toServiceDetails() {
		// serviceId comes from the route's query and may be null if the route had none.
		if (argMap != null) {
			String serviceId = argMap.get("serviceId");
			Intent intent = new Intent();
			intent.setClass(this, ServiceDetailsActivity.class);
			intent.putExtra("service_id", serviceId);
			startActivity(intent);
		}
	}

	private void toShare() {
		if (argMap != null) {
			ShareManager sManager = ShareManager.getInstance();
			final String orderId = argMap.get("orderId");
			
			// The share-success report to the server is registered only when the route carries an
			// orderId.
			if(!TextUtils.isEmpty(orderId)){
				sManager.setOnShareSuccessListener(new UMShareListener() {
					@Override
					public void onStart(SHARE_MEDIA share_MEDIA) {
					}
					@Override
					public void onResult(SHARE_MEDIA share_MEDIA) {
						OrderManager.getInstance(BannerWebviewActivity.this).uploadShareSuccess(orderId);
					}
					@Override
					public void onError(SHARE_MEDIA share_MEDIA, Throwable throwable) {
					}
					@Override
					public void onCancel(SHARE_MEDIA share_MEDIA) {
					}
				});
			}
			
			User user = UserManager.getInstance(this).getUser();
			String params = "";
			if(user != null){
				params = "?userId=" + user.getUserId();
			}
		}
	}

	/**
	 * 解析nextAction和nextParam
	 */
	private void parserNextAction(String nextAction) {
		// Actions are matched by substring, so one value such as "back,refresh" sets off each
		// matching action in the order of the checks below.
		if (!TextUtils.isEmpty(nextAction)) {
			if (nextAction.contains("back")) {
				mWebView.goBack();

			}
			if (nextAction.contains("refresh")) {
				// The reload and the URL load are posted with delays (300 ms and 100 ms) instead
				// of running at once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mWebView.reload();
					}
				}, 300);
			}
			if (nextAction.contains("close")) {
				finish();
			}
			if (nextAction.contains("alert")) {

			}
			if (nextAction.contains("url")) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Loads the nextParams value that the same parserUrl call put in argMap.
						mWebView.loadUrl(argMap.get(NEXT_PARAMS));
					}
				}, 100);
			}
			if (nextAction.contains("redirect")) {

			}
			if (nextAction.contains("send")) {
			}
		}
	}

	private void parserUrl(String url) {
		if (argMap == null) {
			argMap = new HashMap<String, String>();
		} else {
			argMap.clear();
		}
		String isProcess;

		if (url.contains("?")) {
			int i = url.indexOf("?");
			// The route is what lies between the 6-character prefix and the first '?'.
			isProcess = url.substring(URL_IDENTIFICATION.length(), i);
			String xUrl = url.substring(i + 1);
			if (xUrl != null) {
				try {
					if (xUrl.contains("&")) {
						String[] x1 = xUrl.split("&");
						for (int j = 0; j < x1.length; j++) {
							String temp = x1[j];
							if (temp.contains("=")) {
								// Splits on the first '=' only, so a value may contain '='. A part
								// with no '=' becomes a key with an empty value.
								String[] y1 = temp.split("=", 2);
								argMap.put(URLDecoder.decode(y1[0], "utf-8"),
										URLDecoder.decode(y1[1], "utf-8"));
							} else {
								argMap.put(URLDecoder.decode(temp, "utf-8"), "");
							}
						}
					} else {
						// A single pair with no '=' adds nothing to the map.
						if (xUrl.contains("=")) {
							String[] x1 = xUrl.split("=", 2);
							argMap.put(URLDecoder.decode(x1[0], "utf-8"),
									URLDecoder.decode(x1[1], "utf-8"));
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			isProcess = url.substring(URL_IDENTIFICATION.length());
		}
		// Exact string match on the route. A route with no branch here goes to MyUriParseUtil, and
		// any exception it throws is ignored.
		if (TextUtils.equals(isProcess, "banner/share")) {
			toShare();
		} else if(TextUtils.equals(isProcess, "me/login")){
			// Opens login only when no user is logged in. Request 182 with RESULT_OK then passes
			// the new user id to the page.
			if(UserManager.getInstance(this).getUser() == null){
				Intent intent = new Intent(this, ThirdpartyLoginActivity.class);
				startActivityForResult(intent, 182);
			}
		} else if (TextUtils.equals(isProcess, "h5/close")) {
			finish();
		} else if (TextUtils.equals(isProcess, "service/detail")) {
			toServiceDetails();
		} else if (TextUtils.equals(isProcess, "camera")) {
			showSelectPicDialog();
		} else if(TextUtils.equals(isProcess, "shop_detail")){
		} else if (TextUtils.equals(isProcess, "umeng_analytics")){
			String event = argMap.get("event");
			// Sends an analytics event named by the route's "event" parameter.
			MobclickAgent.onEvent(this, event);
		} else if (TextUtils.equals(isProcess, "me/openFavorites")){
			//我的收藏
			openActivityAndFinish(MyCollectionActivity.class);
		} else if (TextUtils.equals(isProcess, "me/openOftenBuy")){
			//常购清单
		} else if (TextUtils.equals(isProcess, "me/openAddress")){
			//收货地址
			openActivityAndFinish(AddressListActivity.class);
		} else if (TextUtils.equals(isProcess, "me/openWallet")){
			//钱包
			openActivityAndFinish(MeWalletActivity.class);
		} else if (TextUtils.equals(isProcess, "me/openWallet/rechange")){ 
			//充值
			openActivityAndFinish(MeWalletActivity.class);
		} else if (TextUtils.equals(isProcess, "me/openCoupon")){
			//优惠券
			openActivityAndFinish(MyCouponsActivity.class);
		} else if (TextUtils.equals(isProcess, "me/openMyStore")){
			//我的店铺
			goToPlayShop(); 
		} else {
			try {
				MyUriParseUtil myUriParseUtil = new MyUriParseUtil(this);
				myUriParseUtil.parserUri(url);
			} catch (Exception e) {
			}
		}
		// The next action runs after the route has been handled, even if the route already closed
		// the screen.
		if (argMap.containsKey(NEXT_ACTION)) {
			parserNextAction(argMap.get(NEXT_ACTION));
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.web_btn_back:
		case R.id.banner_webview_btn_back:
			CrashHandler.addTouchAction("BannerWebviewActivity : banner_webview_btn_back");
			// While an order is set, pressing back shows the "order not shared" toast before going
			// back.
			if(!TextUtils.isEmpty(orderId)){
				MyToast.showToast(this, "订单未分享");
			}
			backUpPage();
			break;
		case R.id.web_btn_close:
			CrashHandler.addTouchAction("BannerWebviewActivity : web_btn_close");
			finish();
			break;
		case R.id.web_btn_top_share:
			CrashHandler.addTouchAction("BannerWebviewActivity : web_btn_top_share");
			ShareManager sManager = ShareManager.getInstance();
			// Shares the page title with a fixed prefix, the page's meta description and the last
			// recorded URL.
			sManager.openShareView(this, "风物－" + mWebView.getTitle(), topShareContent,
					new UMImage(this, R.drawable.ic_launcher), currentUrl);
			break;
		case R.id.banner_btn_refresh:
			CrashHandler.addTouchAction("BannerWebviewActivity : banner_btn_refresh");
			// The dialog shown here closes in onPageFinished or onReceivedError.
			mProgressDialog.show();
			mWebView.reload();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	/**
	 * Returns true when it moved back in page history. Returns false after closing the screen when
	 * there is no history.
	 */
	private boolean backUpPage() {
		boolean result;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			result = true;
		} else {
			if(!TextUtils.isEmpty(orderId)){
				MyToast.showToast(this, "订单未分享");
			}
			finish();
			result = false;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Every back key press goes to page history first. The screen closes only when there
			// is no history left.
			return backUpPage();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not handled in the WebView; the URL is passed to whichever app handles
			// ACTION_VIEW for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	protected String currentActivityName() {
		return BannerWebviewActivity.class.getSimpleName();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void onLogin() {
			openLoginActivityForResult(0);
		}

		@android.webkit.JavascriptInterface
		public void onCouponCheck() {
			// With a user logged in, opens the coupon list and closes this screen. Without one, it
			// opens login with request 0, which opens the coupon list after a successful login.
			instance = UserManager.getInstance(BannerWebviewActivity.this);
			User user = instance.getUser();
			if (user != null) {
				Intent intent = new Intent(context, MyCouponsActivity.class);
				startActivity(intent);
				finish();
			} else {
				openLoginActivityForResult(0);
			}
		}

		@android.webkit.JavascriptInterface
		public void onCouponGet() {
			instance = UserManager.getInstance(BannerWebviewActivity.this);
			User user = instance.getUser();
			if (user != null) {
				// The dialog is shown on the UI thread. It closes when the coupon broadcast
				// arrives.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.show();
					}
				});
				UserManager.getInstance(BannerWebviewActivity.this).loadCouponURL("linqu");
			} else {
				openLoginActivityForResult(0);
			}
		}

		@android.webkit.JavascriptInterface
		public void onCouponUse() {
			Intent intent = new Intent(context, MyCouponsActivity.class);
			startActivity(intent);
			finish();
		}
		
		@android.webkit.JavascriptInterface
		public void sendAppOrderExtraInfo(String extraFee, String jsonParam) {
			try {
				// The fee text must parse as a double, e.g. "12.5" gives 12.5, returned with
				// result code 201. If parsing fails, the exception is swallowed: no result is set
				// and the screen stays open.
				double fee = Double.parseDouble(extraFee); 
				Intent intent = new Intent();   
				intent.putExtra("extraFee", fee);
				intent.putExtra("jsonParam", jsonParam);
				setResult(201, intent);
				finish(); 
			} catch (Exception e) {
			}
			
		}

		@android.webkit.JavascriptInterface
		public void onCouponShare() {
		}

		@android.webkit.JavascriptInterface
		public void onCouponShare2() {
			ShareManager sManager = ShareManager.getInstance();
			sManager.setOnShareSuccessListener(new UMShareListener() {
				@Override
				public void onStart(SHARE_MEDIA share_MEDIA) {
				}
				@Override
				public void onResult(SHARE_MEDIA share_MEDIA) {
					// Reports the orderId from the launch intent, not one from a route.
					OrderManager.getInstance(BannerWebviewActivity.this).uploadShareSuccess(orderId);
				}
				@Override
				public void onError(SHARE_MEDIA share_MEDIA, Throwable throwable) {
				}
				@Override
				public void onCancel(SHARE_MEDIA share_MEDIA) {
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void showWebviewHtmlSource(final String html) {
			// An empty description is ignored, so the share button stays hidden.
			if (!TextUtils.isEmpty(html)) {
				new Handler(BannerWebviewActivity.this.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						btnTopShare.setVisibility(View.VISIBLE);
					}
				});
				// Written on the bridge thread. The top share click reads it on the UI thread.
				topShareContent = html;
			}
		}

		@android.webkit.JavascriptInterface
		public void getUserInfo() {
			String phone = "";
			String uid = "";
			// Latitude, longitude and city are always sent as empty strings. Only the phone and
			// user id are filled.
			String lat = "";
			String lng = "";
			String city = "";

			phone = DB.loadUserPhone(BannerWebviewActivity.this);
			User user = UserManager.getInstance(BannerWebviewActivity.this).getUser();
			if (user != null) {
				uid = user.getUserId();
			}
			final String script = String.format(
					"javascript:userInfo('%s','%s','%s','%s','%s')", phone,
					uid, lat, lng, city);
			// The page is answered on the UI thread, and only a page of the app's server gets the phone and id.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String page = mWebView.getUrl();
					if (page != null && page.startsWith(RalnolinApplication.BASE_URL + "/")) {
						mWebView.loadUrl(script);
					}
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the same keys that onCreate restores, including the camera target path.
		outState.putString("url", url);
		outState.putString("shareTitle", shareTitle);
		outState.putString("shareUrl", shareUrl);
		outState.putString("shareIcon", shareIcon);
		outState.putString("shareContent", shareContent);
		outState.putString("orderId", orderId);
		outState.putBoolean("hideTitle", hideTitle);
		outState.putString("mCurCutImagePath", mCurCutImagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 0 comes from the JavaScript login calls. A successful login goes on to the
		// coupon list and closes this screen.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Intent intent1 = new Intent(this, MyCouponsActivity.class);
			startActivity(intent1);
			finish();
		} else if (requestCode == ImageGetter.REQUEST_IMAGE) {
			// A null intent means the album pick was cancelled, so the pending callback gets an
			// empty answer.
			if (intent == null) { // 取消选择
				sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
					mUploadCallbackAboveL = null;
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			} else { // 相册选择照片
				Uri curPhotoUri = intent.getData();
				if (curPhotoUri != null) {
					// The chosen image is resolved to a file path. It is sent only when the path
					// is non-empty and checkPictureIsDamage returns true; otherwise the callback
					// gets an empty answer.
					String filePath = BitmapUtil.getRealPathFromURI(this, curPhotoUri);
					boolean flag = true;
					if (TextUtils.isEmpty(filePath)) {
						flag = false;
					} else {
						flag = BitmapUtil.checkPictureIsDamage(this, filePath);
					}
					if (flag) {
						deliverImagePath(filePath);
					} else {
						MyToast.showToast(this, "图片已损坏！");
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
						if (mUploadCallbackAboveL != null) {
							mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
							mUploadCallbackAboveL = null;
						} else if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
							mUploadMessage = null;
						}
					}
				}
			}
		} else if (requestCode == ImageGetter.CUT_IMAGE && resultCode == Activity.RESULT_CANCELED) { // 图片裁剪
			// If cropping is cancelled, the album opens again; the pending callback stays set.
			ImageGetter.getImageFromAlbums(this);
		} else if (requestCode == ImageGetter.CUT_IMAGE) {
			if (intent == null) {
				sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
					mUploadCallbackAboveL = null;
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			} else {
				// A finished crop returns its file path in the "imgPath" extra.
				String imgPath = intent.getStringExtra("imgPath");
				deliverImagePath(imgPath);
			}
		} else if (requestCode == ImageGetter.TYPE_IMAGE) { // 拍照
			// The camera writes to the path chosen when the dialog opened. An empty or missing
			// file counts as a cancelled capture. If compression throws, the path is left
			// unchanged and the uncompressed photo is sent.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					File file = new File(mCurCutImagePath);
					if (file.exists() && file.length() > 0) {
						try {
							mCurCutImagePath = ImageGetter.compressImage(mCurCutImagePath, 100);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						deliverImagePath(mCurCutImagePath);
					} else {
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
						if (mUploadCallbackAboveL != null) {
							mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
							mUploadCallbackAboveL = null;
						} else if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
							mUploadMessage = null;
						}
						MyToast.showToast(BannerWebviewActivity.this, "取消拍照");
					}
				}
			}, 10);
		} else if(requestCode == 104) {
			// Answer to the permission request made from the camera button. If permission was
			// granted, the capture starts with the stored path.
			if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
				ImageGetter.takeImage(this, mCurCutImagePath);
			} else {
				MyToast.showToast(this, "请打开手机权限设置选择允许到位使用相机");
			}
		} else if(requestCode == 182 && resultCode == Activity.RESULT_OK){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					User user = UserManager.getInstance(BannerWebviewActivity.this).getUser();
					if (user != null) {
						// After the login started by the me/login route, the user id is passed to
						// the page's setUserId function. The call is posted with a 300 ms delay.
						mWebView.loadUrl(String.format("javascript:setUserId('%s')", user.getUserId()));
					}
				}
			}, 300);
		}
	}

	// 解析图片，并传递给上传页面
	private void deliverImagePath(String imgPath) {
		// Answers the pending callback with the file if it exists, or with an empty result if it
		// does not. Both callbacks are then cleared in either case.
		File targetFile = new File(imgPath);
		if (targetFile.exists()) {
			Uri uri = Uri.fromFile(targetFile);
			// Asks the media scanner to index the chosen file.
			sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(new Uri[] { uri });
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(uri);
			}
		} else {
			sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"));
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
			}
		}
		mUploadCallbackAboveL = null;
		mUploadMessage = null;
	}

	@SuppressWarnings("unused")
	private void downloadFile(String url) {
		if (!TextUtils.isEmpty(url)) {
			// The file name is the text after the last '/', e.g. ".../a/b.apk" gives "b.apk". The
			// file is saved in the download directory, with a toast when the download starts and
			// when it ends.
			final String fileName = url.substring(url.lastIndexOf("/") + 1,
					url.length());
			DownloadTask mTask = new DownloadTask();
			mTask.mUrl = url;
			mTask.mIsSimple = false;
			mTask.mPath = Path.getDownloadFile() + fileName;
			mTask.mTag = "downloadFile";
			mTask.mId = "downloadFile";
			DownloadCenter.getInstance(this).start(mTask,
					new MyDownloadListener1("") {
						@Override
						public void onReturnOk(JSONObject jo, Intent data)
								throws Exception {// 返回结果
						}

						@Override
						public void onDownloadStart(DownloadTask task) {
							Toast.makeText(BannerWebviewActivity.this,
									fileName + "开始下载！", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onDownloadPause(DownloadTask task) {
						}

						@Override
						public void onParseOver(Intent intent) {// 下载结束
							Toast.makeText(BannerWebviewActivity.this,
									fileName + "下载完成！", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onDownloadRefresh(DownloadTask task,
								int limitLen) {
						}
					});
		}

	}

	public void install(String fileName) {
		// Looks for the file in the same download directory that downloadFile uses. It opens it
		// with the package-archive MIME type only if the file exists.
		File apkfile = new File(Path.getDownloadFile(), fileName);
		if (apkfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
}
