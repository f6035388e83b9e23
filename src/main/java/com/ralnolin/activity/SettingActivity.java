/*
 * Settings screen with links to feedback, help and agreement web pages, address management, app
 * sharing, store rating, an about page, an image-cache size display with clearing, and a
 * customer-service chat entry. The cache size is read by a background task on every onResume; its
 * result sets isNeedClear, which decides whether tapping clear goes to the confirm dialog or only
 * shows a toast. The customer-service entry is asynchronous. A click asks UserManager or
 * ServiceManager to load data, and a receiver registered in onStart and removed in onStop reacts
 * to their completion broadcasts, refreshing systemServiceId and opening the chat. systemServiceId
 * is saved across recreation.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.Service1;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class SettingActivity extends MyBaseActivity {

    /**
     * Empty string when no config is available; an empty value makes the service click reload the
     * general config first.
     */
    private String systemServiceId; // 客服ID
    private TextView tvCache;
    private ProgressBar mClearPb;

    private TextView tvVersion;

    private MyProgressBarDialog mProgressBarDialog;

    private MyReadCacheTask myReadCacheTask;
    private MyBroadcastReceiver mReceiver;

    /**
     * Written only by MyReadCacheTask.onPostExecute; it is true when the measured cache is larger
     * than zero bytes, and false until the first read completes.
     */
    private boolean isNeedClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // A fresh start takes the service id from the cached user config, while a recreated
        // instance reuses the saved value.
        if (savedInstanceState == null) {
            Config config = UserManager.getInstance(SettingActivity.this).getConfig();
            if (config != null)
                systemServiceId = config.getSystemId();
            else
                systemServiceId = "";
        } else
            systemServiceId = savedInstanceState.getString("systemServiceId");

        findViewById(R.id.me_layout_feedback).setOnClickListener(this);// 用户反馈
        findViewById(R.id.me_layout_help).setOnClickListener(this);// 帮助
        findViewById(R.id.me_layout_address_common).setOnClickListener(this);// 地址管理
        findViewById(R.id.me_layout_check_update).setOnClickListener(this);// 检查更新
        findViewById(R.id.me_layout_protocol_we).setOnClickListener(this);// 相关协议
        findViewById(R.id.me_layout_share).setOnClickListener(this);// 好友推荐
        findViewById(R.id.me_layout_comment_we).setOnClickListener(this);// 给风物评论

        findViewById(R.id.setting_back).setOnClickListener(this);// 返回
        findViewById(R.id.me_layout_about).setOnClickListener(this);// 关于风物
        findViewById(R.id.me_layout_clear).setOnClickListener(this);// 清除缓存
        findViewById(R.id.me_layout_about_info_we).setOnClickListener(this);// 客服

        tvVersion = (TextView) findViewById(R.id.me_layout_tv_check_update);


        tvCache = (TextView) findViewById(R.id.me_layout_clear_tv);
        mClearPb = (ProgressBar) findViewById(R.id.me_setting_clear_progressBar);

        mProgressBarDialog = new MyProgressBarDialog(this);

        // getVersion yields an empty string when the package lookup fails, so the label then ends
        // in "v".
        tvVersion.setText(String.format("当前版本: v%s", getVersion()));

    }

    ;

    @Override
    protected void onResume() {
        super.onResume();
        // Running in onResume refreshes the size whenever the user returns to this screen; each
        // call creates a new task, and the field keeps the latest one so onDestroy can cancel it.
        readCacheSize();
    }

    private void readCacheSize() {
        myReadCacheTask = new MyReadCacheTask(this);
        myReadCacheTask.execute("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 通用配置、服务信息获取结束的广播
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnolin.ralnolin.ACTION_USER_GET_GENERAL_CONFIG_OVER");
        filter.addAction("com.ralnolin.ralnolin.ACTION_SERVICE_INFO_LOAD_OVER");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void myOnClick(View view) {
        switch (view.getId()) {
            case R.id.me_layout_about_info_we: // 关于风物－客服
                CrashHandler.addTouchAction("SettingActivity : me_layout_about_info_we");
                // Users who are not logged in are sent to login. Otherwise, with no known service
                // id, the general config is loaded first, and the receiver then requests service
                // info; with an id, service info is requested directly. The chat opens only from
                // the receiver.
                if (UserManager.getInstance(SettingActivity.this).getUser() == null) {
                    startActivity(new Intent(SettingActivity.this, ThirdpartyLoginActivity.class));
                } else {
                    if (TextUtils.isEmpty(systemServiceId)) {
                        UserManager.getInstance(SettingActivity.this).loadGeneralConfig();
                    } else {
                        ServiceManager.getInstance(SettingActivity.this).loadServiceInfo(systemServiceId, "");
                    }
                }
                break;

            case R.id.me_layout_share: { // 推荐给好友
                CrashHandler.addTouchAction("SettingActivity : me_layout_share");
                MobclickAgent.onEvent(SettingActivity.this, "share_app");
                String shareTitle = "风物 - 二手优品特卖平台";
                String shareText = "二手但不旧，好货真便宜！品牌手机/家电/奢侈品1折起，全场质保，售后无忧。";
                String shareUrlString = "http://share-portal.example/fw";
                UMImage image = new UMImage(this, R.drawable.ic_launcher);
                ShareManager.getInstance().openShareView(this, shareTitle, shareText, image, shareUrlString);

                break;
            }

            case R.id.setting_back: { // 返回
                CrashHandler.addTouchAction("SettingActivity : setting_back");
                finish();
                break;
            }

            case R.id.me_layout_address_common: // 常用地址
                CrashHandler.addTouchAction("SettingActivity : me_layout_address_common");
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, EditUsuallyAddressActivity.class);
                startActivity(intent);
                break;

            // Only records the touch; no update check is started here.
            case R.id.me_layout_check_update: { // 版本号－检查更新
                CrashHandler.addTouchAction("SettingActivity : me_layout_check_update");
                break;
            }


            case R.id.me_layout_feedback: { // 投诉与意见－投诉与意见
                CrashHandler.addTouchAction("SettingActivity : me_layout_feedback");
                Intent inten = new Intent(this, BannerWebviewActivity.class);
                inten.putExtra("url", "http://www.app-portal.example/app/complaints/feedback.html");
                startActivity(inten);
                break;
            }

            case R.id.me_layout_help: // 帮助
                CrashHandler.addTouchAction("SettingActivity : me_layout_help");
                Intent helpIntent = new Intent(this, BannerWebviewActivity.class);
                helpIntent.putExtra("url", "http://www.app-portal.example/app/help/index.html");
                startActivity(helpIntent);
                break;

            case R.id.me_layout_comment_we: // 给风物评论
                CrashHandler.addTouchAction("SettingActivity : me_layout_comment_we");

                Intent comIntent = new Intent(Intent.ACTION_VIEW);
                // The market URI targets this app's own package; checkHasApp keeps startActivity
                // from being called when no installed app handles it.
                comIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                if (checkHasApp(comIntent))
                    startActivity(comIntent);

                break;

            case R.id.me_layout_protocol_we: // 相关协议
                CrashHandler.addTouchAction("SettingActivity : me_layout_protocol_we");
                Intent proIntent = new Intent();
                proIntent.setClass(SettingActivity.this, BannerWebviewActivity.class);
                proIntent.putExtra("url", "http://www.app-portal.example/agreement/fwuserAgreement.html");
                startActivity(proIntent);
                break;

            case R.id.me_layout_clear: {
                CrashHandler.addTouchAction("SettingActivity : me_layout_clear");
                // isNeedClear comes from the last cache read; zero bytes, or no read yet, leads to
                // the toast instead.
                if (isNeedClear) {
                    final MyAlertDialog mad = new MyAlertDialog(this);
                    mad.setTitle("确认清除缓存图片?");
                    mad.setNegativeButton("取消", null);
                    mad.setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashHandler.addTouchAction("SettingActivity : MyAlertDialog_ok");
                            mad.dismiss();
                            // The dialog is dismissed first, then clearDiscCache shows the
                            // progress dialog and starts the delete task.
                            clearDiscCache();
                        }
                    });
                } else
                    MyToast.showToast(this, "已经清理的很干净了~");
                break;
            }

            case R.id.me_layout_about: {
                CrashHandler.addTouchAction("SettingActivity : me_layout_about");
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
        }
    }

    private void clearDiscCache() {
        // This dialog is closed by MyClearCacheTask in either onPostExecute or onCancelled.
        mProgressBarDialog.show();
        MyClearCacheTask mCCT = new MyClearCacheTask(this);
        mCCT.execute("");
    }

    /**
     * 打开聊天界面
     */
    private void openChatActivity(Service1 service) {
        Intent intent = new Intent();

        intent.setClass(SettingActivity.this, ChatActivity.class);
        intent.putExtra("chatType", 1);
        // The chat is addressed to the owner of the loaded service, and the Service1 object itself
        // travels as an extra.
        intent.putExtra("userId", service.getOwner().getUserId());
        intent.putExtra("is_official", true);
        intent.putExtra("mService", service);
        startActivity(intent);
    }

    private String getVersion() {

        PackageManager pm = getPackageManager();

        String vCode = "";
        // If the package lookup throws NameNotFoundException, vCode stays empty.
        try {
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
            vCode = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vCode;
    }

    /**
     * 取得文件夹下所有文件的大小
     *
     * @throws Exception
     */
    public long getFileSize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    //自动转换字节的单位

    /**
     * 转换文件大小
     */
    public String FormetFileSize(long fileS)// 转换文件大小
    {
        DecimalFormat df = Util.getDecimalFormat();

        String fileSizeString;
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    private boolean checkHasApp(Intent intent) {
        PackageManager packageManager = getPackageManager();
        // A null or empty list means no activity resolves the intent, so the caller skips
        // startActivity.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (null == apps || apps.size() <= 0) {
            return false;
        }
        return true;
    }

    ;

    /**
     * 状态恢复
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stored before super; onCreate reads it back with getString when the activity is
        // recreated.
        outState.putSerializable("systemServiceId", systemServiceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Pairs with the registration in onStart.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    /**
     * 销毁Activity
     */
    @Override
    protected void onDestroy() {

        // cancel(true) keeps onPostExecute from running after destruction; AsyncTask delivers
        // onCancelled instead.
        if (myReadCacheTask != null)
            myReadCacheTask.cancel(true);
        super.onDestroy();

    }

    /**
     * 异步读取缓存
     */
    private class MyReadCacheTask extends AsyncTask<String, Integer, Long> {

        /**
         * Used to resolve the cache directory in the background.
         */
        private Context context;

        public MyReadCacheTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Shows the spinner on the UI thread before the background measurement begins.
            if (mClearPb != null)
                mClearPb.setVisibility(View.VISIBLE);

        }

        @Override
        protected Long doInBackground(String... mString) {
            Long size = 0L;
            // 读取图片缓存文件夹的大小

            try {
                // This relative cache path must match the one in MyClearCacheTask, or the size
                // shown would not reflect what clearing removes.
                File cacheDir = StorageUtils.getOwnCacheDirectory(context, ".linjia/fengwu/imageloader/Cache");
                // Any exception here, such as a directory listing that fails, is swallowed, so
                // size stays 0. The screen then shows 0 in bytes and clearing is not offered.
                size = getFileSize(cacheDir);
            } catch (Exception e) {
            }

            return size;

        }

        @Override
        protected void onPostExecute(Long result) {

            super.onPostExecute(result);

            if (mClearPb != null)
                mClearPb.setVisibility(View.GONE);

            if (tvCache != null)
                tvCache.setText(FormetFileSize(result));

            // Gates the clear action in myOnClick.
            isNeedClear = result > 0;

        }
    }

    /**
     * 异步清除缓存
     */
    private class MyClearCacheTask extends AsyncTask<String, Integer, Boolean> {

        private Context context;

        public MyClearCacheTask(Context context) {

            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... mString) {
            try {
                // 删除图片缓存文件夹中的文件
                File cacheDir = StorageUtils.getOwnCacheDirectory(
                        SettingActivity.this, ".linjia/fengwu/imageloader/Cache");

                // Deletes each direct entry. The boolean results of delete are ignored, so only an
                // exception makes the task report failure.
                File[] listFiles = cacheDir.listFiles();
                for (File file : listFiles)
                    file.delete();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // On success the size is read again, which also updates isNeedClear and the displayed
            // value.
            mProgressBarDialog.cancel();
            if (result) {
                MyToast.showToast(SettingActivity.this, "清除成功");
                readCacheSize();
            } else
                MyToast.showToast(SettingActivity.this, "清除失败");

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Closes the progress dialog if the task is cancelled, since onPostExecute will not
            // run.
            if (mProgressBarDialog != null)
                mProgressBarDialog.cancel();

        }
    }

    /**
     * 获取Service状态广播接收器
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralnolin.ralnolin.ACTION_USER_GET_GENERAL_CONFIG_OVER".equals(action)) {

                // On success, the freshly loaded config provides the service id and service info
                // is requested. On failure, the broadcast's message is shown.
                if (intent.getBooleanExtra("status", false)) {

                    Config config = UserManager.getInstance(context).getConfig();

                    if (config != null)
                        systemServiceId = config.getSystemId();
                    else
                        systemServiceId = "";


                    ServiceManager.getInstance(context).loadServiceInfo(systemServiceId, "");

                } else {
                    String msg = intent.getStringExtra("msg");
                    MyToast.showToast(context, msg);
                }
            } else if ("com.ralnolin.ralnolin.ACTION_SERVICE_INFO_LOAD_OVER".equals(action)) {

                boolean status = intent.getBooleanExtra("status", false);
                String id = intent.getStringExtra("id");

                // The chat opens only when the loaded service matches the current systemServiceId;
                // failures and other ids show the broadcast's message.
                if (status && id.equals(systemServiceId)) {

                    Service1 serviceInfo = ServiceManager.getInstance(context).getServiceInfo(systemServiceId);
                    openChatActivity(serviceInfo);

                } else {
                    String msg = intent.getStringExtra("msg");
                    MyToast.showToast(context, msg);
                }

            }

        }
    }

    @Override
    protected String currentActivityName() {
        return SettingActivity.class.getSimpleName();
    }

}
