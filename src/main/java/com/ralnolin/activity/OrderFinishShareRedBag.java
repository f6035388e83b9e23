/*
 * Offers a share-for-red-packet choice after an order completes. The white button closes the
 * screen. The red button opens a share view built from the config's shared-order entry, with the
 * user and order IDs added to the share target. When a share reports a result, the order manager
 * uploads the share for this order. The outcome comes back as a broadcast that this activity
 * registers for in onCreate and unregisters in onDestroy: a successful broadcast closes the
 * screen, and a failed one shows its message.
 */
package com.ralnolin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Config;
import com.ralnolin.bean.User;
import com.ralnolin.control.ShareManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 完成订单分享领红包奖励
 */
public class OrderFinishShareRedBag extends MyBaseActivity {
    private ShareManager sManager;
    /**
     * Order the reward is for, kept across recreation under the key myOrderId.
     */
    private String orderId;//订单ID
    private MyBroadcastReceiver mReceiver;
    /**
     * Share title, text, icon and target address. When the config has no entry, the red button
     * does nothing.
     */
    private Config.SharedOrder2DataEntity dataEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order_share);

        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("myOrderId");
        } else {
            orderId = getIntent().getStringExtra("myOrderId");
        }
        initBroadcast();
        Config config = UserManager.getInstance(this).getConfig();
        Button btnWhite = (Button) findViewById(R.id.order_share_white_btn);
        Button btnRed = (Button) findViewById(R.id.order_share_red_btn);
        btnWhite.setOnClickListener(this);
        btnRed.setOnClickListener(this);
        dataEntity = config.getSharedOrder2Data();
        sManager = ShareManager.getInstance();
    }

    /**
     * The receiver is created and registered here and unregistered in onDestroy, so it only reacts
     * while this activity exists.
     */
    private void initBroadcast() {
        mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected String currentActivityName() {
        return OrderFinishShareRedBag.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.order_share_white_btn:
                CrashHandler.addTouchAction("OrderFinishShareRedBag : order_share_white_btn");
                finish();
                break;
            case R.id.order_share_red_btn:
                CrashHandler.addTouchAction("OrderFinishShareRedBag : order_share_red_btn");
                if (dataEntity != null) {
                    MobclickAgent.onEvent(this, "share_voucher");
                    User user = UserManager.getInstance(this).getUser();
                    // Without a loaded user the share is skipped, since the target needs the user
                    // ID.
                    if (user == null) {
                        break;
                    }
                    String mShareTitle = dataEntity.getShareTitle();
                    String mShareContent = dataEntity.getShareContent();
                    UMImage mImage = new UMImage(this, dataEntity.getShareIcon());
                    // For example, a share URL S with user u1 and order 9 gives
                    // S?userId=u1&orderId=9.
                    String mTarget = dataEntity.getShareUrl() + "?userId=" + user.getUserId() + "&orderId=" + orderId;
                    sManager.openShareView(this, mShareTitle, mShareContent, mImage, mTarget);
                    sManager.setOnShareSuccessListener(new UMShareListener() {
                        @Override
                        public void onResult(SHARE_MEDIA share_media) {
                            // Only a share that reports a result triggers the upload; its outcome
                            // arrives later through MyBroadcastReceiver.
                            OrderManager.getInstance(OrderFinishShareRedBag.this).uploadShareSuccess(orderId);
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }
                    });
                }

                break;
            default:
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("myOrderId", orderId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // status defaults to false, so a broadcast without it is handled as a failure and
            // shows msg.
            boolean status = intent.getBooleanExtra("status", false);
            String msg = intent.getStringExtra("msg");
            String action = intent.getAction();
            if ("com.ralnolin.ralnolin.ACTION_UPLOAD_SHARE_SUCCESS_MSG".equals(action)) {
                if (status) {
                    finish();
                } else {
                    MyToast.showToast(context, msg);
                }
            }
        }
    }
}
