/*
 * Holds one navigation entry read from a JSON object; a missing title, image_url or url becomes an
 * empty string, so an absent key never yields null.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

/**
 * 导航栏中的一项
 */
public class NavItemInfo {

	private String title = "";
	private String imageUrl = "";
	private String url = "";

	public NavItemInfo(JSONObject json) {
		title = json.optString("title", "");
		imageUrl = json.optString("image_url", "");
		url = json.optString("url", "");
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}
}
