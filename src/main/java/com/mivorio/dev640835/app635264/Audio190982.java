/*
 * Drives an audio player screen made of a RecyclerView of playlist tracks, play, pause, previous,
 * next, shuffle and repeat controls, a seek bar and a title line. onStart binds AudioService and
 * AudioCacheService and registers receivers for their broadcasts and for those of
 * Audio190982_PlaylistManager and the ringtone service; onStop undoes all of it, so the service
 * fields may be null at any time and most calls check them first. The playlist is either built at
 * once from resource arrays or loaded or expanded by the manager service, which hands the result
 * back through a static getter after a broadcast. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's and the service's playlist. Setting a track
 * as ringtone, notification or alarm sound walks a chain of permission dialogs before
 * SetRingtoneService is started.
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
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev640835.app635264.Playlist.RepeatMode;
import com.mivorio.dev640835.app635264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons and as the track click and
 * context menu listener for the PlaylistAdapter, so onClick, onTrackClick and
 * onCreateTrackContextMenu below receive those events.
 */
public class Audio190982 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstResume = true;

    /**
     * Background task that reconciles each playlist entry's record in the cache service with the
     * files on disk and with what the audio service is playing. doInBackground dereferences the
     * activity field at once, so it must be set before the task is executed. The result is a boxed
     * flag that onPostExecute uses to decide whether the list needs a redraw.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio190982 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Starts unassigned and is set to false in every branch, then raised whenever a cache
            // record is changed.
            boolean changed;

            // Both the playlist and a connected cache service are needed; otherwise the task only
            // reports "no change".
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, fileExists below is forced to false, so every entry
                // marked downloaded is reset to not downloaded; for example two downloaded tracks
                // with caching off produce two setDownloaded(url, false) calls and a true result.
                boolean deleteEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // The current item is only meaningful when the service plays this very
                    // playlist; otherwise the empty item is used as the comparison target for
                    // isSameTrack.
                    boolean isCorrectPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCorrectPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int len = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so onStop's cancel(true) stops the
                    // scan between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // A downloaded flag survives only if caching is on, the URL is
                                // non-empty and a file exists at the path the cache service
                                // reports for it.
                                boolean fileExists = (deleteEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued entries are downloaded here only when auto-download is on,
                            // and never for items that are not downloadable or are live streams.
                            // The trailing false matches the plain download menu action, whereas
                            // download-and-play passes true.
                            if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else {
                                // A PLAYING or STREAMING record left on a track that is no longer
                                // the service's current one is reset to STOPPED so the row stops
                                // showing it as active.
                                if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isCorrectPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // Runs even for URLs without a cache record: the current track's status is
                        // set to STREAMING or PLAYING from the service, or PAUSED; a stopped
                        // service leaves it untouched.
                        if (isCorrectPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file existence check is done; playback
                    // statuses are left as they are.
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = (deleteEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService tempCacheService = activity.cacheService;
                }
                changed = false;
            }
            // Raw AsyncTask types force the result through Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean b = (Boolean) o;
            boolean changed = b.booleanValue();

            // A cancelled task must not touch the list, since onStop may already have released
            // views and services.
            if (isCancelled()) {
                return;
            }
            // The whole adapter is redrawn because any number of rows may have changed status.
            if (changed && activity.trackList != null) {
                RecyclerView.Adapter rawAdapter = activity.trackList.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Every action is dropped unless the
     * service is playing this activity's playlist, so another screen's playback never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

                // The state travels as the enum constant's name; Enum.valueOf throws if the extra
                // is missing or holds a name that is not a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track is being prepared the title is taken from the service, the
                    // pause button is shown, the blinking time label is made steady and the
                    // position is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On pause the play button comes back and the blinker starts flashing the
                    // current-time label until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar reference may have been cleared by onStop, so it is looked up
                    // again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A null title or the no_track text is kept as it is; any other track
                        // title is cleared once playback stops.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so the list reflects the new
                // playback state.
                RecyclerView.Adapter rawAdapter = trackList.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {

                // The service sends its position in the same units as the seek bar's max, which
                // updateSeekBar sets from getDuration, so the value is applied directly and
                // formatted for the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track message. If the service is stopped, a
                // non-empty text is replaced with an empty title unless the current title is null
                // or already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is fetched from
     * Audio190982_PlaylistManager's static current playlist, given the user's stored modes and
     * pushed to the list and, when appropriate, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new playlist. A service that has no
                // playlist yet also counts as playing this one.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences and written onto the loaded playlist so the
                // user's current choice wins over whatever the saved file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio190982_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service hand-over runs first so the list, indicators and saved copy all
                    // see the playlist after its current index and playback state were carried
                    // over.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service was on this playlist (or had none) it is pointed at the new
                    // instance again with startIndex reset.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service gets its blinking time label back, since the seek bar
                    // refresh above does not start it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist: rebuild it from resources through the manager, which
                // also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode newRepeatMode = getRepeatMode();
                ShuffleMode newShuffleMode = getShuffleMode();

                Playlist playlist1 = Audio190982_PlaylistManager.getCurrentPlaylist();

                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to offer, so the
                // refresh action becomes usable again.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name; only ERROR_EXPANDING has a reaction,
                // hiding the refresh spinner so the user can retry.
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no playlist
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's current playlist field,
                // the new playlist is adopted only when it is the same playlist by isSameAs;
                // otherwise the method returns and the service keeps its own.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only if the item at it is the service's
                    // current item; otherwise the service's item is searched in the new playlist,
                    // first as an item and then by URI. For example, a track playing at old index
                    // 3 that sits at index 5 in the new list gives newIndex 5.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newPlaylist.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied so list rows
                // show the right state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 at every place where the service receives a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A URL
     * shown by the item is appended after a space. Without a title the URL alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String describeItem(AudioItem item) {
        String trackHtml = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Without an artist the album leads, so album "B" and year "2001" give "Song (B,
                // 2001)"; a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackHtml = title + " (";
                    if (hasArtist) {
                        trackHtml += artist;
                        if (hasAlbum) {
                            trackHtml += ", " + album;
                        }
                        if (hasYear) {
                            trackHtml += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackHtml += album;
                        if (hasYear) {
                            trackHtml += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackHtml += year;
                    }
                    trackHtml += ")";
                }
                else {
                    trackHtml = title;
                }
                if (item.isRemote()) {
                    if (trackHtml.length() > 0) {
                        trackHtml += " ";
                    }
                    trackHtml += item.uri;
                }
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackHtml = item.uri;
                }
                else {
                    trackHtml = "";
                }
            }
        }
        return trackHtml.length() > 0 ? getString(R.string.listening_to, new Object[] { trackHtml }) : "";
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The track info dialog's contents. They are filled by showTrackInfoDialog or the metadata
     * listener, read by onPrepareDialog for dialog 2 and saved and restored with the instance
     * state so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and a restored non-null value makes onCreate load the playlist with a zero
     * maximum age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info lookup failed with code -3 or -1; isNewHtml skips
     * repeat lookups for it. It is written from the resolver's callback, hence volatile, and saved
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the playlist manager as the maximum
     * age of a saved playlist.
     */
    private static final long EXPIRE_MILLISECS = 86400000L;

    /**
     * Carry a ringtone request across permission dialogs and the system settings screen; -1 means
     * nothing is pending. The request code is 1, 2 or 3 for ringtone, notification or alarm, and
     * the second field, despite its name, receives the track's playlist index from
     * onContextItemSelected.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Second step of the ringtone chain, after write-settings access is known. With storage
     * permission already held the action runs at once; otherwise the system request is made, with
     * a rationale dialog first when Android asks for one. The answer arrives in
     * onRequestPermissionsResult, which reads the pending fields saved here.
     */
    private void requestStoragePermission(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, which holds the same
                                // value because it was stored above before the dialog appeared.
                                ActivityCompat.requestPermissions(Audio190982.this, new String[] {permissionName}, pendingRequestCode);
                                break;
                            // Declining or dismissing clears the pending request so a later
                            // permission result or settings return does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {permissionName}, requestCode);
            }
        }
        else {
            // Permission already granted: the request code picks the sound type. For example, code
            // 2 with track index 4 calls setRingtoneForItem(4, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been handled, so nothing remains pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone chain when the app may not modify system settings. Accepting
     * opens the system's write-settings page for this package with request code 50;
     * onActivityResult then continues with requestStoragePermission, which is why the pending
     * fields must stay set during the trip.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Passed to AppStrings.get to build the share text when a track yields no description.
     */
    int streamId = -1;
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancelling, and
     * saved so the dialog's content is restored after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Chooses how the playlist is obtained: expandable playlists go through the manager service's
     * load, expand and save cycle, others are built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track list refresh starts track 0; onCreate resets
     * it, so it only takes effect once set elsewhere.
     */
    private boolean pendingRefresh;

    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Last text put on the title line, kept so it can be saved, restored and compared with the
     * no_track message.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * ARGB white at alpha 0xdf (223 of 255, about 87%); both are replaced by applyToolbarTheme
     * before the controls are tinted.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Null until the options menu is built, and kept null when the refresh action is removed.
     * progressStarted records a spinner request made before the menu existed so
     * onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefreshAction;

    private int toolbarColor;

    /**
     * A single reused toast, so rapid shuffle or repeat toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The request flag is tracked separately from the connection flag so onStop unbinds even when
     * the connection callback has not arrived yet, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The initial values hide the ringtone, notification and alarm context menu entries and show
     * the share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * The parent screens come from the activity_000_classes string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; the metadata callbacks
     * use it to touch dialogs from their own threads.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible. The receivers start
     * the blinker on pause and stop it for preparing, playing and stopped states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * On connection the cache service is taken from the binder's reference and asked to start with
     * the activity's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestPlay("Audio190982_cache.dat");
        }

        // Disconnection only clears the flags; cacheService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * On connection the seek bar and blinking label are brought up to date and the two playlists
     * are reconciled. An empty service playlist is replaced with this one without autoplay; a
     * service playlist that isSameAs this one is adopted, so the activity and the service then
     * share one instance with the same current index and state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawService) {
            audioService = (AudioService) ((ServiceBinder) rawService).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so the rows draw the
                        // service's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // A refresh queued before the service was available starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which may differ from the
            // service's modes until the next change.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, wires the buttons, restores saved state and then gets the playlist by
     * one of three paths: waiting for a manager job already under way, asking the manager to load
     * a saved copy, or building it from resources.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio190982_activity_title);

        // Inflates the controls layout into the stub; NO_ID (-1) as inflated id lets the inflated
        // root keep its own id from the layout.
        ViewStub ctlStub = (ViewStub) findViewById(R.id.music_controls);
        if (ctlStub != null) {
            ctlStub.setLayoutResource(R.layout.music_controls);
            ctlStub.setInflatedId(-1);
            if (ctlStub.inflate() == null) {
                ctlStub.setVisibility(View.GONE);
            }
        }

        // The labels only name the blocks; nothing breaks to them.
        play:
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
        }
        pause:
        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
        }

        // Each control is optional in the layout, so a missing button is skipped rather than
        // wired.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        boolean showingTrackInfo2 = false;
        this.trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch was under way when the activity was destroyed; this makes the
            // playlist load below use a zero maximum age.
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo2 = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the line is not blank until the service reports
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;

        // When the manager is already loading or expanding, no new job is started and the
        // broadcast from the running job will deliver the playlist. On a fresh start the refresh
        // action is enabled when the playlist is expandable, and the spinner is requested if an
        // expansion is running.
        if (Audio190982_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio190982_track_types, R.array.Audio190982_track_files);
            }
            if (Audio190982_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // Expandable playlists are loaded asynchronously, answered by PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED. With the info dialog showing or being fetched the maximum age
            // is 0, otherwise one day.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio190982_track_types, R.array.Audio190982_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (showingTrackInfo || showingTrackInfo2) {
                    this.loadPlaylist(0L);
                }
                else {
                    this.loadPlaylist(EXPIRE_MILLISECS);
                }
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio190982/playlist_635264_640835_190982";
                expander = expander.fromResources(this, R.array.Audio190982_track_files, R.array.Audio190982_track_titles, R.array.Audio190982_track_descriptions, R.array.Audio190982_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is stored in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }
        // -1 tells applyToolbarTheme to take the tint from the theme rather than from a toolbar
        // colour.
        applyToolbarTheme(-1);
    }

    private int rotation = -1;

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. The inflated info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress cancels the running fetch, forgets the pending item and
                // removes the dialog so its listener cannot open dialog 2 later.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon; when hidden it is removed
        // from the inflated menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressStarted) {
                showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the info fetch and stops the blinker so no callback runs against a destroyed
     * activity, and drops the service reference.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that do not set handled, such as the shuffle entries, still return whatever the
        // superclass reports for the item.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Text comes from the service's now-playing line when a track is prepared, wrapped in
            // listening_to unless empty or the no_track text, with a remote item's URI appended.
            // Otherwise the playlist's current item is described, and an empty result falls back
            // to the streamId string.
            case R.id.share:
                String trackTitle = "";

                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    else {
                        trackTitle = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeItem(playlist.getCurrentItem());
                }
                String shareString = trackTitle;

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, new Object[] { AppStrings.get(this, streamId) });
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and playback state even if the process is killed
        // after pausing.
        this.savePlaylistState();
        // Reset after onRetainCustomNonConfigurationInstance set it, so the flag only spans the
        // pause of a configuration change.
        this.configChanging = false;
    }

    /**
     * For dialog 2, each of the five sections shows its heading, divider line and text only when
     * its value is non-empty. For dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                View divider;
                TextView text;
                if (titleText != null) {
                    // An empty title still shows a placeholder, unlike the other sections, which
                    // are hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the text is laid out; scrolling at
                        // once would be clamped against the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {

                            public void onResolved(final ShoutcastInfo info) {
                                showTrackInfoDialog(item, info);
                            }

                            public void onError(String url, int code) {
                                // Only codes -3 and -1 store the url in lastBadHtml; other codes
                                // are ignored.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {

                        // Called when the metadata task finishes; work is posted to the UI thread,
                        // where the progress dialog is removed. Dialog 2 opens only for non-empty
                        // info, so a failed lookup just closes the progress.
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);

                                    if (info != null && info != TrackInfo.empty()) {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                        }
                    };
                    // Asset paths are relative to the playlist's folder when it has one; folder
                    // "audio" with URI "a.mp3" opens "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String globalAssetPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder == null || "".equals(audioFolder)) {
                            }
                            else {
                                globalAssetPath = audioFolder + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(globalAssetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only for expandable playlists: the manager's stored status decides whether to expand again
     * (EXPANDED) or reload the saved copy with a one-day limit (SAVED); any other status does
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio190982_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(EXPIRE_MILLISECS);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * A primary colour of -1 means none is available, leaving the controls' background as it is;
     * the secondary colour goes to applyToolbarTheme either way.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(secondaryColor);
    }

    private boolean configChanging;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Saves the pending fetch, the info dialog's fields and scroll position, the refresh flags and
     * the title, all read back in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last known value is kept in the field.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services and registers the three receivers, each only once
     * thanks to the flag and null checks, then refreshes the seek bar.
     */
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the service's START action and player type 0.
                Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The flag takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is saving or expanding already, cancels the cache
     * sync, unbinds both services and unregisters every receiver, undoing onStart.
     */
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (Audio190982_PlaylistManager.isSavingOrExpanding(this)) {
            }
            else {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; a null title view
        // also makes updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden so a stale progress view does not stay in the menu.
        hideRefreshProgress();
    }

    /**
     * False for null and for the URL of the last failed live stream lookup, so that URL is not
     * queried again.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, as for a row with no position, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the manager service to read the saved playlist file, accepting it only if younger than
     * expireMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long expireMillis) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.LOAD", null, this, Audio190982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190982_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, stored modes and owner, then
     * sends the resource array ids to fill it. The manager saves after expanding, and the spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final String playlistId = "Audio190982/playlist_635264_640835_190982";
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190982_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = playlistId;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist initialPlaylist = expander.build();
        Audio190982_PlaylistManager.setCurrentPlaylist(initialPlaylist);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190982_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190982_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190982_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190982_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190982_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * With -1 the primary tint is the toolbar theme's foreground colour, otherwise the given
     * colour. The secondary tint is the theme's inactive variant of the primary one; transport
     * buttons and time labels use the primary tint and the shuffle and repeat indicators the
     * secondary.
     */
    private void applyToolbarTheme(int secondaryColor) {
        if (secondaryColor == -1) {
            int temp = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (temp != 0) {
                primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, temp));
            }
        }
        else {
            primaryTint = (secondaryColor);
        }

        secondaryTint = primaryTint;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), primaryTint);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio190982);
            trackList.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A queued refresh plays track 0 when the service is stopped, or paused on another
        // playlist. The flag is cleared only when both playlist and service exist, so otherwise it
        // is retried on a later refresh.
        if (this.pendingRefresh) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, and 11,
     * 12, 13, 18 and 19 for cache actions.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem clickItem;

        if (playlist != null && playlist.isValidIndex(index)) {
            clickItem = playlist.getItem(index);

            if (clickItem != null) {
                menu.setHeaderTitle(clickItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (clickItem.isDownloadable() && !clickItem.type.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, so -1 goes straight to the superclass. Groups 1 to 3 check
     * write-settings access first and then storage permission; unknown groups are handed to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the chosen track's description, or the streamId fallback text
                        // when it has none; a missing playlist or item shows an error toast
                        // instead.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);

                            if (currentItem != null) {
                                String shareString = describeItem(currentItem);

                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, new Object[] { AppStrings.get(this, streamId) });
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Opening progress dialog 3 triggers onPrepareDialog, which starts the fetch for
                // the stored item.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingTrackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: a bound cache service is called directly, otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts it. Group 12 does the same without
                // autoplay.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause (16) and stop (17) act only when this track is the current one of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets the stored playback position to zero; for the current track the service
                // is also seeked to 0. Without a cache service and a non-current track nothing
                // changes and the list is not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean latest = false;
                        boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            latest = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            latest = true;
                        }
                        if (latest) {
                            RecyclerView.Adapter rawAdapter = this.trackList.getAdapter();
                            if (rawAdapter != null) {
                                rawAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(currentItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before Android 6.0 (API 23) apps may write system settings without asking, so this reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A grant for code 1, 2 or 3 performs the pending action with the stored track index. The
     * pending fields are cleared afterwards for any code, including codes passed to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen: if access is now granted the chain
     * continues with the storage permission, otherwise the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode == -1 || pendingRingtoneType == -1) {
                }
                else {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires mounted external storage and a valid track that is not a live stream; a ringtone
     * also needs a phone radio. The work is delegated to SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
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
     * The playlist is published through the manager's static setter before the service starts, so
     * the SAVE action finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.SAVE", null, this, Audio190982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190982_playlist.json");
        Audio190982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's playback state and
     * current index in the activity's preferences; commit writes synchronously so the values exist
     * before the process can die.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1) {
            firstIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sets the current index, then proceeds only if the adapter has an item there. The service
     * gets the playlist and a play intent carrying the index, and the title view is dropped so the
     * next updateSeekBar rewrites the title.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        Object currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet the same intent is used to bind, and the connection
            // callback updates the seek bar; otherwise it is updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs this activity's playlist; most
     * service broadcasts and controls depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the mode name from the shared AudioActivity preferences file, SEQUENTIAL when unset;
     * valueOf throws for a stored name that is not a ShuffleMode constant. The playlist, service
     * and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Shuffles the activity's playlist, then the service's playlist only when its order differs
     * from the activity's (or there is none), so a shared order is not reshuffled separately. The
     * mode is stored and an optional toast shows the given text.
     */
    private void setShuffleMode(ShuffleMode newMode, String resText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (resText != null) {
            showToast(resText);
        }
    }

    /**
     * Same lookup as getShuffleMode under the REPEAT_MODE key, with OFF as default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it so
     * getRepeatMode returns it later.
     */
    private void setRepeatMode(RepeatMode newMode, String resText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (resText != null) {
            showToast(resText);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play sends the playlist and its current index to the service. Previous and next go to the
     * service when it plays this playlist, and otherwise only move the local cursor and redraw the
     * list.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for its own current track.
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : -1));
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter rawAdapter = this.trackList.getAdapter();
                    if (rawAdapter != null) {
                        rawAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter rawAdapter = this.trackList.getAdapter();
                    if (rawAdapter != null) {
                        rawAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without a menu item the request is remembered in progressStarted, and onCreateOptionsMenu
     * calls this method again once the item exists.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        }
        else {
            this.progressStarted = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared
     * against no_track when playback stops.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. It is enabled only
     * while the service plays this playlist; for a prepared track its max is the duration and
     * progress the position, with -1 shown as zero.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been written since it was cleared,
                    // so the service's now-playing text is applied.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress polling, which keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        play:
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (playingThisPlaylist) {
                    playButton.setVisibility(View.GONE);
                }
                else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }

        pause:
        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (playingThisPlaylist) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shuffle on is drawn with the primary tint and every other mode with the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Polls the service once per second while it plays, updating the bar and the time label; it
     * stops rescheduling when playback ends or the seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up once and cached.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Called from the resolver's callback, so the dialog work is posted to the UI thread. A
     * non-empty song title is added below the station title after two line separators, e.g. "Radio
     * X", blank line, "Tune"; the Shoutcast section lists status, listener counts and bitrate.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String crlf = System.getProperty("line.separator");

                    // Empty info shows only the item's title, and the empty Shoutcast text hides
                    // that section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                crlf + getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) +
                                crlf + getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) +
                                crlf + getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) +
                                crlf + getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
                    }
                    // Artist, album and year are emptied so their sections stay hidden for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
