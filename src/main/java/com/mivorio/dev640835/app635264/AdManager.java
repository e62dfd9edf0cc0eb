package com.mivorio.dev640835.app635264;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It loads no ads and makes no network
 * calls: the screens' ad calls run and leave their ad layouts empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Attaches a banner to the screen's ad layout. */
	public static void attachBanner(Activity activity, LinearLayout adLayout) {
	}

	/** Attaches a banner at the given placement. */
	public static void loadBannerAd(Activity activity, LinearLayout adLayout, AdOptions.Placement placement) {
	}

	/** Refreshes the banners when a screen restarts. */
	public static void resume() {
	}

	/** Releases the ad resources of a screen. */
	public static void release(Activity activity) {
	}

	/** Called when an interstitial has been shown or has failed. */
	public static void onInterstitialFinished() {
	}
}
