package com.ralnolin.bean;

/**
 * One activity block of the home page: picture, title, subtitle and the page it opens.
 */
public class HomePromotion {

	private String img; // 图片地址
	private String title; // 标题
	private String subject; // 副标题
	private String url; // 链接

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject() {
		return subject;
	}

	public String getUrl() {
		return url;
	}
}
