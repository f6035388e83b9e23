package com.ralnolin.bean;

import java.io.Serializable;

/**
 * One picture of a service or shop, as the server sends it. url and img are two separate address
 * fields: pages that draw a picture list read img, while the share viewer and the service header
 * prefer url and fall back to img. width and height are the picture's own size in pixels.
 */
public class Img implements Serializable {

	private static final long serialVersionUID = 6733131366023003391L;

	private String url; // 图片地址
	private String img; // 图片地址（图文详情用）
	private int width; // 图片宽 (px)
	private int height; // 图片高 (px)

	public String getUrl() {
		return url;
	}

	public String getImg() {
		return img;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
