/*
 * Holds one order as the server describes it: its state, when it was made, changed and booked, the
 * money parts behind its bill, and the shop, category, items and two users involved. Only some
 * fields have setters; statusDesc, createTime, modifyTime, coupon, category, buyer and seller keep
 * whatever Gson read, and a key missing from the JSON leaves 0, false or null.
 */
package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * 订单列表中的一个订单. Filled by Gson from one entry of the buyer's order list, and from the reply
 * to an order submit. Times are epoch milliseconds; money is in yuan.
 */
public class Order {

    private String orderId;
    /** 订单状态, same codes as OrderHistory (0 pending confirm ... 13) */
    private int statusId;
    /**
     * Server-given text for statusId; nothing here keeps the two in step, so setStatusId alone
     * leaves the old description.
     */
    private String statusDesc;
    /** 0 未支付, otherwise paid */
    private int paid;

    private long createTime;
    private long modifyTime;
    private long appointTime;

    /** 商品总价, before fees and coupon */
    private double totalPrice;
    /** 配送费 */
    private double fixFee;
    /** 免配送费的起始价; 0 means the fee always applies */
    private double noFixFeePrice;
    /** 优惠券抵扣金额 */
    private double coupon;
    /**
     * Id of the coupon whose amount is in coupon; only the id can be set here, since coupon has no
     * setter.
     */
    private String couponId;

    /**
     * Service1 equality goes by id only, so two copies of one shop compare equal even when their
     * other fields differ.
     */
    private Service1 service;
    private String servImgUrl;
    private Category category;
    /**
     * Gson leaves this null, not empty, when the reply has no items, so callers need a null check
     * before iterating.
     */
    private ArrayList<Price> items;

    /**
     * Buyer and seller are both User beans; either is null when the reply omits it.
     */
    private User buyer;
    private User seller;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public int getPaid() {
        return paid;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public long getAppointTime() {
        return appointTime;
    }

    public void setAppointTime(long appointTime) {
        this.appointTime = appointTime;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getFixFee() {
        return fixFee;
    }

    public void setFixFee(double fixFee) {
        this.fixFee = fixFee;
    }

    public double getNoFixFeePrice() {
        return noFixFeePrice;
    }

    public void setNoFixFeePrice(double noFixFeePrice) {
        this.noFixFeePrice = noFixFeePrice;
    }

    public double getCoupon() {
        return coupon;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public Service1 getService() {
        return service;
    }

    public void setService(Service1 service) {
        this.service = service;
    }

    public String getServImgUrl() {
        return servImgUrl;
    }

    public void setServImgUrl(String servImgUrl) {
        this.servImgUrl = servImgUrl;
    }

    public Category getCategory() {
        return category;
    }

    public ArrayList<Price> getItems() {
        return items;
    }

    public void setItems(ArrayList<Price> items) {
        this.items = items;
    }

    public User getBuyer() {
        return buyer;
    }

    public User getSeller() {
        return seller;
    }
}
