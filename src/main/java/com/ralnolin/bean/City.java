package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * A city (城市) with its centre point. The server's city list and the saved choice (DB) are read
 * with Gson. sortKey is the index letter the city is listed under; the city list also holds a
 * placeholder row for the located city and a row whose hotCity carries the hot cities.
 */
public class City {

	private String sortKey; // 索引字母
	private String name; // 城市名称
	private double lat; // 纬度
	private double lot; // 经度
	private ArrayList<City> hotCity; // 热门城市

	/**
	 * For Gson, which fills the fields from the JSON.
	 */
	public City() {
	}

	public City(String sortKey, String name, double lat, double lot) {
		this.sortKey = sortKey;
		this.name = name;
		this.lat = lat;
		this.lot = lot;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLot() {
		return lot;
	}

	public ArrayList<City> getHotCity() {
		return hotCity;
	}

	public void setHotCity(ArrayList<City> hotCity) {
		this.hotCity = hotCity;
	}
}
