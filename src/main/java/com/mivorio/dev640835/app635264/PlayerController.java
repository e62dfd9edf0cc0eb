package com.mivorio.dev640835.app635264;

import android.media.MediaPlayer;

/**
 * The AudioService's media player with what the track allows: a live stream can not seek.
 */
public class PlayerController {

	/** Commands that not every track supports. */
	public enum PlaybackCommand {
		SEEK_TO
	}

	final MediaPlayer mediaPlayer;
	private final boolean live;

	PlayerController(MediaPlayer mediaPlayer, boolean live) {
		this.mediaPlayer = mediaPlayer;
		this.live = live;
	}

	public boolean supports(PlaybackCommand command) {
		return command != PlaybackCommand.SEEK_TO || !live;
	}

	/** Position in milliseconds. */
	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}
}
