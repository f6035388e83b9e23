package com.ralnolin.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A shop or service (店铺/服务) with its prices, promotion and terms, read from the server with Gson.
 * It is passed between screens as a Serializable extra, so every bean it holds is Serializable too.
 * Money values are in yuan. A supermarket is copied in from SupermarketInfo by
 * CommunityManager.initToService1, which also sets the fields only a supermarket has (onlinePay,
 * the opening times and vacation range, availableDays, aheadHours).
 *
 * Two services are equal when their ids are, so a page that is loaded again skips the services a
 * list already holds.
 */
public class Service1 implements Serializable {

	private static final long serialVersionUID = -1566622676683807415L;

	private String id; // 服务 ID
	private String title; // 服务名称
	private String serviceTitle; // 服务名称（评论页读取）
	private String categoryId; // 品类 ID
	private String categoryName; // 品类名称
	private Category category; // 品类
	private String imgUrl; // 封面图
	private String iconUrl; // 图标
	private ArrayList<Img> imgs; // 图片
	private User owner; // 店主
	private String companyName; // 公司名称
	private boolean hasCompanyImgs; // 有企业认证图片
	private String phone; // 联系电话
	private String description; // 店铺介绍
	private String coverArea; // 服务范围
	private String orderingNotice; // 下单须知
	private String tags; // 标签，含 "bao" 表示有保障
	private Guarantee guarantee; // 保障
	private String statusDesc; // 状态描述
	private long createtime; // 创建时间，毫秒
	private int completeOrderNum; // 完成订单数
	private double price; // 价格
	private String priceUnit; // 价格单位
	/**
	 * Starts empty rather than null, so a service read from JSON without "prices" (the one inside a
	 * price's details) can still take the loaded price into its list.
	 */
	private ArrayList<Price> prices = new ArrayList<Price>(); // 商品
	private ArrayList<SubCategories> subCategories; // 商品分类
	private Promotion promotion; // 促销
	private String serviceScore; // 评分
	private String positiveCommentRate; // 好评率
	private int orderTakingCount; // 接单数
	private Comment lastComment; // 最新评论
	private int commentCount; // 评论数
	private boolean favorite; // 是否收藏
	private boolean inDistanceScope; // 在服务范围内
	private String extraAddress; // 到店地址
	private double extraLat; // 到店地址纬度
	private double extraLng; // 到店地址经度
	private String distanceNew; // 到店距离，公里
	private int h5enable; // 1: 以网页打开
	private String h5url; // 网页地址
	private double minBuyPrice; // 起送价
	private double noFixFeePrice; // 免配送费金额
	private double fixFee; // 配送费
	private String minBuyNum; // 起购数量
	/**
	 * Defaults to 1, as in SupermarketInfo: a service that does not say otherwise lets several items
	 * be bought together. 1 代表可同时购买多个项目 0: 只能购买一个项目
	 */
	private int isManyItems = 1;
	private int reserveMoneyPercent; // 预付款比例 %
	private int supportAppointment; // 1: 支持预约
	private double appointmentMinBill; // 预约最低消费
	private boolean dynamicPricing; // 附加费由服务端计算
	private String extraLabel; // 附加信息名称
	private String extraUrl; // 附加信息设置页
	private String extraFeeName; // 附加费名称
	private boolean market; // 是否商超
	private int onlinePay; // 是否在线支付
	private String startTime; // 营业开始时间
	private String endTime; // 营业结束时间
	private long startVacationTime; // 休业开始日期
	private long endVacationTime; // 休业结束日期
	private String availableDays; // 可提前x天预约
	private double aheadHours; // 提前多少小时下单
	private long nextAppointTime; // 商超列表时间保留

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

	public String getServiceTitle() {
		return serviceTitle;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public Category getCategory() {
		return category;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getCompanyName() {
		return companyName;
	}

	public boolean isHasCompanyImgs() {
		return hasCompanyImgs;
	}

	public String getPhone() {
		return phone;
	}

	public String getDescription() {
		return description;
	}

	public String getCoverArea() {
		return coverArea;
	}

	public String getOrderingNotice() {
		return orderingNotice;
	}

	public String getTags() {
		return tags;
	}

	public Guarantee getGuarantee() {
		return guarantee;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public long getCreatetime() {
		return createtime;
	}

	public int getCompleteOrderNum() {
		return completeOrderNum;
	}

	public double getPrice() {
		return price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public ArrayList<Price> getPrices() {
		return prices;
	}

	public void setPrices(ArrayList<Price> prices) {
		this.prices = prices;
	}

	public ArrayList<SubCategories> getSubCategories() {
		return subCategories;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	public String getServiceScore() {
		return serviceScore;
	}

	public String getPositiveCommentRate() {
		return positiveCommentRate;
	}

	public int getOrderTakingCount() {
		return orderTakingCount;
	}

	public Comment getLastComment() {
		return lastComment;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isInDistanceScope() {
		return inDistanceScope;
	}

	public String getExtraAddress() {
		return extraAddress;
	}

	public double getExtraLat() {
		return extraLat;
	}

	public double getExtraLng() {
		return extraLng;
	}

	public String getDistanceNew() {
		return distanceNew;
	}

	public int getH5enable() {
		return h5enable;
	}

	public String getH5url() {
		return h5url;
	}

	public double getMinBuyPrice() {
		return minBuyPrice;
	}

	public void setMinBuyPrice(double minBuyPrice) {
		this.minBuyPrice = minBuyPrice;
	}

	public double getNoFixFeePrice() {
		return noFixFeePrice;
	}

	public void setNoFixFeePrice(double noFixFeePrice) {
		this.noFixFeePrice = noFixFeePrice;
	}

	public double getFixFee() {
		return fixFee;
	}

	public void setFixFee(double fixFee) {
		this.fixFee = fixFee;
	}

	public void setMinBuyNum(String minBuyNum) {
		this.minBuyNum = minBuyNum;
	}

	public int getIsManyItems() {
		return isManyItems;
	}

	public void setIsManyItems(int isManyItems) {
		this.isManyItems = isManyItems;
	}

	public int getReserveMoneyPercent() {
		return reserveMoneyPercent;
	}

	public void setReserveMoneyPercent(int reserveMoneyPercent) {
		this.reserveMoneyPercent = reserveMoneyPercent;
	}

	public int getSupportAppointment() {
		return supportAppointment;
	}

	public double getAppointmentMinBill() {
		return appointmentMinBill;
	}

	public boolean isDynamicPricing() {
		return dynamicPricing;
	}

	public String getExtraLabel() {
		return extraLabel;
	}

	public String getExtraUrl() {
		return extraUrl;
	}

	public String getExtraFeeName() {
		return extraFeeName;
	}

	public void setExtraFeeName(String extraFeeName) {
		this.extraFeeName = extraFeeName;
	}

	public boolean isMarket() {
		return market;
	}

	public void setMarket(boolean market) {
		this.market = market;
	}

	public void setOnlinePay(int onlinePay) {
		this.onlinePay = onlinePay;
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

	public void setAvailableDays(String availableDays) {
		this.availableDays = availableDays;
	}

	public void setAheadHours(double aheadHours) {
		this.aheadHours = aheadHours;
	}

	public void setNextAppointTime(long nextAppointTime) {
		this.nextAppointTime = nextAppointTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Service1))
			return false;
		return TextUtils.equals(id, ((Service1) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
