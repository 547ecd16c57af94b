package com.telmezo.ams.ftug;

/**
 * One entry of the "where do you want to start" list that the gateway sends for the first-time
 * guide: an icon, a title, an optional description and the link that opens the content.
 */
public class SelectContentItem {

	private final String iconUrl;
	private final String title;
	private final String description;
	private final String link;

	public SelectContentItem(String iconUrl, String title, String description, String link) {
		this.iconUrl = iconUrl;
		this.title = title;
		this.description = description;
		this.link = link;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the description, or null when the entry has none
	 */
	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
