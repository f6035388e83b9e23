/*
 * Holds a seller's income figures and the accounts a withdrawal can go to, as one Serializable
 * value. The five totals have getters only, so they keep the values the object was built or read
 * with. The Alipay and bank card fields also have setters, so a screen can fill them before
 * passing the object on. mType records which target the user picked and is never filled from the
 * server.
 */
package com.ralnolin.bean;

import java.io.Serializable;

/**
 * 收入账户. The seller's income totals and the bound withdrawal accounts (Alipay and bank card).
 * Serializable: passed between the withdrawal screens and held by User (av).
 */
public class Account implements Serializable {

    /**
     * Fixed at 1, so a serialized copy reads back only into a class declaring the same value;
     * changing it makes older copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 可提现余额 */
    private double totalBalance;
    /** 今日收入 */
    private double todayIncome;
    /** 已提现 */
    private double totalWithdraw;
    /** 提现审核中 */
    private double totalReview;
    /** 待结算 */
    private double totalPending;

    /**
     * Alipay withdrawal target: the account and the name it is registered under.
     */
    private String alipayAccount;
    private String alipayName;

    /** 持卡人姓名 */
    private String bankName;
    /** 开户银行 */
    private String bankKaihu;
    /**
     * Bank card number and where the bank is (province, city and branch); each field has a setter.
     */
    private String bankAccount;
    private String bankProvince;
    private String bankCity;
    private String bankBranch;
    /**
     * Getter only, so nothing here changes it after the object is built or read.
     */
    private String idcardNum;

    /**
     * Withdrawal target chosen on the client: "bank", "alipay" or "wallet". Not sent by the
     * server.
     */
    private String mType;

    /**
     * None of the totals can be set here, so a change in a total means getting a new object.
     */
    public double getTotalBalance() {
        return totalBalance;
    }

    public double getTodayIncome() {
        return todayIncome;
    }

    public double getTotalWithdraw() {
        return totalWithdraw;
    }

    public double getTotalReview() {
        return totalReview;
    }

    public double getTotalPending() {
        return totalPending;
    }

    public String getAlipayAccount() {
        return alipayAccount;
    }

    public void setAlipayAccount(String alipayAccount) {
        this.alipayAccount = alipayAccount;
    }

    public String getAlipayName() {
        return alipayName;
    }

    public void setAlipayName(String alipayName) {
        this.alipayName = alipayName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankKaihu() {
        return bankKaihu;
    }

    public void setBankKaihu(String bankKaihu) {
        this.bankKaihu = bankKaihu;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBankProvince() {
        return bankProvince;
    }

    public void setBankProvince(String bankProvince) {
        this.bankProvince = bankProvince;
    }

    public String getBankCity() {
        return bankCity;
    }

    public void setBankCity(String bankCity) {
        this.bankCity = bankCity;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getIdcardNum() {
        return idcardNum;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }
}
