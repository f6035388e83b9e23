package com.ralnolin.bean;

import java.io.Serializable;

/**
 * One page of the full-screen picture viewer, and one shareable item. It travels in the
 * "imageData" extra as an ArrayList, so it is Serializable. type "1" marks a link card that is
 * shared with iconUrl, title, content and url; any other type shares the picture at imgUrl.
 */
public class ShareData implements Serializable {

	private static final long serialVersionUID = 3283504794315334565L;

	private String type; // 分享类型 "1": 链接
	private String imgUrl; // 图片地址
	private String iconUrl; // 分享图标
	private String title; // 分享标题
	private String content; // 分享内容
	private String url; // 分享链接

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}
