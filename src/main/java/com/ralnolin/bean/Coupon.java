/*
 * Serializable data holder for one coupon, with no logic of its own: every field is set and read
 * only through its plain getter and setter, so nothing is checked, derived or kept consistent
 * between fields. Several facts are stored twice in different forms, such as the int isMarket flag
 * next to the boolean market, and linqu next to canLinqu, so a maintainer must set each one
 * separately. The scope list is built from the nested ItemEntry type, which needs an enclosing
 * Coupon to exist.
 */
package com.ralnolin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The fixed serialVersionUID above ties stored or transmitted instances to this class; changing
 * field types incompatibly while keeping it makes deserializing older data fail or lose values.
 */
public class Coupon implements Serializable {

	/**
	 * 优惠券bean
	 */
	private static final long serialVersionUID = -3197293564256661614L;

	/**
	 * 优惠券id
	 */
	private String id;
	
	/**
	 * 优惠券在买家端的id
	 */
	private String couponAllocId;
	
	/**
	 * 优惠券名称
	 */
	private String name;

	/**
	 * 优惠券描述
	 */
	private String note;
	
	/**
	 * 优惠券即将到期
	 */
	private boolean willExpire;
	
	/**
	 * 面额
	 */
	private double bill;
	
	/**
	 * 优惠券有效期开始时间
	 */
	private long startTime;
	
	/**
	 * 优惠券有效期结束时间
	 */
	private long endTime;
	
	/**
	 * 优惠券类型
	 */
	private String type;
	
	/**
	 * 是否可转送
	 * 0:不可转送
	 * 1:可转送
	 */
	private int isMarket;
	
	/**
	 * 使用门槛
	 */
	private double minBill;
	
	/**
	 * 用途
	 */
	private String purpose;
	
	/**
	 * 是否过期
	 */
	private boolean expired;
	
	/**
	 * 是否使用
	 */
	private boolean used;
	
	/**
	 * 创建时间
	 */
	private long createtime;
	
	/**
	 * 有效天数
	 */
	private String vaild_days;
	
	/**
	 * 使用范围
	 */
	private ArrayList<ItemEntry> services;
	
	/**
	 * 使用范围的描述
	 */
	private String serviceTitle;
	
	/**
	 * 是否可抢投
	 */
	private boolean linqu;
	
	/**
	 * 抢投所占面额的比例
	 */
	private double linquRatio;
	
	/**
	 * Independent of linqu: setting one never changes the other, so callers must keep both in step
	 * themselves.
	 */
	private boolean canLinqu;
	
	/**
	 * 是否可以赠送
	 * 0不能赠送
	 * 1 可以赠送
	 */
	private int canGave;
	
	/**
	 * 抢投智者等级
	 */
	private int minLinquLevel;
	

	/**
	 * 是否可用
	 */
	private boolean isAvailable;
	
	/**
	 * 是否置灰
	 */
	private boolean disabled;
	
	/**
	 * 是否默认置灰
	 */
	private boolean firstDisabled;
	
	/**
	 * 是否显示share view
	 */
	private boolean isShowShare;
		
	/**
	 * 优惠券进入市场
	 */
	private boolean market;

	/**
	 * 优惠券类型名称
	 */
	private String categoryName;
	
	/**
	 * tip and priceId have no defaults and stay null until their setters run.
	 */
	private String tip;
	
	private String priceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCouponAllocId() {
		return couponAllocId;
	}

	public void setCouponAllocId(String couponAllocId) {
		this.couponAllocId = couponAllocId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isWillExpire() {
		return willExpire;
	}

	public void setWillExpire(boolean willExpire) {
		this.willExpire = willExpire;
	}

	public double getBill() {
		return bill;
	}

	public void setBill(double bill) {
		this.bill = bill;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIsMarket() {
		return isMarket;
	}

	/**
	 * Any int is accepted, not only the documented 0 or 1, and the boolean market field is not
	 * updated.
	 */
	public void setIsMarket(int isMarket) {
		this.isMarket = isMarket;
	}

	public double getMinBill() {
		return minBill;
	}

	public void setMinBill(double minBill) {
		this.minBill = minBill;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getVaild_days() {
		return vaild_days;
	}

	/**
	 * The valid-days value is kept as a String exactly as given; nothing here parses or checks it
	 * against startTime and endTime.
	 */
	public void setVaild_days(String vaild_days) {
		this.vaild_days = vaild_days;
	}
	


	public ArrayList<ItemEntry> getServices() {
		return services;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getServices().
	 */
	public void setServices(ArrayList<ItemEntry> services) {
		this.services = services;
	}

	public boolean isLinqu() {
		return linqu;
	}

	public void setLinqu(boolean linqu) {
		this.linqu = linqu;
	}

	public double getLinquRatio() {
		return linquRatio;
	}

	public void setLinquRatio(double linquRatio) {
		this.linquRatio = linquRatio;
	}

	public boolean isCanLinqu() {
		return canLinqu;
	}

	public void setCanLinqu(boolean canLinqu) {
		this.canLinqu = canLinqu;
	}

	public int getMinLinquLevel() {
		return minLinquLevel;
	}

	public void setMinLinquLevel(int minLinquLevel) {
		this.minLinquLevel = minLinquLevel;
	}

	/**
	 * Reads the boolean market field, not the int isMarket; getIsMarket() returns the int, so the
	 * two getters can disagree.
	 */
	public boolean isMarket() {
		return market;
	}

	public void setMarket(boolean market) {
		this.market = market;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}


	/**
	 * The field is named isAvailable but the bean property is available
	 * (isAvailable()/setAvailable()), which matters to anything that maps properties by name.
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isFirstDisabled() {
		return firstDisabled;
	}

	public void setFirstDisabled(boolean firstDisabled) {
		this.firstDisabled = firstDisabled;
	}

	public boolean isShowShare() {
		return isShowShare;
	}

	/**
	 * Property name is showShare, not isShowShare, following the same accessor pattern as
	 * available.
	 */
	public void setShowShare(boolean isShowShare) {
		this.isShowShare = isShowShare;
	}

	public int getCanGave() {
		return canGave;
	}

	/**
	 * Accepts any int; only 0 and 1 carry the meaning given in the field comment.
	 */
	public void setCanGave(int canGave) {
		this.canGave = canGave;
	}

	public String getServiceTitle()
	{
		return serviceTitle;
	}

	public void setServiceTitle(String serviceTitle)
	{
		this.serviceTitle = serviceTitle;
	}



	/**
	 * A non-static inner class: each instance needs an existing Coupon (coupon.new ItemEntry()),
	 * and serializing an ItemEntry also writes its enclosing Coupon.
	 */
	public class ItemEntry implements Serializable{
		/**
		 * 优惠券使用范围bean
		 */
		private static final long serialVersionUID = -5301920936121898911L;
		
		/**
		 * 优惠券使用范围id
		 */
		private String id;
		
		/**
		 * 优惠券使用范围title
		 */
		private String title;
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
		
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
