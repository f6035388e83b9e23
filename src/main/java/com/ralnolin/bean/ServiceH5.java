package com.ralnolin.bean;

/**
 * One entry of the more-services list that opens a web page instead of a shop.
 */
public class ServiceH5 {

	private String title; // 名称
	private String imgUrl; // 图片地址
	private String h5url; // 网页地址

	public String getTitle() {
		return title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getH5url() {
		return h5url;
	}
}
