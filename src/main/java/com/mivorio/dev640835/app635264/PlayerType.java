package com.mivorio.dev640835.app635264;

/**
 * How a track is played: streamed from its address, or downloaded into the cache first. Stored by
 * name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
