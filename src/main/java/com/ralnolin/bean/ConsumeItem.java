package com.ralnolin.bean;

import org.json.JSONObject;

/**
 * 钱包收支明细. One wallet record: positive bill is money in, negative money out. type is the
 * record's label as the server words it (e.g. "退款", "交易完成").
 */
public class ConsumeItem {

    private long createtime;
    private String title;
    private String imageUrl;
    private double bill;
    private String type;

    /**
     * Set by the list screen: true for the first record of a month, which shows the month header.
     */
    private boolean first;

    /**
     * Reads one record. Missing text gives "", a missing time or bill gives 0.
     */
    public static ConsumeItem json2ConsumeItem(JSONObject json) {
        ConsumeItem item = new ConsumeItem();
        item.setCreatetime(json.optLong("createtime", 0L));
        item.setTitle(json.optString("title", ""));
        item.setImageUrl(json.optString("imageUrl", ""));
        item.setBill(json.optDouble("bill", 0.0));
        item.setType(json.optString("type", ""));
        return item;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getBill() {
        return bill;
    }

    public void setBill(double bill) {
        this.bill = bill;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
