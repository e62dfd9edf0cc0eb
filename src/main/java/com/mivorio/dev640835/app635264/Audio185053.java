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
 * Acts as the click listener for the transport buttons and as both adapter callbacks, so row taps
 * go to onTrackClick and long-press menus are built by onCreateTrackContextMenu.
 */
public class Audio185053 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener {

  private static boolean showHints = true;

  /**
   * Set in onCreate; playTrackAt, the broadcast receivers and the service connection call
   * getAdapter on it without a null check, so it must exist before any of them run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Passed to AppStrings.get to build the share text used when no track description is available;
   * it starts at -1.
   */
  int currentColor = -1;

  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * The refresh action item that carries the progress spinner; null until the options menu is
   * built, and null again when the refresh action is removed from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was requested before the menu item existed; onCreateOptionsMenu replays
   * it, and it survives recreation under the "StartProgressWhenActionReady" key.
   */
  private boolean progressRunning;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it when the playlist can be
   * expanded, and it is saved and restored with the instance state.
   */
  private boolean needRefreshAction;

  /**
   * The track-info dialog's state and contents are kept in fields so onSaveInstanceState can store
   * them and onPrepareDialog can refill a recreated dialog view.
   */
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until the
   * info dialog has been created.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view; captured on save and reapplied by a posted
   * scrollTo in onPrepareDialog, then reset to 0 when new info arrives.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The last text passed to setTrackTitle; onCreate reapplies it after recreation and the receiver
   * compares it with the no_track string to decide when to blank the title.
   */
  private String statusText;
  private boolean retainingInstance;

  /**
   * Permission request in flight: 1, 2 or 3 for ringtone, notification or alarm (the context-menu
   * group ids), -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite the name, ensureStoragePermission stores the track index here (its forIndex argument),
   * and onRequestPermissionsResult passes it to setAsSound as the index; -1 means none.
   */
  private int pendingRingtoneType = -1;

  /**
   * The activity's own playlist; replaced by the service's instance when the service holds an
   * equal list, or by the manager's list when a load or expansion completes.
   */
  private Playlist playlist;
  /**
   * True when the track resources describe a list that must be expanded or loaded through the
   * playlist manager rather than built directly.
   */
  private boolean playlistExpandable;
  private PlaylistLoader cacheSession;

  /**
   * When true, setupList or the service connection start track 0 and then clear it; onCreate
   * resets it to false.
   */
  private boolean refreshOnResume;

  /**
   * View references are looked up lazily by the setters and cached; onStop clears trackTitleView
   * and seekBar so they are fetched again after restart.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;

  private SeekBar seekBar;

  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Read from PodcastPreferences in onStart each time the screen becomes visible.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so quick successive mode changes update a single message
   * instead of stacking several.
   */
  private Toast toast = null;

  /**
   * Tint colors for controls and indicators; applyThemeColors overwrites both in onCreate and
   * again when the toolbar swatch arrives.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  private int toolbarColor;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * onStart binds only if neither is set, and onStop unbinds if either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Obtained from the binder in onServiceConnected; null until then and cleared in onDestroy.
   */
  private AudioService audioService;
  /**
   * Holds the return value of bindService in onStart, so it is true as soon as the bind request is
   * accepted, before the connection callback.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  /**
   * Feature switches that gate both the context-menu entries and the matching actions in
   * onContextItemSelected; with these values only sharing is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  private boolean shareMenuVisible = true;

  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop, which lets onStart skip re-registering.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Flipped by the blinker on each tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity on the main thread, so runnables posted to it touch dialogs and
   * views on that thread.
   */
  private final Handler handler = new Handler();

  private int defaultDisplayRotation = -1;

