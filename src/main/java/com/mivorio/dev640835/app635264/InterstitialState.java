package com.mivorio.dev640835.app635264;

/**
 * When an interstitial helper runs its pending action: the values of InterstitialHelperBase.getState().
 */
public final class InterstitialState {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_DISMISS = 2;
	public static final int RUN_ON_DISMISS_OR_FAIL = 3;

	private InterstitialState() {
	}
}
