package com.mivorio.dev640835.app635264;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist that a screen hands over, from assets, files or URLs. The screens
 * bind it to read its state and send it the actions of the getters below; it answers with
 * broadcasts (STATE_CHANGED with STATE, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR). Positions and durations are milliseconds. A track in the download cache plays from its
 * file, and one downloaded to be played starts when the cache has it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	public enum AudioFocus {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	private static final String ACTION_PLAY = "com.mivorio.dev640835.app635264.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev640835.app635264.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev640835.app635264.audio.action.STOP";
	private static final String ACTION_SKIP = "com.mivorio.dev640835.app635264.audio.action.SKIP";
	private static final String ACTION_REWIND = "com.mivorio.dev640835.app635264.audio.action.REWIND";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640835.app635264.extra.TRACK_INDEX";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;
	PlayerController player;

	/** Set by the screens before they hand over a playlist; the service does not read it. */
	public int startIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean autoPlay;
	/** A pause caused by a lost audio focus, which ends when the focus comes back. */
	private boolean pausedForFocus;
	/** Resume positions by track uri. */
	private final Map<String, Long> positions = new HashMap<String, Long>();

	public AudioService() {
	}

	/** Plays a track of the playlist that the cache has downloaded with AUTOPLAY. */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
			int index = playlist != null && uri != null ? playlist.indexOfUri(uri) : -1;
			if (intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false) && index != -1) {
				playlist.setCurrentIndex(index);
				storeCurrentPosition();
				play(playlist.getItem(index));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.AudioCache.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downloadReceiver);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/* ---- Actions ---- */

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_SKIP;
	}

	public String getPreviousAction() {
		return ACTION_REWIND;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				handlePlay(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		return Service.START_NOT_STICKY;
	}

	/* ---- State the screens read ---- */

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the list without starting it; the current track plays on until another is chosen. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = playbackState;
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is loaded in the player, so it has a position and duration. */
	public boolean isPrepared() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	/** The current track plays from the network rather than from a file or asset. */
	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, its uri when it has none, "" with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** Position in the current track, -1 when none is loaded. */
	public int getPosition() {
		return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	/** Duration of the current track, -1 when none is loaded or it has none (a live stream). */
	public int getDuration() {
		return isPrepared() && player.supports(PlayerController.PlaybackCommand.SEEK_TO) ? player.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared() && player.supports(PlayerController.PlaybackCommand.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = new Intent("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/* ---- Playback ---- */

	/**
	 * Plays the track at TRACK_INDEX of the playlist (its current track when the extra is missing or
	 * -1). The track already loaded resumes when paused and is left where it is when playing.
	 */
	void handlePlay(Intent intent) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (isPrepared() && item.isSameTrack(currentItem)) {
			if (playbackState == PlaybackState.Paused) {
				startPlayback();
			}
		} else {
			storeCurrentPosition();
			play(item);
		}
	}

	/** Loads a track into a new player; onPrepared starts it. */
	void play(AudioItem item) {
		releasePlayer();
		currentItem = item;
		streaming = false;
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		player = new PlayerController(mediaPlayer, item.type.isLiveStream());
		setPlaybackState(PlaybackState.Preparing);
		sendNowPlayingText();
		broadcast(new Intent("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				File cached = new File(AudioCacheMap.EMPTY.generateFilePath(item.uri));
				streaming = !cached.exists() && (item.uri.startsWith("http:") || item.uri.startsWith("https:"));
				mediaPlayer.setDataSource(cached.exists() ? cached.getPath() : item.uri);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed(getString(R.string.unable_to_play, getNowPlayingText()));
		}
	}

	/** Plays a URL given as the intent's data, outside the playlist. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			storeCurrentPosition();
			play(new AudioItem(url, url, null, AudioItem.TrackType.HTTP));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		Long position = positions.get(currentItem.uri);
		if (position != null && position > 0 && player.supports(PlayerController.PlaybackCommand.SEEK_TO)) {
			player.seekTo(position.intValue());
		}
		startPlayback();
	}

	void startPlayback() {
		requestAudioFocus();
		player.mediaPlayer.start();
		pausedForFocus = false;
		if (playbackState != PlaybackState.Playing) {
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		}
		onPlaybackStarted();
	}

	/** A user's pause stays; one for a lost audio focus ends when the focus comes back. */
	void pause(boolean byUser) {
		if (playbackState == PlaybackState.Playing) {
			player.mediaPlayer.pause();
			pausedForFocus = !byUser;
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			startPlayback();
		}
	}

	void stop() {
		if (playbackState != PlaybackState.Stopped) {
			storeCurrentPosition();
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		stopSelf();
	}

	/** Next track, moving on from the last to the first. */
	void skip() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			storeCurrentPosition();
			play(playlist.getCurrentItem());
		}
	}

	/** Previous track, moving back from the first to the last. */
	void rewind() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			storeCurrentPosition();
			play(playlist.getCurrentItem());
		}
	}

	/**
	 * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. A
	 * finished track plays from its start next time.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		positions.remove(currentItem.uri);
		onPlaybackCompleted();
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentItem());
		} else {
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed(getString(R.string.unable_to_play, getNowPlayingText()));
		return true;
	}

	private void failed(String message) {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		showError(message);
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
		}
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		audioFocus = AudioFocus.NoFocusNoDuck;
		stopForeground(true);
	}

	private void storeCurrentPosition() {
		if (isPrepared() && player.supports(PlayerController.PlaybackCommand.SEEK_TO)) {
			storePosition(currentItem.uri, player.mediaPlayer.getCurrentPosition());
		}
	}

	/** Keeps where a track was left, so it resumes there when played again. */
	protected void storePosition(String url, long position) {
		positions.put(url, position);
	}

	/* ---- Hooks ---- */

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackStopped() {
	}

	/* ---- Audio focus ---- */

	void requestAudioFocus() {
		if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				audioFocus = AudioFocus.Focused;
			}
		}
	}

	int getFocusGrantedStatus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	int getFocusLostStatus() {
		return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
	}

	void onGainedAudioFocus() {
		audioFocus = AudioFocus.Focused;
		if (playbackState == PlaybackState.Paused && pausedForFocus) {
			startPlayback();
		}
	}

	void onLostAudioFocus(boolean canDuck) {
		audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		if (!canDuck) {
			pause(false);
		}
	}

	/* ---- Broadcasts and notification ---- */

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev640835.app635264.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.mivorio.dev640835.app635264.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	protected void showError(String message) {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** Shows the text in the ongoing notification, which keeps the service running while it plays. */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}
}
