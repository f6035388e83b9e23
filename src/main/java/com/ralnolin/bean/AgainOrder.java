/*
 * Carries an earlier order's service, address and price lines so the purchase screen can be filled
 * again. The service id, title and description are set by the caller, not read from the reply.
 * communityAddr and lng have getters but no setters, so they keep the values the object was built
 * with.
 */
package com.ralnolin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 再来一单. An earlier order's address and items as the "again" reply gives them, used to fill
 * the purchase screen. The service fields are set by the caller. Passed to BuyActivity as
 * Serializable.
 */
public class AgainOrder implements Serializable {

    /**
     * Fixed at 1 so a copy sent to BuyActivity reads back into this same class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * serviceDescription has a setter but no getter here.
     */
    private String serviceId;
    private String serviceTitle;
    private String serviceDescription;

    /**
     * Address of the earlier order, from city and community down to street and door number.
     */
    private String city;
    /** 小区所在区域 */
    private String communityArea;
    private String communityId;
    private String communityAddr;
    private String street;
    /** 门牌号 */
    private String house;
    /**
     * The address point; lng has no setter, unlike lat.
     */
    private double lat;
    private double lng;

    /**
     * setPrices stores the given list object itself, so later changes to that list show here too.
     */
    private ArrayList<Price> prices;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCommunityArea() {
        return communityArea;
    }

    public void setCommunityArea(String communityArea) {
        this.communityArea = communityArea;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getCommunityAddr() {
        return communityAddr;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public ArrayList<Price> getPrices() {
        return prices;
    }

    public void setPrices(ArrayList<Price> prices) {
        this.prices = prices;
    }
}
