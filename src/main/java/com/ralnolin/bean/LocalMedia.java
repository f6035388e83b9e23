package com.ralnolin.bean;

/**
 * 本地图片: one picture found on the device by LocalMediaLoader.
 */
public class LocalMedia {

	/**
	 * 图片文件的绝对路径
	 */
	private String path;

	public LocalMedia(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
