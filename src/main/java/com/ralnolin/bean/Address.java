package com.ralnolin.bean;

import java.io.Serializable;

/**
 * A service address (服务地址): the contact, the community it lies in and the door number. Saved
 * addresses come from the server with Gson; others are built from a Community or a repeated order.
 * It is returned in the "address" extra, so it is Serializable. isConfirm is 1 for the address
 * the user confirmed (默认地址).
 */
public class Address implements Serializable {

	private static final long serialVersionUID = -3196725921109904760L;

	private String userAddressId; // 地址 ID
	private String contactPerson; // 联系人
	private String phone; // 联系电话
	private String communityId; // 小区 ID
	private String city; // 城市
	private String area; // 区域
	private String name; // 小区名称
	private String addr; // 小区地址
	private String doorNum; // 门牌号
	private double lat; // 纬度
	private double lot; // 经度
	private int isConfirm; // 1: 已确认

	public String getUserAddressId() {
		return userAddressId;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCommunityId() {
		return communityId;
	}

	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getDoorNum() {
		return doorNum;
	}

	public void setDoorNum(String doorNum) {
		this.doorNum = doorNum;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLot() {
		return lot;
	}

	public void setLot(double lot) {
		this.lot = lot;
	}

	public int getIsConfirm() {
		return isConfirm;
	}

	public void setIsConfirm(int isConfirm) {
		this.isConfirm = isConfirm;
	}
}
