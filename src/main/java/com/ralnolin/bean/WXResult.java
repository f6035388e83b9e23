package com.ralnolin.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 支付结果. Answer of a payment check (WeChat and Alipay both use it): whether the payment went
 * through, and the server's message. Sent in a broadcast as Serializable.
 */
public class WXResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean paid;
    private String msg;

    /**
     * A missing "paid" counts as not paid; a missing "msg" gives "".
     */
    public static WXResult json2WXResult(JSONObject json) {
        WXResult result = new WXResult();
        result.setPaid(json.optBoolean("paid", false));
        result.setMsg(json.optString("msg", ""));
        return result;
    }

    public boolean getPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
