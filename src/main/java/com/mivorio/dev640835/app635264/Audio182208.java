/*
 * Shows one playlist of audio tracks and drives a separately bound player service and cache
 * service from it, mostly by sending start intents rather than calling playback methods directly.
 * The playlist is either built at once from resource arrays or, when those tracks can be expanded,
 * requested from a playlist manager service whose broadcasts replace the list and sync it to the
 * player. onStart binds both services and registers three broadcast receivers, and onStop saves
 * the list and undoes all of that, so every callback that touches a service reference must
 * tolerate null. Shuffle and repeat modes live in one shared-preferences file that the load
 * helpers read back. Row context menus add track info, cache actions and setting a track as
 * ringtone, notification or alarm sound after write-settings and storage permission checks.
 */
package com.mivorio.dev640835.app635264;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An audio playlist activity with playback controls and support for
 * setting ringtones, notification sounds, and alarm sounds.
 */
public class Audio182208 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Passed to AppStrings.get to build the fallback "listening to" share text when neither the
     * player nor the selected item yields any text.
     */
    int listingSourceId = -1;

    /**
     * One checker shared by every instance, because it is static; isParentReachable asks it
     * whether the parent screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Found in updateSeekBar() and re-used until it is cleared in onStop().
    private SeekBar seekBar;

    /**
     * The three label views are looked up lazily by their setters and cached; trackTitleView is
     * reset to null in playTrackAt and onStop, so the next setter call looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause occupy the same place: updatePlayPauseButtons keeps exactly one of them
     * visible whenever both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's list. When the player already holds a list that isSameAs this one,
     * onServiceConnected swaps this field to the service's object, so index and mode changes made
     * here are then seen by the player as well.
     */
    private Playlist playlist;
    private PlaylistLoader pendingCacheLoad;

    // When set, the first track is played once the playlist view is ready.
    private boolean pendingRefresh;
    /**
     * Both are created in onCreate; playTrackAt, the receivers and onClick dereference
     * recyclerView without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and cancel
     * clear it, it survives recreation through the saved state, and it forces a fresh playlist
     * load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it before showing the
     * progress dialog, whose prepare step reads it, and it is saved as a parcelable so the fetch
     * can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL whose resolve last failed with code -1 or -3; hasNewHtml compares against it
     * to avoid asking again. Declared volatile so a write made in the resolver's error callback is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's text. It is captured in onSaveInstanceState,
     * restored by a posted scrollTo when the dialog is prepared, and reset to 0 whenever new info
     * is shown.
     */
    int trackInfoScrollY;

    /**
     * Inflated only when dialog 2 is created; onPrepareDialog fills it from the trackInfo fields
     * below, and each field that is null or empty hides its heading, divider and text.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Stays null until onCreateOptionsMenu finds the refresh item; while it is null,
     * startRefreshIndicator only records the request in showProgress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. The receiver compares it with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;

    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the row position of a request
     * waiting for the write-settings screen or a storage permission answer; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
    private PlayerType playerPreference = PlayerType.STREAM;
    
    /**
     * serviceBindPending stays true from bindService until onStop, so onStart does not call
     * bindService a second time while the first connection is still outstanding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set from the binder when the cache service connects; the context menu falls back to starting
     * the service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * One Toast is reused, so a new mode message replaces the text of one still showing instead of
     * queuing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the palette color.
     */
    private int accentColor = -536870913;
    private int defaultIconColor = -536870913;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * handlers in onContextItemSelected; a disabled entry does nothing even if its group id
     * arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * True when the resource tracks can be expanded. It chooses the playlist manager path in
     * onCreate and onRestart, decides whether onStop saves the list, and is kept in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh item stays in the options menu; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean showProgress;

    /**
     * Flipped on each blink tick; the tick shows the time label when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; dialog changes coming from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection for the player service. The binder carries a reference to the service object,
     * which is cast and kept so this activity can read state and hand over playlists directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The service exists now, so the seek bar can be enabled, sized to the track's
            // duration and given its listener.
            updateSeekBar();

            // If the player is paused, update the current time display.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // While paused, the time blinks. The state broadcasts stop it again.
                if (blinkController != null)
                    blinkController.start();
            }

            // If the service is holding a playlist, and it is the same as this activity's
            // playlist, use that instead. Also, if the service does not have a playlist
            // yet, send it ours.
            if (playlist != null && audioService != null)
            {
                // A missing or empty service list means nothing is loaded yet, so ours is handed
                // over with start index 0 and auto-play off, which loads it without starting
                // playback.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // The player doesn't have a playlist at all. Send it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // The player service has a playlist that is the same as our playlist.
                    // Use the service's playlist.
                    playlist = serviceList;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update our list display
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(serviceList);
                }

                // The first track plays once, after the list has been handed to the service; the
                // flag is cleared so a later reconnect does not start playback again.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from either list, so they
            // match what the options menu reports.
            Playlist.ShuffleMode loadedMode = loadShuffleMode();
            updateShuffleIndicator(loadedMode);
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
        	// Only the bound flag is cleared here; audioService keeps its last value.
        	serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it keeps the service reference and calls
     * requestPlay with this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio182208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
        	cacheServiceBound = false;
        	pendingCacheLoad = null;
        }
    };

    /**
     * Background pass that reconciles cache entries for each track with the files on disk and the
     * player's state, returning whether any entry changed. activity must be assigned before
     * execute, because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio182208 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per pass so every track in the loop uses the same setting even if it
                // changes meanwhile.
                boolean removeFinished = CacheSettings.isCachingEnabled();
                boolean autoLoad = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Player state only applies to our tracks when the service holds this same
                    // list; otherwise an empty item stands in, and isSameTrack against it decides
                    // isCurrentTrack for each row.
                    boolean isOurTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = isOurTrack ?
                    	activity.audioService.getCurrentItem() :
                    	AudioItem.empty();

                    int end = activity.playlist.size();
                    // The loop also tests isCancelled on each step, so cancel(true) from onStop
                    // ends the pass early instead of finishing every track.
                    for (int i = 0; i < end && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        final String fileName = track.uri;
                        final boolean isCurrentTrack = track.isSameTrack(currentTrackItem);

                        // Only tracks the cache already has an entry for are corrected in this
                        // block; the current-track status below can still be written for tracks
                        // without an entry.
                        if (activity.cacheService.contains(fileName))
                        {
                            CacheItem item = activity.cacheService.getItem(fileName);
                            // The downloaded flag survives only when caching is enabled and the
                            // file exists. For example, caching enabled but file deleted gives
                            // removeFinished true and isCachedCopyAvailable false, so the flag is
                            // cleared and changed becomes true.
                            if (item.downloaded && !(removeFinished && activity.isCachedCopyAvailable(fileName)))
                            {
                                activity.cacheService.setDownloaded(fileName, false);
                                changed = true;
                            }

                            CacheItem.CacheState status = item.state;

                            // Start queued downloads.
                            if (autoLoad && status == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.cacheService.download(track.uri, false, false);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!isOurTrack || !isCurrentTrack)
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status mirrors the player: streaming or playing
                        // while it plays, paused while paused; other player states leave the
                        // status as it is.
                        if (isOurTrack && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not running, so just concern ourselves with
                    // the downloaded flag.
                    int end = activity.playlist.size();
                    for (int i = 0; i < end && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String fileName = track.uri;
                        if (activity.cacheService.contains(fileName)
                            && activity.cacheService.getItem(fileName).downloaded
                            && !(removeFinished && activity.isCachedCopyAvailable(fileName)))
                        {
                            activity.cacheService.setDownloaded(fileName, false);
                            changed = true;
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when the pass changed something and was not cancelled; a
            // cancelled task never reaches onPostExecute anyway, as AsyncTask calls onCancelled
            // instead.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * A cached copy counts as available only when the cache service is bound and the file name is
     * non-empty; the existence check then uses the path the cache service reports for that name.
     */
    private boolean isCachedCopyAvailable(String fileName)
    {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player controls from the player service's broadcasts. Every broadcast is ignored
     * unless the service currently holds this activity's list, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string or for null.
                String playbackState = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                // While preparing, the title and the pause button show early, and the time is
                // reset to 0:00.
                case Preparing:
                    // The title shows as soon as preparing starts, and the pause button appears
                    // early so the user can stop a slow start.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    // Each non-paused state stops the blink and makes the time visible again,
                    // since the blink may have left it hidden on a tick.
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                    
                case Stopped:
                    // onStop clears seekBar, so a stop that arrives before updateSeekBar runs
                    // again looks the bar up here.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A stop blanks any title other than the no_track text; for example, a shown
                    // track name or error message becomes empty while no_track stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                    // updateSeekBar reads the new duration and restarts the one-second progress
                    // updater, which stops rescheduling itself as soon as playback stops.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                        blinkController.start();
                    break;
                    
                default:
                    break;
                }

                // The rows are redrawn after every state change so the row of the current track
                // can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are applied only while a seek bar is found; the label uses
                // the same formatter as the updater loop.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // player is stopped and the title shows something other than no_track, so a
                // stopped player does not bring back a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                	nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                	nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action))
            {
                // The NOW_PLAYING_TEXT_CHANGED event is also sent when the track changes.
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; a missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, making the paused time
     * blink; stop() is followed by setting the label visible again wherever blinking ends.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable for updating the seek bar. While playing, it schedules itself again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null service ends the loop, because nothing reschedules this runnable in that
            // case.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // The service reports -1 when it has no position; the label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows pause while playing and play otherwise. The flag is forced to false when the player
     * holds another list, so these controls never show a pause button for playback they do not
     * own.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the shuffle button: the accent color while shuffling, the inactive color otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both this list and the player's list, stores it, and shows the
     * message. Turning shuffle on reorders this list first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
    	Playlist currentPlayer = null;
    	
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
	    if (audioService != null)
	    	currentPlayer = audioService.getPlaylist();

	    if (currentPlayer != null)
	    {
			currentPlayer.shuffleMode = playlistMode;

			// The player's list is reshuffled only when its order differs from ours; when both
			// fields share one object, the shuffle above has already been applied to it.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
                if (playlist == null || !currentPlayer.hasSameOrder(playlist))
                    currentPlayer.shuffle();
			}
	    }

        updateShuffleIndicator(playlistMode);

        // Remember what state the playlist is in.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast, which is how the options menu items change the
        // mode silently.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks the repeat icon and tint: the single-track icon for ONE_TRACK, the plain repeat icon
     * otherwise, tinted with the accent color only when repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                int defaultColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(defaultColor);
                indicator.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(defaultIconColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the player and on this list, redraws the indicator, stores the mode
     * under the key loadRepeatMode reads, and optionally shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);

        // Remember what state the playlist is in.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Ignores null or empty messages and reuses the single Toast instance.
     */
    private void showToast(String message)
    {
        if (message == null)
            return;
        if (!(message.length() > 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives the control colors and applies them. -1 means no palette color, so the accent comes
     * from the theme named by the toolbar_theme attribute; any other value is used directly as the
     * accent.
     */
    private void applyToolbarTheme(int colorFromPalette)
    {
        if (colorFromPalette == -1)
        {
            int colorsResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorsResId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, colorsResId));
            }
        }
        else
            accentColor = colorFromPalette;

        // The inactive color starts equal to the accent and is replaced by the theme's inactive
        // variant only when the toolbar theme attribute resolves.
        defaultIconColor = accentColor;

        {
            int colorsResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorsResId != 0)
            {
                defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorsResId),
                    accentColor);
            }
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
 
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat buttons get the inactive color here, so an active mode shows its
        // accent again only after the update indicator methods run.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Reads the seek bar afresh and syncs it with the player. It is enabled only while the player
     * holds this list, its maximum is the track duration in the units getPosition reports, and a
     * progress loop starts while playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view is how playTrackAt and onStop ask for the title to be
                    // refilled from the player's text.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the progress loop; updatePlayPauseButtons below then reflects the
                    // same playing state.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the old one on each call, so the bar never holds more
                // than one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled, so the progress set by broadcasts and the
                        // updater does not seek the player back to where it already is.
                        if (!fromUser || (audioService == null))
                            return;
                        // When another list is playing, the drag only moves the label, not the
                        // playback.
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to expand the resource tracks. The expander carries id, modes and
     * owner, and is handed over through a static setter before the start intent, which carries the
     * resource array ids and asks for a save afterwards. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Audio182208_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio182208/playlist_635264_640835_182208";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio182208_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio182208_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio182208_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio182208_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio182208_track_types);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio182208_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Stores the text first, so it is remembered even when the title view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Installs the list in the adapter, creating the adapter on first use and swapping the list
     * later. It scrolls to the row stored by savePlaylistPosition, and when a refresh is pending
     * it may start the first track.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio182208));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row saved in onPause or before a refresh; 0 scrolls
        // to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }

        // Starts the first track only if the player is stopped, or paused on another list; a
        // player paused on this list keeps its place.
        if (pendingRefresh && playlist != null && audioService != null)
        {
            boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !isOurPlaylist))
            {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Negative indexes are ignored; other indexes go to playTrackAt, which checks them against the
     * adapter.
     */
    @Override
    public void onTrackClick(int index)
    {
        if ( index >= 0 )
            playTrackAt( index );
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * position, the pair onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem track = playlist.getItem( position );

            if ( track != null )
            {
                menu.setHeaderTitle( track.title );

                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );

                // The cache entries: download and play, download, cancel, reset position, delete.
                if (track.isDownloadable() && !track.type.isLiveStream())
                {
                    menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
                    menu.add( 12, position, 0, R.string.audio_context_menu_download );
                    menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
                    menu.add( 18, position, 0, R.string.audio_context_menu_reset_position );
                    menu.add( 19, position, 0, R.string.audio_context_menu_delete_download );
                }
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            
            // The ringtone entry needs both the flag and a phone radio; the notification and alarm
            // entries need only their flags.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }

            if (notificationMenuEnabled)
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if (alarmMenuEnabled)
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if (shareMenuEnabled)
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the current one
     * and goes to the player, a load that finds nothing starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Computed before the list is replaced, so it compares the player's list with the
            	// old list; true also when the player has no list at all.
            	boolean isStreamingCurrentTrack = (audioService != null) &&
            		(audioService.getPlaylist() == null ||
            		audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the manager's copy carries, so a reload never
                // changes the user's shuffle or repeat choice.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

                Playlist newList = Audio182208_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                	playlist = newList;
                	playlist.repeatMode = loadedRepeatMode;
                	playlist.shuffleMode = loadedShuffleMode;

                    // syncServicePlaylist keeps the player's current track selected in the new
                    // list before handing it over.
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    // When the player was on the old list, or had none, it gets the new object, so
                    // both sides share one instance afterwards.
                    if (isStreamingCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }                    	
                    
                    // The player may now hold the new list, so the bar and buttons are
                    // re-evaluated, and a paused player restarts the blink.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved or too old, so the tracks are expanded from resources;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	// Same handling as a load, except that no save is started here: the expand request
            	// already asked the manager to save afterwards.
            	boolean isStreamingCurrentTrack = (audioService != null) &&
            		(audioService.getPlaylist() == null ||
            		audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist newList = Audio182208_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                	playlist = newList;
                	playlist.repeatMode = savedRepeatMode;
                	playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isStreamingCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }                    	
                }
                
                // The spinner stops even when the manager returns no list.
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the player service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a player or a list. When the player already holds a list, the
        // new one takes over its current track and playback state before being handed over.
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // At the call sites the playlist field already holds newList, so this check
                // compares the player's list with the new one.
                if ( !servicePlaylist.matches(playlist) )
                {
                    // A non-matching list that is not the same playlist is left out entirely: the
                    // method returns before handing anything to the player.
                    if (!servicePlaylist.isSameAs(newList))
                        return;

                    // The player's index is trusted only when the item there is the player's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            currentIndex = newList.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUri(currentTrack.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index not found, -1, fails isValidIndex, so the new list keeps its own
                    // current index.
                    if (newList.isValidIndex(currentIndex))
                    {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                newList.playbackState = audioService.getState();
            }
            
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    // Plays the track at the specified position.
    private void playTrackAt(int trackPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(trackPosition) : null;
        if (track == null)
            return;

        if (audioService != null)
        {
            // The list is handed over on every play, so the index sent next refers to this list's
            // rows.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackPosition);

            startService(intent);

            // Clearing the cached title view makes updateSeekBar refill the title from the
            // player's text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; onServiceConnected then updates
            // the seek bar.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop always go through the player; previous and
     * next go through the player only when it holds this list, and otherwise only move this list's
     * selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
            
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                if (playlist != null) {
                    audioService.setPlaylist(playlist);
                }
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                // Falls back to -1, the service's own current track, when there is no playlist.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

                intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", currentIndex);

                // Player type 0 is the same value onStart passes when binding.
                intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                // Moving the selection locally plays nothing; the redraw shows the new current
                // row.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the stored mode, not from the list, so the button works before any list
            // exists.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Toggle between sequential and shuffled mode.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast for each step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
                
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
                
            default:
                break;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws if a
     * stored name matches no constant; the fallback chain below runs only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null)
        {
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (savedRepeatMode == null)
        {
            if (playlist != null)
                savedRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                savedRepeatMode = audioService.getRepeatMode();
            else
                savedRepeatMode = Playlist.RepeatMode.OFF;
        }

        return savedRepeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode under its own key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null)
        {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedShuffleMode == null)
        {
            if (playlist != null)
                savedShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                savedShuffleMode = audioService.getShuffleMode();
            else
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedShuffleMode;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The names of the classes that may act as this screen's parent come from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen started by handleWriteSettingsPermission. If
     * the permission is now granted, the stored request continues to the storage check; otherwise
     * it is dropped. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Returning from the write-settings screen.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    handleStoragePermission(pendingRequestCode, pendingRequestArg);
            }
            else
            {
                // Clear the "pending data" values.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Decodes the group id as the action and the item id as the row position. Item id -1 and
     * unknown groups go to the base class; every known group reports the item as used even when
     * its flag or a null check stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean used = false;

        int position = item.getItemId();
        if ( position == -1 )
            used = super.onContextItemSelected(item);

        else
        {
            switch( item.getGroupId() )
            {
            // The ringtone, notification and alarm groups first need write-settings permission,
            // then storage permission; each step stores the kind and the position so the flow can
            // resume after a screen or prompt returns.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        handleWriteSettingsPermission(1, position);
                }
                used = true;
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        handleWriteSettingsPermission(2, position);
                }
                used = true;
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        handleWriteSettingsPermission(3, position);
                }
                used = true;
                break;

            // Shares the row's text, or the generic "listening to" text when the row gives none; a
            // missing list or item shows an error toast instead.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                    AppStrings.get(this, listingSourceId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                used = true;
                break;

            // The item is stored before showing the progress dialog, because onPrepareDialog for
            // id 3 reads it to start the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Save the selected item
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                used = true;
                break;

            // Download and play: through the bound cache service when available; otherwise the
            // cache service is started with a download intent whose auto-play extra is true.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intentToStartService = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intentToStartService.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            intentToStartService.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(intentToStartService);
                        }
                    }
                }
                used = true;
                break;

            // Download only; the same two paths as above, with auto-play false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intentToStartService = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intentToStartService.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            intentToStartService.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(intentToStartService);
                        }
                    }
                }
                used = true;
                break;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                used = true;
                break;

            case 14:
                playTrackAt(position);
                used = true;
                break;

            case 15:
                playTrackAt(position);
                used = true;
                break;

            // Pause is sent only when the row is the current track of the list the player holds;
            // the same rule applies to stop below.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
                used = true;
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
                used = true;
                break;

            // Reset position always zeroes the cache's saved progress for the row; when the row is
            // the player's current track, playback also seeks to 0. The rows are redrawn only if
            // something was changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean listUpdated = false;
                    boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (listsMatch && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        listUpdated = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            listUpdated = true;
                        }
                    }

                    if (listUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                used = true;
                break;

            // Delete goes through the bound cache service, or through a start intent when it is
            // not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intentToStartService = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intentToStartService.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            startService(intentToStartService);
                        }
                    }
                }
                used = true;
                break;

            default:
                return super.onContextItemSelected(item);
            }
        }

        return used;
    }

    /**
     * True only when both references exist and the player's list isSameAs this one; most controls
     * and broadcasts check it before acting.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, restores saved dialog and
     * title state, then gets the playlist either by building it from resources or by asking the
     * manager service. Finally it sets the volume stream, adds the ad banner and applies the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio182208_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id, which is what the later findViewById calls
            // for music_controls expect.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
            
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
    
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
            
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // True when the previous instance had the info dialog open or a fetch in progress; it
        // forces a fresh playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is written at once so it shows before the player connects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        pendingRefresh = false;

        // If the playlist manager is running, let it finish.
        if (!Audio182208_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio182208_track_types,
                R.array.Audio182208_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Ask for a fresh copy if track info is showing or pending; otherwise
                // accept a saved playlist up to a day old.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // 86400000 ms is one day; 0 is passed when the info dialog is involved.
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else
            {
                // Non-expandable tracks are built directly from the four resource arrays, using
                // the stored modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio182208/playlist_635264_640835_182208";
                expander = expander.fromResources(this, R.array.Audio182208_track_files,
                    R.array.Audio182208_track_titles, R.array.Audio182208_track_descriptions,
                    R.array.Audio182208_track_types);

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClass = getClass().getName();
                
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio182208_track_types,
                    R.array.Audio182208_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion resumes the spinner, or marks it pending until the menu exists.
            if (Audio182208_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // Set hardware volume keys to adjust the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no palette color yet, so colors come from the theme; onToolbarSwatchReady
        // applies them again once a palette color arrives.
        applyToolbarTheme(-1);
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the palette color is
     * handed to applyToolbarTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorFromPalette)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout containerView = (LinearLayout)findViewById(R.id.music_controls);
            if (containerView != null)
                containerView.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(colorFromPalette);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch and removes it, so it is
     * created afresh next time. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // Note the fact that we don't have the track info dialog open.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    // Note the fact that we don't have the track info dialog open.
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case 3:
            ProgressDialog pDialog = new ProgressDialog(this);
            result = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * Stops the fetch and blinking and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkController != null)
            blinkController.stop();
    }

    // Set the item's info into the views, or start fetching it.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the stored fields each time it is shown; dialog 3 starts a fetch
        // for pendingTrackItem when it is shown.
        super.onPrepareDialog(id, dialog);

        if ( id == 2 )
        {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView itemTitle = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( itemTitle != null )
                {
                    if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
                        itemTitle.setText( trackInfoTitle );
                    else
                        itemTitle.setText( getString( R.string.track_has_no_title ) );
                }

                // Each optional section follows the same rule: a null or empty value hides its
                // heading, divider line and text, and a value shows all three.
                View artistHead  = trackInfoView.findViewById( R.id.artist_heading );
                View artistBar   = trackInfoView.findViewById( R.id.artist_line );
                TextView itemArtist = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( ( trackInfoArtist == null ) || !( trackInfoArtist.length() > 0 ) )
                {
                    if ( artistHead != null )
                        artistHead.setVisibility( View.GONE );
                    if ( artistBar != null )
                        artistBar.setVisibility( View.GONE );
                    if ( itemArtist != null )
                        itemArtist.setVisibility( View.GONE );
                }
                else
                {
                    if ( artistHead != null )
                        artistHead.setVisibility( View.VISIBLE );
                    if ( artistBar != null )
                        artistBar.setVisibility( View.VISIBLE );
                    if ( itemArtist != null )
                    {
                        itemArtist.setText( trackInfoArtist );
                        itemArtist.setVisibility( View.VISIBLE );
                    }
                }

                View albumHead  = trackInfoView.findViewById( R.id.album_heading );
                View albumBar   = trackInfoView.findViewById( R.id.album_line );
                TextView itemAlbum = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( ( trackInfoAlbum == null ) || !( trackInfoAlbum.length() > 0 ) )
                {
                    if ( albumHead != null )
                        albumHead.setVisibility( View.GONE );
                    if ( albumBar != null )
                        albumBar.setVisibility( View.GONE );
                    if ( itemAlbum != null )
                        itemAlbum.setVisibility( View.GONE );
                }
                else
                {
                    if ( albumHead != null )
                        albumHead.setVisibility( View.VISIBLE );
                    if ( albumBar != null )
                        albumBar.setVisibility( View.VISIBLE );
                    if ( itemAlbum != null )
                    {
                        itemAlbum.setText( trackInfoAlbum );
                        itemAlbum.setVisibility( View.VISIBLE );
                    }
                }

                View yearHead  = trackInfoView.findViewById( R.id.year_heading );
                View yearBar   = trackInfoView.findViewById( R.id.year_line );
                TextView itemYear = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( ( trackInfoYear == null ) || !( trackInfoYear.length() > 0 ) )
                {
                    if ( yearHead != null )
                        yearHead.setVisibility( View.GONE );
                    if ( yearBar != null )
                        yearBar.setVisibility( View.GONE );
                    if ( itemYear != null )
                        itemYear.setVisibility( View.GONE );
                }
                else
                {
                    if ( yearHead != null )
                        yearHead.setVisibility( View.VISIBLE );
                    if ( yearBar != null )
                        yearBar.setVisibility( View.VISIBLE );
                    if ( itemYear != null )
                    {
                        itemYear.setText( trackInfoYear );
                        itemYear.setVisibility( View.VISIBLE );
                    }
                }

                View shoutcastHead  = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastBar   = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( ( trackInfoShoutcast == null ) || !( trackInfoShoutcast.length() > 0 ) )
                {
                    if ( shoutcastHead != null )
                        shoutcastHead.setVisibility( View.GONE );
                    if ( shoutcastBar != null )
                        shoutcastBar.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }
                else
                {
                    if ( shoutcastHead != null )
                        shoutcastHead.setVisibility( View.VISIBLE );
                    if ( shoutcastBar != null )
                        shoutcastBar.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }

                View albumDescHead  = trackInfoView.findViewById( R.id.description_heading );
                View albumDescBar   = trackInfoView.findViewById( R.id.description_line );
                TextView albumDescText = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( ( trackInfoDescription == null ) || !( trackInfoDescription.length() > 0 ) )
                {
                    if ( albumDescHead != null )
                        albumDescHead.setVisibility( View.GONE );
                    if ( albumDescBar != null )
                        albumDescBar.setVisibility( View.GONE );
                    if ( albumDescText != null )
                        albumDescText.setVisibility( View.GONE );
                }
                else
                {
                    if ( albumDescHead != null )
                        albumDescHead.setVisibility( View.VISIBLE );
                    if ( albumDescBar != null )
                        albumDescBar.setVisibility( View.VISIBLE );
                    if ( albumDescText != null )
                    {
                        albumDescText.setText( trackInfoDescription );
                        albumDescText.setVisibility( View.VISIBLE );

                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be applied to measured text.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if (scroller != null)
                        {
                            scroller.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            // Starts a fetch for pendingTrackItem. Streams use ShoutcastInfoTask, assets use
            // AssetMetadataTask, and everything else uses HttpMetadataTask. Every path ends in
            // the info dialog.
            final AudioItem audioItem = pendingTrackItem;

            if ( audioItem != null )
            {
                // Live streams get their info from a stream resolver; other tracks are read for
                // tags.
                if ( audioItem.type.isLiveStream() )
                {
                    // Don't ask again for a URL already known to have bad HTML.
                    if ( hasNewHtml(audioItem.uri) )
                    {
                        // Re-stored so the fetch can be restarted after recreation if the activity
                        // saves state before a result arrives.
                        pendingTrackItem = audioItem;

                        ShoutcastResolver.ResolveListener caller = new ShoutcastResolver.ResolveListener()
                        {
                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 store the url in lastBadHtml.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                            }

                            @Override
                            public void onResolved(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // The task is kept so the progress dialog's cancel and onDestroy can stop
                        // it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(caller);
                        trackInfoTask = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                    else
                    {
                        // A stream whose URL failed last time shows only its title and
                        // description, without contacting it.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    TrackInfoListener caller = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // Artist, album and year come from the tags, blank without them.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Asset tracks are read from the app's assets; the path is prefixed with the
                    // list's folder when it has one.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(caller);
                        trackInfoTask = task;

                        try
                        {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HttpMetadataTask task = new HttpMetadataTask(caller);
                        trackInfoTask = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else if ( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( 3 );
                    }
                });
            }
        }
    }

    /**
     * Fills the info fields for a stream. With resolved info, the song title follows the track
     * title after a blank line, and the stream text lists status, listeners, peak, maximum and
     * bitrate, each on its own line.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcast)
    {
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            if (shoutcast.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + separator + separator + shoutcast.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            trackInfoShoutcast =
                (shoutcast.status != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) +
                separator +
                getString(R.string.metadata_current_listeners,
                Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)) +
                separator +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)) +
                separator +
                getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)) +
                separator +
                getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no tag info here, so artist, album and year are blanked, which hides their
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the fetch and shows the info dialog. The fields are cleared at once; the dialog change
     * is posted to the handler so it runs on the activity's thread even when the resolver calls
     * back from elsewhere.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                fillTrackInfo(audioItem, shoutcast);

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                hasNewHtml(audioItem.uri);
            }
        });
    }

    // Returns true unless the URL is the last one known to have bad HTML.
    private boolean hasNewHtml(String item7Html)
    {
        // A null URL gives false; for example, with lastBadHtml unset, any non-null URL gives
        // true.
        return item7Html != null && !item7Html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound: stores the request, then checks storage permission. If
     * granted, the ringtone kind selects the sound type and the request is cleared; if not, the
     * kind is used as the permission request code so onRequestPermissionsResult can map the answer
     * back.
     */
    private void handleStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the prompt waits for the user to confirm
            // first; declining or cancelling drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio182208.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the ringtone request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Forget the ringtone request
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The row position comes from pendingRequestArg, stored before the prompt. The pending values
     * are cleared afterwards whatever the answer, including request codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returning to an expandable list refreshes it from the manager's recorded state: an expanded
     * list is expanded again, a saved one is loaded if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus statusValue = Audio182208_PlaylistManager.readStatus(this);
            if (statusValue == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (statusValue == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player and cache services and registers the three receivers, guarding each so a
     * repeated onStart does nothing twice. The seek bar is updated at the end, although the player
     * reference may only arrive later through onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindPending)
        {
            // The pending flag is set before bindService, so onStop unbinds even if the connection
            // has not arrived yet.
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // bindService's result is kept as the bound flag, so a failed bind is retried on the next
        // onStart.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The player receiver is registered through the base class helper; the other two use
            // the platform registerReceiver.
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart in order: saves the list unless the manager is saving or expanding, cancels
     * the cache pass, unbinds both services and unregisters the receivers. The cached title view
     * and seek bar are dropped so they are looked up again on return.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable && !Audio182208_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from player service
        if (serviceBound || serviceBindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Release receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's playback
     * state and current index, in this activity's private preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int firstViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstViewPosition == -1 )
                firstViewPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstViewPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAge milliseconds;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intentToStartService = new Intent("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.LOAD",
            null, this, Audio182208_PlaylistManager.class);
        intentToStartService.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio182208_playlist.json");
        intentToStartService.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intentToStartService);
    }

    /**
     * The list goes to the manager through its static setter before the save intent, because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.SAVE", null,
            this, Audio182208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio182208_playlist.json");

        Audio182208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the options menu. Share builds text from the player's current track, or from this
     * list's current row; refresh saves the scroll position before expanding. The shuffle items
     * leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
        case R.id.share:
            String nowPlayingText = "";
            // The player's title is used unless it is empty or the no_track text; a remote item
            // adds its URI after a space. For example, title "A" with remote URI "u" gives the
            // listening_to text for "A", then " u".
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";  // insert a separating space
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem selectedItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(selectedItem);
            }

            // When nothing was found, the generic "listening to" text for listingSourceId is
            // shared.
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to,
                    AppStrings.get(this, listingSourceId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            break;

        // The go-to-current-track item always shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu, keeps share as an always-shown action only when shareActionEnabled, and
     * keeps refresh only when needRefreshAction; a spinner requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress)
                startRefreshIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens, so they stay in step with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                 MenuItem found = shuffleSubmenu.findItem(shuffleId);
                 if (found != null)
                     found.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                int repeatModeIndex = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
                case OFF:
                    repeatModeIndex = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeIndex = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeIndex = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeIndex = R.id.repeat_mode_off;
                }

                MenuItem found = repeatSubmenu.findItem(repeatModeIndex);
                if (found != null)
                    found.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The scroll position is saved on every pause so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the fetch item and the title so onCreate can restore them. The
     * scroll offset is re-read only while the dialog is showing; otherwise the last stored value
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Hang onto pending item, if any.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Shows a progress view on the refresh item, or remembers to do so once the menu exists.
    private void startRefreshIndicator()
    {
        // A present item gets the progress view at once and clears the pending flag; otherwise the
        // flag makes onCreateOptionsMenu start it later.
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
            showProgress = false;
        }
        else
            showProgress = true;
    }

    /**
     * Removes the progress view if the item exists and always clears the pending flag, so a
     * spinner never starts after the work has ended.
     */
    private void stopRefreshIndicator()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.setActionView( refreshMenuItem, (View) null );

        showProgress = false;
    }

    /**
     * Before API level 23 no runtime write-settings grant exists, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if ( Build.VERSION.SDK_INT >= 23 )
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Assumes phone service unless the telephony manager exists and reports no phone type.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * First step of setting a sound: stores the request and asks the user to open the
     * write-settings screen. The screen returns through onActivityResult with request code 50;
     * declining or cancelling drops the stored request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent postRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package, so the user grants
                        // the permission only to this app.
                        postRequest.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(postRequest, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Forget the ringtone request
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Forget the ringtone request
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Checks, in order: external storage mounted, a list, a valid row, not a live stream, and
     * phone service for ringtones. The first failing check shows a toast and returns; otherwise
     * the item, the list folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can't be set on devices without phone service.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws, and the callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * The same click listener serves both buttons, which is why the listeners above switch on
     * which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, title
     * "Song", album "Live" and year "1999" give "Song (Live, 1999)". The URL follows after a space
     * when the item shows its source. A non-empty result is wrapped in the listening_to string;
     * an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null )
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                result = itemTitle;

                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String releaseDate = item.year;

                // A part counts as present only when non-null and non-empty.
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);

                // Parts join with ", " inside one pair of parentheses; for example, only artist
                // "Band" gives "Song (Band)".
                if (hasArtist || hasAlbum || hasReleaseDate)
                {
                    result = itemTitle + " (";

                    if (hasArtist)
                    {
                        result += itemArtist;

                        if (hasAlbum)
                            result += ", " + itemAlbum;

                        if (hasReleaseDate)
                            result += ", " + releaseDate;
                    }
                    else if (hasAlbum)
                    {
                        result += itemAlbum;

                        if (hasReleaseDate)
                            result += ", " + releaseDate;
                    }
                    else if (hasReleaseDate)
                    {
                        result += releaseDate;
                    }

                    result += ")";
                }

                // Remote items append their URI so the shared text points at the stream or file.
                if (item.isRemote())
                {
                    // If we established anything above, add a separating space.
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used; nothing else is appended in that case.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    result = item.uri;
            }
        }

        // An empty result is returned as is, so callers can test its length and fall back to the
        // generic text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

}
