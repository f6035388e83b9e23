package com.ralnolin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One service category (品类). It is read back with getSerializableExtra("category") and held by
 * Service1, so it is Serializable. uri, when set, is opened instead of the category page (app links
 * go to MyUriParseUtil, others to the web view). tags are the category's tag texts; callers only test
 * tagsInfo for presence, to tell a category that carries its own tags from one whose tags must be
 * loaded.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1876632572181650306L;

	private String id; // 品类 ID
	private String name; // 品类名称
	private String iconUrl2; // 图标
	private String uri; // 跳转地址
	private ArrayList<String> tags; // 标签
	private String tagsInfo; // 标签信息

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl2() {
		return iconUrl2;
	}

	public String getUri() {
		return uri;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public String getTagsInfo() {
		return tagsInfo;
	}
}
