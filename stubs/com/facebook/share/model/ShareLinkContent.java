/*
 * Stand-in for the Facebook SDK's ShareLinkContent, which cannot be had here.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * A plain holder of quote, link and hashtag, unlike the SDK's class, which extends ShareContent.
 */
public final class ShareLinkContent {
	private final String quote;
	private final Uri contentUrl;
	private final ShareHashtag shareHashtag;

	private ShareLinkContent(Builder builder) {
		quote = builder.quote;
		contentUrl = builder.contentUrl;
		shareHashtag = builder.shareHashtag;
	}

	public String getQuote() {
		return quote;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public ShareHashtag getShareHashtag() {
		return shareHashtag;
	}

	public static final class Builder {
		private String quote;
		private Uri contentUrl;
		private ShareHashtag shareHashtag;

		public Builder setQuote(String quote) {
			this.quote = quote;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setShareHashtag(ShareHashtag shareHashtag) {
			this.shareHashtag = shareHashtag;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
