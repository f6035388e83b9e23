package com.ralnolin.alipay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ralnolin.activity.SelectBuyPaymentActivity;
import com.ralnolin.bean.ALIPrepay;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.view.MyToast;

import java.util.Map;

/**
 * 支付宝支付. Pays one prepay record through Alipay as soon as it is made, and hands the outcome
 * back to the screen that asked:
 * <ul>
 * <li>paid (resultStatus "9000"), for an order (orderId not empty): the server is asked whether
 * the order is paid (OrderManager.LoadALIResult with the prepay's payId); its broadcast
 * ACTION_ODRDER_PAYMENT_ALI_LOAD_RESULT is what the payment screen waits for;</li>
 * <li>paid, for a wallet recharge (orderId ""): the broadcast
 * "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT" with payment 2 (Alipay) tells the wallet
 * screens;</li>
 * <li>not paid: a toast ("6001": cancelled, else failed) and the broadcast
 * SelectBuyPaymentActivity.DIALOG_CANCEL, which closes the payment screen's progress dialog.</li>
 * </ul>
 * The pay call blocks, so it runs on its own thread; the outcome is handled on the main thread.
 */
public class MyAlipay {

    private static final String ACTION_ODRDER_PAYMENT = "com.ralnolin.ralnolin.ACTION_ODRDER_PAYMENT";

    /** The payment code of Alipay, as saved with DB.savePayment. */
    private static final int PAYMENT_ALIPAY = 2;
    private static final String RESULT_PAID = "9000";
    private static final String RESULT_CANCELLED = "6001";

    private final Context context;
    private final ALIPrepay prepay;
    private final String orderId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyAlipay(Context context, ALIPrepay prepay, String orderId) {
        this.context = context;
        this.prepay = prepay;
        this.orderId = orderId;
        pay();
    }

    private void pay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask task = new PayTask(context);
                final Map<String, String> answer = task.pay(prepay.getOrderInfo(), true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPayResult(answer.get("resultStatus"));
                    }
                });
            }
        }).start();
    }

    private void onPayResult(String resultStatus) {
        if (RESULT_PAID.equals(resultStatus)) {
            if (!TextUtils.isEmpty(orderId)) {
                OrderManager.getInstance(context).LoadALIResult(orderId, prepay.getPayId());
            } else {
                Intent intent = new Intent(ACTION_ODRDER_PAYMENT);
                intent.putExtra("payment", PAYMENT_ALIPAY);
                context.sendBroadcast(intent);
            }
        } else {
            if (RESULT_CANCELLED.equals(resultStatus)) {
                MyToast.showToast(context, "支付已取消");
            } else {
                MyToast.showToast(context, "支付失败");
            }
            context.sendBroadcast(new Intent(SelectBuyPaymentActivity.DIALOG_CANCEL));
        }
    }
}
