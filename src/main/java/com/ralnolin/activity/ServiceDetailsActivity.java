/*
 * Shows one service's detail page. onCreate reads the service id and launch flags from the saved
 * state or the intent, wires the views, tab cursor and a three-page ViewPager, then calls
 * loadServiceInfo. loadServiceInfo fetches the service through ServiceManager and caches the raw
 * JSON in DB. If the request fails it falls back to the in-memory or cached copy, and it finishes
 * the activity when neither exists. showService then fills the header, the promotion and coupon
 * rows, and the price and promotion fragments. Scrolling of the PullPushLayout drives setAlphaA,
 * which switches the title bar between a transparent look and an opaque look. A broadcast receiver
 * keeps the collect button in step with add and delete results that arrive asynchronously.
 */
package com.ralnolin.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnolin.activity.fragment.ShopDetailsFragment.PriceListFragment;
import com.ralnolin.activity.fragment.ShopDetailsFragment.PromotionListFragment;
import com.ralnolin.activity.fragment.ShopDetailsFragment.ShopCommentFragment;
import com.ralnolin.adapter.FragmentServiceListAdapter;
import com.ralnolin.adapter.MyCouponsAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Coupon;
import com.ralnolin.bean.Guarantee;
import com.ralnolin.bean.Img;
import com.ralnolin.bean.Price;
import com.ralnolin.bean.Promotion;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.SubCategories;
import com.ralnolin.bean.User;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.SystemBarTintManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.OpenLocalMapUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MeizuStatusbarColorUtils;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.MyViewPager;
import com.ralnolin.view.PullPushLayout;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务详情页
 */
