package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for the Umeng share SDK's ShareAction: one share of one piece of media (a picture, a
 * web page or a mini program card) to one platform. No platform app or share service can be had,
 * so share() reports an error to the callback, on the main thread.
 */
public class ShareAction {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA platform;
    private Object media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public void setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
    }

    public void withMedia(UMImage image) {
        media = image;
    }

    public void withMedia(UMWeb web) {
        media = web;
    }

    public void withMedia(UMMin min) {
        media = min;
    }

    public void setCallback(UMShareListener callback) {
        this.callback = callback;
    }

    public void share() {
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(target, new Throwable("分享服务不可用"));
            }
        });
    }
}
