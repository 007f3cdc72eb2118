/*
 * Builds the navigation config from the server's JSON: version_code, optional icon and background
 * pictures, and one NavItemInfo for each object in items.
 */
package com.cytalor.platform.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航栏配置，由服务器返回的 navigation 对象解析而来
 */
public class Navigation {

	private String versionCode = "";
	private Picture navigationIcon;
	private Picture navigationBg;
	private List<NavItemInfo> navigation = new ArrayList<NavItemInfo>();

	public Navigation(JSONObject json) {
		versionCode = json.optString("version_code", "");
		// icon and bg are null when the key is missing or is not an object, so callers must check
		// them.
		navigationIcon = Picture.from(json.optJSONObject("icon"));
		navigationBg = Picture.from(json.optJSONObject("bg"));
		JSONArray items = json.optJSONArray("items");
		// A missing items array leaves the list empty; entries that are not objects are skipped,
		// so [{...}, 5, {...}] gives two items.
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item != null) {
					navigation.add(new NavItemInfo(item));
				}
			}
		}
	}

	public String getVersionCode() {
		return versionCode;
	}

	public Picture getNavigationIcon() {
		return navigationIcon;
	}

	public Picture getNavigationBg() {
		return navigationBg;
	}

	/**
	 * Returns the list field itself, so changes made by the caller show up here.
	 */
	public List<NavItemInfo> getNavigation() {
		return navigation;
	}

	/**
	 * 图片信息，如 {"pic_url":"/img/nav_icon.png"}
	 */
	public static class Picture {

		private String picUrl = "";

		private Picture(JSONObject json) {
			picUrl = json.optString("pic_url", "");
		}

		static Picture from(JSONObject json) {
			return json == null ? null : new Picture(json);
		}

		public String getPicUrl() {
			return picUrl;
		}
	}
}
