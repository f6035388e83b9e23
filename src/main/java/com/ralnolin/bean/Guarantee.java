/*
 * Serializable holder for a guarantee section: a link url plus a list of icon-and-label entries,
 * stored and returned as given.
 */
package com.ralnolin.bean;

import java.io.Serializable;
import java.util.List;

public class Guarantee implements Serializable{

	/**
	 * 保证
	 */
	private static final long serialVersionUID = 1122632409520537993L;
	
	private List<ItemsEntity> items;
	
	private String url;
	
	public void setItems(List<ItemsEntity> items) {
		this.items = items;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public List<ItemsEntity> getItems() {
		return items;
	}
	public String getUrl() {
		return url;
	}


	/**
	 * Non-static inner class, so entries must be created from a Guarantee instance, and
	 * serializing one also writes that Guarantee.
	 */
	public class ItemsEntity implements Serializable{
		
		private static final long serialVersionUID = -5699372790866353873L;
		private String iconUrl;
		private String label;
		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getIconUrl() {
			return iconUrl;
		}
		public String getLabel() {
			return label;
		}
		
	}
}