  /**
   * Ids for the managed dialogs: the filled info dialog and the progress dialog shown while info
   * is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_CHECKING = 3;

  /**
   * Cancelled and cleared in onStop.
   */
  private Audio185053.MetadataLoadTask metadataTask;
  /**
   * The running info lookup; cancelling the checking dialog cancels it, and the helper callbacks
   * clear it when a result arrives.
   */
  private TrackInfoTask infoTask;
  /**
   * The track whose info is being fetched; saved with the instance state so a recreated checking
   * dialog can start the lookup again from onPrepareDialog.
   */
  private AudioItem pendingTrackItem;
  /**
   * Compared by hasNewHtml to skip a status-page fetch for a URL; saved and restored under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /**
   * True when the service is bound, a local playlist exists and isSameAs reports the service list
   * as the same one; most UI updates and the prev/next routing depend on this test.
   */
  private boolean isServicePlayingPlaylist() {
    if (audioService != null && playlist != null) {
      if (playlist.isSameAs(audioService.getPlaylist())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads the repeat mode from the shared "REPEAT_MODE" preference, defaulting to OFF when nothing
   * is stored.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences settings =
        getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity",
            MODE_PRIVATE);
    if (settings != null) {
      // valueOf throws IllegalArgumentException if the stored string matches no constant, so only
      // enum names should be written to this key.
      repeatMode =
          Playlist.RepeatMode.valueOf(
              settings.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name()));
    }

    // valueOf never returns null, so this fallback chain runs only when no preferences object was
    // returned.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as loadRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences settings =
        getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity",
            MODE_PRIVATE);
    if (settings != null) {
      shuffleMode =
          Playlist.ShuffleMode.valueOf(
              settings.getString("PLAYLIST_MODE",
                  Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the list scroll position and, when a playlist exists, its playback state name and
   * current index in this activity's own preferences file.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Returns -1 when no row is completely visible, for example on an empty list, so the stored
      // index falls back to 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      // getPreferences uses a file private to this activity, separate from the named store that
      // holds the shuffle and repeat modes.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously before returning, so the position is on disk before the
          // activity goes further into the background.
          editor.commit();
        }
      }
    }
  }

  /**
   * Binds the current playlist to the list: the first call creates the adapter, later calls only
   * swap its playlist, so the adapter keeps its listeners.
   */
  private void setupList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, 
                R.layout.audio_list_row_audio185053));
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restores the scroll position saved by savePlaylistState; with nothing stored it scrolls to
      // row 0.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int index = settings.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // Auto-start path used after a refresh request: track 0 is started only if the service is
      // stopped, or paused on a different playlist, so a paused track of this list is left alone.
      if (refreshOnResume && playlist != null && audioService != null) {
        boolean samePlaylist =
            playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
            || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }

        refreshOnResume = false;
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the local playlist and the indicator, persists it so
   * loadRepeatMode returns it later, and shows the message if one is given; menu callers pass
   * null, so no toast appears for them.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences settings =
      getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity",
        MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
   * indicator, persists the mode and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Choosing SHUFFLE reorders the local list each time, even when it was already shuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      // The service's list is reshuffled only when hasSameOrder reports a different order from the
      // local list, or when there is no local list to compare with.
      boolean mustGenerateShuffleOrder = false;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          mustGenerateShuffleOrder = !servicePlaylist.hasSameOrder(playlist);
        } else {
          mustGenerateShuffleOrder = true;
        }

        if (mustGenerateShuffleOrder) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences settings =
        getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity",
            MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows the indeterminate spinner in place of the refresh item; if the menu is not built yet,
   * progressRunning records the request so onCreateOptionsMenu can replay it.
   */
  private void showProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  /**
   * Removes the spinner view and clears the deferred request, so a menu created later does not
   * show a spinner for finished work.
   */
  private void hideProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressRunning = false;
  }

  /**
   * Maps RingtoneManager type constants to their display names for toasts; any other value throws
   * IllegalArgumentException, and setAsSound is called with only the three handled types.
   */
  private String getRingtoneTypeName(int type) {
    String name = null;

    switch (type) {
      case (RingtoneManager.TYPE_RINGTONE) :
        name = getString(R.string.ringtone);
        break;
      case (RingtoneManager.TYPE_NOTIFICATION) :
        name = getString(R.string.notification_sound);
        break;
      case (RingtoneManager.TYPE_ALARM) :
        name = getString(R.string.alarm_sound);
        break;
      default :
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so the runtime check
   * is needed only from 23 on.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * Checks run in order: external storage must be mounted, a playlist and a valid item must exist,
   * the item must not be a live stream, and a ringtone also needs a phone-capable device; each
   * failure gets its own toast.
   */
  private void setAsSound(int index, final int ringtoneType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          // A live stream has no fixed file to assign as a sound, so it is refused with the sound
          // type named in the message.
          if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
          } else if (isGsmPhone()
              || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            // The work is handed to SetRingtoneService with the item, the playlist folder and the
            // sound type; its outcome is broadcast as RINGTONE_SET or ERROR.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);

            intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          } else {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Builds share text. Example: title "Song", album "Best", year "1999", no artist gives "Song
   * (Best, 1999)". With a web URL the location follows after a space. Without a title the location
   * alone is used. A non-empty result is wrapped in the listening_to string; an empty one is
   * returned as is.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        description = title;

        if (haveAlbum || haveArtist || haveYear) {
          description += " (";
          if (haveAlbum) {
            description += album;

            if (haveArtist) {
              description += ", " + artist;
            }

            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveArtist) {
            description += artist;

            if (haveYear) {
              description += ", " + year;
            }
          } else if (haveYear) {
            description += year;
          }
          description += ")";
        }

        if (audioItem.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }

          description += audioItem.uri;
        }
      } else {
        String location = audioItem.uri;

        if (location != null && location.length() > 0) {
          description = audioItem.uri;
        }
      }
    }

    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Starts a full expansion in the playlist manager and shows the spinner; completion arrives as
   * PLAYLIST_EXPANDED, and failure as ERROR with ERROR_EXPANDING status, both of which hide the
   * spinner.
   */
  private void refreshPlaylist() {
    Intent intent =
        new Intent(
            "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio185053_PlaylistManager.class);

    // The expander carries only identity, modes and owner here; the manager builds the tracks from
    // the resource array ids put in the intent extras.
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);

    // The same playlist id onCreate uses when it builds the list directly from resources.
    expander.playlistId = "Audio185053"
            + "/playlist_635264_640835_185053";

    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();

    expander.ownerClass = getClass().getName();

    // The Playlist object goes to the manager through its static slot rather than the intent, so
    // it must be set before startService.
    Audio185053_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio185053_track_files);

    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio185053_track_titles);

    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio185053_track_descriptions);

    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio185053_track_types);

    String json_filename = "Audio185053"
            + "_playlist.json";
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                    json_filename);

    // With this flag the manager writes the expanded list to the JSON file, which is why the
    // PLAYLIST_EXPANDED branch does not call savePlaylist itself.
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

    startService(intent);

    showProgressIndicator();
  }

  /**
   * Asks the manager to read the JSON file if it is no older than the given age; the answer is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist.
   */
  private void startPlaylistLoad(long maxAgeInMillisecs) {
    Intent intent =
        new Intent(
            "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.LOAD",
            null,
            this,
            Audio185053_PlaylistManager.class);

    String filename = "Audio185053"
            + "_playlist.json";
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                    filename);

    // Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 when track info is pending
    // or showing.
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeInMillisecs);

    startService(intent);
  }

  /**
   * Writes the current playlist to the same JSON file the load path reads, passing the object
   * through the manager's static slot before starting the SAVE action.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.SAVE",
            null,
            this,
            Audio185053_PlaylistManager.class);

    String filename = "Audio185053"
            + "_playlist.json";
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                    filename);

    Audio185053_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * SHUFFLE tints the current drawable with primaryColor; every other mode resets the shuffle
   * drawable and tints it with the dimmer accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleIndicator
              .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator
              .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator
                  .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in primaryColor,
   * and ALL_TRACKS the plain icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator
              .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // setColorFilter replaces any earlier filter, so the icon ends tinted with primaryColor
          // in SRC_IN mode.
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator
                  .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Plays a row: marks it current locally, hands this playlist to the service and sends the play
   * action with the row index in TRACK_INDEX.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // recyclerView must be non-null here; the row item comes from the adapter, and if the adapter
    // has none nothing is sent.
    RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();

    AudioItem item = null;
    if (rawAdapter != null) {
      PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        // startIndex 0 and autoplay off leave the choice of track to the TRACK_INDEX extra.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes the next updateSeekBar fetch it again and set the
        // title from the service's now-playing text.
        trackTitleView = null;

        // If the service is not bound yet, the same intent is used to bind; onServiceConnected
        // then refreshes the seek bar, otherwise it is refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Syncs the seek bar, time labels, title and buttons with the service; the bar is enabled only
   * while the service plays this playlist and disabled otherwise.
   */
  private void updateSeekBar() {
    seekBar =
        (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
        if (audioService != null
                && isServicePlayingPlaylist()) {
          seekBar.setEnabled(true);

        // Before the player is prepared there is no duration, so the bar is just reset to 0.
        final boolean resuming = audioService.isPrepared();

        if (resuming) {
          // The bar's range is the track duration, so progress values are positions in the same
          // units the service reports.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // getPosition returns -1 when no position is known, shown as 0:00; getDuration uses -1
          // the same way.
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);

            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);

            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // The one-second poll starts only while playing; progressUpdater reposts itself and
          // stops once playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A fresh listener replaces the previous one on each call.
        seekBar
            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
                // Only user drags seek the player; the code's own setProgress calls arrive with
                // fromUser false and so do not seek back.
                if (fromUser) {
                  if (audioService != null) {
                    if (isServicePlayingPlaylist()) {
                      audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            });

        // Buttons reflect the service's playing flag, further limited to this playlist inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Class names listed in a string array resource, handed to the base activity on request.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Handles the transport and indicator buttons, dispatching on the clicked view's id.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play hands this playlist to the service and resumes at the playlist's current index, or -1
      // without a playlist; PLAYER_TYPE is sent as 0.
      if (viewId == R.id.play) {
        if (audioService != null) {
          if (playlist != null) {
            audioService.setPlaylist(playlist);
          }
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
          intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : -1);
          intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE",
              0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        // Pause and stop act on whatever the service is playing, without checking which playlist
        // it holds.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
            startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
          // If the service plays this list it moves tracks itself; otherwise only the local
          // current index moves and the list is redrawn to show it, with no audio started.
          if (isServicePlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
          } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.next) {
        if (isServicePlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
          playlist
            .advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();

          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
         // The toggle is based on the stored mode, not the indicator, so it stays right across
         // recreation.
         Playlist.ShuffleMode shuffleMode =
           loadShuffleMode();

          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
      } else if (viewId == R.id.indicator_repeat) {
          // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
          // each step.
          Playlist.RepeatMode repeatMode =
              loadRepeatMode();
          switch (repeatMode) {
            case OFF :
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK :
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS :
                setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
                break;
            default :
                break;
          }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Scroll position and playback index are saved each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistState();

    retainingInstance = false;
  }

  /**
   * Releases everything onStart acquired, so onStart can acquire it again cleanly after a restart.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved only when it came through the manager and the manager is not already
    // saving or expanding.
    if (playlistExpandable
        && !Audio185053_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // Unbinds when a bind is pending as well as when connected, since bindService was already
    // called in both cases.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are nulled after unregistering so onStart registers fresh ones.
    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
        unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // Cached views are dropped and looked up again on next use.
    trackTitleView = null;
    seekBar = null;

    // Also clears any deferred spinner request.
    hideProgressIndicator();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running info lookup is cancelled so its result does not reach a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingTrackItem = null;

    // Clearing the service reference makes late callbacks see no service.
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * On return from the stopped state an expandable list is refreshed from the manager's recorded
   * status: EXPANDED triggers another expansion, SAVED a load with a one-day maximum age, and
   * other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status =
          Audio185053_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the pending lookup, the info dialog's contents, spinner flags, expandability and the
   * title text so onCreate can restore them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is stored and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity hands over a retained instance across a configuration change; onPause
    // clears it.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Mirrors the player service's broadcasts in the UI; every action is ignored unless the service
   * plays this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isServicePlayingPlaylist()) {
        if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
          String typeString =
              intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");

          intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

          // The STATE extra carries a PlaybackState constant name.
          AudioService.PlaybackState state =
              AudioService.PlaybackState.valueOf(typeString);

          switch (state) {
            // Stopped: reset the bar and time, show play, and stop blinking with the time label
            // made visible, since a blink may have left it hidden.
            case Stopped:
              if (seekBar == null) {
                seekBar =
                  (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");

              updatePlayPauseButtons(false);

              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // The title is blanked unless it already shows the no_track text.
              if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              // updateSeekBar restarts the one-second position poll for the new playback.
              updateSeekBar();

              updatePlayPauseButtons(true);

              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);

              // Paused makes the current time blink until another state stops it.
              if (blinker != null) {
                blinker.start();
              }
              break;
            // Preparing shows the new track's title at once and the pause button, and resets the
            // position to 0:00.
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

              setCurrentTime("0:00");
              break;
            default :
              break;
          }

          // Rows are redrawn after any state change so their playing or paused marks follow the
          // service.
          RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();

          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED"
            .equals(action)) {
          // Position updates are applied only when the seek bar reference is cached.
          if (seekBar != null) {
            int position = intent.getIntExtra(
                "com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);

            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String text =
              intent
                  .getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
          // An empty text shows the no_track string; when the service is stopped and the title
          // shows something other than no_track, the title is blanked instead, e.g. "Song A"
          // becomes "".
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }

          setTrackTitle(text);
        } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED"
            .equals(action)) {
        } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
          String message =
              intent
                .getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
          // Player errors replace the track title with the message.
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Empty messages are ignored; otherwise the shared Toast gets the new text and is shown again.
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
   * One listener serves both OK and Cancel, so callers switch on whichButton; back or an outside
   * tap goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Background pass that reconciles cache entries with files on disk and with the player's state;
   * the activity field must be set before execute, since doInBackground dereferences it.
   */
  final class MetadataLoadTask extends AsyncTask {
    Audio185053 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;

      // Without a playlist or a bound cache service nothing is checked and the result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Cache settings are read once per run, so a setting changed mid-run takes effect on the
        // next run.
        boolean keepCache = CacheSettings.isCachingEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // The service's current item is used only when it plays this playlist; otherwise an
          // empty item is compared against.
          boolean currentPlaylistChecked =
                  activity.playlist
                          .isSameAs(activity.audioService.getPlaylist());

          AudioItem currentItem = currentPlaylistChecked
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty();

          int trackCount = activity.playlist.size();

          // The loop stops early once the task is cancelled.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
              AudioItem item = activity.playlist.getItem(i);

              if (item != null) {
                  String location = item.uri;
                  boolean currentTrack = item.isSameTrack(currentItem);

                  // Only tracks that already have a cache entry are examined.
                  if (activity.audioCacheService.contains(location)) {
                      CacheItem cacheItem = activity.audioCacheService.getItem(location);

                      // A downloaded entry keeps its flag only if caching is enabled and the file
                      // exists; with caching disabled haveFile stays false, so the flag is
                      // cleared.
                      if (cacheItem.downloaded) {
                          boolean haveFile = false;

                          if (keepCache) {
                              if (activity.audioCacheService != null
                                      && location != null && location.length() > 0) {
                                  String filename =
                                          activity.audioCacheService.getFilePath(location);

                                  haveFile = new File(filename).exists();
                              }
                          }

                          if (!haveFile) {
                            activity.audioCacheService
                                    .setDownloaded(location, false);
                            result = true;
                          }
                      }

                      CacheItem.CacheState status =
                              cacheItem.state;

                      // With auto-download on, queued downloadable tracks that are not live
                      // streams start downloading without autoplay.
                      if (autoDownload) {
                          if (status == CacheItem.CacheState.QUEUED) {
                              if (item.isDownloadable()) {
                                  if (!item.type.isLiveStream()) {
                                    activity.audioCacheService.download(
                                      item.uri, false,
                                            false);
                                  }
                              }
                          } else if (status == CacheItem.CacheState.PLAYING
                                  || status == CacheItem.CacheState.STREAMING) {
                              if (!currentPlaylistChecked || !currentTrack) {
                                  activity.audioCacheService
                                          .setStatus(location,
                                                  CacheItem.CacheState.STOPPED);
                                  result = true;
                              }
                          }
                      } else {
                        if (status == CacheItem.CacheState.PLAYING
                                || status == CacheItem.CacheState.STREAMING) {
                            if (!currentPlaylistChecked || !currentTrack) {
                              activity.audioCacheService
                                              .setStatus(location,
                                                      CacheItem.CacheState.STOPPED);
                                  result = true;
                              }
                        }
                      }
                  }

                  // The current track's entry then takes its state from the player: STREAMING or
                  // PLAYING while playing, PAUSED when paused.
                  if (currentPlaylistChecked) {
                      if (currentTrack) {
                          if (activity.audioService.isPlaying()) {
                              if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(
                                        location,
                                        CacheItem.CacheState.STREAMING);
                                  result = true;
                              } else {
                                activity.audioCacheService.setStatus(
                                        location,
                                        CacheItem.CacheState.PLAYING);
                                  result = true;
                              }
                          } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(
                                    location,
                                    CacheItem.CacheState.PAUSED);
                              result = true;
                          }
                      }
                  }
              }
          }
        } else {
          // With no player bound only the downloaded-file check runs.
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
              AudioItem item = activity.playlist.getItem(i);

              if (item != null) {
                  String location = item.uri;

                  if (activity.audioCacheService.contains(location)) {
                      CacheItem cacheItem = activity.audioCacheService.getItem(location);

                      if (cacheItem.downloaded) {
                          boolean haveFile = false;

                          if (keepCache) {
                              if (activity.audioCacheService != null
                                      && location != null && location.length() > 0) {
                                  String filename =
                                          activity.audioCacheService.getFilePath(location);

                                  haveFile = new File(filename).exists();
                              }
                          }

                          if (!haveFile) {
                            activity.audioCacheService
                                    .setDownloaded(location, false);
                            result = true;
                          }
                      }
                  }
              }
          }
        }
      }

      // Returns whether any entry changed, so onPostExecute knows whether to redraw.
      return new Boolean(result);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object newDataObject) {
      boolean newData = ((Boolean) newDataObject).booleanValue();

      // The list is redrawn only for a run that changed something and was not cancelled.
      if (!isCancelled() && newData && activity.recyclerView != null) {
          RecyclerView.Adapter adapter =
                  activity.recyclerView.getAdapter();

          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
    }
  }

  /**
   * Connection to the player service: on connect it syncs the UI, then reconciles which playlist
   * instance the activity and the service share.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service object is taken from the binder's serviceReference.
      audioService = (AudioService) binder.serviceReference.get();

      serviceBound = true;

      updateSeekBar();

      // A paused track of this list resumes the time blink when the screen reconnects.
      if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds this list, the activity adopts the service's instance
          // so both work on one object and the adapter shows the service's current index.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no list, or an empty one, is given the activity's list without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (refreshOnResume) {
          playTrackAt(0);

          refreshOnResume = false;
        }
      }

      // Indicators are refreshed from the stored modes once the service is available.
      Playlist.ShuffleMode shuffleMode =
          loadShuffleMode();
      updateShuffleIndicator(shuffleMode);

      Playlist.RepeatMode repeatMode =
          loadRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service; on connect it passes this screen's cache data file name to
   * requestPlay.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();

      cacheBound = true;

      audioCacheService.requestPlay("Audio185053_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // A lost cache connection also drops cacheSession.
      cacheBound = false;

      cacheSession = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Hands a freshly loaded playlist to the audio service, keeping the
   * service's current track selected in it where possible.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
          Playlist servicePlaylist =
                  audioService.getPlaylist();

          if (servicePlaylist != null) {
              Playlist.prepare();

              // Both receivers assign playlist = newPlaylist before calling, so this compares the
              // service list with the new one.
              if (!servicePlaylist.matches(playlist)) {
                  // If the service plays an unrelated list, it is left untouched and the method
                  // returns before setPlaylist.
                  if (!servicePlaylist.isSameAs(newPlaylist)) {
                      return;
                  }

                  // When the service's own index is -1 or points at a different item than the one
                  // playing, the playing item is searched in the new list, first as an item and
                  // then by URI.
                  int playlistIndex = servicePlaylist.getCurrentIndex();
                  if (playlistIndex == -1
                          || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                                  audioService.getCurrentItem())) {
                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null) {
                          playlistIndex = newPlaylist.indexOf(currentItem);

                          if (playlistIndex == -1) {
                              playlistIndex =
                                      newPlaylist.indexOfUri(currentItem.uri);
                          }
                      } else {
                          playlistIndex = -1;
                      }
                  }

                  // Only a valid index is applied; otherwise the new list keeps its own current
                  // index.
                  if (newPlaylist.isValidIndex(playlistIndex)) {
                      newPlaylist.setCurrentIndex(playlistIndex);
                  }
              }

              // The new list takes the service's playback state so rows show the right play marks.
              newPlaylist.playbackState = audioService.getState();
          }

          audioService.setPlaylist(newPlaylist);
          audioService.startIndex = 0;
      }
  }

  /**
   * Applies the manager's results: a loaded or expanded list replaces the current one, a missing
   * file triggers expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_LOADED"
                  .equals(action)) {
              // Decided before the list is replaced: the service follows this screen when it has
              // no list or holds the old one.
              boolean isAudioServiceCurrent = false;

              if (audioService != null) {
                  Playlist servicePlaylist =
                          audioService.getPlaylist();

                  if (servicePlaylist == null
                          || servicePlaylist.isSameAs(playlist)) {
                      isAudioServiceCurrent = true;
                  }
              }

              // Stored modes override whatever modes the loaded list carried.
              Playlist.RepeatMode repeatMode = loadRepeatMode();
              Playlist.ShuffleMode shuffleMode = loadShuffleMode();

              Playlist newPlaylist =
                      Audio185053_PlaylistManager
                              .getCurrentPlaylist();
              if (newPlaylist != null) {
                  playlist = newPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;

                  // The service list is synced before setupList so the adapter and service agree
                  // on the current track.
                  updateServicePlaylist(playlist);

                  setupList();

                  Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                  updateShuffleIndicator(newShuffleMode);

                  Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                  updateRepeatIndicator(newRepeatMode);

                  // The adopted list is written back to the JSON file.
                  savePlaylist();

                  // A service that followed the old list is switched to the new instance.
                  if (isAudioServiceCurrent) {
                      audioService.setPlaylist(playlist);
                      audioService.startIndex = 0;
                  }

                  updateSeekBar();

                  if (audioService != null
                          && isServicePlayingPlaylist()) {
                      if (audioService.getState() == AudioService.PlaybackState.Paused) {
                          if (blinker != null) {
                              blinker.start();
                          }
                      }
                  }
              }
          } else if ("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                  .equals(action)) {
              // No usable saved file, so the list is rebuilt by expansion.
              refreshPlaylist();
          } else if ("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                  .equals(action)) {
              // Same adoption as the load branch, minus the save, since the manager saves after
              // expanding.
              boolean isAudioServiceCurrent = false;

              if (audioService != null) {
                  Playlist servicePlaylist =
                          audioService.getPlaylist();

                  if (servicePlaylist == null
                          || servicePlaylist.isSameAs(playlist)) {
                      isAudioServiceCurrent = true;
                  }
              }

              Playlist.RepeatMode repeatMode = loadRepeatMode();
              Playlist.ShuffleMode shuffleMode = loadShuffleMode();

              Playlist newPlaylist =
                      Audio185053_PlaylistManager
                              .getCurrentPlaylist();
              if (newPlaylist != null) {
                  playlist = newPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;

                  updateServicePlaylist(playlist);

                  setupList();

                  Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                  updateShuffleIndicator(newShuffleMode);

                  Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                  updateRepeatIndicator(newRepeatMode);

                  if (isAudioServiceCurrent) {
                      audioService.setPlaylist(playlist);
                      audioService.startIndex = 0;
                  }
              }

              hideProgressIndicator();
          } else if ("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_SAVED"
                  .equals(action)) {
          } else if ("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.ERROR"
                  .equals(action)) {
              String statusString =
                      intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
              // Only ERROR_EXPANDING is acted on; it ends the spinner that refreshPlaylist
              // started.
              if (statusString != null) {
                  PlaylistStatus status =
                          PlaylistStatus.valueOf(statusString);
                  switch (status) {
                      case ERROR_EXPANDING:
                          hideProgressIndicator();
                          break;
                      default :
                          break;
                  }
              }
          }
      }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
              "com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);
          }
      }
  }

  /**
   * Remembers the request and asks for confirmation; OK opens the system write-settings screen,
   * and the outcome arrives in onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;

      showConfirmDialog(
              getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      switch(whichButton) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent =
                                      new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // The "package:" URI opens the settings page of this application.
                              intent.setData(
                                      Uri.parse("package:" +
                                              "com.mivorio.dev640835.app635264"));
                              startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              // Declining or cancelling drops the pending request.
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                      }
                  }
              },
              new Dialog.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingRingtoneType = -1;
                  }
              });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The result code is not used; canWriteSettings is checked again, and if it now passes the
      // pending request continues into the storage-permission step.
      switch (requestCode) {
          case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
              if (canWriteSettings()) {
                  if (pendingRequestCode != -1
                          && pendingRingtoneType != -1) {
                      ensureStoragePermission(pendingRequestCode,
                              pendingRingtoneType);
                  }
              } else {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
              }
              break;
      }

      super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Inflates the options menu, pins the share action with its icon, and keeps or removes the
   * refresh action.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareMenu =
          menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed, and a spinner requested earlier is shown on it
    // now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        showProgressIndicator();
      }
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Request codes 1, 2 and 3 match the ringtone, notification and alarm menu groups, and
   * ensureStoragePermission also uses them as permission request codes; 50 marks the
   * write-settings screen.
   */
  static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
  static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      boolean result;

      // The menu item id carries the track index and the group id the action, as added in
      // onCreateTrackContextMenu.
      int playlistIndex = item.getItemId();
      if (playlistIndex != -1) {
          switch (item.getGroupId()) {
              case 1:
                  // Sound assignment first needs write-settings access, then storage permission;
                  // each step either continues at once or waits for its callback.
                  if (ringtoneEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(
                                  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                  playlistIndex);
                      } else {
                          requestWriteSettingsPermission(
                                  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                                  playlistIndex);
                      }
                  }
                  break;
              case 2:
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(2, playlistIndex);
                      } else {
                          requestWriteSettingsPermission(2, playlistIndex);
                      }
                  }
                  break;
              case 3:
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          ensureStoragePermission(3, playlistIndex);
                      } else {
                          requestWriteSettingsPermission(3, playlistIndex);
                      }
                  }
                  break;
              case 4:
                  // Shares the row's description as plain text; without one, a generic
                  // listening_to text is used.
                  if (shareEnabled) {
                      Intent shareIntent = null;

                      if (playlist != null) {
                          AudioItem audioItem =
                                  playlist.getItem(playlistIndex);

                          if (audioItem != null) {
                              String messageText = describeItem(audioItem);
                              if (messageText.length() == 0) {
                                  messageText =
                                          getString(
                                                  R.string.listening_to,
                                                  AppStrings
                                                          .get(
                                                                  this,
                                                                  currentColor));
                              }

                              shareIntent = new Intent(Intent.ACTION_SEND);
                              shareIntent.setType("text/plain");
                              shareIntent.putExtra(Intent.EXTRA_TEXT,
                                      messageText);
                          } else {
                              Toast.makeText(
                                      this,
                                      R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG)
                                      .show();
                          }
                      } else {
                          Toast.makeText(
                                  this,
                                  R.string.error_no_playlist,
                                  Toast.LENGTH_LONG)
                                  .show();
                      }

                      if (shareIntent != null) {
                          startActivity(shareIntent);
                      }
                  }
                  break;
              // Download and play: a bound cache service is called directly, otherwise the
              // DOWNLOAD action is sent to it with the URI and AUTOPLAY set; streams and
              // non-downloadable items are skipped.
              case 11:
                  if (playlist != null) {
                      AudioItem audioItem =
                              playlist.getItem(playlistIndex);
                      if (audioItem != null) {
                          if (audioItem.isDownloadable()) {
                              if (!audioItem.type.isLiveStream()) {
                                  String location = audioItem.uri;

                                  if (audioCacheService != null) {
                                      audioCacheService.download(location, false,
                                              true);
                                  } else {
                                      Intent serviceIntent =
                                              new Intent(
                                                    "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(),
                                                      AudioCacheService.class);
                                      serviceIntent.putExtra(
                                          "com.mivorio.dev640835.app635264.extra.FROM_URI", location);
                                      serviceIntent.putExtra(
                                          "com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                      startService(serviceIntent);
                                  }
                              }
                          }
                      }
                  }
                  break;
              // Same as download and play, but with autoplay off.
              case 12:
                  if (playlist != null) {
                      AudioItem audioItem =
                              playlist.getItem(playlistIndex);
                      if (audioItem != null) {
                          if (audioItem.isDownloadable()) {
                              if (!audioItem.type.isLiveStream()) {
                                  String location = audioItem.uri;

                                  if (audioCacheService != null) {
                                      audioCacheService.download(location, false,
                                              false);
                                  } else {
                                      Intent serviceIntent =
                                              new Intent(
                                                    "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(),
                                                      AudioCacheService.class);
                                      serviceIntent.putExtra(
                                          "com.mivorio.dev640835.app635264.extra.FROM_URI", location);
                                      serviceIntent.putExtra(
                                          "com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                      startService(serviceIntent);
                                  }
                              }
                          }
                      }
                  }
                  break;
              // The item is stored, then showDialog opens the checking dialog, whose
              // onPrepareDialog reads pendingTrackItem and starts the lookup.
              case 6:
                  if (playlist != null) {
                      AudioItem audioItem =
                              playlist.getItem(playlistIndex);

                      if (audioItem != null) {
                          audioItem.type.isLiveStream();

                          pendingTrackItem =
                                  audioItem;

                          showDialog(DIALOG_CHECKING);
                      }
                  }
                  break;
              case 13:
                  // Cancelling needs a bound cache service; without one nothing happens.
                  if (playlist != null) {
                    if (audioCacheService != null) {
                      AudioItem audioItem =
                              playlist.getItem(playlistIndex);
                      if (audioItem != null) {
                          audioCacheService.cancelDownload(audioItem
                                  .uri);
                      }
                    }
                  }
                  break;
              case 14:
                  // Both groups start the row through playTrackAt.
                  playTrackAt(playlistIndex);
                  break;
              case 15:
                  playTrackAt(playlistIndex);
                  break;
              // Pause is sent only when this row is the current track of the list the service
              // plays.
              case 16:
                  if (audioService != null) {
                      if (playlist != null) {
                          boolean samePlaylist =
                                  playlist
                                          .isSameAs(audioService.getPlaylist());

                          if (samePlaylist && playlist.isCurrentIndex(playlistIndex)) {
                              audioService.startIndex = 0;
                              audioService.setAutoPlay(false);

                              Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                              startService(intent);
                          }
                      }
                  }
                  break;
              // Stop follows the same rule as pause.
              case 17:
                  if (audioService != null) {
                      if (playlist != null) {
                        boolean samePlaylist =
                                  playlist
                                          .isSameAs(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(playlistIndex)) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);

                          Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                          startService(intent);
                        }
                      }
                  }
                  break;
              case 18:
                  // Reset position: the current row is seeked to 0 and its cached progress
                  // cleared; another row only has its cached progress cleared; the list is redrawn
                  // if anything changed.
                  boolean didPositions = false;

                  // Even the cache-only path requires a bound player service.
                  if (audioService != null) {
                      if (playlist != null) {
                          boolean serviceRef = playlist
                                  .isSameAs(audioService.getPlaylist());

                          if (serviceRef && playlist.isCurrentIndex(playlistIndex)) {
                              audioService.startIndex = 0;
                              audioService.setAutoPlay(false);

                              audioService.seekTo(0);

                              if (audioCacheService != null) {
                                  String otherLocation =
                                          playlist.getUri(
                                                  playlistIndex);

                                  audioCacheService.setProgress(otherLocation,
                                          0);
                              }

                              didPositions = true;
                          } else if (audioCacheService != null) {
                              String otherLocation =
                                      playlist.getUri(playlistIndex);

                              audioCacheService.setProgress(otherLocation,
                                      0);

                              didPositions = true;
                          }

                          if (didPositions) {
                              RecyclerView.Adapter adapter =
                                      recyclerView.getAdapter();

                              if (adapter != null) {
                                  adapter.notifyDataSetChanged();
                              }
                          }
                      }
                  }
                  break;
              case 19:
                  // Deletes the cached file directly when bound, otherwise through the DELETE
                  // action.
                  if (playlist != null) {
                      AudioItem audioItem =
                              playlist.getItem(playlistIndex);
                      if (audioItem != null) {
                          if (audioCacheService != null) {
                              audioCacheService
                                      .deleteCachedFile(audioItem.uri);
                          } else {
                              Intent serviceIntent =
                                      new Intent(
                                              "com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                              null, getApplicationContext(),
                                              AudioCacheService.class);
                              serviceIntent
                                      .putExtra(
                                          "com.mivorio.dev640835.app635264.extra.FROM_URI",
                                              audioItem.uri);
                              startService(serviceIntent);
                          }
                      }
                  }
                  break;
              default:
                  // Unknown groups go to the base class and return its result.
                  return super.onContextItemSelected(item);
          }

          // Every handled group reports true, even when its feature switch made it do nothing.
          result = true;
      } else {
        result =
                super.onContextItemSelected(item);
      }

      return result;
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      // An invalid index leaves the menu empty; a valid index always gets the info entry.
      if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
          AudioItem item = this.playlist.getItem(trackIndex);
          if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            // The cache entries: download and play, download, cancel, reset position, delete.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_reset_position);
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
          } else {
            // A null item still gets the sound and share entries, under a generic title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          if (ringtoneEnabled) {
            // The ringtone entry appears only on devices that isGsmPhone accepts, matching the
            // check in setAsSound.
            if (isGsmPhone()) {
              menu.add(1, trackIndex, Menu.NONE,
                      R.string.audio_context_menu_ringtone);
            }
          }

          if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
          }

          if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
          }

          if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_share);
          }
      }
  }

  @Override
  public void onTrackClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position >= 0) {
        playTrackAt(position);
      }
  }

  private void ensureStoragePermission(int requestCode, int forIndex) {
      // Stored first so onRequestPermissionsResult can finish the request after the system prompt.
      pendingRequestCode = requestCode;
      pendingRingtoneType = forIndex;

      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              showConfirmDialog(
                      getString(R.string.file_save_permission_request),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                          switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                              // Prompt the user once explanation has been shown
                              ActivityCompat.requestPermissions(Audio185053.this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      pendingRequestCode);
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              break;
                          }
                        }
                      },
                      new Dialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingRingtoneType = -1;
                        }
                      });
          } else {
              // No explanation needed, we can request the permission.
              ActivityCompat.requestPermissions(this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      requestCode);
          }
      } else {
        // With the permission already held the sound is set at once, e.g. group 2 on row 5 gives
        // setAsSound(5, TYPE_NOTIFICATION), and the pending request is cleared.
        switch (requestCode) {
          case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
              setAsSound(forIndex, RingtoneManager.TYPE_RINGTONE);
              break;
          case 2:
              setAsSound(forIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
          case 3:
              setAsSound(forIndex, RingtoneManager.TYPE_ALARM);
              break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
      }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
      switch (requestCode) {
          case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
              // An empty grant array, as when the request is interrupted, sets nothing.
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          }
          case 2: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          }
          case 3: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
              }
              break;
          }
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared whatever the outcome.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
      switch (id) {
          case DIALOG_TRACK_INFO:
              LayoutInflater factory = LayoutInflater.from(this);
              // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
              // can read its scroll offset.
              trackInfoView =
                  factory.inflate(R.layout.audio_track_info, null);

              return new android.support.v7.app.AlertDialog.Builder(this)
                      .setCancelable(true)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog,
                                  int whichButton) {
                                  // Closing the dialog clears the flag, so a later save does not
                                  // record it as open.
                                  showingTrackInfo = false;
                              }
                          })
                      .setOnCancelListener(new Dialog.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_CHECKING:
              ProgressDialog dialog = new ProgressDialog(this);
              String getting_info =
                getString(R.string.getting_track_info);
              dialog.setMessage(getting_info);
              dialog.setIndeterminate(true);
              dialog
                  .setOnCancelListener(new Dialog.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          // Cancelling stops the running lookup and drops the dialog; when no task
                          // exists nothing is done.
                          if (infoTask != null) {
                              infoTask.cancel(true);
                              infoTask = null;
                              pendingTrackItem = null;

                              removeDialog(DIALOG_CHECKING);
                          }
                      }
                  });

              return dialog;
          default :
              return super.onCreateDialog(id);
      }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
          // Fills the info dialog from the fields; each optional section's heading, divider and
          // text are shown when its value is non-empty and hidden otherwise.
          if (showingTrackInfo && trackInfoView != null) {
            TextView text =
              (TextView) trackInfoView
                      .findViewById(R.id.title_text);
              if (text != null) {
                  // A missing title shows the track_has_no_title string instead of an empty line.
                  if (trackInfoTitle != null
                          && trackInfoTitle.length() > 0) {
                      text.setText(trackInfoTitle);
                  } else {
                      text.setText(getString(R.string.track_has_no_title));
                  }
              }

            View artistHeading =
              trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
              trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
              (TextView) trackInfoView
                      .findViewById(R.id.artist_text);

              if (trackInfoArtist != null
                  && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                      artistText.setText(trackInfoArtist);
                      artistText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (artistHeading != null) {
                      artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                      artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                      artistText.setVisibility(View.GONE);
                  }
              }

            View albumHeading =
              trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
              trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
              (TextView) trackInfoView
                      .findViewById(R.id.album_text);

              if (trackInfoAlbum != null
                  && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                      albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                      albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                      albumText.setText(trackInfoAlbum);
                      albumText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (albumHeading != null) {
                      albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                      albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                      albumText.setVisibility(View.GONE);
                  }
              }

              View yearHeading =
                      trackInfoView.findViewById(R.id.year_heading);
              View yearLine =
                      trackInfoView.findViewById(R.id.year_line);
              TextView yearText =
                      (TextView) trackInfoView
                              .findViewById(R.id.year_text);

              if (trackInfoYear != null
                      && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                      yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                      yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                      yearText.setText(trackInfoYear);
                      yearText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (yearHeading != null) {
                      yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                      yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                      yearText.setVisibility(View.GONE);
                  }
              }

            View shoutcastHeading =
              trackInfoView
                      .findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
              trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
              (TextView) trackInfoView
                      .findViewById(R.id.shoutcast_text);

              if (trackInfoShoutcast != null
                  && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                      shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                      shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                      shoutcastText.setText(trackInfoShoutcast);
                      shoutcastText.setVisibility(View.VISIBLE);
                  }
              } else {
                  if (shoutcastHeading != null) {
                      shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                      shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                      shoutcastText.setVisibility(View.GONE);
                  }
              }

            View descriptionHeading =
              trackInfoView
                      .findViewById(R.id.description_heading);
            View descriptionLine =
              trackInfoView
                      .findViewById(R.id.description_line);
            TextView descriptionText =
              (TextView) trackInfoView
                      .findViewById(R.id.description_text);

              if (trackInfoDescription != null
                  && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                      descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                      descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                      descriptionText.setText(trackInfoDescription);
                      descriptionText.setVisibility(View.VISIBLE);

                      // The scroll is posted so it runs after the new text is laid out; it is
                      // restored only when a description is shown.
                      final ScrollView scrollView =
                              (ScrollView) trackInfoView
                                      .findViewById(R.id.scrollview);
                      if (scrollView != null) {
                          scrollView.post(new Runnable() {
                              public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                      }
                  }
              } else {
                  if (descriptionHeading != null) {
                      descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                      descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                      descriptionText.setVisibility(View.GONE);
                  }
              }
          }
      } else if (id == DIALOG_CHECKING) {
          final AudioItem item = pendingTrackItem;

          if (item != null) {
              // Live streams fetch a status page unless hasNewHtml rejects the URL, in which case
              // info is shown from the item alone.
              if (item.type.isLiveStream()) {
                  if (hasNewHtml(item.uri)) {
                      pendingTrackItem = item;

                      ShoutcastInfoTask shoutcastTask =
                              new ShoutcastInfoTask(new Audio185053_ResolveListener(this, item));
                      infoTask = shoutcastTask;
                      shoutcastTask.execute(new String[] {item.uri});
                  } else {
                      showTrackInfo(item, ShoutcastInfo.empty());
                  }
              } else {
                pendingTrackItem = item;

                TrackInfoListener listener = new Audio185053_TrackInfoListener(this, item);

                // Asset tracks are opened from the playlist folder inside the app assets and read
                // by AssetMetadataTask.
                if (item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  infoTask = assetTask;
                  try {
                      String filename = item.uri;
                      String folderName = this.playlist != null ? this.playlist.folder : null;
                      // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                      // empty folder uses the uri as is.
                      String path = folderName != null && !"".equals(folderName)
                              ? folderName + "/" + filename : filename;

                      AssetFileDescriptor afd = getAssets().openFd(path);

                      assetTask.execute(new AssetFileDescriptor[] {afd});
                  } catch (IOException ioEx) {
                      // If the asset cannot be opened, the lookup is dropped and a runnable is
                      // posted to show the info for the item.
                      ioEx.printStackTrace();

                      infoTask = null;
                      pendingTrackItem= null;

                      if (handler != null) {
                          handler.post(
                                  new Audio185053_TrackInfoRunnable(this, item));
                      }
                  }
              } else {
                  // Other tracks are read over HTTP by HttpMetadataTask.
                  HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
                  infoTask = remoteTask;
                  remoteTask.execute(new String[] {item.uri});
              }
            }
        } else {
          // With no pending item the checking dialog is removed, with a toast, on a later pass
          // of the message loop, not while it is being prepared.
          if (handler != null) {
              handler.post(new Audio185053_ErrorToastRunnable(this));
            }
        }
    }
  }

  /**
   * The resolve helper hands the stream's status page here.
   */
  static void access$3000(Audio185053 owner, AudioItem item, ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  /**
   * The track-info helpers call this when a result arrives: the task has finished.
   */
  static void access$5000(Audio185053 owner) {
    owner.infoTask = null;
  }

  /**
   * The track-info helpers call this once the fields are filled: the dialog opens at its top.
   */
  static void access$4800(Audio185053 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * The track-info helpers call this before the dialog opens: no track waits for info any more,
   * so a restart does not ask again.
   */
  static void access$5200(Audio185053 owner) {
    owner.pendingTrackItem = null;
  }

  /**
   * Clears the task state at once, then fills the info fields and swaps the dialogs on the main
   * handler. Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
   * "Tune". empty() is compared by reference.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // Cleared at once, so cancelling the checking dialog after this point has no task to stop.
      infoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                  // The checking dialog is removed before the info dialog is shown.
                  Audio185053.this.removeDialog(DIALOG_CHECKING);

                  if (info != null && info != ShoutcastInfo.empty()) {
                      String nl = System.getProperty("line.separator");
                      if (info.getSongTitle().length() > 0) {
                          trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                      } else {
                        trackInfoTitle = item.title;
                      }

                      // A non-zero status reads as online; listener counts, peak, maximum and
                      // bitrate follow on separate lines.
                      trackInfoShoutcast =
                              (info.status != 0 ? getString(R.string.metadata_status_online)
                                      : getString(R.string.metadata_status_offline))
                                      + nl
                                      + getString(R.string.metadata_current_listeners,
                                      info.currentListeners, info.uniqueListeners)
                                      + nl
                                      + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                      + nl
                                      + getString(R.string.metadata_max_listeners, info.maxListeners)
                                      + nl
                                      + getString(R.string.metadata_bitrate, info.bitrate);
                  } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                  }

                  // This path only has stream data, so artist, album and year are blanked and
                  // their sections hidden.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";

                  trackInfoDescription = item.description;

                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  // showDialog leads to onPrepareDialog, which fills the view from the fields set
                  // just above.
                  showDialog(DIALOG_TRACK_INFO);

                  hasNewHtml(item.uri);
              }
          });
      }
  }

  /**
   * A URL is accepted unless it is null or equal to lastBadHtml.
   */
  private boolean hasNewHtml(String url) {
      if (url == null) {
        return false;
      }

      if (url.equals(lastBadHtml)) {
        return false;
      }

      return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls and list, restores saved state, then gets the playlist one of three ways:
   * wait for a running manager job, load or expand it through the manager, or build it from
   * resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio185053_activity_title);

      // The controls layout is inflated into the stub; the stub is hidden if inflation gives
      // nothing.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
          controlsStub.setLayoutResource(R.layout.music_controls);
          // -1 is View.NO_ID, so the inflated layout keeps its own root id.
          controlsStub.setInflatedId(-1);
          if (controlsStub.inflate() == null) {
              controlsStub.setVisibility(View.GONE);
          }
      }

      if (playButton == null) {
          playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
          playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
          pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
          prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
          nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
          shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
          repeatButton.setOnClickListener(this);
      }

      // Fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

    boolean getTrackInfoPending = false;
    // Restores the info dialog, pending lookup, title, spinner and expandability state written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
        showingTrackInfo =
                savedInstanceState
                        .getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

        pendingTrackItem =
            (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      getTrackInfoPending = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear= savedInstanceState.getString("TrackInfoYear");

      trackInfoShoutcast = savedInstanceState
            .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
              .getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRunning =
              savedInstanceState
                      .getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
              savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshOnResume = false;

    // While the manager is already loading or expanding, no new job is started; its broadcast will
    // deliver the list.
    if (Audio185053_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is computed only on a fresh start; after recreation the restored value is
      // kept.
      if (savedInstanceState == null) {
          playlistExpandable =
              Playlist.isExpandable(
              this, R.array.Audio185053_track_types,
                      R.array.Audio185053_track_files);

          needRefreshAction = playlistExpandable;
      }

        if (Audio185053_PlaylistManager.isExpanding(this)) {
            showProgressIndicator();
        }
    } else {
        playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio185053_track_types,
            R.array.Audio185053_track_files);

        if (playlistExpandable) {
          needRefreshAction = true;

          // Max age 0 is passed when an info lookup is pending or showing; otherwise one day,
          // 86,400,000 ms.
          startPlaylistLoad(getTrackInfoPending || showingTrackInfo ? 0
                  : 24L * 60L * 60L * 1000L);
        } else {
            // A non-expandable list is built straight from the resource arrays with the stored
            // modes and bound to the list at once.
            Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

            expander.playlistId = "Audio185053"
                      + "/playlist_635264_640835_185053";

            expander = expander.fromResources(
              this,
                  R.array.Audio185053_track_files,
                  R.array.Audio185053_track_titles,
                  R.array.Audio185053_track_descriptions,
                  R.array.Audio185053_track_types);

            expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

            expander.shuffleMode = loadShuffleMode();
            expander.repeatMode = loadRepeatMode();

            expander.ownerClass = getClass().getName();

            playlist = expander.build();

            setupList();
        }
    }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

      LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.attachBanner(this, parentLayout);

    Display display = ((WindowManager)
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      defaultDisplayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Binds the player and cache services, registers the three receivers and syncs the seek bar;
   * onStop undoes each step.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayMode(this);

      // The START action with PLAYER_TYPE 0 is used for binding; BIND_AUTO_CREATE creates the
      // service if it is not running.
      if (!serviceBound && !serviceBinding) {
          serviceBinding = true;
          Intent intent = new Intent(
              "com.mivorio.dev640835.app635264.audio.action.START",
              null, this, AudioService.class);
          intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE",
                  0);

          bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
          cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
          IntentFilter audioFilter = new IntentFilter(
              "com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
          audioFilter.addAction(
              "com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioFilter.addAction(
              "com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
          audioFilter.addAction(
              "com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
          audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
          audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) {
          // The player receiver goes through the base class's registerAppReceiver; the other two
          // use registerReceiver directly.
          registerAppReceiver(audioServiceReceiver, audioFilter);
          }
      }

      if (setRingtoneReceiver == null) {
          IntentFilter ringtoneFilter = new IntentFilter(
              "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
          ringtoneFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
          ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) {
          registerReceiver(setRingtoneReceiver, ringtoneFilter);
          }
      }

      if (playlistManagerReceiver == null) {
          IntentFilter managerFilter = new IntentFilter(
                  "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_LOADED");
          managerFilter.addAction("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          managerFilter.addAction("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_SAVED");
          managerFilter.addAction("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          managerFilter.addAction("com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.ERROR");
          managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
          registerReceiver(playlistManagerReceiver, managerFilter);
          }
      }

    // If the service is not connected yet, this disables the bar, and onServiceConnected refreshes
    // it later.
    updateSeekBar();
  }

  /**
   * The pause button shows only while playing this playlist, the play button otherwise; the two
   * are never visible together.
   */
  private void updatePlayPauseButtons(boolean resuming) {
    boolean showPauseButton = resuming && isServicePlayingPlaylist();

    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton =
              (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton
                .setVisibility(View.VISIBLE);
      } else {
        pauseButton
                .setVisibility(View.GONE);
      }
    }
  }

  /**
   * Records the text in statusText so it survives recreation and the receiver's no_track
   * comparisons see it.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView =
          (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Looks up the label lazily and ignores the call when the layout has no such view.
   */
  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView =
          (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Sets primaryColor from a sampled color, or from the toolbar theme's foreground when given -1,
   * derives accentColor as that theme's inactive variant, then tints controls and labels.
   */
  private void applyThemeColors(int sampledColor) {
      if (sampledColor == -1) {
          int toolbarThemeResId =
                  ThemeUtils.resolveThemeAttr(
                          this, R.attr.toolbar_theme);
          // A 0 resource id means the attribute did not resolve, so primaryColor keeps its
          // previous value.
          if (toolbarThemeResId != 0) {
              primaryColor = ThemeUtils.getForegroundColor(
                      ThemeUtils.resolveTheme(this, toolbarThemeResId));
          }
      } else {
          primaryColor = sampledColor;
      }

    // accentColor equals primaryColor unless the toolbar theme supplies an inactive color.
    accentColor = primaryColor;

      int toolbarThemeResId =
              ThemeUtils.resolveThemeAttr(
                      this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
          accentColor =
                  ThemeUtils.getInactiveColor(
                          ThemeUtils.resolveTheme(this, toolbarThemeResId), primaryColor);
      }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

      TextView text = (TextView) findViewById(R.id.track_title);
      if (text != null) {
        text.setTextColor(primaryColor);
      }

      text = (TextView) findViewById(R.id.time_current);
      if (text != null) {
        text.setTextColor(primaryColor);
      }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

      ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

    indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

      text = (TextView) findViewById(R.id.time_total);
      if (text != null) {
        text.setTextColor(primaryColor);
      }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
      if (statusBarColor != -1) {
        toolbarColor = statusBarColor;

          LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
          if (layout != null) {
              layout.setBackgroundColor(toolbarColor);
          }
      }

      applyThemeColors(actionBarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * True when the device has a phone radio of any type, or when no telephony service is returned.
   */
  private boolean isGsmPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

      return telephonyManager == null
              || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    boolean result = false;

    switch (itemId) {
      // Shares the service's now-playing text and, for remote items, the stream URI; without a
      // prepared player it describes the playlist's current item, and with nothing found a generic
      // listening_to text is used.
      case (R.id.share):
          String playlistItem = "";
          if (audioService != null && audioService.isPrepared()) {
              String title = audioService.getNowPlayingText();
              if (title != null && title.length() > 0
                      && !title.equals(getString(R.string.no_track))) {
                  playlistItem = getString(R.string.listening_to, title);
              }

              AudioItem info = audioService.getCurrentItem();
              if (info != null && info.isRemote()) {
                  if (playlistItem.length() > 0) {
                      playlistItem += " ";
                  }

                  playlistItem += info.uri;
              }
          } else {
              if (playlist != null) {
                  int currentTrackIndex = playlist.getCurrentIndex();
                  if (currentTrackIndex != -1) {
                      AudioItem info = playlist.getCurrentItem();
                      playlistItem = describeItem(info);
                  }
              }
          }

          if (playlistItem.length() == 0) {
              playlistItem =
                      getString(
                              R.string.listening_to,
                              AppStrings.get(
                                      this, currentColor));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, playlistItem);

          startActivity(intent);

          result = true;
          break;
      case (R.id.stop):
          if (audioService != null) {
              Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
              startService(serviceIntent);
          }

          result = true;
          break;
      case (R.id.refresh):

          savePlaylistState();

          refreshPlaylist();

          result = true;
          break;
      // result stays false for the shuffle items, so the base class also receives them.
      case (R.id.shuffle_mode_on):
          setShuffleMode(Playlist
                  .ShuffleMode.SHUFFLE, null);
          break;
      case (R.id.shuffle_mode_off):
          setShuffleMode(Playlist
                  .ShuffleMode.SEQUENTIAL, null);
          break;
      case (R.id.repeat_mode_off):
          // Repeat items need a local playlist; without one the base class handles them.
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode.OFF, null);

              result = true;
          }
          break;
      case (R.id.repeat_mode_single):
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode
                      .ONE_TRACK, null);

              result = true;
          }
          break;
      case (R.id.repeat_mode_all):
          if (playlist != null) {
              setRepeatMode(Playlist.RepeatMode
                      .ALL_TRACKS, null);

              result = true;
          }
          break;
      case (R.id.goto_current_track):
          // This action always reports that there is no current track.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          result = true;
          break;
    }

    if (result == false) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = (MenuItem) menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
          SubMenu subMenu = shuffleMenu.getSubMenu();
          if (subMenu != null) {
              Playlist.ShuffleMode shuffleMode = loadShuffleMode();
              int modeResId =
                      (shuffleMode ==
                              Playlist.ShuffleMode.SEQUENTIAL
                              ? R.id.shuffle_mode_off
                              : R.id.shuffle_mode_on);

              MenuItem subItem = (MenuItem) subMenu.findItem(modeResId);
              if (subItem != null) {
                  subItem.setChecked(true);
              }
          }
      }

      MenuItem repeatMenu = (MenuItem) menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
          SubMenu subMenu = repeatMenu.getSubMenu();
          if (subMenu != null) {
              Playlist.RepeatMode repeatMode = loadRepeatMode();
              int modeResId;
              switch (repeatMode) {
                  case OFF :
                      modeResId = R.id.repeat_mode_off;
                      break;
                  case ONE_TRACK:
                      modeResId = R.id.repeat_mode_single;
                      break;
                  case ALL_TRACKS:
                      modeResId = R.id.repeat_mode_all;
                      break;
                  default:
                      modeResId = R.id.repeat_mode_off;
                      break;
              }

              MenuItem subItem = (MenuItem) subMenu.findItem(modeResId);
              if (subItem != null) {
                  subItem.setChecked(true);
              }
          }
      }

      return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Toggles the current-time label each tick while paused; start and stop are driven by the player
   * state broadcasts.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
          if (currentTimeView != null) {
              if (blinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
              } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
              }

              blinkVisible = !blinkVisible;
          }
      }
  });

  /**
   * Polls the player once a second while it plays; a -1 position is passed to the bar, which
   * ProgressBar clamps to its minimum, and the label shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
      public void run() {
          if (audioService != null) {
              if (seekBar != null) {
                  int currentPosition = audioService.getPosition();
                  if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                  } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                  }

                  if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
          }
      }
  };
}
