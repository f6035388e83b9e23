/*
 * Serializable holder for one place: a pair of coordinates plus several address strings kept side
 * by side. None of them is computed from another, so each must be set explicitly.
 */
package com.ralnolin.bean;

import java.io.Serializable;

public class Location implements Serializable {

	/**
	 * Location
	 */
	private static final long serialVersionUID = 1L;

	/** 经度 */
	private double mLot;
	
	/** 纬度 */
	private double mLat;
	
	/** mDetailAddress */
	private String mDetailAddress;
	/** mProvince */
	private String mProvince;
	/** mCity */
	private String mCity;
	/** mDistrict */
	private String mDistrict;
	/** mAreaByIp */
	private String mAreaByIp;

	private String mDisplayAddress;

	public double getLot() {
		return mLot;
	}

	/**
	 * Unset coordinates read as 0.0, so a location never given coordinates cannot be told apart
	 * from one at 0,0.
	 */
	public void setLot(double lot) {
		this.mLot = lot;
	}


	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		this.mLat = lat;
	}

	public String getDetailAddress() {
		return mDetailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.mDetailAddress = detailAddress;
	}

	public String getProvince() {
		return mProvince;
	}

	public void setProvince(String province) {
		this.mProvince = province;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public void setDistrict(String district) {
		this.mDistrict = district;
	}

	public String getAreaByIp() {
		return mAreaByIp;
	}

	public void setAreaByIp(String areaByIp) {
		this.mAreaByIp = areaByIp;
	}

	public String getDisplayAddress() {
		return mDisplayAddress;
	}

	/**
	 * Set on its own, never assembled from the province, city, district or detail fields; it stays
	 * null until this runs.
	 */
	public void setDisplayAddress(String displayAddress) {
		this.mDisplayAddress = displayAddress;
	}

}
