/*
 * Audio playback service whose intent actions are the soundboard strings declared here:
 * onStartCommand maps each one to an AudioService operation, and the action getters report five of
 * them. A play request while already playing rewinds the current item before the base handling
 * runs. onPrepared marks the state Playing, updates the notification and starts playback. Saving
 * positions, the playback callbacks and showing errors are all left empty.
 */
package com.mivorio.dev640835.app635264;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/* ---- Constants ---- */

	protected static final String	ACTION_PLAY_IF_PAUSED					= "com.mivorio.dev640835.app635264.soundboard.action.PLAY_IF_PAUSED";
	/**
	 * The two conditional actions and the URL action are handled only in onStartCommand; no action
	 * getter returns them.
	 */
	protected static final String	ACTION_PAUSE_IF_PLAYING				= "com.mivorio.dev640835.app635264.soundboard.action.PAUSE_IF_PLAYING";

	protected static final String	ACTION_PLAY									= "com.mivorio.dev640835.app635264.soundboard.action.PLAY";
	protected static final String	ACTION_PAUSE								= "com.mivorio.dev640835.app635264.soundboard.action.PAUSE";
	protected static final String	ACTION_SKIP									= "com.mivorio.dev640835.app635264.soundboard.action.SKIP";
	protected static final String	ACTION_REWIND								= "com.mivorio.dev640835.app635264.soundboard.action.REWIND";
	protected static final String	ACTION_STOP									= "com.mivorio.dev640835.app635264.soundboard.action.STOP";
	protected static final String	ACTION_URL									= "com.mivorio.dev640835.app635264.soundboard.action.URL";

	/* --------------------------------- */

	public SoundboardService() {
		super();
	}

	/* ---- Actions ---- */

	@Override
	public final String getPlayAction() {
		// The getters are final, so these names cannot drift from the ones onStartCommand matches.
		return ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return ACTION_STOP;
	}

	@Override
	public final String getNextAction() {
		return ACTION_SKIP;
	}

	@Override
	public final String getPreviousAction() {
		return ACTION_REWIND;
	}

	/* ---- Service overrides ---- */

	@Override
	public IBinder onBind(Intent intent) {
		// Return the communication channel to the service.
		return new ServiceBinder<>(this);
	}

	@Override
	final void requestAudioFocus() {
		// Asks only when not already focused and a helper exists; audioFocus changes only on a
		// granted request, so after a refusal the next call asks again.
		if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioService.AudioFocus.Focused;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and START_NOT_STICKY means that if the service is killed it is
		// not recreated until another start request arrives.
		if (intent != null) {
			final String action = intent.getAction();

			// Calling equals on the constant keeps a null action from throwing; an action matching
			// none of these does nothing.
			if (ACTION_PLAY.equals(action)) {
				handlePlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			} else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}

		}

		// Do not automatically restart the service
		return Service.START_NOT_STICKY;
	}

	@Override
	final void handlePlay(Intent intent) {
		// The supports check skips the rewind for players that cannot seek; the request then goes
		// straight to the base handling.
		if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && player.supports(PlayerController.PlaybackCommand.SEEK_TO)) {
			// Playing, restart the current item
			player.seekTo(0);
		}

		super.handlePlay(intent);
	}

	@Override
	protected final void storePosition(String url, long position) {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(AudioService.PlaybackState.Playing);
		// The notification shows the now-playing text followed by the localized playing label in
		// parentheses.
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlayback();
	}

	@Override
	protected final void showError(String message) {
	}

	@Override
	final int getFocusGrantedStatus() {
		return 1;
	}

	@Override
	final int getFocusLostStatus() {
		return 2;
	}

}
