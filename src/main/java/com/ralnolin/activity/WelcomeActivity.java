/*
 * Runs the splash screen: it checks the package digest, fades the layout in, asks UserManager for
 * the general config when online, and cycles start-screen images from that config on a 1500 ms
 * timer. The config-over broadcast drives the main handler, which tries a local login and then
 * calls loadMainUI, which keeps the splash up for a minimum time. openMainUI is guarded by
 * isKeepToAdvertisement so the guide or main screen opens once. Tapping an image with a target
 * opens a web page or service detail first, and the return from it resumes the hand-off.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.ShopPathFrom;
import com.ralnolin.bean.User;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.AdaptiveImageView;
import com.ralnolin.view.MyConfirmDialog;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.mobi.controler.tools.download.DownloadCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 欢迎界面（产生数据）
 */
public class WelcomeActivity extends Activity implements View.OnClickListener{

    /**
     * Holds the "config" preferences; only the "firstRun" entry is read, once, in onCreate.
     */
    private SharedPreferences sp;
    /**
     * Empty when "firstRun" has never been stored, which sends openMainUI to GuideActivity1
     * instead of MainActivity.
     */
    private String isFirstRun;
    private DisplayImageOptions options;

    private AdaptiveImageView imgScreen;
    private Timer mTimer;
    /**
     * Start-screen entries from the config; null means no images, and it also shortens the minimum
     * splash time in loadMainUI.
     */
    private List<Config.Start_screensEntity> screens;
    /**
     * Next entry to show; it keeps growing and is wrapped to 0 on the tick after the last entry.
     */
    private int screenIndex;
    /**
     * Once-only flag for openMainUI, also set while an advertised page is open so the delayed
     * hand-off does nothing until that page returns.
     */
    private boolean isKeepToAdvertisement;

    private static final int  GET_GENERAL_CONFIG_OVER = 1;  // 获取通用配置信息结束
    private static final int LOGIN_OVER = 2; //登录完成
    private String screenType;
    /**
     * Set in onCreate and measured in loadMainUI to work out how long the splash has already been
     * visible.
     */
    private long startTime; // 启动时间

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制为 竖屏
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去掉信息栏

        setContentView(R.layout.activity_welcome);

