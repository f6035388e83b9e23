package com.ralnolin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * <p>
 * 拍照时保持进程
 * </p>
 * Bound by the profile screen before it hands over to the camera app. While the screen holds the
 * binding, the app's process counts as hosting a service in use, so the system is less likely to
 * kill it (and lose the picture path) while the camera is in front. The binding is released when
 * the screen is destroyed. It offers no calls of its own.
 */
public class LaunchCameraService extends Service {

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
