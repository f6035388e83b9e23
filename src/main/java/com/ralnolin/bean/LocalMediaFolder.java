package com.ralnolin.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片文件夹: the pictures of one directory (or of all directories, for the first folder
 * LocalMediaLoader returns), newest first.
 */
public class LocalMediaFolder {

	/**
	 * 文件夹名称
	 */
	private String name;

	/**
	 * 文件夹路径
	 */
	private String path;

	private List<LocalMedia> images = new ArrayList<LocalMedia>();

	public LocalMediaFolder(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public List<LocalMedia> getImages() {
		return images;
	}

	/**
	 * 封面: the folder's newest picture, or null when it is empty.
	 */
	public String getFirstImagePath() {
		return images.isEmpty() ? null : images.get(0).getPath();
	}

	public int getImageNum() {
		return images.size();
	}
}
