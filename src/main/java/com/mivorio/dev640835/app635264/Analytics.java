package com.mivorio.dev640835.app635264;

/**
 * Application-wide analytics singleton, created on first access to Holder.INSTANCE.
 */
public final class Analytics {

	private Analytics() {
	}

	public static class Holder {
		public static final Analytics INSTANCE = new Analytics();
	}
}
