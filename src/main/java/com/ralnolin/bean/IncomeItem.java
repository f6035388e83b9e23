package com.ralnolin.bean;

/**
 * 店铺收入明细. One income record: the amount (bill, negative for money out), the balance after
 * it, and its times (epoch milliseconds).
 */
public class IncomeItem {

    private String type;
    private String note;
    private double bill;
    /** 结算后余额 */
    private double balance;
    private long createtime;
    /** 结算时间 */
    private long balancetime;

    /**
     * Set by the list screen: true for the first record of a day.
     */
    private boolean first;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getBill() {
        return bill;
    }

    public void setBill(double bill) {
        this.bill = bill;
    }

    public double getBalance() {
        return balance;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getBalancetime() {
        return balancetime;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
