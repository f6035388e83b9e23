/*
 * Serializable record of one sellable item, carrying its price, stock, limits, promotions, service
 * and display fields, almost all through plain getters and setters. Several values exist in two
 * spellings that back each other up: getId and getPriceId each fall back to the other field, as do
 * getPicUrl and getPic_url. Whichever of the pair a source filled is therefore still found.
 * Identity rests on getId, which both equals and hashCode use, so Prices can act as keys in
 * hash-based collections. A few read-only flags are derived from int fields, and both unit getters
 * return a fixed yuan string.
 */
package com.ralnolin.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Price implements Serializable {

    /**
     * Fixed at 1, so Java serialization still accepts streams written before compatible field
     * changes; an incompatible change, such as a field's type, still breaks reading old data.
     */
    private static final long serialVersionUID = 1L;

    private String id; // ID
    /**
     * Second key for the same item. getId reads it when id is null, and getPriceId prefers it over
     * id.
     */
    private String priceId;
    private String picUrl;// 图片
    private String description; // 描述
    private String minBuyNum;
    private String price_unit; // 单位
    private String name; // 名称

    private int picUrlWidth;
    private int picUrlHeight;
    /**
     * Second spelling of picUrl. getPic_url and getPicUrl each fall back between the two fields.
     */
    private String pic_url;
    private String catId;
    private String catName;
    private String rootcategoryname;
    private String rootcategoryid;

    private double price; // 价格
    private int quantity; // 商品数量
    private boolean hasDiscount; // 有促销标识
    /**
     * Int flag read by isDiscount(), where only 1 counts as discounted. It is kept apart from the
     * boolean hasDiscount, and neither field is derived from the other.
     */
    private int isDiscount;// 是否有促销
    private int stock;
    /**
     * isSoldOut reads stockNum, not stock.
     */
    private int stockNum;
    /**
     * isLimit reads limitNum; limitNumber below is a separate field with its own accessors.
     */
    private int limitNum;
    private int salesNum; // 销量（商超单个商品的销量）
    private int limitNumber; // 限购数量
    private double originalPrice;
    private String priceUnit;// 单位
    private String spec; // 重量单位

    private double jiesuanPrice;

    /**
     * Starts true, so a newly built Price reads as checked until setChecked(false) is called.
     */
    private boolean isChecked = true;

    private double purchasePrice;// 购买价格
    private String serviceId;
    private int isMain; // 主商品（2还是辅商品）
    private String originalPicUrl;
    private int seq;
    private String libid;
    private int inService;
    private String serviceTitle;
    private String serviceTime;
    private ArrayList<String> tagIcons; // 商品标签
    private String eventId;
    private boolean isMarket;

    /** 商品好评率 */
    private String positiveCommentRate;
    /** 接单率 */
    private String orderTakingRate;

    /** 是否在商家提供的服务范围内 */
    private boolean inDistanceScope;
    /** 是否可以选择技师 */
    private boolean canChooseTechnician;
    /** 商品详情是否可以选择技师 1：可选择 0：不可选择 */
    private int isCanChooseTechnician;
    /** 促销信息 */
    private Promotion promotion;
    /** 提前小时数 */
    private double aheadHours;
    /** 平均送货时长 */
    private String fastestDay;
    /** 提前天数（用于非自营） */
    private int supportAppointment;
    /** 是否收藏 */
    private boolean favorite;
    /**最低消费金额*/
    private double appointmentMinBill;
    /**
     * Tier lists held on the Price itself, separate from the promotion object, which keeps its own
     * lists of the same entity type.
     */
    private List<Promotion.TotalReduceEntity> firstPromotions;
    private List<Promotion.TotalReduceEntity> totalPromotions;

    /**推号商品 **/
    private boolean recommend;
    /** 第三方提供的服务 ID */
    private String thirdId;

    private String notice;
    private String vdUrl;
    private String priceType;
	/** 判断是否为真假成交判断语 */
	private String priceTypeView;
	/**
	 * Stored on its own; nothing here derives it from vdUrl.
	 */
	private boolean hasVideo;
	private String promotionMsg;//促销文案
	private String promotionLinkTitle;//下方超链接文字
	private String promotionLinkUrl;//下方超链接URL
    /**商品所属分类**/
	private GoodsCategory.SubCategory subCategory;

    /**
     * Compares getId() of both objects, each of which falls back to priceId. TextUtils.equals
     * treats two nulls as equal, so a Price whose id and priceId are both null matches another
     * such Price.
     */
    @Override
    public boolean equals(Object o) {
        // A subclass of Price also passes the instanceof test, so it can equal a plain Price with
        // the same getId().
        if (o == null || !(o instanceof Price))
            return false;
        else
            return TextUtils.equals(((Price) o).getId(), getId());
    }

    /**
     * Hashes the same getId() value that equals compares, so equal Prices share a hash; a null key
     * gives 0, matching equals treating two nulls as equal. The key comes from mutable fields, so
     * changing id or priceId while the Price sits in a HashSet or HashMap leaves it filed under
     * the old hash.
     */
    @Override
    public int hashCode() {
        String key = getId();
        return key == null ? 0 : key.hashCode();
    }

    public String getId() {

        // Prefers id and uses priceId only when id is null; an empty id is not null and is
        // returned as is. Example: id null and priceId "42" give "42", so this Price equals one
        // whose id is "42".
        return id == null ? priceId : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPriceId() {

        // Mirror of getId: prefers priceId and falls back to id. With id "7" and priceId "9",
        // getId returns "7" and this returns "9"; with only one of them set, both getters return
        // it.
        return priceId == null ? id : priceId;
    }

    public void setPriceId(String priceId) {
        this.priceId = priceId;
    }

    public String getPrice_unit() {
        // Returns the constant "元" and does not read the price_unit field.
        return "元";
    }

    public String getPic_url() {

        // Prefers pic_url and falls back to picUrl when it is null. getPicUrl uses the opposite
        // order, so the two getters differ only when both fields are set.
        return pic_url == null ? picUrl : pic_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getPriceUnit() {
        // Returns the constant "元" rather than the priceUnit field.
        return "元";
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMinBuyNum() {
        return minBuyNum;
    }

    public void setMinBuyNum(String minBuyNum) {
        this.minBuyNum = minBuyNum;
    }

    public void setPrice_unit(String price_unit) {
        this.price_unit = price_unit;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getPicUrl() {
        // Prefers picUrl and falls back to pic_url. Example: picUrl null and pic_url "a.jpg" give
        // "a.jpg".
        return picUrl == null ? pic_url : picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getPicUrlWidth() {
        return picUrlWidth;
    }

    public void setPicUrlWidth(int picUrlWidth) {
        this.picUrlWidth = picUrlWidth;
    }

    public int getPicUrlHeight() {
        return picUrlHeight;
    }

    public void setPicUrlHeight(int picUrlHeight) {
        this.picUrlHeight = picUrlHeight;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * These category fields are separate from catId/catName and rootcategoryid/rootcategoryname,
     * and none of their getters falls back to another field.
     */
    private String categoryId;
    private String categoryName;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the stored boolean only; isDiscount() reads the int flag instead.
     */
    public boolean isHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public int getLimitNumber() {
        return limitNumber;
    }

    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getIsMain() {
        return isMain;
    }

    public void setIsMain(int isMain) {
        this.isMain = isMain;
    }

    public String getOriginalPicUrl() {
        return originalPicUrl;
    }

    public void setOriginalPicUrl(String originalPicUrl) {
        this.originalPicUrl = originalPicUrl;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public double getJiesuanPrice() {
        return jiesuanPrice;
    }

    public void setJiesuanPrice(double jiesuanPrice) {
        this.jiesuanPrice = jiesuanPrice;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getStockNum() {
        return stockNum;
    }

    public void setStockNum(int stockNum) {
        this.stockNum = stockNum;
    }

    public int getIsDiscount() {
        return isDiscount;
    }

    public void setIsDiscount(int isDiscount) {
        this.isDiscount = isDiscount;
    }

    public int getLimitNum() {
        return limitNum;
    }

    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }

    public String getLibid() {
        return libid;
    }

    public void setLibid(String libid) {
        this.libid = libid;
    }

    public String getRootcategoryid() {
        return rootcategoryid;
    }

    public void setRootcategoryid(String rootcategoryid) {
        this.rootcategoryid = rootcategoryid;
    }

    public String getRootcategoryname() {
        return rootcategoryname;
    }

    public void setRootcategoryname(String rootcategoryname) {
        this.rootcategoryname = rootcategoryname;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public int getInService() {
        return inService;
    }

    public void setInService(int inService) {
        this.inService = inService;
    }

    public GoodsCategory.SubCategory getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(GoodsCategory.SubCategory subCategory) {
        this.subCategory = subCategory;
    }

    public boolean isSoldOut() {
        // Reads stockNum, not stock. Zero or a negative value counts as sold out, so a fresh Price
        // whose stockNum was never set reports sold out.
        return this.stockNum <= 0;
    }

    public boolean isDiscount() {
        // True only when the int flag equals 1; 0, 2 or any other value reads as no discount,
        // whatever hasDiscount holds.
        return this.isDiscount == 1;
    }

    public boolean isLimit() {
        // Any nonzero limitNum, negatives included, counts as limited, and only 0 means unlimited.
        // limitNumber is not consulted.
        return this.limitNum != 0;
    }

    public int getSalesNum() {
        return salesNum;
    }

    public void setSalesNum(int salesNum) {
        this.salesNum = salesNum;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public boolean isMarket() {
        return isMarket;
    }

    public void setMarket(boolean isMarket) {
        this.isMarket = isMarket;
    }

    public String getPositiveCommentRate() {
        return positiveCommentRate;
    }

    public void setPositiveCommentRate(String positiveCommentRate) {
        this.positiveCommentRate = positiveCommentRate;
    }

    public String getOrderTakingRate() {
        return orderTakingRate;
    }

    public void setOrderTakingRate(String orderTakingRate) {
        this.orderTakingRate = orderTakingRate;
    }

    public ArrayList<String> getTagIcons() {
        // Returns the stored list itself, so changes a caller makes to it show up in this Price.
        return tagIcons;
    }

    public void setTagIcons(ArrayList<String> tagIcons) {
        this.tagIcons = tagIcons;
    }

    public boolean isInDistanceScope() {
        return inDistanceScope;
    }

    public void setInDistanceScope(boolean inDistanceScope) {
        this.inDistanceScope = inDistanceScope;
    }

    public boolean isCanChooseTechnician() {
        return canChooseTechnician;
    }

    public void setCanChooseTechnician(boolean canChooseTechnician) {
        this.canChooseTechnician = canChooseTechnician;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public double getAheadHours() {
        return aheadHours;
    }

    public void setAheadHours(double aheadHours) {
        this.aheadHours = aheadHours;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime = serviceTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns the stored list reference, which is null if it was never set.
     */
    public List<Promotion.TotalReduceEntity> getFirstPromotions() {
        return firstPromotions;
    }

    public void setFirstPromotions(List<Promotion.TotalReduceEntity> firstPromotions) {
        this.firstPromotions = firstPromotions;
    }

    public List<Promotion.TotalReduceEntity> getTotalPromotions() {
        return totalPromotions;
    }

    public void setTotalPromotions(List<Promotion.TotalReduceEntity> totalPromotions) {
        this.totalPromotions = totalPromotions;
    }

    public int getIsCanChooseTechnician() {
        return isCanChooseTechnician;
    }

    public void setIsCanChooseTechnician(int isCanChooseTechnician) {
        this.isCanChooseTechnician = isCanChooseTechnician;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getFastestDay() {
        return fastestDay;
    }

    public void setFastestDay(String fastestDay) {
        this.fastestDay = fastestDay;
    }

    public int getSupportAppointment() {
        return supportAppointment;
    }

    public void setSupportAppointment(int supportAppointment) {
        this.supportAppointment = supportAppointment;
    }

    public double getAppointmentMinBill() {
        return appointmentMinBill;
    }

    public void setAppointmentMinBill(double appointmentMinBill) {
        this.appointmentMinBill = appointmentMinBill;
    }

    public String getPromotionMsg() {
        return promotionMsg;
    }

    public void setPromotionMsg(String promotionMsg) {
        this.promotionMsg = promotionMsg;
    }

    public String getPromotionLinkTitle() {
        return promotionLinkTitle;
    }

    public void setPromotionLinkTitle(String promotionLinkTitle) {
        this.promotionLinkTitle = promotionLinkTitle;
    }

    public String getPromotionLinkUrl() {
        return promotionLinkUrl;
    }

    public void setPromotionLinkUrl(String promotionLinkUrl) {
        this.promotionLinkUrl = promotionLinkUrl;
    }

	public String getPriceType() {
		return priceType;
	}

	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	public String getPriceTypeView() {
		return priceTypeView;
	}

	public void setPriceTypeView(String priceTypeView) {
		this.priceTypeView = priceTypeView;
	}

	public String getVdUrl() {
		return vdUrl;
	}

	public void setVdUrl(String vdUrl) {
		this.vdUrl = vdUrl;
	}

	public boolean isHasVideo() {
		return hasVideo;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}
}
