// Stand-in for the Facebook SDK 4.x share.model.ShareLinkContent (local sign-in service); only the members the app and the stand-in's ShareDialog call.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds a link's title, description, URL and image; unlike the SDK's, it has no ShareContent base
 * with people ids, place id and ref.
 */
public final class ShareLinkContent {

	private final String contentDescription;
	private final String contentTitle;
	private final Uri contentUrl;
	private final Uri imageUrl;

	private ShareLinkContent(Builder builder) {
		contentDescription = builder.contentDescription;
		contentTitle = builder.contentTitle;
		contentUrl = builder.contentUrl;
		imageUrl = builder.imageUrl;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public static final class Builder {
		private String contentDescription;
		private String contentTitle;
		private Uri contentUrl;
		private Uri imageUrl;

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
