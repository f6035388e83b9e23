package com.ralnolin.bean;

import java.io.Serializable;

/**
 * One picture in a user's picture wall (User.getPictures()).
 */
public class Picture implements Serializable {

	private static final long serialVersionUID = -8907186339906318643L;

	private String url; // 图片地址

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
