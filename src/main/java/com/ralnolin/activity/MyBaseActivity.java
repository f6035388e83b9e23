/*
 * Base activity that the app's screens extend: it locks the screen to portrait, tints the status
 * bar according to API level and ROM, reports page views and pauses to analytics, and adds slide
 * transitions to every start and finish. A static isActive flag is shared by all subclasses:
 * onResume sets it 200 ms after the app comes back and restores the local login, and onStop clears
 * it 200 ms later only if the app has left the foreground, saving the cart. Clicks go through
 * onClick, which drops fast repeats before calling the subclass's myOnClick. onStart shows the
 * upgrade dialog at most once, using the config held by UserManager.
 */
package com.ralnolin.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ralnolin.bean.Config;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.SystemBarTintManager;
import com.ralnolin.control.tool.AndroidRomUtil;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.service.UpdataService;
import com.ralnolin.view.MeizuStatusbarColorUtils;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyConfirmDialog;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public abstract class MyBaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Created in onCreate when null; if a subclass assigned one before super.onCreate, the API 23+
     * path only resets its tint colour.
     */
    protected SystemBarTintManager mTintManager;

    /**
     * Read in onCreate right after super.onCreate, so a subclass must change it in its constructor
     * or initializer, or before calling super.onCreate, for it to take effect.
     */
    protected boolean isModifyStutusbar = true;
    //是否已经登录
    public boolean loginTOF=false;

    /**
     * Static, so the optional or forced upgrade dialog appears at most once across all activities
     * for as long as this class stays loaded.
     */
    private static boolean isShowUpgrade = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check avoids calling setRequestedOrientation when portrait is already requested.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (isModifyStutusbar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setBackgroundDrawableResource(R.color.view_bg_2);
                window.setStatusBarColor(getResources().getColor(R.color.translucent));//设置颜色
                // LAYOUT_FULLSCREEN lets content draw under the translucent bar, and
                // LIGHT_STATUS_BAR asks for dark icons so they stay visible on the light tint.
                int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                window.getDecorView().setSystemUiVisibility(flag);
                if (mTintManager != null) {
                    mTintManager.setStatusBarTintResource(R.color.view_bg_2);
                } else {
                    mTintManager = new SystemBarTintManager(this);
                    mTintManager.setStatusBarTintEnabled(true);
                    mTintManager.setNavigationBarTintEnabled(false);
                    mTintManager.setStatusBarAlpha(1.0f);
                    mTintManager.setStatusBarTintResource(R.color.view_bg_2);
                }
                // On API 23+ the reflective dark-mode call is added on top of the standard flags
                // when the isMIUI() check passes.
                if (AndroidRomUtil.isMIUI()) {
                    setStatusBarDarkMode(true, this);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (AndroidRomUtil.isMIUI()) {
                    setTranslucentStatus(true);
                    if (mTintManager == null) {
                        mTintManager = new SystemBarTintManager(this);
                    }
                    mTintManager.setStatusBarTintEnabled(true);
                    mTintManager.setNavigationBarTintEnabled(false);
                    mTintManager.setStatusBarAlpha(1.0f);
                    mTintManager.setStatusBarTintResource(R.color.view_bg_2);
                    setStatusBarDarkMode(true, this);
                } else if (AndroidRomUtil.isFlyme()) {
                    setTranslucentStatus(true);
                    if (mTintManager == null) {
                        mTintManager = new SystemBarTintManager(this);
                    }
                    mTintManager.setStatusBarTintEnabled(true);
                    mTintManager.setNavigationBarTintEnabled(false);
                    mTintManager.setStatusBarAlpha(1.0f);
                    mTintManager.setStatusBarTintResource(R.color.view_bg_2);
                    MeizuStatusbarColorUtils.setStatusBarDarkIcon(this, true);
                }
            }
        }
    }

    /**
     * Sets or clears a ROM-specific dark-icon window flag through reflection and returns whether
     * that worked; on a ROM without MiuiWindowManager the lookup throws and the method returns
     * false with the window unchanged.
     */
    protected boolean setStatusBarDarkMode(boolean darkmode, Activity activity) {
        boolean result = true;
        Class windowClass = activity.getWindow().getClass();
        try {
            Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is ignored.
            int darkModeFlag = field.getInt(layoutParamsClass);
            Method setExtraFlagsMethod = windowClass.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask: with mask F, passing F sets that bit and
            // passing 0 clears it, leaving all other extra flags untouched.
            setExtraFlagsMethod.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Edits a copy of the window attributes, so the setAttributes call at the end is what applies
     * the added or removed translucent-status bit.
     */
    @TargetApi(19)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftInput() {
        // peekDecorView returns null instead of creating the decor view, so nothing happens before
        // the window has content.
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected void showSoftInput() {
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so if the keyboard is already showing this
            // call hides it.
            inputmanger.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Registers a receiver for this app's own broadcasts. From API 33 on it is not exported, so
     * other apps can't send to it.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Static and shared by every subclass; it stays true while the user moves between the app's
     * activities and is cleared by onStop only once the app is no longer in the foreground.
     */
    private static boolean isActive = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reports the subclass's name through postEvent before the analytics session
        // resumes.
        postEvent(currentActivityName());
        MobclickAgent.onResume(this);

        // The 200 ms delay gives the onStop runnable of the previous activity time to run first,
        // and the flag is checked again inside the runnable so only one of several pending
        // runnables does the work.
        if (!isActive) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActive) {
                        isActive = true;
                        UserManager userManager = UserManager.getInstance(MyBaseActivity.this);
                        // Restores the saved login only when no user is held; on success the cart
                        // is checked and reloaded for that user.
                        if (userManager.getUser() == null) {
                            userManager.loginFromLocal(new UserManager.LoginListener() {
                                @Override
                                public void onSuccess(User user) {
                                    CartManager.getInstance(MyBaseActivity.this).checkLoadCartData();
                                }

                                @Override
                                public void onFail(String msg) {
                                }
                            });
                        }
                        // loginTOF is never set in this class, so a subclass must set it for chat
                        // conversations to be loaded here.
                        if (loginTOF) {
                            EMChatManager.getInstance().loadAllConversations();
                        }
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no config yet, this call only requests it and shows no dialog; a later onStart that
        // finds a config can show it.
        Config config = UserManager.getInstance(this).getConfig();
        if (config == null) {
            UserManager.getInstance(this).loadGeneralConfig();
        } else {
            // The static flag is cleared straight after showing, so a dismissed optional dialog
            // does not come back on the next activity.
            if (!config.isLatestVersion() && isShowUpgrade) {
                showUpgradeDialog(config);
                isShowUpgrade = false;
            }
        }
    }

    /**
     * A forced upgrade uses a confirm dialog with only an upgrade button; otherwise an alert
     * dialog also offers a "以后再说" button. Neither dialog can be cancelled with back or an outside
     * touch.
     */
    private void showUpgradeDialog(Config config) {
        if (config.isForceUpgrade()) {
            MyConfirmDialog mDialog = new MyConfirmDialog(this);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            String latestVersion = config.getLatestVersion();
            // A missing version, or the literal text "null", becomes "" so the title reads just
            // "发现新版本" rather than ending in "null".
            if (TextUtils.isEmpty(latestVersion) || "null".equals(latestVersion)) {
                latestVersion = "";
            }
            mDialog.setTitle(String.format("发现新版本%s", latestVersion));
            mDialog.setMessage(config.getUpgradeContent());
            // This button starts the download service without dismissing the dialog.
            mDialog.setPositiveButton("现在升级", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toUpgrade();
                }
            });
        } else {
            final MyAlertDialog mDialog = new MyAlertDialog(this);
            String latestVersion = config.getLatestVersion();
            if (TextUtils.isEmpty(latestVersion) || "null".equals(latestVersion)) {
                latestVersion = "";
            }
            mDialog.setTitle(String.format("发现新版本%s", latestVersion));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMsgViewGravity(Gravity.LEFT);
            mDialog.setMessage(config.getUpgradeContent());
            // A null listener leaves the button to MyAlertDialog's default handling.
            mDialog.setNegativeButton("以后再说", null);
            mDialog.setPositiveButton("现在升级", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    toUpgrade();
                }
            });
        }
    }

    /**
     * Hands the download to UpdataService; the activity does not track its progress.
     */
    public void toUpgrade() {
        Intent updataService = new Intent(this, UpdataService.class);
        startService(updataService);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must come right after finish or startActivity to replace the
        // default animation; the "pre" pair marks going back and the "next" pair going forward.
        this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden while the window is still active, before super.onPause runs.
        hideSoftInput();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void onEvent(String eventId) {
        MobclickAgent.onEvent(this, eventId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAppOnForeground()) {
                    MyBaseActivity.isActive = false;

                    CartManager.getInstance(MyBaseActivity.this)
                            .saveGoodsMap();
                }
            }
        }, 200);
    }

    /**
     * Returns true only if the process named like the package has foreground importance; a null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager =
                (ActivityManager) getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process whose name equals the package name counts, so other processes of
            // the app are ignored.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    protected void openSplash() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // NEW_TASK lets MainActivity start whether or not the caller has a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected boolean checkIsLogin() {
        return checkIsLogin(true);
    }

    /**
     * Returns whether a user is held by UserManager; with isToLogin true a missing user also opens
     * ThirdpartyLoginActivity, and the caller still gets false.
     */
    protected boolean checkIsLogin(boolean isToLogin) {
        if (UserManager.getInstance(this).getUser() == null) {
            if (isToLogin) {
                startActivity(new Intent(this, ThirdpartyLoginActivity.class));
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Taps that Util.isFastDoubleClick reports as too quick after the last one are dropped, so
        // subclasses never see double taps in myOnClick.
        if (!Util.isFastDoubleClick()) {
            myOnClick(v);
        }
    }

    /**
     * 回调
     */
    protected abstract void myOnClick(View v);

    /**
     * activity名字
     */
    protected abstract String currentActivityName();

    /**
     * 提交埋点数据
     */
    protected void postEvent(String viewName) {
        // A null or empty name uploads nothing, so a subclass can return an empty name to skip the
        // page event.
        if (!TextUtils.isEmpty(viewName)) {
            UserManager.getInstance(this).uploadPostEvent(viewName);
        }
    }

    protected enum LoginResultOption {
        DEFULT, MSGPAGE, MEPAGE, STARTSHOP
    }

}
