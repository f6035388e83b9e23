package com.ralnolin.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 支付宝预支付信息. The signed order string the Alipay client is started with, and the server's
 * payId that the later payment check (OrderManager.LoadALIResult) names. Sent in a broadcast as
 * Serializable.
 */
public class ALIPrepay implements Serializable {

    private static final long serialVersionUID = 1L;

    private String payId;
    private String orderInfo;

    /**
     * A missing key gives "".
     */
    public static ALIPrepay json2ALIPrepay(JSONObject json) {
        ALIPrepay prepay = new ALIPrepay();
        prepay.setPayId(json.optString("payId", ""));
        prepay.setOrderInfo(json.optString("orderInfo", ""));
        return prepay;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }
}