        // 验证包一致性
        if (!checkIsRalnolin(Util.packageMd5(this))) {
            // A mismatch returns before the receiver, image and data setup, so nothing else in
            // onCreate runs; dismissing the dialog finishes the activity and ends the process.
            final MyConfirmDialog mDialog = new MyConfirmDialog(this);
            mDialog.setMessage(R.string.app_alert);
            mDialog.setPositiveButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashHandler.addTouchAction("WelcomeActivity : app_alert");

                    mDialog.dismiss();
                }
            });

            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    WelcomeActivity.this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            });

            return ;
        }

        // 初始化imageloader
        options = new DisplayImageOptions.Builder() // 设置图片显示属性
                .cacheInMemory(true)
                .cacheOnDisc(true) // 继续缓存硬盘中
                .build();

        imgScreen = (AdaptiveImageView) findViewById(R.id.welcome_splash_advertisement_iv);

        // A missing "firstRun" key yields "", which openMainUI treats as a first run.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        isFirstRun = sp.getString("firstRun", "");

        // 设置动画形式
        View splash_root = findViewById(R.id.welcome_splash_root);
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
        aa.setDuration(300);
        splash_root.startAnimation(aa);

        // Registered before loadData so the config-over broadcast can reach the handler.
        initBroadcast();

        startTime = System.currentTimeMillis(); // 获取开始时间

        imgScreen.setOnClickListener(this);
        // Taps on the image are ignored until setScreenImage finds a non-null config.
        imgScreen.setEnabled(false);
        setScreenImage();

        View btn_skip = findViewById(R.id.welcome_skip);
        btn_skip.setOnClickListener(this);
        
        // 加载数据
        loadData();
    };
    
    /**
     * 验证包的MD5
     * 
     * @param packageMd5
     * @return
     */
    private boolean checkIsRalnolin(String packageMd5) {
        // Compares against a fixed digest; TextUtils.equals also gives false for a null digest.
        return TextUtils.equals(packageMd5, "8fddcae6b854fa93bc8993003f9f4f3a");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 友盟
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private boolean isTimeOut = false;
    /**
     * Created on the main thread, so both steps and the UI hand-off run there. If loginFromLocal
     * returns false no callback is expected and the UI opens at once; otherwise success or failure
     * both post LOGIN_OVER, so a failed login still reaches the main screen.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_GENERAL_CONFIG_OVER :
                if (!UserManager.getInstance(WelcomeActivity.this).loginFromLocal(new UserManager.LoginListener() {

                    @Override
                    public void onSuccess(User user) {
                        mHandler.sendEmptyMessage(LOGIN_OVER); // 登录完成
                    }

                    @Override
                    public void onFail(String msg) {
                        mHandler.sendEmptyMessage(LOGIN_OVER); // 登录完成
                    }
                })) {
                    loadMainUI();
                }
                break;
            case LOGIN_OVER : // 登录完成
                loadMainUI();
                break;
            }
        }
    };

    /**
     * Only the first call does anything, because the flag is set before work starts. Without a
     * network connection the config is skipped and loadMainUI runs straight away.
     */
    public synchronized void loadData() {
        if (!isTimeOut) {
            isTimeOut = true;

            if (CommonUtils.isNetWorkConnected(this)) { // 判断网络是否连接
                UserManager.getInstance(this).loadGeneralConfig();
            } else {
                loadMainUI();
            }
        }
    }

    private MyBroadcastReceiver mReceiver;
    private void initBroadcast() {
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnolin.ralnolin.ACTION_USER_GET_GENERAL_CONFIG_OVER");
        registerReceiver(mReceiver, filter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Posts the login step and reloads the start screens, since the config may be new at
            // this point.
            if ("com.ralnolin.ralnolin.ACTION_USER_GET_GENERAL_CONFIG_OVER".equals(action)) {
                mHandler.sendEmptyMessage(GET_GENERAL_CONFIG_OVER);
                setScreenImage();
            }
        }
    }
    
    /**
     * 设置启动页图片
     */
    private void setScreenImage() {
        // With a config, images are cycled only when start screens are enabled; otherwise screens
        // is cleared and the first timer tick stops the timer. Without a config no timer starts
        // and the image stays disabled.
        Config config = UserManager.getInstance(this).getConfig();

        if (config != null) {
            if (config.isShow_start_screen()) {
                screens = config.getStart_screens();
            } else {
                screens = null;
                imgScreen.setImageBitmap(null);
            }
            
            startChangeScreens(); // 开始切换图片
            imgScreen.setEnabled(true);
        } else { // 取消切换图片
            screens = null;
            imgScreen.setImageBitmap(null);
        }
    }
    
    /** 加载首页数据
     * 
     */
    private void loadMainUI() {
        // Keeps the splash up at least 1500 ms, or 3000 ms when there are screens. For example,
        // with screens and 800 ms already passed, openMainUI is posted after 2200 ms; at 3500 ms
        // it runs now.
        long dTime = System.currentTimeMillis() - startTime;
        int t;
        if (screens == null) {
            t = 1500; // 停留时间
        } else {
            t = 3000; // 停留时间
        }
        
        if (dTime < t) {
            new Handler().postDelayed(new Runnable() { // 延迟跳转
                @Override
                public void run() {
                    openMainUI();
                }
            }, t - dTime);
            
        } else {
            openMainUI();
        }
    }

    /**
     * Sends extras onward only when they hold "orderReminder" or "url", so a launch that targets a
     * given screen keeps its data. Any pending DownloadCenter work is cancelled before leaving.
     */
    private synchronized void openMainUI() {
        if (!isKeepToAdvertisement) {
            isKeepToAdvertisement = true;

            DownloadCenter.getInstance(this).cancel(); // 取消下载
            Intent intent = new Intent();

            intent.putExtra("isFromWelcome", true);
            if (TextUtils.isEmpty(isFirstRun)) { // 如果为空
                intent.setClass(this, GuideActivity1.class);
            } else { // 进入首页
                intent.setClass(this, MainActivity.class);
            }

            Bundle bun = getIntent().getExtras(); // 跳转到指定界面
            if (bun != null && (bun.containsKey("orderReminder") || 
                    bun.containsKey("url"))) { // 判断传递的标志值
                intent.putExtras(bun);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            this.finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so openMainUI forwards the extras from the latest launch.
        setIntent(intent);
    }

    /**
     * 判断快捷方式是否创建
     * 
     * @return
     */
    private boolean isInstallShortcut() {
        // Queries the launcher favourites provider chosen by SDK level for an entry titled with
        // the app name; any exception, or a null or empty cursor, yields false.
        boolean isInstallShortcut = false;
        try {
            final ContentResolver cr = getContentResolver();

            String uriStr;
            if (Build.VERSION.SDK_INT < 8) {
                uriStr = "com.ralnolin.launcher.settings";
            } else if (Build.VERSION.SDK_INT < 19) {
                uriStr = "com.ralnolin.launcher2.settings";
            } else {
                uriStr = "com.ralnolin.launcher3.settings";
            }

            final Uri CONTENT_URI = Uri.parse("content://" + uriStr + "/favorites?notify=true");
            Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
                    new String[] { getResources().getString(R.string.app_name) }, null);

            if (c != null && c.getCount() > 0) {
                isInstallShortcut = true;
            }
        } catch (Exception e) {

        }

        return isInstallShortcut;
    }
    
    private void startChangeScreens() {
        // Only one timer is made; it ticks at once and then every 1500 ms on its own thread,
        // posting to mScreensHandler.
        if (mTimer == null) {
            TimerTask mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    mScreensHandler.sendEmptyMessage(0);
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask, 0, 1500);
        }
    }

    private void stopChangeScreens() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Cleared so a later startChangeScreens can make a new timer.
        mTimer = null;
    }

    /**
     * Shows entries in turn and stores the target in the view tag for onClick. With 3 entries the
     * index runs 0, 1, 2, then 3 wraps to 0. If screens is null or empty, the timer is cancelled.
     */
    private Handler mScreensHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (screens != null && screens.size() != 0) {
                if (screenIndex >= screens.size()) {
                    screenIndex = 0;
                }

                Config.Start_screensEntity s = screens.get(screenIndex);
                screenType = s.getType();

                // 显示图片
                ImageLoader.getInstance().displayImage(s.getImgUrl(), imgScreen, options);
                imgScreen.setTag(s.getTarget());
                screenIndex++;
            } else {
                if (mTimer != null) {
                    mTimer.cancel();
                }

                mTimer = null;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.welcome_splash_advertisement_iv : {
            CrashHandler.addTouchAction("WelcomeActivity : welcome_splash_advertisement_iv");
            String href = (String) v.getTag();
            // Blank or whitespace-only targets do nothing. screenType comes from the entry last
            // shown, which picks the web page (request 0) or the service detail (request 1).
            if (!TextUtils.isEmpty(href) && !TextUtils.isEmpty(href.trim())) {
                isKeepToAdvertisement = true;
                if ("webpage".equals(screenType)) { // 启动页为网页
                    Intent intent2 = new Intent(this, BannerWebviewActivity.class);
                    intent2.putExtra("url", href);
                    startActivityForResult(intent2, 0);
                } else if ("service".equals(screenType)) { // 启动页为服务
                    Intent intent = new Intent();
                    intent.setClass(this, ServiceDetailsActivity.class);
                    intent.putExtra("service_id", href);
                    intent.putExtra("shopFromPath", ShopPathFrom.SHOP_START);
                    startActivityForResult(intent, 1);
                }
            }
        }
            break;
        case R.id.welcome_skip : // 跳过
            CrashHandler.addTouchAction("WelcomeActivity : welcome_skip");
            openMainUI();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the web page, or from any page with result code 1, clears the flag and
        // runs the hand-off.
        if (requestCode == 0 || resultCode == 1) {
            isKeepToAdvertisement = false;
            openMainUI();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 后退
        // Back is consumed, so the splash cannot be left except through openMainUI.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // mReceiver is still null when the package check stopped onCreate early.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        stopChangeScreens();
        super.onDestroy();
    }
    
}
