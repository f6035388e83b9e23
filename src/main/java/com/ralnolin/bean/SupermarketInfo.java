/*
 * Serializable record of a shop's settings: id, category, title and state, business hours,
 * vacation span, booking window, and delivery fee and minimum order amounts. It also holds payment
 * and reserve-money settings, the owner as a nested OwnerEntity, and the shop's community. It
 * holds data only: every member is a plain setter or getter with no checks, so values are kept
 * exactly as given and no field is derived from another.
 */
package com.ralnolin.bean;

import java.io.Serializable;

public class SupermarketInfo implements Serializable {

    private static final long serialVersionUID = -9046722695290696899L;

    /**
     * There is no equals or hashCode override here, so two instances with the same id remain
     * distinct objects in collections.
     */
    private String id;
    // categoryId：商店的类别(-3):今日热门;(1):重点推荐;(2):家居用品;(3):美容美体;(4):休闲娱乐
    private String categoryId;

    	/**
    	 * Business hours are kept as strings with no format check, so any text is accepted.
    	 */
    	private String startTime; // 起始时间
    	private String endTime; // 终止时间
    	/**
    	 * Vacation start and end are stored with no ordering check, so nothing here verifies that
    	 * the start comes before the end.
    	 */
    	private long startVacationTime; // 本店起始休业日期
    	private long endVacationTime; // 本店结束休业日期
    	private String availableDays; // 可提前x天预约
    	private double aheadHours; // 提前多少小时下单
    	/**
    	 * Serializing a SupermarketInfo also serializes owner and community. Each non-null one
    	 * must therefore be Serializable, or writing fails with NotSerializableException;
    	 * OwnerEntity is Serializable.
    	 */
    	private OwnerEntity owner; // 用户信息


    private String title;// 商铺名字
    private int state;// 状态
    private double fixFee;// 配送费
    private double noFixFeePrice;// 免配送体验价
    private double minBuyPrice;// 起送价
    /**
     * Int percentage kept as given, with no range check.
     */
    private int reserveMoneyPercent;// 预留款保障
    private int onlinePay;// 是否在线支付
    private Community community; // 小区信息
    private long nextAppointTime;// 商超列表时间保留

    /**
     * New instances start at 1, so a shop whose value is never set counts as having several
     * bookable items.
     */
    private int isManyItems = 1;  //1 代表有多个可预约商品 0:代表只有一个可预约商品

    /**
     * Static nested class, so it holds no reference to an outer SupermarketInfo and serializes on
     * its own, with its own serialVersionUID.
     */
    public static class OwnerEntity implements Serializable {
        private static final long serialVersionUID = 8904926303598514073L;

        private String id;
        private String iconUrl;
        private String nick;
        private int sex;
        private int phoneCertified;

        public void setId(String id) {
            this.id = id;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setPhoneCertified(int phoneCertified) {
            this.phoneCertified = phoneCertified;
        }

        public String getId() {
            return id;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getNick() {
            return nick;
        }

        public int getSex() {
            return sex;
        }

        public int getPhoneCertified() {
            return phoneCertified;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setFixFee(double fixFee) {
        this.fixFee = fixFee;
    }

    public void setNoFixFeePrice(double noFixFeePrice) {
        this.noFixFeePrice = noFixFeePrice;
    }

    public void setMinBuyPrice(double minBuyPrice) {
        this.minBuyPrice = minBuyPrice;
    }

    public void setReserveMoneyPercent(int reserveMoneyPercent) {
        this.reserveMoneyPercent = reserveMoneyPercent;
    }

    public void setOnlinePay(int onlinePay) {
        this.onlinePay = onlinePay;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public void setAvailableDays(String availableDays) {
        this.availableDays = availableDays;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartVacationTime(long startVacationTime) {
        this.startVacationTime = startVacationTime;
    }

    public void setEndVacationTime(long endVacationTime) {
        this.endVacationTime = endVacationTime;
    }

    public void setOwner(OwnerEntity owner) {
        this.owner = owner;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }

    public double getFixFee() {
        return fixFee;
    }

    public double getNoFixFeePrice() {
        return noFixFeePrice;
    }

    public double getMinBuyPrice() {
        return minBuyPrice;
    }

    public int getReserveMoneyPercent() {
        return reserveMoneyPercent;
    }

    public int getOnlinePay() {
        return onlinePay;
    }

    public double getAheadHours() {
        return aheadHours;
    }

    public String getAvailableDays() {
        return availableDays;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getStartVacationTime() {
        return startVacationTime;
    }

    public long getEndVacationTime() {
        return endVacationTime;
    }

    public OwnerEntity getOwner() {
        return owner;
    }

    public Community getCommunity() {
        return community;
    }

    public long getNextAppointTime() {
        return nextAppointTime;
    }

    public void setNextAppointTime(long nextAppointTime) {
        this.nextAppointTime = nextAppointTime;
    }

    public int getIsManyItems() {
        return isManyItems;
    }

    public void setIsManyItems(int isManyItems) {
        this.isManyItems = isManyItems;
    }
}
