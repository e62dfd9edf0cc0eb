package com.mivorio.dev640835.app635264;

/**
 * Stand-in for the ad service's options, which are not rebuilt here: only the placements that the
 * screens name.
 */
public final class AdOptions {

	private AdOptions() {
	}

	public enum Placement {
		CONTENT
	}
}
