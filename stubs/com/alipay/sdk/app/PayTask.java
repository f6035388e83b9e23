package com.alipay.sdk.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, the call that pays a signed order through the Alipay
 * client. Payment is billing, which can't be had here: every payment answers unpaid, with
 * resultStatus "4000" (payment failed). The answer is a map of resultStatus, memo and result.
 */
public class PayTask {

    public PayTask(Context context) {
    }

    /**
     * Pays the signed order orderInfo; blocks until the payment ends, so call it off the main
     * thread. showLoading: whether a loading screen is shown meanwhile (none here).
     */
    public Map<String, String> pay(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", "4000");
        answer.put("memo", "支付宝不可用");
        answer.put("result", "");
        return answer;
    }
}
