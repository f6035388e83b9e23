package com.ralnolin.bean;

import java.io.Serializable;

/**
 * One goods category inside a shop (Service1.getSubCategories()). selected is screen state of the
 * category filter; an empty id stands for all categories.
 */
public class SubCategories implements Serializable {

	private static final long serialVersionUID = 1739443552384596695L;

	private String id; // 分类 ID
	private String name; // 分类名称
	private boolean selected; // 是否选中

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

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
