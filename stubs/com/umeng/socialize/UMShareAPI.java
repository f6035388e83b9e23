package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng share SDK's UMShareAPI: third-party sign-in. No platform app (QQ,
 * WeChat, Weibo) and no sign-in service can be had: isInstall answers false, and a profile
 * request (getPlatformInfo) reports an error to its listener on the main thread.
 */
public class UMShareAPI {

    /** The action code of a profile request, as passed to UMAuthListener. */
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Whether the platform's app is installed: never here. */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    /** Asks the platform for the user's profile; the listener hears an error. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(platform, ACTION_GET_PROFILE,
                        new Throwable("no sign-in service for " + platform));
            }
        });
    }

    /**
     * Takes an activity result that may belong to a sign-in or share; none is ever waiting for
     * one here, so there is nothing to finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
