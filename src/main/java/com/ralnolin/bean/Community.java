package com.ralnolin.bean;

import java.io.Serializable;

/**
 * A community (小区) that services are ordered for. It is held by SupermarketInfo, so it is
 * Serializable. serviceId, when set, is the id of the community's own shop. fromBaidu marks a place
 * that came from the map search rather than from the server's community list. parent is screen
 * state: the enclosing community that the nearby search returns besides the nearby ones.
 */
public class Community implements Serializable {

	private static final long serialVersionUID = -3692030070762553288L;

	private String id; // 小区 ID
	private String name; // 小区名称
	private String city; // 城市
	private String area; // 区域
	private String addr; // 地址
	private double lat; // 纬度
	private double lot; // 经度
	private String serviceId; // 小区商超 ID
	private boolean fromBaidu; // 来自地图搜索
	private boolean parent; // 是否上级小区

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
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

	public String getServiceId() {
		return serviceId;
	}

	public boolean isFromBaidu() {
		return fromBaidu;
	}

	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}
}
