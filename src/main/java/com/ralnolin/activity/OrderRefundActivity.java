/*
 * Collects a refund amount and a reason for one order and sends them as a cancel request. The
 * order ID, the paid amount bill and the appointment time come from the launching intent, and bill
 * both caps the amount and prefills the field. Input is checked in order: present, numeric, at
 * least 0.01, not above bill, and reason present. A request made within two hours before the
 * appointment goes through a confirmation dialog first. A successful request sets result code 200
 * and closes the screen one second later.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.ArithTool;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyMoneyTextWatcher;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 申请退款页面
 */
public class OrderRefundActivity extends MyBaseActivity {
    private EditText et_money;
    private EditText et_reason;
    private DecimalFormat df;
    /**
     * Paid amount from the intent, 0 when absent; it is the upper bound for the refund.
     */
    private double bill;
    /**
     * Appointment time in milliseconds, compared with System.currentTimeMillis in submit.
     */
    private long time;
    private String mOrderId;
    private MyProgressBarDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_refund);
        mOrderId = getIntent().getStringExtra("mOrderId");
        bill = getIntent().getDoubleExtra("bill", 0.00);
        time = getIntent().getLongExtra("time", 0);
        et_money = (EditText) findViewById(R.id.order_refund_et_money);
        et_reason = (EditText) findViewById(R.id.order_refund_et_reason);
        df = Util.getDecimalFormat();
        et_money.setHint(String.format("请输入退款金额，最多¥%s", df.format(bill)));
        // The field is prefilled with the full amount only when there is one.
        if (bill > 0) {
            et_money.setText(df.format(bill));
        }
        findViewById(R.id.order_refund_back).setOnClickListener(this);
        findViewById(R.id.order_refund_btn_submit).setOnClickListener(this);

        mProgressDialog = new MyProgressBarDialog(this);

        et_money.addTextChangedListener(new MyMoneyTextWatcher(this, et_money ));
    }

    @Override
    protected String currentActivityName() {
        return OrderRefundActivity.class.getSimpleName();
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.order_refund_back:
                CrashHandler.addTouchAction("OrderRefundActivity : order_refund_back");
                finish();
                break;
            case R.id.order_refund_btn_submit:
                CrashHandler.addTouchAction("OrderRefundActivity : order_refund_btn_submit");
                submit();
                break;
            default:
                break;

        }

    }

    private void submit() {
        String moneyStr = et_money.getText().toString().trim();
        if (TextUtils.isEmpty(moneyStr)) {
            MyToast.showToast(this, "请输入退款金额");
            return;
        }
        final double money;
        try {
            double c = Double.parseDouble(moneyStr);
            // Rounds to two decimals with BigDecimal rounding mode 4 (ROUND_HALF_UP); for example,
            // 12.346 becomes 12.35.
            money = new BigDecimal(c).setScale(2, 4).doubleValue();
        } catch (NumberFormatException e) {
            MyToast.showToast(this, "输入的金额不正确");
            return;
        }
        if (money < 0.01) {
            MyToast.showToast(this, String.format("金额最小0.01", df.format(bill)));
            return;
        }
       // Rejects amounts above bill, using ArithTool.sub on bill minus the rounded money.
       if(ArithTool.sub(bill,money)<0){
           MyToast.showToast(this, String.format("金额不能大于%s", df.format(bill)));
           return;
       }
        final String note = et_reason.getText().toString().trim();
        if (TextUtils.isEmpty(note)) {
            MyToast.showToast(this, "请输入退款理由！");
            return;
        }

        // Milliseconds until the appointment, negative once it has passed. For example, 90 minutes
        // ahead gives 5,400,000, inside the 7,200,000 window, so the confirmation path is taken.
        // An appointment that has passed or is more than two hours ahead is submitted at once.
        long t = time - System.currentTimeMillis();
        if (t > 0 && t < 2 * 60 * 60 * 1000) {
            // Confirming dismisses the dialog and submits the same amount and reason.
            final double moneyF = money;
            final MyAlertDialog mDialog = new MyAlertDialog(this);
            mDialog.setTitle("确定要申请退款吗？");
            mDialog.setMessage("现在离预约时间不足2小时，退款时商家可能会扣取部分空单费，详情请参见下方说明。");
            mDialog.setNegativeButton("取消", null);
            mDialog.setPositiveButton("确认退款", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mDialog.dismiss();
                    submit(moneyF, note);
                }
            });
        } else {
            submit(money, note);
        }

    }

    public void submit(double money, String content) {
        mProgressDialog.show();
        OrderManager.getInstance(this).requestCancelOrder(mOrderId, content, money, true, new MyDownloadListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                // Skipped when the activity is already finishing, so a closing screen sets no
                // result and shows no toast.
                if (!isFinishing()) {
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    MyToast.showToast(OrderRefundActivity.this, "已提交");
                    // Result code 200 tells the caller the refund was submitted. finish follows
                    // after a one-second delay, leaving the toast visible before the screen
                    // closes.
                    setResult(200);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFail(String msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                MyToast.showToast(OrderRefundActivity.this, msg);
            }
        });
    }


}
