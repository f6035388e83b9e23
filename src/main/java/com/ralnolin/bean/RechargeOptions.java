package com.ralnolin.bean;

/**
 * 充值选项. One recharge amount offered on the wallet screen, with its two label lines and the
 * member level it leads to ("bronze", "silver", "gold" or "diamond" pick the background).
 */
public class RechargeOptions {

    /** 充值金额, yuan */
    private double bill;
    private String title;
    private String subTitle;
    private String vipLevel;

    public double getBill() {
        return bill;
    }

    public void setBill(double bill) {
        this.bill = bill;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getVipLevel() {
        return vipLevel;
    }
}
