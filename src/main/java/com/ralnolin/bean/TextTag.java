package com.ralnolin.bean;

import android.text.TextUtils;

/**
 * One choice of a filter tab: a tag text, or a shop (text is its title, id its service id).
 * selected is the choice's state in the tab. Two tags are equal when their texts are, so a list can
 * skip a tag it already holds.
 */
public class TextTag {

	private String id; // ID
	private String text; // 文字
	private boolean selected; // 是否选中
	/**
	 * A shop outside the distance scope is drawn greyed out. Tags start inside the scope; only the
	 * shop list of a search sets this from the server.
	 */
	private boolean inDistanceScope = true;
	private String serviceScore; // 店铺评分

	public TextTag() {
	}

	public TextTag(String text) {
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isInDistanceScope() {
		return inDistanceScope;
	}

	public void setInDistanceScope(boolean inDistanceScope) {
		this.inDistanceScope = inDistanceScope;
	}

	public String getServiceScore() {
		return serviceScore;
	}

	public void setServiceScore(String serviceScore) {
		this.serviceScore = serviceScore;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TextTag))
			return false;
		return TextUtils.equals(text, ((TextTag) o).text);
	}

	@Override
	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}
}
