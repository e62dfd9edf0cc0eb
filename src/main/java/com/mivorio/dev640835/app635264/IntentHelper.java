package com.mivorio.dev640835.app635264;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.net.URISyntaxException;

/**
 * Opens links in other apps: store links by device, browser links, and intent: URLs.
 */
public final class IntentHelper {

	private IntentHelper() {
	}

	/** True on an Amazon device, whose store opens amzn:// links. */
	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** True on a Barnes &amp; Noble device, which has its own store instead of Google Play. */
	public static boolean isAlternateStoreDevice() {
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The id= value of a store link such as "details?id=com.example.app", or "" when it has none. */
	public static String extractAppId(String link) {
		String appId = Uri.parse("http://store/" + link).getQueryParameter("id");
		return appId == null ? "" : appId;
	}

	/** The link into the alternate store; null, since no link of that store is known for the app. */
	public static String getAlternateStoreLink(Context context, String link) {
		return null;
	}

	/** Opens the primary link, or the fallback address when no app handles the primary one. */
	public static void openLink(Context context, String primaryUri, String fallbackHttpUrl) {
		try {
			openInBrowser(context, primaryUri);
		} catch (ActivityNotFoundException e) {
			openInBrowser(context, fallbackHttpUrl);
		}
	}

	/** Views the address in another app; throws ActivityNotFoundException when none handles it. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** True for an Android intent: URL. */
	public static boolean isAppUrl(String url) {
		return url.startsWith("intent:");
	}

	/** Starts the app an intent: URL names; false when it can't be parsed or no app handles it. */
	public static boolean openAppUrl(Activity activity, String url) {
		try {
			activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
			return true;
		} catch (URISyntaxException | ActivityNotFoundException e) {
			return false;
		}
	}
}
