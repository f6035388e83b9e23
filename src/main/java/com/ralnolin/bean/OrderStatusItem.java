/*
 * Serializable holder for one entry in an order's status timeline, with buyer and seller titles, a
 * note, a courier record and an extension value whose meaning depends on extType.
 */
package com.ralnolin.bean;

import java.io.Serializable;

public class OrderStatusItem implements Serializable {

	/**
	 * 订单tab的条目
	 */
	private static final long serialVersionUID = -730543460996067765L;
	
	/**
	 * 买家标题
	 */
	private String buyerTitle;
	
	/**
	 * 卖家标题
	 */
	private String sellerTitle;
	
	/**
	 * 备注
	 */
	private String note;
	
	/**
	 * 快递
	 */
	private OrderExpressItem express;
	
	/**
	 * 条目扩展内容
	 */
	private String ext;
	
	/**
	 * 条目扩展类型
	 * 0:扩展内容为订单编号
	 * 1:扩展内容为物流订单编号
	 * 2:为扩展内容为其他
	 */
	private int extType;
	
	/**
	 * 操作时间
	 */
	private long createtime;
	
    public String getBuyerTitle() {
		return buyerTitle;
	}
	public void setBuyerTitle(String buyerTitle) {
		this.buyerTitle = buyerTitle;
	}
	public String getSellerTitle() {
		return sellerTitle;
	}
	public void setSellerTitle(String sellerTitle) {
		this.sellerTitle = sellerTitle;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public int getExtType() {
		return extType;
	}
	/**
	 * Any int is stored; a value outside 0 to 2 leaves the meaning of ext undefined, and an unset
	 * type reads as 0.
	 */
	public void setExtType(int extType) {
		this.extType = extType;
	}
    public long getCreatetime() {
        return createtime;
    }
    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }
	public OrderExpressItem getExpress() {
		return express;
	}
	/**
	 * A non-null express object is serialized together with this item, so its type must also be
	 * Serializable for that to succeed.
	 */
	public void setExpress(OrderExpressItem express) {
		this.express = express;
	}



}
