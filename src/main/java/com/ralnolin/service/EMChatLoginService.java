/*
 * A started service registers the current user's account on the Easemob chat server, then logs in
 * and stops itself when finished. onStartCommand reads the user from UserManager and stops at once
 * if there is none. Registration runs on its own thread and hands off to loginEMChat. The login
 * callback retries on error; on success it loads conversations, updates the nickname and sends a
 * broadcast. registCount and loginCount are fields shared across retries and are never reset, so a
 * later start of the same instance continues from the earlier counts.
 */
package com.ralnolin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnolin.bean.User;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.view.MyToast;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

/**
 * 环信登陆
 */
public class EMChatLoginService extends Service {

    /**
     * One limit shared by both retry loops; registration and login count against it differently.
     */
    private static final int RETRY_NUM = 5;

    private int registCount;

    private int loginCount;

    private User user;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept in a field because the worker thread and the login callback both read it.
        user = UserManager.getInstance(this).getUser();
        if (user != null) {
            registEMChat();
        } else {
            EMChatLoginService.this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    /**
     * Runs on a new thread. registCount is incremented before each attempt and is never reset.
     * Only error -1003 retries, 2 s apart, for at most 5 attempts; after that, login is tried
     * anyway. Other codes end with no login, and the service stops itself.
     */
    private void registEMChat() {
        registCount++;
        new Thread(new Runnable() {

            public void run() {
                try {
                    EMChatManager.getInstance().createAccountOnServer(
                            user.getUserId(), user.getEaseMobPwd());
                    // Reached only when account creation did not throw.
                    loginEMChat(user.getUserId(), user.getEaseMobPwd());
                } catch (EaseMobException e) {
                    int errorCode = e.getErrorCode();
                    // -1001 shows a network error toast and ends without trying to log in.
                    if (errorCode == -1001) {
                        MyToast.showToast(getApplicationContext(),
                                "网络异常，请检查网络！");
                        EMChatLoginService.this.stopSelf();
                    } else if (errorCode == -1015) {
                        // 账号已存在,直接登录
                        loginEMChat(user.getUserId(), user.getEaseMobPwd());
                    } else if (errorCode == -1003) {
                        if (registCount < RETRY_NUM) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                            }
                            // The retry starts a fresh thread and increments registCount; the
                            // current thread then finishes.
                            registEMChat();
                        } else {
                            loginEMChat(user.getUserId(), user.getEaseMobPwd());
                        }
                    } else {
                        EMChatLoginService.this.stopSelf();
                    }
                }
            }
        }).start();
    }

    private void loginEMChat(final String name, final String password) {
        // Incremented before each attempt, so together with the check in onError, login is tried
        // at most six times: after the sixth failure loginCount is 6, which exceeds RETRY_NUM.
        loginCount++;
        EMChatManager.getInstance().login(name, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                // Conversations are loaded only after a successful login.
                EMChatManager.getInstance().loadAllConversations();
                EMChatManager.getInstance().updateCurrentUserNick(user.getNick());
                // Announces to listeners in the app that chat is ready, then the service ends.
                sendBroadcast(new Intent(
                        "com.ralnolin.ralnolin.broadcast.message_item_click"));
                EMChatLoginService.this.stopSelf();
            }

            @Override
            public void onProgress(int arg0, String arg1) {

            }

            @Override
            public void onError(int code, String message) {
                // With loginCount running 1 to 5, failures are retried after a 2 s pause on the
                // callback's thread; at 6 the service gives up.
                if (loginCount <= RETRY_NUM) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    loginEMChat(name, password);
                } else {
                    EMChatLoginService.this.stopSelf();
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
