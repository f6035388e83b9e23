package com.ralnolin.bean;

/**
 * One home page banner. type "webpage" opens target as a link (app links go to MyUriParseUtil),
 * type "service" opens the service whose id is target.
 */
public class Banner {

	private String imgUrl; // 图片地址
	private String type; // 类型 webpage / service
	private String target; // 链接或服务 ID

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}
}
