/*
 * Shows how many parcels for the signed-in user's phone wait to be claimed and how many are being
 * delivered, and lets the user submit a delivery time for them. The counts reload on every onStart
 * and after each successful submit. A time comes back from SelectTimeActivity as a Date and is
 * shown formatted in tvTime. Submitting needs both a positive new-parcel count from the last load
 * and a chosen time.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.User;
import com.ralnolin.control.ExpressManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ExpressActivity extends MyBaseActivity {

    private TextView tvNewNum;
    private TextView tvSendingNum;
    private TextView tvTime;

    /**
     * Last loaded count of parcels waiting to be claimed. It is set to 0 when loading fails, and
     * submit is refused while it is 0 or less.
     */
    private int newNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express);

        tvNewNum = (TextView) findViewById(R.id.express_tv_new_num);
        tvSendingNum = (TextView) findViewById(R.id.express_tv_sending_num);
        tvTime = (TextView) findViewById(R.id.express_tv_time);

        findViewById(R.id.express_back).setOnClickListener(this);
        findViewById(R.id.express_btn_select_time).setOnClickListener(this);
        findViewById(R.id.express_btn_submit).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // Reloading here refreshes the counts each time the screen becomes visible, including
        // after returning from the time picker.
        super.onStart();
        // 加载快递个数
        loadExpressNum();
    }

    // 加载快递个数
    private void loadExpressNum() {
        User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            finish();
            return;
        }

        String userId = user.getUserId();
        // The query needs the user's phone, which comes from the cached full user info rather than
        // from the session user.
        user = UserManager.getInstance(this).getUserInfo(userId);

        // When no info is cached, it is loaded first (with argument 1) and this method runs again
        // on success. On failure nothing further happens and the counts keep their old text.
        if (user == null) {
            // 加载用户信息
            UserManager.getInstance(this).loadUserInfo(userId, 1, new UserManager.LoginListener() {

                @Override
                public void onSuccess(User user) {
                    loadExpressNum();
                }

                @Override
                public void onFail(String msg) {
                }
            });
        }
        else {
            String userPhone = user.getPhone();
            // The query asks for parcels with status "NEW", isPick 0 and fromType 0 for this
            // phone. The reply's "data" object carries newNum and sendingNum, each 0 if absent.
            String status = "NEW";
            int isPick = 0;
            int fromType = 0;

            ExpressManager.getInstance(this).loadMyExpress(
                    userPhone, status, isPick, fromType,
                    new MyDownloadListener() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            JSONObject data = obj.optJSONObject("data");
                            newNum = data.optInt("newNum", 0);
                            int sendingNum = data.optInt("sendingNum", 0);
                            setData(newNum, sendingNum);
                        }
                        @Override
                        public void onFail(String msg) {
                            MyToast.showToast(ExpressActivity.this, msg);
                            // A failed load zeroes newNum as well as the display, so submit stays
                            // blocked until a later load succeeds.
                            newNum = 0;
                            setData(0, 0);
                        }
                    });
        }
    }

    private void setData(int newNum, int sendingNum) {
        // e.g. newNum 3 and sendingNum 1 show "待认领：3件" and "待派送：1件".
        tvNewNum.setText(String.format("待认领：%d件", newNum));
        tvSendingNum.setText(String.format("待派送：%d件", sendingNum));
    }

    // 提交数据
    private void submit(String time) {
        ExpressManager.getInstance(this).submitSendTime(time, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(ExpressActivity.this, "提交成功");
                // The chosen time is cleared after a successful submit, so another submit needs a
                // new pick. The counts are then reloaded.
                if (tvTime != null) {
                    tvTime.setText("");
                }
                loadExpressNum();
            }

            @Override
            public void onFail(String msg) {
                MyToast.showToast(ExpressActivity.this, msg);
            }
        });
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.express_back: {
                CrashHandler.addTouchAction("ExpressActivity : express_back");
                finish();
            }
            break;
            case R.id.express_btn_select_time: {
                CrashHandler.addTouchAction("ExpressActivity : express_btn_select_time");
                // Request code 1011 is matched in onActivityResult, which reads the picked Date.
                startActivityForResult(new Intent(this, SelectTimeActivity.class), 1011);
            }
            break;
            case R.id.express_btn_submit: {
                CrashHandler.addTouchAction("ExpressActivity : express_btn_submit");
                if (newNum <= 0) {
                    MyToast.showToast(this, "当前没有可配送的快递");
                    return;
                }

                String time = tvTime.getText().toString().trim();
                if (TextUtils.isEmpty(time)) {
                    MyToast.showToast(this, "请选择配送时间");
                    return;
                }
                submit(time);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1011 == requestCode
                && RESULT_OK == resultCode) {
            Date date = (Date) data.getSerializableExtra("selectTime");
            // Formats to the minute with a 24-hour clock, and this text is what submit sends as
            // the delivery time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String time = format.format(date);
            tvTime.setText(time);
        }
    }

    @Override
    protected String currentActivityName() {
        return ExpressActivity.class.getSimpleName();
    }
}
