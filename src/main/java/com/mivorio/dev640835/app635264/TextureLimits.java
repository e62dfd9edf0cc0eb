package com.mivorio.dev640835.app635264;

/**
 * The largest bitmap size that the hardware canvas draws, as MaxTextureSizeLinearLayout records it
 * on its first draw.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {
	}
}
