package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * 订单详情. Filled by Gson from the order details reply. statusId comes as text (a JSON number is
 * read as its text too) and callers parse it. Times are epoch milliseconds; money is in yuan.
 */
public class OrderDetails {

    private String orderId;
    private String statusId;
    /** 0 未支付, otherwise paid */
    private int paid;
    /** 1: the shop takes online payment */
    private int onlinePay;
    private long createtime;
    /** 预约时间 */
    private long appointTime;
    private String note;

    private String serviceId;
    private String serviceTitle;
    private String serviceSummary;
    private String servImgUrl;
    /** category of the order; for "23" the note is shown as the delivery address */
    private String categoryId;
    /** category of the shop; for "200" "buy again" opens the main screen, not the shop page */
    private String serviceCategory;

    private String sellerId;
    private String sellerPhone;
    private String sellerEaseMobId;

    /** phone of the account that placed the order */
    private String userPhone;
    private String contactPerson;
    private String buyerPhone;
    private String address;

    private ArrayList<Price> items;
    /** 商品总价 */
    private double totalPrice;
    /** 配送费 */
    private double fixFee;
    /** 免配送费的起始价; 0 means the fee always applies */
    private double noFixFeePrice;
    /** 增项费用 and its name */
    private double extraFee;
    private String extraFeeName;
    private double couponBill;
    private String couponId;

    /** 补差价订单, null when none */
    private AppendOrder appendOrder;
    /** 部分退款, null when none */
    private AppendOrder partReturnOrder;

    /** newest first */
    private ArrayList<OrderAction> orderActions;

    /** the buyer's comment on this order, null when not commented */
    private Comment comment;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public int getPaid() {
        return paid;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public int getOnlinePay() {
        return onlinePay;
    }

    public void setOnlinePay(int onlinePay) {
        this.onlinePay = onlinePay;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getAppointTime() {
        return appointTime;
    }

    public void setAppointTime(long appointTime) {
        this.appointTime = appointTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public String getServiceSummary() {
        return serviceSummary;
    }

    public String getServImgUrl() {
        return servImgUrl;
    }

    public void setServImgUrl(String servImgUrl) {
        this.servImgUrl = servImgUrl;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public String getSellerId() {
        return sellerId;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public String getSellerEaseMobId() {
        return sellerEaseMobId;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public String getAddress() {
        return address;
    }

    public ArrayList<Price> getItems() {
        return items;
    }

    public void setItems(ArrayList<Price> items) {
        this.items = items;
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

    public double getExtraFee() {
        return extraFee;
    }

    public String getExtraFeeName() {
        return extraFeeName;
    }

    public void setExtraFeeName(String extraFeeName) {
        this.extraFeeName = extraFeeName;
    }

    public double getCouponBill() {
        return couponBill;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public AppendOrder getAppendOrder() {
        return appendOrder;
    }

    public AppendOrder getPartReturnOrder() {
        return partReturnOrder;
    }

    public ArrayList<OrderAction> getOrderActions() {
        return orderActions;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    /**
     * 补差价 or 部分退款: an amount added to, or taken back from, the order.
     */
    public static class AppendOrder {

        private double bill;

        public double getBill() {
            return bill;
        }

        public void setBill(double bill) {
            this.bill = bill;
        }
    }
}
