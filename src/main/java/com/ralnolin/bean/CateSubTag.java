package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * One group of secondary tags of a category (CategoryManager.getSecondaryTags()): the group name
 * shown on a filter tab and the tag texts under it.
 */
public class CateSubTag {

	private String group; // 分组名称
	private ArrayList<String> tags; // 标签

	public String getGroup() {
		return group;
	}

	public ArrayList<String> getTags() {
		return tags;
	}
}
