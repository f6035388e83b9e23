/*
 * Holds a user's profile, order and follower counts, service lists and display flags as a plain
 * serializable bean, mostly with one getter and setter per field. Two pairs of fields, id/userId
 * and nick/nickName, act as aliases. Each getter returns its own field unless it is null or empty,
 * and then falls back to its partner, so code may fill either name. The phone-certified flag is
 * kept as an Object so it can hold an Integer or a Boolean, and isPhoneCertified turns either form
 * into a boolean.
 */
package com.ralnolin.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because the class is Serializable, every non-null reference field is written along with the
 * User, including the Picture, Service1, Location, Account and Wallet values. Each of those
 * objects must itself be serializable, or writing the User throws NotSerializableException.
 */
public class User implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes earlier serialized User objects
     * fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Partner of userId: getId and getUserId each fall back to the other field when their own is
     * null or empty.
     */
    private String id;
    private String userId;

    /**
     * Partner of nickName, resolved the same way through getNick and getNickName.
     */
    private String nick;
    private String nickName;

    private String iconUrl;

    /**
     * Kept and returned by reference: the getter hands out this same list, so a caller's changes
     * show up in this User.
     */
    private ArrayList<Picture> pictures;

    private int fans;
    private int interests;

    private int totalOrderNum;
    private int finishedOrderNum;
    private int ongoingBoughtNum;
    private int ongoingSoldNum;

    private String phone;
    /**
     * Holds an Integer or a Boolean, depending on which setPhoneCertified overload was called
     * last, and stays null until one is; it is read only through isPhoneCertified.
     */
    private Object phoneCertified;

    /**
     * Starts at -1 instead of Java's default 0, so a User whose sex was never set reports -1 from
     * getSex.
     */
    private int sex = -1;

    private int age;
    private String born;
    private String area;

    private String job;
    private String introduction;

    private int completePercent;
    private int certified;
    private int level;
    private int star;
    private String jiguan;
    /**
     * commentCount and commentCounts are separate fields with their own accessors; unlike
     * id/userId, neither falls back to the other, so a value set on one is not seen through the
     * other.
     */
    private int commentCount;
    private int commentCounts;
    private Location location;
    private int favServiceCount;
    private int favPriceCount;

    /**
     * services and serviceList are likewise independent lists, with no fallback between them.
     */
    private ArrayList<Service1> services;
    private ArrayList<Service1> serviceList;

    private String easeMobPwd;

    private String easeMobId;

    private Account av;

    private double acceptRate;
    private int acceptOrders;

    private int isCompany;

    private String signature;

    private boolean hasService;

    private String systemId;

    private Wallet wallet;

    private boolean allowNear;

    private boolean showRedPoint;

    private boolean hasNewCoupon;

    private boolean isShowOrderChangeRedPoint;

    private boolean hasPendingServiceApply;

    private int couponCount;

    public User() {
    }

    /**
     * Stores the given id in userId, not in id. Because getId falls back to userId when id is
     * empty, getId and getUserId both return it, and getNickName reaches the stored nick the same
     * way.
     */
    public User(String id, String userName, String userIcon) {
        super();
        this.userId = id;
        nick = userName;
        iconUrl = userIcon;
    }

    public String getUserId() {
        // TextUtils.isEmpty treats null and "" alike. Example: userId "" and id "42" give "42",
        // while userId "7" and id "42" give "7". When both are empty the result is id itself,
        // which may be null.
        return TextUtils.isEmpty(userId) ? id : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getId() {
        // Mirror of getUserId with the priority reversed: a non-empty id wins. With id "42" and
        // userId "7" this returns "42" while getUserId returns "7".
        return TextUtils.isEmpty(id) ? userId : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        // Prefers nick and falls back to nickName; getNickName uses the reverse order, so the two
        // agree whenever only one field is filled.
        return TextUtils.isEmpty(nick) ? nickName : nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getNickName() {
        return TextUtils.isEmpty(nickName) ? nick : nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public ArrayList<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<Picture> pictures) {
        this.pictures = pictures;
    }

    public int getInterests() {
        return interests;
    }

    public void setInterests(int interests) {
        this.interests = interests;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public int getTotalOrderNum() {
        return totalOrderNum;
    }

    public void setTotalOrderNum(int totalOrderNum) {
        this.totalOrderNum = totalOrderNum;
    }

    public int getFinishedOrderNum() {
        return finishedOrderNum;
    }

    public void setFinishedOrderNum(int finishedOrderNum) {
        this.finishedOrderNum = finishedOrderNum;
    }

    public int getOngoingBoughtNum() {
        return ongoingBoughtNum;
    }

    public void setOngoingBoughtNum(int ongoingBoughtNum) {
        this.ongoingBoughtNum = ongoingBoughtNum;
    }

    public int getOngoingSoldNum() {
        return ongoingSoldNum;
    }

    public void setOngoingSoldNum(int ongoingSoldNum) {
        this.ongoingSoldNum = ongoingSoldNum;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isPhoneCertified() {
        boolean res = false;
        try {
            // An Integer counts as certified only when it equals 1, so 0 or 2 give false; any
            // other value is cast to Boolean. A null field passes the cast and then throws
            // NullPointerException on booleanValue, and any other type throws ClassCastException;
            // both end in the catch with res still false.
            res = phoneCertified instanceof Integer ? (Integer) phoneCertified == 1 : ((Boolean) phoneCertified)
                    .booleanValue();
        } catch (Exception e) {
            // unset or unexpected value counts as not certified
        }

        return res;
    }

    /**
     * Autoboxed to Boolean, which sends isPhoneCertified down its cast branch.
     */
    public void setPhoneCertified(boolean phoneCertified) {
        this.phoneCertified = phoneCertified;
    }

    /**
     * Autoboxed to Integer, so isPhoneCertified reports true only for 1.
     */
    public void setPhoneCertified(int phoneCertified) {
        this.phoneCertified = phoneCertified;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getBorn() {
        return born;
    }

    public void setBorn(String born) {
        this.born = born;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getCompletePercent() {
        return completePercent;
    }

    public void setCompletePercent(int completePercent) {
        this.completePercent = completePercent;
    }

    public int getCertified() {
        return certified;
    }

    public void setCertified(int certified) {
        this.certified = certified;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getJiguan() {
        return jiguan;
    }

    public void setJiguan(String jiguan) {
        this.jiguan = jiguan;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getCommentCounts() {
        return commentCounts;
    }

    public void setCommentCounts(int commentCounts) {
        this.commentCounts = commentCounts;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getFavServiceCount() {
        return favServiceCount;
    }

    public void setFavServiceCount(int favServiceCount) {
        this.favServiceCount = favServiceCount;
    }

    public int getFavPriceCount() {
        return favPriceCount;
    }

    public void setFavPriceCount(int favPriceCount) {
        this.favPriceCount = favPriceCount;
    }

    public ArrayList<Service1> getServices() {
        return services;
    }

    public void setServices(ArrayList<Service1> services) {
        this.services = services;
    }

    public ArrayList<Service1> getServiceList() {
        return serviceList;
    }

    public void setServiceList(ArrayList<Service1> serviceList) {
        this.serviceList = serviceList;
    }

    public String getEaseMobPwd() {
        return easeMobPwd;
    }

    public void setEaseMobPwd(String easeMobPwd) {
        this.easeMobPwd = easeMobPwd;
    }

    public double getAcceptRate() {
        return acceptRate;
    }

    public void setAcceptRate(double acceptRate) {
        this.acceptRate = acceptRate;
    }

    public int getAcceptOrders() {
        return acceptOrders;
    }

    public void setAcceptOrders(int acceptOrders) {
        this.acceptOrders = acceptOrders;
    }

    public int getIsCompany() {
        return isCompany;
    }

    public void setIsCompany(int isCompany) {
        this.isCompany = isCompany;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isHasService() {
        return hasService;
    }

    public void setHasService(boolean hasService) {
        this.hasService = hasService;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }

    public boolean isAllowNear() {
        return allowNear;
    }

    public void setAllowNear(boolean allowNear) {
        this.allowNear = allowNear;
    }

    public boolean isShowRedPoint() {
        return showRedPoint;
    }

    public void setShowRedPoint(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
    }

    public boolean isHasNewCoupon() {
        return hasNewCoupon;
    }

    public void setHasNewCoupon(boolean hasNewCoupon) {
        this.hasNewCoupon = hasNewCoupon;
    }

    public boolean isShowOrderChangeRedPoint() {
        return isShowOrderChangeRedPoint;
    }

    /**
     * Writes the field named isShowOrderChangeRedPoint, which the getter of the same name reads
     * back.
     */
    public void setShowOrderChangeRedPoint(boolean isShowOrderChangeRedPoint) {
        this.isShowOrderChangeRedPoint = isShowOrderChangeRedPoint;
    }

    public boolean isHasPendingServiceApply() {
        return hasPendingServiceApply;
    }

    public void setHasPendingServiceApply(boolean hasPendingServiceApply) {
        this.hasPendingServiceApply = hasPendingServiceApply;
    }

    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public String getEaseMobId() {
        return easeMobId;
    }

    public void setEaseMobId(String easeMobId) {
        this.easeMobId = easeMobId;
    }

    public Account getAv() {
        return av;
    }

    public void setAv(Account av) {
        this.av = av;
    }

}
