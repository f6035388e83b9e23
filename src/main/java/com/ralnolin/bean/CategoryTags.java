package com.ralnolin.bean;

import java.util.ArrayList;

/**
 * One category of the category page with its tags. leftSelected is screen state: the category
 * marked in the left list.
 */
public class CategoryTags {

	private String id; // 品类 ID
	private String name; // 品类名称
	private ArrayList<TagsEntity> tags; // 标签
	private boolean leftSelected; // 左侧列表选中

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<TagsEntity> getTags() {
		return tags;
	}

	public boolean isLeftSelected() {
		return leftSelected;
	}

	public void setLeftSelected(boolean leftSelected) {
		this.leftSelected = leftSelected;
	}

	/**
	 * One tag of a category: its name, pictures, and the category it opens. hasService false greys
	 * the tag out.
	 */
	public static class TagsEntity {

		private String id; // 标签 ID
		private String name; // 标签名称
		private String catId; // 打开的品类 ID
		private String tagImgUrl; // 图片
		private String tagColorfulImgUrl; // 彩色图片
		private boolean hasService; // 是否有服务

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCatId() {
			return catId;
		}

		public String getTagImgUrl() {
			return tagImgUrl;
		}

		public String getTagColorfulImgUrl() {
			return tagColorfulImgUrl;
		}

		public boolean isHasService() {
			return hasService;
		}
	}
}
