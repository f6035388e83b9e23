package com.ralnolin.bean;

/**
 * 订单操作记录. One step in an order's history as the order details carry it; the newest comes
 * first. actionTime is epoch milliseconds.
 */
public class OrderAction {

    private long actionTime;
    private String buyerStatusDesc;

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public String getBuyerStatusDesc() {
        return buyerStatusDesc;
    }

    public void setBuyerStatusDesc(String buyerStatusDesc) {
        this.buyerStatusDesc = buyerStatusDesc;
    }
}
