/*
 * Stand-in for the Facebook SDK's share dialog, which cannot be had here. It hands the content to
 * the system share sheet: an ACTION_SEND chooser whose text holds the quote, the link and the
 * hashtag.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public enum Mode { AUTOMATIC }

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(ShareLinkContent content, Mode mode) {
		StringBuilder text = new StringBuilder();
		if (content.getQuote() != null) {
			text.append(content.getQuote()).append('\n');
		}
		if (content.getContentUrl() != null) {
			text.append(content.getContentUrl()).append('\n');
		}
		if (content.getShareHashtag() != null) {
			text.append(content.getShareHashtag().getHashtag());
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
		activity.startActivity(Intent.createChooser(send, null));
	}
}
