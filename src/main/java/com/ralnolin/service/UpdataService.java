/*
 * Each start reads the download address from the user config and hands it to startDownload, which
 * picks the target file, posts a progress notification and registers a listener with
 * DownloadCenter. Progress callbacks reuse mBuilder through showProgress, and the end callback
 * goes to onDownloadSuccess or onDownloadFail. Both clear isDownloading, post their final
 * notification under the same id and stop the service. isDownloading is the shared state that
 * links these steps.
 */
package com.ralnolin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.ralnolin.bean.Config;
import com.ralnolin.control.Path;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.view.MyToast;

import java.io.File;
import java.io.InputStream;

/**
 * <p>
 * 版本升级
 * </p>
 * Started from the upgrade dialog. Downloads the new package named by the general config's download
 * address into Path.getDownloadFile(), shows the progress in a notification, and when done opens the
 * installer (and leaves a notification that opens it again), then stops itself. A start while a
 * download runs is ignored.
 */
public class UpdataService extends Service {

    /**
     * Used both for the channel created on API 26+ and for every builder in this class.
     */
    private static final String CHANNEL_ID = "app_update";
    /**
     * A single id, so the finished or failed notification replaces the progress notification in
     * place.
     */
    private static final int NOTIFY_ID = 0x5501;
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set before the download starts and cleared at its end; showProgress checks it, so a refresh
     * that arrives after the end cannot turn the final notification back into a progress bar.
     */
    private boolean isDownloading;
    /**
     * Starts at -1, so the first refresh is drawn even when it reports 0.
     */
    private int lastPercent = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26); low importance shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "版本更新",
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isDownloading) {
            return START_NOT_STICKY;
        }
        // A missing config and an empty address are handled alike: a toast, then the service
        // stops.
        Config config = UserManager.getInstance(this).getConfig();
        String url = config == null ? null : config.getDownloadUrl();
        if (TextUtils.isEmpty(url)) {
            MyToast.showToast(this, "暂时无法获取新版本，请稍后再试");
            stopSelf();
            return START_NOT_STICKY;
        }
        startDownload(url);
        return START_NOT_STICKY;
    }

    private void startDownload(String url) {
        // The file takes the last part of the address, e.g. ".../app-2.1.apk" gives "app-2.1.apk".
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // Drops a query string, e.g. "app.apk?v=3" becomes "app.apk".
        int query = fileName.indexOf('?');
        if (query >= 0) {
            fileName = fileName.substring(0, query);
        }
        // An address that ends in "/" leaves an empty name, so a fixed name is used instead.
        if (TextUtils.isEmpty(fileName)) {
            fileName = "update.apk";
        }
        final File apkFile = new File(Path.getDownloadFile(), fileName);
        // Creates the download folder if it is missing.
        apkFile.getParentFile().mkdirs();
        // An earlier, possibly partial, download of the same name is replaced.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        // Set before the notification and the task start, so a second start arriving meanwhile is
        // ignored.
        isDownloading = true;
        // Ongoing keeps the user from swiping it away mid-download; only-alert-once keeps the
        // frequent updates silent.
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载新版本")
                .setContentText("0%")
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mPath = apkFile.getAbsolutePath();
        task.mIsSimple = false;
        task.mTag = "UpdataService";
        task.mId = "UpdataService";
        DownloadCenter.getInstance(this).start(task, new DownloadListener() {
            @Override
            public void onDownloadStart(DownloadTask t) {
            }

            @Override
            public void onDownloadRefresh(DownloadTask t, int percent) {
                showProgress(percent);
            }

            @Override
            public void onDownloadPause(DownloadTask t) {
            }

            @Override
            public void onDownloadOver(int flag, DownloadTask t, InputStream stream) {
                // -3 is a finished download; -5 (network) and -4 (server) are failures.
                if (flag == -3 && apkFile.exists() && apkFile.length() > 0) {
                    onDownloadSuccess(apkFile);
                } else {
                    onDownloadFail();
                }
            }
        });
    }

    /** Redraws the notification only when the percentage changes. */
    private void showProgress(int percent) {
        // Example: refreshes of 12, 12 and 13 redraw the notification only twice.
        if (!isDownloading || percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        mBuilder.setProgress(100, percent, false).setContentText(percent + "%");
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    private void onDownloadSuccess(File apkFile) {
        isDownloading = false;
        Intent install = getInstallIntent(apkFile);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent and gives it
        // the new install intent; newer Android versions require an explicit mutability flag.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, install, piFlags);
        Notification done = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("新版本下载完成")
                .setContentText("点击安装")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        mNotificationManager.notify(NOTIFY_ID, done);
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, which getInstallIntent
        // adds.
        startActivity(install);
        // The done notification is not ongoing, so it stays after the service stops and can open
        // the installer again.
        stopSelf();
    }

    private void onDownloadFail() {
        isDownloading = false;
        // Has no tap action; auto-cancel only lets a tap clear it.
        Notification fail = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("新版本下载失败")
                .setContentText("请检查网络后重试")
                .setAutoCancel(true)
                .build();
        mNotificationManager.notify(NOTIFY_ID, fail);
        MyToast.showToast(this, "新版本下载失败，请稍后重试");
        stopSelf();
    }

    /**
     * ACTION_VIEW of the package for the system installer. From Android 7 the file is handed over
     * through the app's FileProvider (authority: package name + ".fileprovider").
     */
    private Intent getInstallIntent(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before API 24 the installer gets the plain file path.
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_TYPE);
        return intent;
    }
}
