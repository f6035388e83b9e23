/*
 * Holds one withdrawal record: amounts, fee and adjustment figures, state, timestamps, and the
 * account and bank details it refers to. The static json2WithdrawalItem builds a record from JSON.
 * It wraps the JSONObject in a JSONObjectTool and copies one key per field through the setters,
 * passing a default for each. The rest of the class is plain accessors. The first flag has no JSON
 * key and stays false unless setFirst is called afterwards.
 */
package com.ralnolin.bean;

import com.mobi.controler.tools.JSONObjectTool;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalItem implements Serializable {

    /**
     * Fixed serialization version id; changing it makes earlier serialized instances unreadable
     * with InvalidClassException.
     */
    private static final long serialVersionUID = -8388637268727186886L;

    private String id;
    private long createtime;
    private long modifytime;
    private double bill;
    private String state;

    private String accountName;
    private String accountType;
    private String accountAccount;
    private String accountOther;

    private double fee;
    private double actualMoney;
    private double adjustMoney;
    private String adjustReason;

    /**
     * Not filled by json2WithdrawalItem, so every parsed item has false here until a caller sets
     * it.
     */
    private boolean first;

    private String title;
    private String bankProvince;
    private String bankCity;
    private String bankBranch;

    private String to;

    /**
     * Creates a new item and reads each JSON key under the same name as the field it fills. Every
     * lookup passes a default: "" for text, and 0 for the timestamps and amounts. JSONException
     * and ParseException are declared, not caught, so the caller must handle them.
     */
    public static WithdrawalItem json2WithdrawalItem(JSONObject obj) throws JSONException, ParseException {
        // The wrapper supplies the typed getters, each taking a default argument, that are used
        // below.
        JSONObjectTool jobj = new JSONObjectTool(obj);
        WithdrawalItem item = new WithdrawalItem();

        item.setId(jobj.getString("id", ""));
        // Both timestamps are read as longs with 0 as the default and stored without conversion.
        item.setCreatetime(jobj.getLong("createtime", 0l));
        item.setModifytime(jobj.getLong("modifytime", 0l));
        item.setBill(jobj.getDouble("bill", 0.0));
        item.setState(jobj.getString("state", ""));

        item.setAccountName(jobj.getString("accountName", ""));
        item.setAccountType(jobj.getString("accountType", ""));
        item.setAccountAccount(jobj.getString("accountAccount", ""));
        item.setAccountOther(jobj.getString("accountOther", ""));

        item.setTitle(jobj.getString("title", ""));
        item.setBankProvince(jobj.getString("bankProvince", ""));
        item.setBankCity(jobj.getString("bankCity", ""));
        item.setBankBranch(jobj.getString("bankBranch", ""));

        // Fee, actual and adjusted amounts are read as separate doubles; none of them is computed
        // from bill here.
        item.setFee(jobj.getDouble("fee", 0.0));
        item.setActualMoney(jobj.getDouble("actualMoney", 0.0));
        item.setAdjustMoney(jobj.getDouble("adjustMoney", 0.0));
        item.setAdjustReason(jobj.getString("adjustReason", ""));

        item.setTo(jobj.getString("to", ""));

        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getModifytime() {
        return modifytime;
    }

    public void setModifytime(long modifytime) {
        this.modifytime = modifytime;
    }

    public double getBill() {
        return bill;
    }

    public void setBill(double bill) {
        this.bill = bill;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountAccount() {
        return accountAccount;
    }

    public void setAccountAccount(String accountAccount) {
        this.accountAccount = accountAccount;
    }

    public String getAccountOther() {
        return accountOther;
    }

    public void setAccountOther(String accountOther) {
        this.accountOther = accountOther;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getActualMoney() {
        return actualMoney;
    }

    public void setActualMoney(double actualMoney) {
        this.actualMoney = actualMoney;
    }

    public double getAdjustMoney() {
        return adjustMoney;
    }

    public void setAdjustMoney(double adjustMoney) {
        this.adjustMoney = adjustMoney;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