public class ServiceDetailsActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
    private TextView titleSearch;
    private View cursor;
    private TextView tvTab1;
    private TextView tvTab2;
    private TextView tvTab3;
    /**
     * Pixel width of one tab, measured by getLineWidth. It is the per-tab step for the cursor's
     * translate animation and stays 0 until the tab has been measured.
     */
    private int offset;
    /**
     * Index of the page currently selected. onPageSelected uses it as the starting x of the next
     * cursor animation before overwriting it.
     */
    private int currIndex;
    private ImageView menu;
    private DecimalFormat df;
    private List<View> imageViews;
    private MyViewPager mPager;
    private PopupWindow mPopup;
    private ImageView back;
    private TextView tvTitle;
    private ImageView ivPic;
    private ImageView btnCollection;
    private TextView tvOrderRate;
    private View orderRateLine;
    private TextView tvGoodRepRate;
    private View navLayout;
    private TextView tvNavName;
    private TextView tvNavDistance;
    private View statusbarLayout;
    /**
     * Set only in showService from the ServiceManager cache. It is null until loading succeeds,
     * which is why most click branches check it before use.
     */
    private Service1 service;
    private PullPushLayout mScrollView;
    private View couponLayout;
    private LinearLayout couponTvLayout;
    /**
     * Filled by loadCoupons. The same list object is cleared and refilled rather than replaced, so
     * a MyCouponsAdapter built on it in the dialog sees new items after notifyDataSetChanged.
     */
    private ArrayList<Coupon> coupons;
    private Dialog mCouponDialog;
    private MyCouponsAdapter mCouponsAdapter;
    private MyProgressBarDialog rl_pb;
    private DisplayImageOptions options;
    /**
     * Computed once in onCreate: true when some activity on the device can handle ACTION_DIAL.
     * myCall checks it before dialing.
     */
    private boolean canCall;
    /**
     * Background drawable of the title bar. setAlphaA sets its alpha to either 0 or 255, with no
     * values in between.
     */
    private Drawable bgNavBarDrawable;
    /**
     * Lower bound for the ViewPager height. It stays 0 until onWindowFocusChanged or
     * setViewPagerHeight computes it, and setViewPagerHeight never sets a smaller height.
     */
    private int viewPagerMinHeight;
    private MyBroadcastReceiver mReceiver;
    private ShareManager sManager;
    // 是否是预览模式
    private boolean isPreview;
    /**
     * When true, the consult action finishes this screen instead of opening another chat on top of
     * it.
     */
    private boolean isChat;
    /**
     * Passed through to loadServiceInfo. It is kept in the saved state so a recreated activity
     * loads with the same value.
     */
    private String referer;

    /**
     * True while the title bar shows the transparent style. It starts false, so the first
     * setAlphaA(0) from scrollViewSet does apply the transparent style.
     */
    private boolean titleStatus;
    /**
     * Last alpha passed to setAlphaA. onResume reapplies it, and the shadow callback compares it
     * with 255.
     */
    private int alpht;
    /**
     * Set by setStatusbar. onCreate only shows the custom status bar background when this is true
     * or the API level is 23 or higher.
     */
    private boolean statusbarTxtDark;
    /**
     * Gates tab clicks and ViewPager swiping. It becomes true in showService through
     * setLoadSuccess.
     */
    private boolean isLoadSuccess;
    private TextView tvCommentStar;
    private int alphaMax = 255;
    // Fragments
    private ArrayList<Fragment> fragmentList;
    /**
     * One instance handed to PromotionListFragment in initViewPager and refilled in place by
     * refreshPromotionList. Replacing the object would leave the fragment holding the old list.
     */
    private ArrayList<Price> promotionList;
    // 进店事件
    private ShopPathFrom fromEvent;
    /**
     * Top edge of the visible window frame, read in onWindowFocusChanged and used to size the
     * ViewPager.
     */
    private int statusBarHeight;
    /**
     * Key for the network load, the DB cache, the ServiceManager lookup, the search and comment
     * screens and the saved state.
     */
    private String mServiceId;
    private View cpLayout;
    private View cpLine;
    private View cpLine1;
    /**
     * Read only in the share branch. When it is true, the app-level share is used instead of a
     * share of this service.
     */
    private boolean isOfficial;
    private View topComment;
    private LinearLayout promotionLayout;
    private LinearLayout pFirstLayout;
    private LinearLayout pTotalLayout;
    private TextView pTotalText;
    private TextView pFirstText;

    /**
     * Listens for the results of collect add and delete requests started in myOnClick. The UI
     * flips only when the broadcast's id matches mServiceId and its status is true. The add action
     * defaults a missing status to false, while the delete action defaults it to true.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralnolin.ralnolin.ACTION_ADD_COLLECTION_OVER".equals(action)) {
                boolean status = intent.getBooleanExtra("status", false);
                final String id = intent.getStringExtra("id");
                if (status && id.equals(mServiceId)) {
                    MyToast.showToast(ServiceDetailsActivity.this, "已关注");
                    if (service != null)
                        service.setFavorite(true);
                    // The selected state of the button mirrors service.isFavorite, which the
                    // collect branch reads to choose between add and delete next time.
                    btnCollection.setSelected(true);
                }
            } else if ("com.ralnolin.ralnolin.ACTION_DEL_COLLECTION_OVER".equals(action)) {
                boolean status = intent.getBooleanExtra("status", true);
                final String id = intent.getStringExtra("id");
                if (status && id.equals(mServiceId)) {
                    MyToast.showToast(ServiceDetailsActivity.this, "取消关注");
                    if (service != null)
                        service.setFavorite(false);
                    btnCollection.setSelected(false);
                }
            }
        }

    }

    /**
     * Uses the same keys as the launch intent extras, so onCreate can read either source with
     * identical code.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("service_id", mServiceId);
        outState.putString("referer", referer);
        outState.putBoolean("isPreview", isPreview);
        outState.putBoolean("chatActivity", isChat);
        outState.putSerializable("shopFromPath", fromEvent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Shows the progress dialog and requests the service. On success it caches the JSON under
     * mServiceId, parses it with Gson into Service1, stores it in ServiceManager, and then
     * showService reads it back by id. Each path that shows the service goes through
     * ServiceManager.
     */
    public void loadServiceInfo() {
        rl_pb.show();
        ServiceManager.getInstance(this).loadServiceInfo(mServiceId, referer, false, isPreview, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                // The "data" object is both cached verbatim and parsed, so the DB copy can later
                // be parsed the same way on the failure path.
                JSONObject data = obj.optJSONObject("data");
                //缓存服务详情
                DB.saveServiceDetailsInfo(ServiceDetailsActivity.this, mServiceId, data.toString());
                Service1 mServiceInfo = new Gson().fromJson(data.toString(), Service1.class);
                ServiceManager.getInstance(ServiceDetailsActivity.this).setServiceInfo(mServiceInfo);
                showService();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(ServiceDetailsActivity.this, msg);
                // After a failed request, the in-memory copy from an earlier load is preferred
                // over the DB cache.
                Service1 serviceInfo = ServiceManager.getInstance(ServiceDetailsActivity.this).getServiceInfo(mServiceId);
                if (serviceInfo != null) {
                    showService();
                } else {
                    //读取本地保存的店铺详情
                    try {
                        String homeServices = DB.getServiceDetailsInfo(ServiceDetailsActivity.this, mServiceId);
                        // A missing cache entry or unparsable JSON yields null or an exception,
                        // and both lead to finish(), because there is nothing to show.
                        Service1 mServiceInfo = new Gson().fromJson(homeServices, Service1.class);
                        if (mServiceInfo != null) {
                            ServiceManager.getInstance(ServiceDetailsActivity.this).setServiceInfo(mServiceInfo);
                            showService();
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                    }

                }
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base activity already sees the value while its own
        // onCreate runs.
        isModifyStutusbar = false;
        super.onCreate(savedInstanceState);
        // A non-null savedInstanceState takes precedence over the intent, because the intent
        // extras are already saved there by onSaveInstanceState.
        if (savedInstanceState != null) {
            mServiceId = savedInstanceState.getString("service_id");
            isPreview = savedInstanceState.getBoolean("isPreview", false);
            isChat = savedInstanceState.getBoolean("chatActivity", false);
            fromEvent = (ShopPathFrom) savedInstanceState.getSerializable("shopFromPath");
            referer = savedInstanceState.getString("referer");
        } else {
            Intent intent = getIntent();
            mServiceId = intent.getStringExtra("service_id");
            isPreview = intent.getBooleanExtra("isPreview", false);
            isChat = intent.getBooleanExtra("chatActivity", false);
            fromEvent = (ShopPathFrom) intent.getSerializableExtra("shopFromPath");
            referer = intent.getStringExtra("referer");
        }
        // 4.4设置
        setStatusbar();
        setContentView(R.layout.activity_service_details);
        if (fromEvent != null) {
            // Reports which entry path opened the shop as an analytics event.
            setFromEvent(fromEvent);
        }
        menu = (ImageView) findViewById(R.id.service_details_btn_menu);
        back = (ImageView) findViewById(R.id.service_details_btn_back);
        btnCollection = (ImageView) findViewById(R.id.service_details_btn_collect);
        titleSearch = (TextView) findViewById(R.id.service_details_title_search);

        ivPic = (ImageView) findViewById(R.id.service_details_img_service_pic);
        tvTitle = (TextView) findViewById(R.id.service_details_tv_title);
        tvOrderRate = (TextView) findViewById(R.id.service_details_tv_order_rate);
        orderRateLine = findViewById(R.id.service_details_order_rate_line);
        tvGoodRepRate = (TextView) findViewById(R.id.service_details_tv_good_reputation_rate);
        tvCommentStar = (TextView) findViewById(R.id.service_details_tv_comment_star);
        navLayout = findViewById(R.id.service_details_layout_nav);
        tvNavName = (TextView) findViewById(R.id.service_details_tv_loc_addr);
        tvNavDistance = (TextView) findViewById(R.id.service_details_tv_loc_distance);
        findViewById(R.id.service_details_btn_nav).setOnClickListener(this);

        mScrollView = (PullPushLayout) findViewById(R.id.service_details_scrollview);
        // Scroll range and the 44dp bar threshold for the collapsing header. Both are enlarged by
        // the status bar height below when the layout draws under the status bar.
        mScrollView.setRange(DisplayUtil.dip2px(this, 154));
        mScrollView.setRangePercent(DisplayUtil.dip2px(this, 44));
        LinearLayout tabLayout = (LinearLayout) findViewById(R.id.service_details_category_tab_layout);
        // The tab row stays pinned at the top once the header has scrolled away.
        mScrollView.addStickyView(tabLayout);
        mScrollView.setAllowPullUp(false);
        ivPic.setOnClickListener(this);
        titleSearch.setOnClickListener(this);
        findViewById(R.id.service_details_top_center_layout).setOnClickListener(this);

        // When the header is fully collapsed (isShow true), the bar is forced opaque, and only the
        // visible page's list is allowed to scroll. The casts rely on the fragment order set in
        // initViewPager: price list at 0, promotions at 1, comments at 2.
        mScrollView.setOnShowShadowDrawable(new PullPushLayout.OnShowShadowDrawable() {
            @Override
            public void onShow(boolean isShow) {
                if (isShow && alpht != 255) {
                    setAlphaA(255);
                }
                if (mPager != null) {
                    if (mPager.getCurrentItem() == 0) {
                        ((PriceListFragment) fragmentList.get(0)).setAllowListViewScroll(isShow);
                    } else if (mPager.getCurrentItem() == 1) {
                        ((PromotionListFragment) fragmentList.get(1)).setAllowListViewScroll(isShow);
                    } else if (mPager.getCurrentItem() == 2) {
                        ((ShopCommentFragment) fragmentList.get(2)).setAllowListViewScroll(isShow);
                    }
                }
            }
        });
        if (Build.VERSION.SDK_INT >= 19) {
            // The custom status bar strip is shown only when dark status text was achieved on API
            // 19–22, or on API 23 and above.
            if (statusbarTxtDark || Build.VERSION.SDK_INT >= 23) {
                View rl_top = findViewById(R.id.rl_top);
                //4.4自定义状态栏
                statusbarLayout = findViewById(R.id.service_details_mystatusbar_bg);
                statusbarLayout.setVisibility(View.VISIBLE);
                int statusBarHeight = RalnolinApplication.getStatusHeight();
                // Falls back to measuring when the application has no cached height. If both give
                // 0, the layout keeps its default padding and ranges.
                if (statusBarHeight == 0) {
                    statusBarHeight = Util.getStatusBarHeight(this);
                }
                if (statusBarHeight != 0) {
                    statusbarLayout.getLayoutParams().height = statusBarHeight;
                    // Content starts below the 44dp bar plus the status bar. For example, at
                    // density 2 with a 50px status bar, the top padding is 88 + 50 = 138px and the
                    // range is 308 + 50 = 358px.
                    rl_top.setPadding(0, DisplayUtil.dip2px(this, 44) + statusBarHeight, 0, 0);
                    mScrollView.setRange(DisplayUtil.dip2px(this, 154) + statusBarHeight);
                    mScrollView.setRangePercent(DisplayUtil.dip2px(this, 44) + statusBarHeight);
                }
            }
        }
        cpLine1 = findViewById(R.id.service_details_guarantee_line);
        cpLine = findViewById(R.id.service_details_appointment_line);
        View rl_bar = findViewById(R.id.service_details_layout_statusbar);
        rl_bar.setOnClickListener(this);
        bgNavBarDrawable = rl_bar.getBackground();
        cpLayout = findViewById(R.id.service_details_coupon_promotion_layout);
        couponLayout = findViewById(R.id.service_details_coupon_layout);
        couponTvLayout = (LinearLayout) findViewById(R.id.service_details_coupon_tv_view);
        promotionLayout = (LinearLayout) findViewById(R.id.service_details_promotion_layout);
        pFirstLayout = (LinearLayout) findViewById(R.id.service_details_promotion_first_layout);
        pTotalLayout = (LinearLayout) findViewById(R.id.service_details_promotion_total_layout);
        pTotalText = (TextView) findViewById(R.id.service_details_promotion_total_text);
        pFirstText = (TextView) findViewById(R.id.service_details_promotion_first_text);
        couponLayout.setOnClickListener(this);
        findViewById(R.id.service_details_btn_consult).setOnClickListener(this);

        mPager = (MyViewPager) findViewById(R.id.viewpager);

        rl_pb = new MyProgressBarDialog(this);
        rl_pb.setCancelable(true);
        // Every service image uses the default picture while loading, for an empty URI and on
        // failure. It is cached on disk but not in memory and drawn with 3dp rounded corners.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_pic_default)
                .showImageForEmptyUri(R.drawable.img_pic_default).showImageOnFail(R.drawable.img_pic_default)
                .cacheInMemory(false).cacheOnDisc(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(this, 3))).build();

        back.setOnClickListener(this);
        btnCollection.setOnClickListener(this);
        menu.setOnClickListener(this);

        // Preview mode hides the collect and menu buttons. showService also switches to preview
        // when the viewer owns the service.
        if (isPreview) {
            btnCollection.setVisibility(View.INVISIBLE);
            menu.setVisibility(View.INVISIBLE);
        }

        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnolin.ralnolin.ACTION_DEL_COLLECTION_OVER");
        filter.addAction("com.ralnolin.ralnolin.ACTION_ADD_COLLECTION_OVER");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, filter);

        sManager = ShareManager.getInstance();

        scrollViewSet();
        // The content stays hidden behind the progress dialog until showService makes it visible.
        rl_pb.show();
        mScrollView.setVisibility(View.GONE);
        df = Util.getDecimalFormat();
        // This intent is only resolved, never started. It tests whether an ACTION_DIAL handler
        // exists.
        Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "123456"));
        PackageManager pm = getPackageManager();
        ComponentName cn = intent2.resolveActivity(pm);
        canCall = (cn != null);
        // Must exist before initViewPager, which passes this exact list to PromotionListFragment.
        promotionList = new ArrayList<Price>();
        // Cursor and pager are created before loadServiceInfo, because its callbacks reach
        // fragmentList and the tab views through showService.
        initViewCursor();
        initViewPager();

        loadServiceInfo();


    }

    /**
     * On API 23 and above, the window becomes translucent and draws under a transparent status bar
     * with the light-status-bar flag, so icons are dark, and statusbarTxtDark is set to true. On
     * API 19–22, only ROMs recognised by AndroidRomUtil get the translucent bar. On other devices
     * statusbarTxtDark stays false. onResume calls this again one second later.
     */
    private void setStatusbar() {
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawableResource(R.color.translucent);
            window.setStatusBarColor(getResources().getColor(R.color.translucent)); //设置透明
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            // The first child of the content frame stops fitting system windows, so the layout
            // extends under the translucent status bar. It may be null when this runs before
            // setContentView.
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false);
            }
            if (AndroidRomUtil.isMIUI()) {
                setStatusBarDarkMode(true, ServiceDetailsActivity.this);
            }
            statusbarTxtDark = true;
        } else if (Build.VERSION.SDK_INT >= 19) {
            if (AndroidRomUtil.isMIUI()) {
                setKitkatStatus();
                // On this ROM, the dark-text flag follows whether setStatusBarDarkMode reports
                // success.
                statusbarTxtDark = setStatusBarDarkMode(true, this);
            } else if (AndroidRomUtil.isFlyme()) {
                setKitkatStatus();
                statusbarTxtDark = true;
                MeizuStatusbarColorUtils.setStatusBarDarkIcon(this, true);
            }
        }
    }

    /**
     * Applies a transparent tint and translucent status flags on API 19–22. It then undoes layout
     * space reserved for the status bar. A first child whose height equals the status bar height
     * is removed as a placeholder, and the next child's top margin is reduced by the status bar
     * height if it is at least that large.
     */
    private void setKitkatStatus() {
        setTranslucentStatus(true);
        // 创建状态栏的管理实例
        if (mTintManager != null) {
            mTintManager.setStatusBarTintResource(R.color.translucent);
        } else {
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintResource(R.color.translucent);
        }
        Window window = getWindow();
        ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            ViewCompat.setFitsSystemWindows(mChildView, false);
        }
        int statusBarHeight = Util.getStatusBarHeight(this);

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 移除状态栏高度的占位View
        if (mChildView != null && mChildView.getLayoutParams() != null
                && mChildView.getLayoutParams().height == statusBarHeight) {
            mContentView.removeView(mChildView);
            mChildView = mContentView.getChildAt(0);
        }
        if (mChildView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mChildView.getLayoutParams();
            // The margin is reduced only when it is at least the status bar height, so it cannot
            // go negative. For example, 80px becomes 30px with a 50px bar.
            if (lp != null && lp.topMargin >= statusBarHeight) {
                lp.topMargin -= statusBarHeight;
                mChildView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Logs an analytics event named after the lowercase text of the entry path.
     */
    private void setFromEvent(ShopPathFrom from) {
        if (from == null) {
            new RuntimeException("from can't null");
        }
        MobclickAgent.onEvent(this, from.toString().toLowerCase());
    }

    /**
     * Routes slide progress from the PullPushLayout into setAlphaA, then starts in the
     * transparent-bar style.
     */
    private void scrollViewSet() {
        mScrollView.setOnTouchEventMoveListenre(new PullPushLayout.OnTouchEventMoveListenre() {

            @Override
            public void onSlideUp(int mOriginalHeaderHeight, int mHeaderHeight) {
            }

            @Override
            public void onSlideDwon(int mOriginalHeaderHeight, int mHeaderHeight) {
            }

            @Override
            public void onSlide(int alpha) {
                int alphaReverse = alphaMax - alpha;
                setAlphaA(alpha);
            }
        });
        setAlphaA(0);
    }

    /**
     * Switches the title bar between two styles with a threshold at 10. Alpha 11 or more gives the
     * opaque background and dark icons, and 10 or less gives the transparent background and white
     * icons. titleStatus makes each switch run only when the side changes, so repeated slide
     * callbacks on the same side do nothing.
     */
    private void setAlphaA(int alpha) {
        alpht = alpha;
        if (alpha > 10) {
            if (titleStatus) {

                titleStatus = false;
                if (bgNavBarDrawable != null)
                    bgNavBarDrawable.setAlpha(255);
                if (statusbarLayout != null)
                    statusbarLayout.setAlpha(1.0f);
                back.setImageResource(R.drawable.btn_left_back_2);
                // In preview mode, menu and collect are invisible, so their images are left alone.
                if (!isPreview) {
                    menu.setImageResource(R.drawable.btn_service_menu_1);
                    btnCollection.setImageResource(R.drawable.btn_collection_selector_1);
                }
                titleSearch.setTextColor(ContextCompat.getColor(this, R.color.text_8));
                titleSearch.setBackgroundResource(R.drawable.service_search_edit_bg_1);
                Drawable left = ContextCompat.getDrawable(this, R.drawable.img_home_search_icon_1);
                left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
                titleSearch.setCompoundDrawables(left, null, null, null);
            }
        } else {
            if (!titleStatus) {
                titleStatus = true;
                if (bgNavBarDrawable != null)
                    bgNavBarDrawable.setAlpha(0);
                if (statusbarLayout != null)
                    statusbarLayout.setAlpha(0f);
                back.setImageResource(R.drawable.btn_left_back_white);
                if (!isPreview) {
                    menu.setImageResource(R.drawable.btn_service_menu_2);
                    btnCollection.setImageResource(R.drawable.btn_collection_selector_2);
                }
                // White text at low alpha for use over the header picture.
                titleSearch.setTextColor(Color.parseColor("#19FFFFFF"));
                titleSearch.setBackgroundResource(R.drawable.service_search_edit_bg_2);
                Drawable left = ContextCompat.getDrawable(this, R.drawable.img_home_search_icon_2);
                left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
                titleSearch.setCompoundDrawables(left, null, null, null);
            }
        }
    }

    /**
     * Sends the shop view to analytics and to the server with this service id. It reapplies the
     * last bar alpha, schedules the tab-width measurement, and redoes the status bar setup after
     * one second.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "shop");
        UserManager.getInstance(this).uploadPostEvent("ShopView", "serviceId", mServiceId);
        setAlphaA(alpht);
        getLineWidth();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                setStatusbar();
            }
        }, 1000);
    }

    /**
     * Polls every 100ms until tvTab2 has a measured width. That width becomes offset, and the
     * cursor is made 30dp wide and centred under the first tab. For example, with a 360px tab and
     * 30dp = 90px, the left margin is (360 − 90) / 2 = 135px.
     */
    private void getLineWidth() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int measuredWidth = tvTab2.getMeasuredWidth();
                if (measuredWidth == 0) {
                    getLineWidth();
                } else {
                    offset = measuredWidth;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cursor.getLayoutParams();
                    int dp30 = DisplayUtil.dip2px(ServiceDetailsActivity.this, 30);
                    params.width = dp30;
                    int left = (measuredWidth - dp30) / 2;
                    params.setMargins(left, 0, 0, 0);
                    cursor.setLayoutParams(params);
                }
            }
        }, 100);
    }

    /**
     * 初始化滑动条
     */
    private void initViewCursor() {
        cursor = findViewById(R.id.cursor);
        tvTab1 = (TextView) findViewById(R.id.tv_guid1);
        tvTab2 = (TextView) findViewById(R.id.tv_guid2);
        tvTab3 = (TextView) findViewById(R.id.tv_guid3);
        tvTab1.setOnClickListener(new txListener(0));
        tvTab2.setOnClickListener(new txListener(1));
        tvTab3.setOnClickListener(new txListener(2));
    }

    /**
     * Click handler for one tab. It records the touch and moves the pager to its index, but only
     * after the service has loaded.
     */
    public class txListener implements View.OnClickListener {
        private int index = 0;

        public txListener(int tabIndex) {
            index = tabIndex;
        }

        @Override
        public void onClick(View v) {
            CrashHandler.addTouchAction("ServicePriceDetailsActivity : btn_tab/" + index);
            if (isLoadSuccess) {
                mPager.setCurrentItem(index);
            }
        }
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        mPager.setScanScroll(true);
        fragmentList = new ArrayList<>();

        Fragment fragment1 = new PriceListFragment(new ArrayList<Price>());
        fragmentList.add(fragment1);
        Fragment fragment2 = new PromotionListFragment(promotionList);
        fragmentList.add(fragment2);
        Fragment fragment3 = new ShopCommentFragment(mServiceId);
        fragmentList.add(fragment3);

        mPager.setAdapter(new FragmentServiceListAdapter(getSupportFragmentManager(), fragmentList));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Turns swiping off again until loading succeeds, because isLoadSuccess is still false
        // here.
        refreshViewPagerStatus();
    }

    private void refreshViewPagerStatus() {
        mPager.setScanScroll(isLoadSuccess);
    }

    /**
     * Called by showService with true. It also updates the pager's swipe setting so the two stay
     * consistent.
     */
    public void setLoadSuccess(boolean isLoadSuccess) {
        this.isLoadSuccess = isLoadSuccess;
        refreshViewPagerStatus();
    }

    /**
     * ViewPager切换监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Slides the cursor from the old tab to the new one. The start is computed from currIndex
         * before it is overwritten. For example, with offset 360, going from page 0 to page 2
         * animates x from 0 to 720. setFillAfter keeps the cursor at the end position.
         */
        @Override
        public void onPageSelected(int index) {
            Animation animation = new TranslateAnimation(currIndex * offset, offset * index, 0, 0);
            currIndex = index;
            animation.setFillAfter(true);
            animation.setDuration(200);
            cursor.startAnimation(animation);
            refreshTab(index);
            resetViewHeight(index);
        }
    }

    /**
     * Waits 500ms so the newly selected page can lay out, then resets the pager height to the
     * minimum.
     */
    private void resetViewHeight(final int index) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setViewPagerHeight(viewPagerMinHeight);
            }
        }, 500);
    }

    /**
     * Indexes 0–2 map to the price, promotion and comment tabs. Other values leave the tabs
     * unchanged.
     */
    private void refreshTab(int index) {
        if (index == 0) {
            tabTextViewSelected(tvTab1, R.drawable.img_service_tab_item_1);
        } else if (index == 1) {
            tabTextViewSelected(tvTab2, R.drawable.img_service_tab_promotion_1);
        } else if (index == 2) {
            tabTextViewSelected(tvTab3, R.drawable.img_service_tab_comment_1);
        }
    }

    /**
     * Resets all three tabs to the grey text and unselected icon, then marks only the given tab
     * with the selected colour and icon.
     */
    private void tabTextViewSelected(TextView tv, int id) {
        tvTab1.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
        tvTab2.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
        tvTab3.setTextColor(ContextCompat.getColor(this, R.color.text_hui));
        setTextViewDrawable(tvTab1, R.drawable.img_service_tab_item_0);
        setTextViewDrawable(tvTab2, R.drawable.img_service_tab_promotion_0);
        setTextViewDrawable(tvTab3, R.drawable.img_service_tab_comment_0);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_5));
        setTextViewDrawable(tv, id);
    }

    /**
     * Bounds must be set explicitly because setCompoundDrawables, unlike its intrinsic-bounds
     * variant, draws using the drawable's current bounds.
     */
    private void setTextViewDrawable(TextView btnTag, int id) {
        Drawable red = ContextCompat.getDrawable(this, id);
        red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
        btnTag.setCompoundDrawables(null, red, null, null);
    }

    /**
     * Clamps the requested height to at least viewPagerMinHeight. If the minimum is not known yet,
     * it becomes screen height − 128dp. For example, on a 1920px screen at density 3, the minimum
     * is 1920 − 384 = 1536: a request of 1000 yields 1536, and a request of 2000 yields 2000.
     */
    public void setViewPagerHeight(int height) {
        if (mPager != null) {
            if (viewPagerMinHeight == 0) {
                viewPagerMinHeight = Util.getScreenHeight(this) - DisplayUtil.dip2px(this, 128);
            }
            int i = viewPagerMinHeight;
            if (height >= viewPagerMinHeight) {
                i = height;
            }
            ViewGroup.LayoutParams params = mPager.getLayoutParams();
            params.height = i;
            mPager.setLayoutParams(params);
        }
    }

    /**
     * Single click dispatcher for the page, the menu popup and the coupon dialog, since all of
     * them register this activity as listener. Each branch records the touch through
     * CrashHandler.addTouchAction first.
     */
    @Override
    protected void myOnClick(View view) {
        switch (view.getId()) {
            // 服务详情
            case R.id.service_details_img_service_pic:
            case R.id.service_details_top_center_layout:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_img_service_pic");
                if (service != null) {
                    Intent intent = new Intent(ServiceDetailsActivity.this, ShopAboutActivity.class);
                    intent.putExtra("service", service);
                    startActivity(intent);
                }
                break;
            // 详情页底部--咨询按钮
            case R.id.service_details_btn_consult:
            case R.id.btn_service_chat:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_chat");
                toChatPage();
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            // 导航
            case R.id.service_details_btn_nav:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_btn_nav");
                if (service == null) {
                }
                break;
            // 详情页-保障-保障按钮
            case R.id.service_details_guarantee_btn_1:
            case R.id.service_details_guarantee_btn_2:
            case R.id.service_details_guarantee_btn_3:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_guarantee_btn_1");
                // The URL comes from the service's guarantee data. Nothing opens when the
                // guarantee or its URL is missing.
                String url = service.getGuarantee() == null ? null : service.getGuarantee().getUrl();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(ServiceDetailsActivity.this, BannerWebviewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                break;
            // 服务详情--优惠券
            case R.id.service_details_coupon_layout:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_coupon_layout");
                showGetCouponDialog();
                break;
            // 返回
            case R.id.service_details_btn_back:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_btn_back");
                // The bar is set opaque during finishing so it does not show the transparent style
                // in the exit transition.
                finish();
                setAlphaA(255);
                break;
            // 搜索
            case R.id.service_details_title_search:
            case R.id.btn_service_search:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_search");
                if (!TextUtils.isEmpty(mServiceId)) {
                    Intent intent = new Intent(this, SearchInShopActivity.class);
                    intent.putExtra("service_id", mServiceId);
                    startActivity(intent);
                }
                break;
            // 收藏
            case R.id.service_details_btn_collect:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_collection");
                // Requires a non-preview, loaded service and a logged-in user. It only sends the
                // add or delete request. The button and favorite flag change later, when
                // MyBroadcastReceiver gets the result broadcast.
                if (!isPreview && service != null && checkIsLogin()) {
                    if (CommonUtils.isNetWorkConnected(this)) {
                        String serviceId = service.getId();
                        if (service.isFavorite()) {
                            ServiceManager.getInstance(this).loadDelCollectionServices(serviceId);
                        } else {
                            ServiceManager.getInstance(this).loadAddCollectionServices(serviceId);
                        }
                    } else {
                        MyToast.showToast(this, "请检查网络连接！");
                    }
                }
                break;
            // 菜单
            case R.id.service_details_btn_menu:
                CrashHandler.addTouchAction("ServiceDetailsActivity : service_details_btn_menu");
                showMenuPopupWindow(view);
                break;
            case R.id.dialog_get_coupon_btn_close:
                if (mCouponDialog != null)
                    mCouponDialog.dismiss();
                break;
            // 主页
            case R.id.btn_service_main:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_main");
                openSplash();
                setAlphaA(255);

                // Tells other screens listening for this action to switch to the page with id 0.
                Intent intentb = new Intent("com.ralnolin.ralnolin.broadcast.change_activity");
                intentb.putExtra("changeActivityId", 0);
                sendBroadcast(intentb);
                break;
            // 分享
            case R.id.btn_service_share:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_share");
                // When service is null and not official, the method returns before the analytics
                // event and the popup dismissal.
                if (isOfficial) {
                    sManager.shareOfficialApp(this, R.drawable.ic_launcher);
                } else if (service != null) {
                    String sTitle = String.format("%s - 到位直约上门服务", service.getTitle());
                    String targetUrl = "http://www.share-site.example/h5/detailspage.html?share=1&id=" + service.getId();
                    ArrayList<Img> imgs = service.getImgs();
                    UMImage image = null;
                    if (imgs != null && imgs.size() > 0) {
                        // The first service image is used as the share picture, with the app's
                        // share icon as the fallback.
                        image = new UMImage(this, imgs.get(0).getUrl());
                    } else {
                        image = new UMImage(this, R.drawable.share_icon);
                    }
                    sManager.openShareView(this, sTitle, service.getDescription(), image, targetUrl);
                } else {
                    return;
                }
                MobclickAgent.onEvent(this, "share_shop");
                mPopup.dismiss();
                break;
            // 收藏
            case R.id.btn_service_collection:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_collection");
                if (checkIsLogin()) {
                    Intent intent = new Intent(this, MyCollectionActivity.class);
                    startActivity(intent);
                }
                if (mPopup != null)
                    mPopup.dismiss();
                break;
            // 点评
            case R.id.btn_service_comment:
                CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_comment");
                // Asks the server whether commenting is allowed. On success it opens
                // CommentOrderActivity for a result, with the id, title and first image URL if
                // present. On failure it shows the server message.
                if (checkIsLogin())
                    UserManager.getInstance(this).commentOk(mServiceId, new MyDownloadListener() {

                        @Override
                        public void onSuccess(JSONObject obj) {
                            Intent intent = new Intent(ServiceDetailsActivity.this, CommentOrderActivity.class);
                            intent.putExtra("service_id", mServiceId);
                            intent.putExtra("serviceTitle", service.getTitle());
                            if (service.getImgs() != null && service.getImgs().size() > 0 && service.getImgs().get(0)!=null){
                                intent.putExtra("serviceImgUrl", service.getImgs().get(0).getUrl());
                            }
                            startActivityForResult(intent, COMMENT_ACTIVITY_BACK);
                        }

                        @Override
                        public void onFail(String msg) {
                            MyToast.showToast(ServiceDetailsActivity.this, msg);
                        }
                    });
                mPopup.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Requests the user's city with 0,0 coordinates. The returned lat and lot, defaulting to 0,
     * become the start point of the map route.
     */
    private void loadCityForIp() {
        UserManager.getInstance(this).loadUserCity(0, 0, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                double latNew = data.optDouble("lat", 0);
                double lotNew = data.optDouble("lot", 0);
                openLocalMap(latNew, lotNew, "我的位置");
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(ServiceDetailsActivity.this, msg);
            }
        });
    }

    /**
     * Request codes for startActivityForResult. Codes 100 and 101 are used as literals in
     * onItemClick and onActivityResult.
     */
    private static final int COMMENT_ACTIVITY_BACK = 103;
    private static final int LOGIN_ACTIVITY_BACK = 102;

    /**
     * Builds a route from the given start to the service's extra coordinates, titled with the
     * service name and the app's current city. It first tries the installed map app URI that
     * OpenLocalMapUtil reports. If that app is absent or the URI fails to parse or start, it opens
     * the web map URI with ACTION_VIEW.
     */
    private void openLocalMap(double sLat, double sLon, String sName) {
        if (service != null) {
            String dCity = RalnolinApplication.getCity().getName();
            double extraLat = service.getExtraLat();
            double extraLng = service.getExtraLng();
            String dName = service.getTitle();
            // start baidu map
            boolean isOpened = false;
            if (OpenLocalMapUtil.isBaiduMapInstalled(this)) {
                try {
                    String uri = OpenLocalMapUtil.getBaiduMapUri(String.valueOf(sLat), String.valueOf(sLon), sName, String.valueOf(extraLat), String.valueOf(extraLng), dName, dCity, getResources().getString(R.string.app_name));
                    Intent intent = Intent.parseUri(uri, 0);
                    this.startActivity(intent);
                    isOpened = true;
                } catch (Exception e) {
                    isOpened = false;
                    e.printStackTrace();
                }
            }
            if (!isOpened) {
                Uri mapUri = Uri.parse(OpenLocalMapUtil.getWebBaiduMapUri(String.valueOf(sLat), String.valueOf(sLon), sName, String.valueOf(extraLat), String.valueOf(extraLng), dName, dCity, getResources().getString(R.string.app_name)));
                Intent loction = new Intent(Intent.ACTION_VIEW, mapUri);
                startActivity(loction);
            }
        }
    }

    /**
     * Dials only when the service has a phone number and a dialer exists. A logged-in user's call
     * is reported first. The dial screen opens with the number filled in and is not dialed
     * automatically.
     */
    private void myCall() {
        String phoneNum = service.getPhone();
        if (!TextUtils.isEmpty(phoneNum)) {
            if (canCall) {
                User user = UserManager.getInstance(this).getUser();
                if (user != null) {
                    UserManager.getInstance(this).uploadUserCallAction(user.getUserId(), service.getId(), phoneNum);
                }
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                MyToast.showToast(this, "无法调用拨号界面");
            }
        }
    }

    /**
     * Needs a loaded service with an owner and a logged-in user, and refuses to chat when the
     * owner is the user. When this page was opened from a chat, finishing returns there instead of
     * stacking a second chat screen.
     */
    private void toChatPage() {
        if (service != null && service.getOwner() != null) {
            if (checkIsLogin()) {
                String userId = service.getOwner().getUserId();
                String userId2 = UserManager.getInstance(this).getUser().getUserId();
                if (TextUtils.equals(userId, userId2)) {
                    MyToast.showToast(this, "不能和自己聊天！");
                } else {
                    if (isChat) {
                        finish();
                    } else {
                        // 进入聊天页面
                        Intent intent = new Intent();
                        intent.setClass(this, ChatActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("easeMobId", service.getOwner().getEaseMobId());
                        intent.putExtra("title", service.getTitle());
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Reveals the loaded page and reads the service back from ServiceManager by id. If the current
     * user owns it, the page switches to preview mode, which also disables the collect action. It
     * then starts the coupon load, fills the promotion row, header, rating and address, and feeds
     * the price and promotion fragments.
     */
    private void showService() {
        rl_pb.cancel();
        setLoadSuccess(true);
        mScrollView.setVisibility(View.VISIBLE);
        service = ServiceManager.getInstance(this).getServiceInfo(mServiceId);
        if (service != null) {
            User user = UserManager.getInstance(this).getUser();
            if (user != null && user.getUserId().equals(service.getOwner().getUserId())) {
                menu.setVisibility(View.INVISIBLE);
                isPreview = true;
            }

            btnCollection.setSelected(service.isFavorite());
            loadCoupons(false);
            setPromotionData(service.getPromotion());

            String uri = null;
            ArrayList<Img> imgs = service.getImgs();
            if (imgs != null && imgs.size() > 0) {
                uri = imgs.get(0).getUrl();
            }
            ImageLoader.getInstance().displayImage(uri, ivPic, options);
            tvTitle.setText(service.getTitle());

            String serviceScore = service.getServiceScore();
            double sScore = 0.0;
            try {
                // A score that is not numeric falls back to 0.0, displayed as "0.0分".
                sScore = Double.parseDouble(serviceScore);
            } catch (Exception e) {
            }
            String cs = String.format("%s分", new DecimalFormat("#0.0").format(sScore));
            SpannableString span1 = new SpannableString(cs);
            // The last two characters get an 11sp size: in "4.5分", those are "5分".
            span1.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 11)), cs.length() - 2,
                    cs.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCommentStar.setText(span1, TextView.BufferType.SPANNABLE);


            int count = service.getOrderTakingCount();
            // 已接多少单
            if (count > 0) {
                String otCount = String.format("已接%d单", count);
                orderRateLine.setVisibility(View.VISIBLE);
                tvOrderRate.setVisibility(View.VISIBLE);
                tvOrderRate.setText(otCount);
            } else {
                orderRateLine.setVisibility(View.GONE);
                tvOrderRate.setVisibility(View.GONE);
            }
            String pcr = service.getPositiveCommentRate();
            // The placeholders "--", "null" and an empty value all mean there is no positive rate
            // to show.
            if ("--".equals(pcr) || TextUtils.isEmpty(pcr) || "null".equals(pcr))
                pcr = "";
            if (TextUtils.isEmpty(pcr)) {
                tvGoodRepRate.setText("");
            } else {
                tvGoodRepRate.setText(String.format("好评 %s", pcr));
            }
            // When neither an order count nor a rate is displayed, the rate field shows the
            // new-shop label instead.
            if (TextUtils.isEmpty(tvOrderRate.getText()) && TextUtils.isEmpty(tvGoodRepRate.getText())){
                tvGoodRepRate.setText("新店");
            }
            String extraAddress = service.getExtraAddress();
            if (TextUtils.isEmpty(extraAddress)) {
                navLayout.setVisibility(View.GONE);
            } else {
                navLayout.setVisibility(View.VISIBLE);
                tvNavName.setText(extraAddress);
                tvNavDistance.setText(String.format("距离%s公里", service.getDistanceNew()));
            }
            // The price fragment gets categories and prices together with the appointment
            // settings. The promotion fragment is filled from the same price list next.
            refreshPriceCategorys(service.getSubCategories());
            ((PriceListFragment) fragmentList.get(0)).setPrices(service.getPrices(), mServiceId, service.getSupportAppointment(), service.getAppointmentMinBill());
            refreshPromotionList(service.getPrices());
        }
    }

    /**
     * Rebuilds promotionList in place from prices that are discounted or carry a first-order
     * promotion. For example, original 100 and price 80 gives 20 > 0, so the price is included.
     * Equal prices are included only when the first entry of their first-promotion list is
     * non-null. After the fragment is updated, the pager height is reset after 500ms.
     */
    private void refreshPromotionList(ArrayList<Price> prices) {
        promotionList.clear();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);
            if (ArithTool.sub(price.getOriginalPrice(), price.getPrice()) > 0) {
                promotionList.add(price);
            } else {
                List<Promotion.TotalReduceEntity> firstPromotions = price.getFirstPromotions();
                if (firstPromotions != null && firstPromotions.size() > 0) {
                    Promotion.TotalReduceEntity totalReduceEntity = firstPromotions.get(0);
                    if (totalReduceEntity != null) {
                        promotionList.add(price);
                    }
                }
            }
        }
        ((PromotionListFragment) fragmentList.get(1)).setPrices(promotionList, service.getSupportAppointment(), service.getAppointmentMinBill());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setViewPagerHeight(viewPagerMinHeight);
            }
        }, 500);
    }

    private void refreshPriceCategorys(ArrayList<SubCategories> sc) {
        ((PriceListFragment) fragmentList.get(0)).setPriceCategorys(sc);
    }

    /**
     * Queries the coupons offered for this city, user and service. When isRefreshAdapter is false
     * (the first load), the result builds the coupon chips. When it is true (after a claim or
     * login), it only refreshes the open dialog's adapter.
     */
    private void loadCoupons(final boolean isRefreshAdapter) {
        User user = UserManager.getInstance(this).getUser();
        StringBuilder sb = new StringBuilder();
        sb.append(RalnolinApplication.BASE_URL);
        sb.append("/ralnolin/rest/promotion/manual_coupons");
        // The city name is URL-encoded. If building the query throws, the exception is ignored and
        // the request still goes out with whatever part of the URL was appended.
        try {
            sb.append("?manualCity=").append(URLEncoder.encode(RalnolinApplication.getCity().getName(), "UTF-8"));
            if (user != null) {
                sb.append("&userId=").append(user.getUserId());
            }
            if (service != null) {
                sb.append("&serviceId=").append(service.getId());
            }
        } catch (Exception e) {
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = sb.toString();
        task.mIsSimple = true;
        task.mTag = "getCoupons";
        task.mId = task.mTag;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray arr = obj.optJSONArray("data");
                // A response without a data array leaves coupons as it was, possibly null, and the
                // chip row is then hidden.
                if (arr != null) {
                    if (coupons != null) {
                        coupons.clear();
                    } else {
                        coupons = new ArrayList<Coupon>();
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < arr.length(); i++) {
                        Coupon fromJson = gson.fromJson(arr.optJSONObject(i).toString(), Coupon.class);
                        coupons.add(fromJson);
                    }
                }
                if (isRefreshAdapter) {
                    if (mCouponsAdapter != null)
                        mCouponsAdapter.notifyDataSetChanged();
                } else {
                    setCouponData(coupons);
                }
            }

            @Override
            public void onFail(String msg) {
                // A failed first load hides the coupon row, while a failed refresh only shows the
                // message.
                if (isRefreshAdapter) {
                    MyToast.showToast(ServiceDetailsActivity.this, msg);
                } else {
                    setCouponData(null);
                }
            }
        });
    }

    /**
     * Shows the coupon row and fills it with "满X减Y" chips. Chips are added in order until the
     * running width (text width + 20dp each) exceeds the screen width minus 80dp. For example, at
     * 1080px and density 3 the limit is 840. Chips of 200px text cost 260 each, so three fit (780)
     * and the fourth (1040) stops the loop.
     */
    protected void setCouponData(ArrayList<Coupon> couponList) {
        if (couponList == null || couponList.size() <= 0) {
            couponLayout.setVisibility(View.GONE);
        } else {
            // 分割线
            if (service.getSupportAppointment() == 1) {
                cpLine.setVisibility(View.VISIBLE);
            } else {
                if (service.getGuarantee() != null) {
                    List<Guarantee.ItemsEntity> items = service.getGuarantee().getItems();
                    if (items != null && items.size() > 0) {
                        cpLine1.setVisibility(View.VISIBLE);
                    }
                }
            }
            cpLayout.setVisibility(View.VISIBLE);
            couponLayout.setVisibility(View.VISIBLE);
            couponTvLayout.removeAllViews();
            int dip20 = DisplayUtil.dip2px(this, 20);
            int maxWidth = Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 80);
            int textWidth = 0;
            for (Coupon coupon : couponList) {
                View view = View.inflate(this, R.layout.textview_bg_service_coupon, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_service_coupon);
                String str = String.format("满%s减%s", df.format(coupon.getMinBill()), df.format(coupon.getBill()));
                tv.setText(str);
                textWidth += getStringWidth(str, tv) + dip20;
                // The chip that overflows is inflated but never added, and no later chip is tried.
                if (textWidth > maxWidth)
                    return;
                couponTvLayout.addView(view);
            }
        }
    }

    /**
     * Builds the new-user and total-reduction lines. Each entry becomes one phrase followed by ",
     * ", and the final two characters are cut off. Two entries give "满100减10元, 满200减30元". The
     * whole promotion row and its divider stay hidden when promotion is null or both lists are
     * empty.
     */
    private void setPromotionData(Promotion promotion) {
        boolean flag = false;
        if (promotion != null) {
            promotionLayout.setVisibility(View.VISIBLE);
            List<Promotion.TotalReduceEntity> first_reduction = promotion.getFirst_reduction();
            if (first_reduction != null && first_reduction.size() > 0) {
                pFirstLayout.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                for (Promotion.TotalReduceEntity tre : first_reduction) {
                    // The threshold form is used only when the total exceeds both the reduction
                    // and the service price. Otherwise any order qualifies, and only the reduction
                    // is shown.
                    if (ArithTool.sub(tre.getTotal(), tre.getReduce()) > 0 && ArithTool.sub(tre.getTotal(), service.getPrice()) > 0) {
                        sb.append(String.format("新用户满%s减%s元", df.format(tre.getTotal()), df.format(tre.getReduce()))).append(", ");
                    } else {
                        sb.append(String.format("新用户下单立减%s元", df.format(tre.getReduce()))).append(", ");
                    }
                }
                String str = sb.toString();
                str = str.substring(0, str.length() - 2);
                pFirstText.setText(str);
                flag = true;
            } else {
                pFirstLayout.setVisibility(View.GONE);
            }
            List<Promotion.TotalReduceEntity> total_reduce = promotion.getTotal_reduce();
            if (total_reduce != null && total_reduce.size() > 0) {
                pTotalLayout.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                for (Promotion.TotalReduceEntity tre : total_reduce) {
                    sb.append(String.format("满%s减%s元", df.format(tre.getTotal()), df.format(tre.getReduce()))).append(", ");
                }
                String str = sb.toString();
                str = str.substring(0, str.length() - 2);
                pTotalText.setText(str);
                flag = true;
            } else {
                pTotalLayout.setVisibility(View.GONE);
            }
        }
        if (!flag) {
            promotionLayout.setVisibility(View.GONE);
        } else {
            // 分割线
            if (service.getSupportAppointment() == 1) {
                cpLine.setVisibility(View.VISIBLE);
            } else {
                if (service.getGuarantee() != null) {
                    List<Guarantee.ItemsEntity> items = service.getGuarantee().getItems();
                    if (items != null && items.size() > 0) {
                        cpLine1.setVisibility(View.VISIBLE);
                    }
                }
            }
            cpLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取优惠券弹窗
     */
    private void showGetCouponDialog() {
        mCouponDialog = new Dialog(this, R.style.dialog_no_title);
        mCouponDialog.setContentView(R.layout.dialog_get_coupons);
        mCouponDialog.findViewById(R.id.dialog_get_coupon_btn_close).setOnClickListener(this);

        MyFlexibleListView couposListview = (MyFlexibleListView) mCouponDialog.findViewById(R.id.dialog_get_coupons_listview);
        mCouponsAdapter = new MyCouponsAdapter(this, coupons);
        couposListview.setAdapter(mCouponsAdapter);
        couposListview.setOnItemClickListener(this);

        ViewGroup.LayoutParams params = couposListview.getLayoutParams();
        params.height = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 20)) / 4 * 3 + DisplayUtil.dip2px(this, 30);
        couposListview.setLayoutParams(params);

        Window window = mCouponDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        window.setWindowAnimations(R.style.shareDialogWindowAnim);

        mCouponDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (coupons != null) {
            if (coupons.size() > id) {
                Coupon coupon = coupons.get((int) id);
                if (coupon.isLinqu() || coupon.getLinquRatio() == 1) {
                    mCouponDialog.dismiss();
                } else {
                    User user = UserManager.getInstance(this).getUser();
                    if (user == null) {
                        startActivityForResult(new Intent(this, ThirdpartyLoginActivity.class), 101);
                    } else {
                        manualCoupons(coupon.getId());
                    }
                }
            }
        }
    }

    /**
     * Claims one coupon with a POST carrying the user id. The task id includes the coupon id, so
     * claims for different coupons are separate tasks. A success reloads coupons with an adapter
     * refresh, so the open dialog shows the new state.
     */
    private void manualCoupons(String id) {
        User user = UserManager.getInstance(this).getUser();

        RequestParams params = new RequestParams();
        params.setPost(true);
        // If there is no user, the body parameter is skipped and the POST is still sent.
        try {
            params.addBodyParameter("userId", user.getUserId());
        } catch (Exception e) {
        }

        rl_pb.show();
        String url = new StringBuilder().append(RalnolinApplication.BASE_URL)
                .append("/ralnolin/rest/promotion/manual_coupons/").append(id).toString();
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "manualCoupons";
        task.mId = task.mTag + id;
        task.cookieStatus = 2;
        DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(ServiceDetailsActivity.this, "领取成功");
                if (rl_pb != null) {
                    rl_pb.cancel();
                }
                loadCoupons(true);
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(ServiceDetailsActivity.this, msg);
                if (rl_pb != null) {
                    rl_pb.cancel();
                }
            }
        });
    }

    /**
     * 获取String占用的像素长度
     *
     * @param text
     * @param tv
     * @return
     */
    private int getStringWidth(String text, TextView tv) {
        Rect bounds = new Rect();
        TextPaint paint = tv.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * 显示自定义菜单
     *
     * @param parentView
     */
    private void showMenuPopupWindow(View parentView) {
        // Shows the overflow menu only after the service has loaded. The comment entry appears
        // only when the config enables comments. The popup sits 15px from the right edge, just
        // below the anchor's bottom in window coordinates. It scales in from 20% around its
        // top-right corner over 250ms.
        if (service != null) {
            View v = View.inflate(this, R.layout.layout_service_details_menu_view, null);
            v.findViewById(R.id.btn_service_share).setOnClickListener(this);
            v.findViewById(R.id.btn_service_chat).setOnClickListener(this);
            v.findViewById(R.id.btn_service_main).setOnClickListener(this);
            v.findViewById(R.id.btn_service_search).setOnClickListener(this);
            v.findViewById(R.id.btn_service_collection).setOnClickListener(this);
            Config config = UserManager.getInstance(this).getConfig();
            if (config != null && config.isOpen_comment()) {
                topComment = v.findViewById(R.id.btn_service_comment);
                View line = v.findViewById(R.id.btn_service_comment_line);
                topComment.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                topComment.setOnClickListener(this);
            }

            mPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable lets the focusable popup close on outside touches.
            mPopup.setBackgroundDrawable(new ColorDrawable(0));
            mPopup.setOutsideTouchable(true);
            mPopup.setFocusable(true);

            int[] location = new int[2];
            //获取当前View的坐标
            parentView.getLocationInWindow(location);

            int y = location[1] + parentView.getHeight();

            mPopup.showAtLocation(parentView, Gravity.RIGHT | Gravity.TOP, 15, y);
            ScaleAnimation sa = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF,
                    1.0f, Animation.RELATIVE_TO_SELF, 0);
            sa.setDuration(250);
            v.startAnimation(sa);

        }
    }

    /**
     * Results are always forwarded to the share SDK first so its callbacks complete. Afterwards,
     * request 100 with result 200 closes this page, a successful login from the coupon dialog
     * (101) refreshes the dialog's coupons, and code 102 redraws the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 200) {
            finish();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            loadCoupons(true);
        } else if (requestCode == COMMENT_ACTIVITY_BACK && resultCode == RESULT_OK) {

        } else if (requestCode == LOGIN_ACTIVITY_BACK && resultCode == RESULT_OK) {
            showService();
        }
    }

    /**
     * Computes viewPagerMinHeight once, as screen height − 104dp − status bar top. When the frame
     * top is 0, the fallback is screen height − 128dp. On a 1920px screen at density 3 with a 72px
     * bar, this gives 1920 − 312 − 72 = 1536.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (viewPagerMinHeight == 0) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            if (statusBarHeight != 0) {
                viewPagerMinHeight = Util.getScreenHeight(this)
                        - DisplayUtil.dip2px(this, 104) - statusBarHeight;
            } else {
                viewPagerMinHeight = Util.getScreenHeight(this) - DisplayUtil.dip2px(this, 128);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the back button, including the switch to the opaque bar, and is
        // consumed so the default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            setAlphaA(255);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        if (imageViews != null) {
            for (View v : imageViews) {
                // Pending image loads for these views are cancelled before the list is dropped, so
                // they do not finish into views of a destroyed activity.
                ImageLoader.getInstance().cancelDisplayTask((ImageView) v);
            }
            imageViews.clear();
            imageViews = null;
        }
        super.onDestroy();
    }

    /**
     * Resizes the pager only while the comments page (index 2) is showing, so loads for a hidden
     * page do not change the layout.
     */
    public void loadCommentOver(boolean hasMore) {
        if (mPager.getCurrentItem() == 2) {
            setViewPagerHeight(viewPagerMinHeight);
        }
    }

    public PullPushLayout getScrollView() {
        return mScrollView;
    }

    public int getViewPagerMinHeight() {
        return viewPagerMinHeight;
    }

    /**
     * Shows the service's comment count minus one in the third tab. A count of 12 is displayed as
     * "评价(11)".
     */
    public void refreshCommentCount() {
        int commentCount = service.getCommentCount();
        commentCount = commentCount - 1;
        String format = String.format("评价(%d)", commentCount);
        tvTab3.setText(format);
    }

    /**
     * This activity reports no name of its own to the base class.
     */
    @Override
    protected String currentActivityName() {
        return null;
    }

}
