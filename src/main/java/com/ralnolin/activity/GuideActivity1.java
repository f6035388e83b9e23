/*
 * First-launch guide screen, shown full-screen in portrait with no title bar. Either button stores
 * the installed version name under "firstRun" in the "config" preferences, opens the next screen
 * with a slide animation and finishes this one 500 ms later. Repeated quick taps are ignored. The
 * back key is swallowed, so the buttons are the only way out of this screen.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.tool.Util;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;

public class GuideActivity1 extends Activity {

    /** 第一次启动本软件，显示引导界面 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Switches to portrait only when another orientation is requested.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The window feature must be requested before setContentView, which comes after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置窗口无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏顶部任务栏
        setContentView(R.layout.activity_welcome_new);
        // Runs on every creation of this screen, before any button is pressed.
        DB.saveFirstRun(this);
    }

    public void onClick(View v) {
        if (!Util.isFastDoubleClick()) {

            CrashHandler.addTouchAction("GuideActivity1 : btn");

            // 记住版本号
            SharedPreferences sp = this.getSharedPreferences("config", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("firstRun", getVersion());
            editor.commit();
            Intent intent = new Intent();
            // Leads to the main screen, flagged as coming from the welcome flow.
            intent.putExtra("isFromWelcome", true);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
            // This screen finishes 500 ms after the next one is started, so it stays in place
            // during the slide transition.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    GuideActivity1.this.finish();
                }
            }, 500);
        }
    }

    public void onLogin(View v) {
        if (!Util.isFastDoubleClick()) {

            CrashHandler.addTouchAction("GuideActivity1 : btn_login");

            // 记住版本号
            SharedPreferences sp = this.getSharedPreferences("config", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("firstRun", getVersion());
            editor.commit();
            Intent intent = new Intent();
            // Same bookkeeping as onClick, but leads to the login screen with "GuideActivity" as
            // its origin.
            intent.setClass(this, ThirdpartyLoginActivity.class);
            intent.putExtra("from","GuideActivity");
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    GuideActivity1.this.finish();
                }
            }, 500);
        }
    }

    /**
     * 获取应用程序版本名称信息
     */
    private String getVersion() {
        // Returns an empty string when the package lookup fails; the stack trace is printed and
        // nothing is thrown.
        String version = "";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the back key; every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK ? true: super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
