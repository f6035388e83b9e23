/*
 * Parses one order event from JSON into a Serializable record of status, buyer- and seller-facing
 * descriptions, action time, note and user fields. json2OrderHistory is the only code here with
 * logic: it reads each key through JSONObjectTool with a default, so missing keys become 0 or "".
 * Two steps then fill gaps: empty role descriptions fall back to a shared statusDesc, and a zero
 * time becomes the moment of parsing.
 */
package com.ralnolin.bean;

import com.mobi.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistory implements Serializable {
    /**
     * Status codes 0 to 10; the parser stores statusId as an int without checking it against these
     * constants.
     */
    public static final int PENDING_CONFIRM = 0;
    public static final int CONFIRMED = 1;
    public static final int COMPLETED = 2;
    public static final int REJECTED_BY_SELLER = 3;
    public static final int CANCELED_BY_BUYER = 4;
    public static final int CANCELED_BY_SYSTEM = 5;
    public static final int COMPLETED_BY_SYSTEM = 6;
    public static final int COMMENTED_BY_BUYER = 7;
    public static final int COMMENTED_BY_SYSTEM = 8;
    public static final int PENDING_PAY = 9;
    public static final int COMPLETED_BY_SELLER = 10;
    private String mStatusTitle;
    private int mStatusId;
    private String mBuyerStatusDesc;
    private String mSellerStatusDesc;
    private Date mActionTime;
    private String mNote;

    /**
     * mUserIconUrl;userID;
     */
    private String mUserIconUrl;
    private String userId;

    /**
     * Json解析操作
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     * @throws ParseException
     */
    public static OrderHistory json2OrderHistory(JSONObject jsonObject)
            throws JSONException,
            ParseException {

        // Every read below passes a default, so an object with missing keys still yields a
        // complete OrderHistory.
        JSONObjectTool jsonHelper = new JSONObjectTool(jsonObject);
        OrderHistory orderHistory = new OrderHistory();

        // A missing statusId defaults to 0, which equals PENDING_CONFIRM, so an absent status
        // reads as pending confirmation.
        orderHistory.setStatusId(jsonHelper.getInt("statusId", 0));
        orderHistory.setStatusTitle(jsonHelper.getString("statusTitle", ""));
        orderHistory.setBuyerStatusDesc(jsonHelper.getString("buyerStatusDesc",
                ""));
        // The fallback runs only when the value equals "". For example,
        // {"statusDesc":"X","sellerStatusDesc":"Y"} gives buyer "X" and seller "Y".
        if ("".equals(orderHistory.getBuyerStatusDesc())) {
            orderHistory.setBuyerStatusDesc(jsonHelper.getString("statusDesc",
                    ""));
        }

        orderHistory.setSellerStatusDesc(jsonHelper.getString(
                "sellerStatusDesc", ""));
        if ("".equals(orderHistory.getSellerStatusDesc())) {
            orderHistory.setSellerStatusDesc(jsonHelper.getString("statusDesc",
                    ""));
        }

        // Passed to new Date(long), so a non-zero value is taken as milliseconds since the epoch;
        // a missing or 0 value is replaced by the current time, making parse time the action time.
        Long actionTime = jsonHelper.getLong("actionTime", 0l);
        if (actionTime != 0) {
            orderHistory.setActionTime(new Date(actionTime));
        } else {
            /** 如果为0则默认为现在 */
            orderHistory.setActionTime(new Date());
        }
        // These three default to "" rather than null when their keys are absent.
        orderHistory.setNote(jsonHelper.getString("note", ""));
        orderHistory.setUserIconUrl(jsonHelper.getString("userIconUrl", ""));
        orderHistory.setUserId(jsonHelper.getString("userId", ""));

        return orderHistory;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    /**
     * @获取订单状态标题
     * @return
     */
    public String getStatusTitle() {
        return mStatusTitle;
    }

    /**
     * @设置订单状态标题
     * @param statusTitle
     */
    public void setStatusTitle(String statusTitle) {
        this.mStatusTitle = statusTitle;
    }

    /**
     * @获得购买者订单描述
     * @return
     */
    public String getBuyerStatusDesc() {
        return mBuyerStatusDesc;
    }

    public void setBuyerStatusDesc(String buyerStatusDesc) {
        this.mBuyerStatusDesc = buyerStatusDesc;
    }

    /**
     * @获得卖家订单描述
     * @return
     */
    public String getSellerStatusDesc() {
        return mSellerStatusDesc;
    }

    public void setSellerStatusDesc(String sellerStatusDesc) {
        this.mSellerStatusDesc = sellerStatusDesc;
    }

    /**
     * @获得订单操作时间
     * @return
     */
    public Date getActionTime() {
        return mActionTime;
    }

    /**
     * @设置订单操作时间
     * @param actionTime
     */
    public void setActionTime(Date actionTime) {
        this.mActionTime = actionTime;
    }

    /**
     * @获得订单备注
     * @return
     */
    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public String getUserIconUrl() {
        return mUserIconUrl;
    }

    public void setUserIconUrl(String mUserIconUrl) {
        this.mUserIconUrl = mUserIconUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
