package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * One category section of the home page: the category, up to four of its tags and the items shown
 * under it.
 */
public class HomeServiceItem {

	private String categoryId; // 品类 ID
	private String categoryName; // 品类名称
	private ArrayList<String> tagList; // 标签
	private ArrayList<Price> items; // 商品

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public ArrayList<String> getTagList() {
		return tagList;
	}

	public ArrayList<Price> getItems() {
		return items;
	}
}
