package com.ralnolin.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 微信预支付信息. The fields a WeChat PayReq needs, plus the server's payId, which travels in
 * the request's extData so the payment check can name it. Sent in a broadcast as Serializable.
 */
public class WXPrepay implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    /** JSON key "package", a Java keyword, so it is held as pkg. */
    private String pkg;
    private String sign;
    private String payId;

    /**
     * Reads the prepay object of the pay endpoints. A missing key gives "".
     */
    public static WXPrepay json2WXPrepay(JSONObject json) {
        WXPrepay prepay = new WXPrepay();
        prepay.setAppid(json.optString("appid", ""));
        prepay.setPartnerid(json.optString("partnerid", ""));
        prepay.setPrepayid(json.optString("prepayid", ""));
        prepay.setNoncestr(json.optString("noncestr", ""));
        prepay.setTimestamp(json.optString("timestamp", ""));
        prepay.setPkg(json.optString("package", ""));
        prepay.setSign(json.optString("sign", ""));
        prepay.setPayId(json.optString("payId", ""));
        return prepay;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
