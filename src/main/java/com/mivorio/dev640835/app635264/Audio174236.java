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
import android.content.res.AssetManager;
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
 * Shows a scrollable list of audio tracks with playback controls.
 */
public class Audio174236 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Only read here, as the index handed to AppStrings.get when building the fallback share text
   * for both the context menu and the options menu share.
   */
  int appNameIndex = -1;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static boolean enabledFlag = true;
  /**
   * The inflated body of the track-info dialog, created in onCreateDialog; onPrepareDialog fills
   * it and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text the info dialog shows; they are saved to and restored from
   * the Bundle so a recreated activity can refill the dialog without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched: set when the menu item is chosen, cleared when a result
   * arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so onCreate can tell that a
   * fetch was under way.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a live stream whose metadata fetch failed with code -1 or -3; isNewHtml returns false
   * for it so the stream is not fetched again. volatile makes a write from the fetch listener
   * visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Builds the share text. Example: title "Song", artist "Band", year "1999" and no album give
   * "Song (Band, 1999)". A remote track then gets a space and its uri appended. Without a title the
   * uri alone is used, and with neither the name is empty. A non-empty result is wrapped in the
   * listening_to string; an empty one is returned as is.
   */
  private String describeTrack(AudioItem track) {
    String trackName = "";
    // A null track leaves trackName as "" and so returns "" without calling getString.
    if (track != null) {
      trackName = track.title;
      if (trackName != null && trackName.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean showArtist = false;
        boolean showAlbum = false;
        boolean showYear = false;

        if (artist != null && artist.length() > 0) {
          showArtist = true;
        }

        if (album != null && album.length() > 0) {
          showAlbum = true;
        }

        if (year != null && year.length() > 0) {
          showYear = true;
        }

        // Parts are joined with ", " in artist, album, year order; for example no artist, album
        // "LP" and year "1999" give "Song (LP, 1999)", and a year alone gives "Song (1999)".
        if (showArtist || showAlbum || showYear) {
          trackName += " (";
          if (showArtist) {
            trackName += artist;
            if (showAlbum) {
              trackName += ", ";
              trackName += album;
            }
            if (showYear) {
              trackName += ", ";
              trackName += year;
            }
          } else if (showAlbum) {
            trackName += album;
            if (showYear) {
              trackName += ", ";
              trackName += year;
            }
          } else if (showYear) {
            trackName += year;
          }

          trackName += ")";
        }

        // A remote track gets its uri even after the parenthesised part, so "Song (Band)" becomes
        // "Song (Band)" plus a space and the uri.
        if (track.isRemote()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += track.uri;
        }
      } else {
        // Reached when the title is null or empty; the uri is then used on its own whether or not
        // the track is remote, so an untitled local track also shares its uri.
        String streamUrl = track.uri;
        if (streamUrl != null && streamUrl.length() > 0) {
          trackName = track.uri;
        } else {
          trackName = "";
        }
      }
    }

    return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the static ParentChecker shared by every instance of this activity, passing the
    // fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * The pending pair remembers the ringtone kind and the track position while a permission dialog
   * or the system settings screen is open. Code 1 means ringtone, 2 notification and 3 alarm; -1
   * in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestResult = -1;
  /**
   * Second step of the ringtone chain, after write-settings access. Example: code 2, rc 5 with
   * storage permission already granted calls setRingtone(5, TYPE_NOTIFICATION) at once and clears
   * the pair. Without the permission the system is asked, and the answer comes back in
   * onRequestPermissionsResult under request code 1, 2 or 3.
   */
  private void requestStoragePermission(int code, int rc) {
    pendingRequestCode = code;
    pendingRequestResult = rc;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the request is made only after the
      // user confirms in showConfirmDialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses pendingRequestCode rather than code because this listener runs after the
                // dialog closes; onRequestPermissionsResult maps the same 1, 2 or 3 back to a
                // ringtone type.
                ActivityCompat.requestPermissions(Audio174236.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining clears the pair, so a later onActivityResult finds nothing pending and
                // does not restart the chain.
                pendingRequestCode = -1;
                pendingRequestResult = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestResult = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
      } else {
        // No rationale needed: ask directly. The request code must be 1, 2 or 3 for
        // onRequestPermissionsResult to act on the answer.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            code);
      }
    } else {
      // Permission already held. Codes 1, 2 and 3 pick ringtone, notification and alarm; any other
      // code does nothing but still clears the pending pair below.
      switch (code) {
        case 3:
          setRingtone(rc, RingtoneManager.TYPE_ALARM);
          break;
        case 2:
          setRingtone(rc, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 1:
          setRingtone(rc, RingtoneManager.TYPE_RINGTONE);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRequestResult = -1;
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist. The answer comes back as a
   * PLAYLIST_LOADED broadcast, which installs the playlist, or PLAYLIST_NOT_LOADED, which falls
   * back to expandPlaylist. Callers pass 86400000 ms (24 hours), or 0 while the track-info dialog
   * is showing or being fetched.
   */
  private void loadPlaylist(long maxAgeMs) {
    Intent loadIntent = new Intent("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.LOAD", null,
      this, Audio174236_PlaylistManager.class);
    String filename = "Audio174236_playlist.json";
    loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(loadIntent);
  }

  /**
   * Called by a fetch listener or the asset error path. The fetch state is cleared at once, and
   * the dialog work is posted to the handler so it runs on the thread that created the handler,
   * here the UI thread. Artist, album and year are blanked because a stream result carries none.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
          // ShoutcastInfo.empty() is compared by reference; either it or null means no stream
          // data, so only the title shows and the stream section stays hidden.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // Example: track title "Radio" and song title "Tune" give "Radio", a blank line,
              // then "Tune".
              trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            String shoutcastStatus;
            // Any nonzero status is reported as online; only 0 is offline.
            if (info.status != 0) {
                shoutcastStatus = getString(R.string.metadata_status_online);
            } else {
                shoutcastStatus = getString(R.string.metadata_status_offline);
            }

            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // formatted by its string resource.
            trackInfoShoutcast = shoutcastStatus + newline +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
              getString(R.string.metadata_bitrate, info.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // showingTrackInfo must be true before showDialog, because onPrepareDialog fills the
          // view only while it is set.
          showingTrackInfo = true;
          showDialog(DIALOG_ID_SHOW_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive tint; SHUFFLE switches
   * the filter to the accent color and keeps whichever drawable the button already holds.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode pm) {
    ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      switch (pm) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The local playlist is reshuffled every time SHUFFLE is chosen. The service's copy is
   * reshuffled only when hasSameOrder reports a difference from the local one, or when there is
   * no local playlist. The mode is stored by enum name and parsed back with valueOf, so renaming a
   * constant makes stored values fail to parse.
   */
  private void setShuffleMode(Playlist.ShuffleMode pm, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = pm;
      if (pm == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = pm;
      if (pm == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(pm);

    // Same file and key scheme that getShuffleMode reads; commit writes synchronously, so the next
    // getShuffleMode call sees the new value.
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", pm.name());
        editor.commit();
      }
    }

    // Menu callers pass null, so only the indicator button shows a toast.
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the accent
   * color, and ALL_TRACKS the repeat icon, whose final filter is the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode rm) {
    ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (rm) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike setShuffleMode, the service is told through its own setter rather than by editing its
   * Playlist, and no reordering happens; the mode is stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(rm);
    }
    if (playlist != null) {
      playlist.repeatMode = rm;
    }

    updateRepeatIndicator(rm);

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", rm.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Both buttons share okListener, which therefore must switch on which; closing the dialog with
   * back or by touching outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this);
    ad.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);

    Dialog dlg = ad.create();
    dlg.show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
   * service's playlist is this one; for example, if the service is playing another activity's
   * list, the play button stays visible here.
   */
  private void updateControls(boolean isPlaying) {
    boolean isPlayingPlaylist = false;
    if (isPlaying) {
      isPlayingPlaylist = isPlayingThisPlaylist();
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlayingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null uri and for the uri that last failed, which stops a repeat fetch of a
   * known-bad stream.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * First step of the ringtone chain when writing settings is not yet allowed. OK opens the system
   * write-settings screen for this package; onActivityResult checks canWriteSettings on return
   * and, if it passes, continues with requestStoragePermission using the saved pair.
   */
  private void requestWriteSettingsPermission(int code, int rc) {
    pendingRequestCode = code;
    pendingRequestResult = rc;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            Uri uri = Uri.parse("package:com.mivorio.dev640835.app635264");
            intent.setData(uri);

            startActivityForResult(intent, RC_GET_TO_RINGTONE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestResult = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestResult = -1;
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, okListener, cancelListener);
  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queuing several
   * toasts.
   */
  private Toast toast = null;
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
   * Starting color until applyColors replaces it; tintColor starts equal to it.
   */
  private int accentColor = -536870913;
  private int tintColor = accentColor;

  /**
   * An accent of -1 means take the foreground color of the toolbar theme; otherwise the given
   * color is used. The tint is the theme's inactive variant of that accent, or the accent itself
   * when no toolbar theme is set. Transport buttons and time texts get the accent, the two mode
   * indicators get the tint, and updateShuffleIndicator and updateRepeatIndicator later switch an
   * active indicator to the accent.
   */
  private void applyColors(int accent) {
    if (accent == -1) {
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
      }
    } else {
      accentColor = accent;
    }

    tintColor = accentColor;
    int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), accentColor);
    }

    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }

    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast. Otherwise
   * SetRingtoneService is started with the item, the playlist folder and the type. Callers here
   * pass only the three RingtoneManager types that ringtoneTypeName accepts.
   */
  private void setRingtone(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem track = null;
      Playlist pl = playlist;
      if (pl != null) {
        if (pl.isValidIndex(position)) {
          track = pl.getItem(position);
        }

        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent srs = new Intent(this, SetRingtoneService.class);
            srs.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", track);
            srs.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", pl.folder);
            srs.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
            startService(srs);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private TextView totalTimeView;

  /**
   * The view is looked up once and cached; onStop does not clear this cache, unlike titleView and
   * seekBar.
   */
  private void setTotalTime(String total) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(total);
    }
  }

  /**
   * Marks the row current, reads the track from the adapter, then hands the whole playlist to the
   * service with autoplay off and sends a play intent carrying the row as TRACK_INDEX. If the
   * adapter has no item at that row, nothing is sent. recyclerView must already be set, as
   * onCreate does.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    RecyclerView.Adapter a = recyclerView.getAdapter();
    AudioItem track = null;
    if (a != null) {
      track = (AudioItem)((PlaylistAdapter)a).getItem(position);
    }

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(),
        null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Clearing titleView makes the next updateSeekBar take the title from the service's
      // now-playing text.
      titleView = null;

      // When not yet bound, binding with the same intent delivers onServiceConnected, which calls
      // updateSeekBar; when bound, the seek bar is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * The list shown on screen. It is null until loaded when the playlist is expandable, and may be
   * replaced by the service's instance in onServiceConnected or by the manager's in
   * PlaylistManagerReceiver.
   */
  private Playlist playlist;

  private TextView currentTimeView;

  private void setCurrentTime(String current) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(current);
    }
  }

  private PlaylistLoader playlistAdapter;

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String typeName = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return typeName;
  }

  /**
   * Builds an empty Playlist carrying the id, the stored modes and the owner class, hands it to
   * the manager through setCurrentPlaylist, then sends EXPAND with the resource array ids so the
   * service fills and saves it. The result arrives as PLAYLIST_EXPANDED, or ERROR with status
   * ERROR_EXPANDING; both stop the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio174236_PlaylistManager.class);

    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

    playlistBuilder.playlistId = "Audio174236/playlist_635264_640835_174236";
    playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClass = getClass().getName();

    Audio174236_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174236_track_files);
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174236_track_titles);
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174236_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174236_track_types);
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio174236_playlist.json");
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
   * switch on them.
   */
  private static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. The group chooses the action and the item id holds the track position,
   * which onContextItemSelected reads back, so every value must be distinct.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_FOR_LATER2 = 12;
  private static final int CONTEXT_MENU_SKIP_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_NOW = 14;
  private static final int CONTEXT_MENU_GO_TO = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REWIND = 18;
  private static final int CONTEXT_MENU_CACHE_DELETE = 19;

  /**
   * statusText keeps the title so it can be saved in the Bundle and compared with the no_track
   * string by the state receiver.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * True when Playlist.isExpandable reports the resource arrays need expanding; it decides whether
   * onCreate loads through the manager and whether onRestart and onStop load or save.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean retainingInstance;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int RC_GET_TO_RINGTONE = 0x00000032;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The first call creates the adapter and later calls only swap its playlist. The list then
   * scrolls to the "listIndex" that savePlaylistState stored in the activity's own preferences,
   * which is a different store from the named file holding the modes.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio174236));
      } else {
        PlaylistAdapter lAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (lAdapter != null) {
          lAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int scrollTo = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollTo);
        }
      }

      // Starts the first track only when the service is stopped, or paused on a different
      // playlist, so playback of this list is not interrupted.
      if (refreshPending && playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean serviceIsThisPlaylist = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsThisPlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * The stored name wins, with OFF as the default. valueOf throws IllegalArgumentException for an
   * unknown stored name, and the playlist and service fallbacks apply only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and key PLAYLIST_MODE.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, for refreshList to scroll
   * back to, plus the playback state name and the current index. Called from onPause and before a
   * refresh.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex;
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            String stateName = playlist.playbackState.name();
            editor.putString("playerState", stateName);
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * progressStarted is true when a refresh animation was asked for before the menu existed;
   * onCreateOptionsMenu replays it, and it is saved in the Bundle.
   */
  private MenuItem refreshItem;
  private boolean progressStarted;

  /**
   * orig of -1 leaves the controls background alone; the result color is always passed to
   * applyColors, where -1 again means use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int orig, int result) {
    if (orig != -1) {
      toolbarColor = orig;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(result);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The gate for most UI updates: true only when bound and the service's playlist isSameAs the one
   * shown here.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Decides whether the refresh menu item is kept; set when the playlist is expandable and saved
   * in the Bundle.
   */
  private boolean needRefresh;

  /**
   * Before API 23 (M) writing system settings needs no runtime grant, so the chain goes straight
   * to the storage step.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  boolean showingTrackInfo;
  private TextView titleView;
  private SeekBar seekBar;
  /**
   * As set here, only sharing is offered; onCreateTrackContextMenu and onContextItemSelected both
   * check these flags, so an action shows and runs only when its flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the ringtone
   * entry and refuses TYPE_RINGTONE in setRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With a menu item, a spinner replaces its action view; without one, progressStarted records the
   * request so onCreateOptionsMenu can start the spinner once the item exists.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressStarted = false;
    } else {
      progressStarted = true;
    }
  }

  /**
   * Clears progressStarted either way, so a spinner asked for earlier is not replayed by a later
   * menu build.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressStarted = false;
  }

  /**
   * The blink timer toggles the time view's visibility, so stopping it must also leave the view
   * visible.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Both indicators follow the stored modes rather than the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist matches the local one, its current index is kept as is; the
        // index repair below applies only to a differing instance.
        if (!servicePlaylist.matches((Object) playlist)) {
          // A service playing some other playlist is left untouched, and the loaded list is not
          // handed over.
          if (!servicePlaylist.isSameAs(loaded)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The index is recomputed when it is -1 or its item is not the one the service is
          // playing: first by the item itself, then by uri. Example: the service plays uri X at
          // index 3 of the old order and the loaded list holds X at index 5, so the loaded list's
          // current index becomes 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state so rows show the right status. A
        // service with no playlist skips all of this and receives the loaded list directly.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  private boolean showShareAction = true;

  /**
   * The seek bar is looked up again each time because onStop drops it. It is enabled only while
   * the service plays this playlist; when a track is prepared, the maximum is the duration,
   * position and times are set, and progressUpdater is scheduled while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when titleView is null, which playTrack and
          // onStop force, so the next update reads the now-playing text.
          if (titleView == null) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          int pos = audioService.getPosition();
          // A position or duration of -1 is shown as "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormatter.format(total));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act; a drag seeks the service only while it plays this playlist, but
            // the time text follows the thumb in any case.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
        });

        // Reached only when isPlayingThisPlaylist held, so audioService is non-null here.
        updateControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * serviceBinding is set before bindService so onStart does not bind twice while a connection is
   * pending; onStop unbinds when either flag is set.
   */
  private boolean serviceBound;
  private boolean serviceBinding;

  /**
   * On connect, the service's playlist decides which object is used. An empty service gets this
   * activity's playlist. A service playlist that isSameAs ours replaces the local instance, so
   * the list and the service share one Playlist and its current index. A different playlist in the
   * service is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      updateSeekBar();

      // A connection that finds this playlist paused starts blinking the current time straight
      // away.
      if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              ((PlaylistAdapter) a).setPlaylist(servicePlaylist);
            }
          }
        }

        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is given the file name "Audio174236_cache.dat". cacheBound is
   * also set in onStart from the return value of bindService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      cacheService.requestPlay("Audio174236_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistAdapter = null;
    }
  };

  /**
   * blinkOn alternates on each timer tick so the current-time view flips between visible and
   * invisible while playback is paused.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Runs every 1000 ms while the service is playing; it reschedules itself only if isPlaying is
   * still true, so pausing or stopping ends the loop, and updateSeekBar starts it again. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private int screenRotation = -1;

  private AudioService audioService;

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry uses a CONTEXT_MENU_ group id and the row as item id. The cache entries appear
    // only for downloadable tracks that are not live streams, and the ringtone entry also needs
    // telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // The cache entries: download and play, download, cancel, reset position, delete.
        if (track.isDownloadable() && !track.type.isLiveStream()) {
          menu.add(CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(CONTEXT_MENU_DOWNLOAD_FOR_LATER2, position, 0, R.string.audio_context_menu_download);
          menu.add(CONTEXT_MENU_SKIP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_reset_position);
          menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play hands the local playlist to the service and sends its current index as TRACK_INDEX,
      // or -1 when there is no playlist, with PLAYER_TYPE 0.
      if (viewId == R.id.play) {
        if (audioService != null) {
          if (playlist != null) {
            audioService.setPlaylist(playlist);
          }
          audioService.startIndex = 0;

          Intent playIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int trackIndex = -1;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // While the service plays this list, previous and next go to the service; otherwise only
        // the local cursor moves and the list is redrawn to show the new current row.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
        // playlist field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:{
            break;
          }
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the return from the write-settings screen is handled here; the result code is ignored
    // and canWriteSettings is checked again instead.
    switch (requestCode) {
      case RC_GET_TO_RINGTONE: {
        if (canWriteSettings()) {
          // Both halves of the pending pair must still be set before the storage step runs.
          if (pendingRequestCode != -1 && pendingRequestResult != -1) {
            requestStoragePermission(pendingRequestCode, pendingRequestResult);
          }
        } else {
          // User refused to grant the permission.
          pendingRequestCode = -1;
          pendingRequestResult = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int trackIndex = item.getItemId();
    int groupId = item.getGroupId();

    boolean handled = false;

    // The item id is the track position set in onCreateTrackContextMenu; an id of -1 goes straight
    // to the superclass.
    if (trackIndex != -1) {
      handled = true;
      switch (groupId) {
        case CONTEXT_MENU_RINGTONE: {
          if (ringtoneAllowed) {
            // With settings writing already allowed, go straight to the storage-permission step;
            // otherwise the settings screen comes first and onActivityResult continues the chain.
            if (canWriteSettings()) {
              requestStoragePermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;
        }
        case CONTEXT_MENU_NOTIFICATION: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;
        }
        case CONTEXT_MENU_ALARM: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;
        }
        case CONTEXT_MENU_SHARE: {
          if (shareAllowed) {
            Intent sendIntent = null;
            String sendText;
            if (playlist != null) {
              AudioItem track = null;
              track = playlist.getItem(trackIndex);
              if (track != null) {
                sendText = describeTrack(track);
                // describeTrack returns "" for a track with neither title nor uri; the app name
                // then fills the listening_to text.
                if (sendText.length() == 0) {
                  sendText = getString(R.string.listening_to, AppStrings.get(this, appNameIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        }
        case CONTEXT_MENU_TRACK_INFO: {
          if (playlist != null) {
            AudioItem track = null;
            track = playlist.getItem(trackIndex);
            if (track != null) {
              track.type.isLiveStream();
              // Only records the track and opens the progress dialog; onPrepareDialog for
              // DIALOG_ID_GETTING_TRACK_INFO starts the actual fetch.
              trackInfoItem = track;
              showDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case CONTEXT_MENU_DOWNLOAD_FOR_OFFLINE: {
          if (playlist != null) {
            AudioItem track = null;
            track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
              // starts it. This entry passes true where CONTEXT_MENU_DOWNLOAD_FOR_LATER2 passes
              // false, in both the last download argument and the AUTOPLAY extra.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                String fromUri = track.uri;
                cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
                cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_DOWNLOAD_FOR_LATER2: {
          if (playlist != null) {
            AudioItem track = null;
            track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(track.uri, false, false);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                String fromUri = track.uri;
                cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
                cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_SKIP_DOWNLOAD: {
          // Cancelling needs the bound cache service; with none, the choice has no effect.
          if (playlist != null && cacheService != null) {
            AudioItem track = null;
            track = playlist.getItem(trackIndex);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        }
        case CONTEXT_MENU_PLAY_NOW:
        case CONTEXT_MENU_GO_TO: {
          // Both group ids play the chosen row through playTrack, which also binds the service
          // when needed.
          playTrack(trackIndex);
          break;
        }
        case CONTEXT_MENU_PAUSE: {
          if (audioService != null && playlist != null) {
            boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
            if (isPlayingThis) {
              // Only the row the shared playlist marks as current can be paused or stopped, so the
              // same entry chosen on another row is ignored.
              if (playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;
        }
        case CONTEXT_MENU_STOP: {
          if (audioService != null && playlist != null) {
              boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
              if (isPlayingThis) {
                if (playlist.isCurrentIndex(trackIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                  startService(stopIntent);
                }
              }
          }
          break;
        }
        case CONTEXT_MENU_REWIND: {
          if (audioService != null && playlist != null) {
              boolean changed;
              // For the row the service is playing, playback seeks to 0 and the cached progress is
              // reset; for any other row only the cached progress is reset, which needs the bound
              // cache service. The list is redrawn only when something changed.
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(trackIndex), 0);
                }
                changed = true;
              } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                changed = true;
              } else {
                changed = false;
              }

              if (changed) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                  a.notifyDataSetChanged();
                }
              }
          }
          break;
        }
        case CONTEXT_MENU_CACHE_DELETE: {
          if (playlist != null) {
            AudioItem track = null;
            track = playlist.getItem(trackIndex);
            if (track != null) {
              if (cacheService != null) {
                // A bound service deletes the cached file directly; otherwise a DELETE intent with
                // the uri starts the cache service to do it.
                cacheService.deleteCachedFile(track.uri);
              } else {
                Intent removeCacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);

                String fromUri = track.uri;
                removeCacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
                startService(removeCacheIntent);
              }
            }
          }
          break;
        }
        default: {
          handled = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    setToolbarTitle(R.string.Audio174236_activity_title);

    // The controls come from a ViewStub; with NO_ID as inflated id, the inflated view keeps the id
    // from its own layout, and a null result hides the stub.
    ViewStub mcStub = (ViewStub)findViewById(R.id.music_controls);
    if (mcStub != null) {
      mcStub.setLayoutResource(R.layout.music_controls);
      mcStub.setInflatedId(View.NO_ID);
      View contentView = mcStub.inflate();
      if (contentView == null) {
        mcStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Used without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean getTrackInfo = false;
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedState.getString("LastBad7Html");
      // A saved track means a fetch was interrupted; getTrackInfo then makes the load below use a
      // maximum age of 0.
      trackInfoItem = savedState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        getTrackInfo = true;
      }
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStarted = savedState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // When the manager is idle, the playlist is either loaded through it or built here; when it is
    // busy, its result will arrive by broadcast and only the flags and spinner are set.
    if (!Audio174236_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio174236_track_types, R.array.Audio174236_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long playlistMaxAge = 0;
        if (!showingTrackInfo && !getTrackInfo) {
          playlistMaxAge = 86400000L;
        }
        loadPlaylist(playlistMaxAge);
      } else {
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.playlistId = "Audio174236/playlist_635264_640835_174236";

        playlistBuilder = playlistBuilder.fromResources(this,
            R.array.Audio174236_track_files, R.array.Audio174236_track_titles,
            R.array.Audio174236_track_descriptions, R.array.Audio174236_track_types);
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();

        // A playlist that does not need expanding is built synchronously from the resource arrays
        // and shown at once.
        playlist = playlistBuilder.build();
        refreshList();
      }
    } else {
      // With saved state, playlistExpandable was already restored above, so it is recomputed only
      // on a fresh start.
      if (savedState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio174236_track_types, R.array.Audio174236_track_files);
        needRefresh = playlistExpandable;
      }

      if (Audio174236_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      // Stores the display rotation at creation.
      screenRotation = disp.getRotation();
    }

    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // The info dialog wraps the inflated trackInfoView; OK and cancel clear showingTrackInfo,
      // and the contents are filled in onPrepareDialog on every show.
      case DIALOG_ID_SHOW_TRACK_INFO: {
        LayoutInflater infInflater = LayoutInflater.from(this);
        trackInfoView = infInflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this);
        ad.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        Dialog dlg = ad.create();
        dialog = dlg;
        break;
      }
      case DIALOG_ID_GETTING_TRACK_INFO: {
        ProgressDialog progressDlg = new ProgressDialog(this);
        dialog = progressDlg;
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        // Cancelling does nothing until a fetch task exists. removeDialog, unlike dismiss,
        // discards the instance, so the next showDialog builds it again through onCreateDialog.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is kept as an always-visible action with its own icon; otherwise it is removed from
    // the inflated menu.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the playlist can be refreshed; a spinner asked for before
    // the menu existed starts now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);

      if (progressStarted) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any fetch so its listener does not show dialogs on a destroyed activity, drops the
   * service reference and stops the blink timer.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Shuffle items do not set handled and so also pass to the superclass; repeat items count as
    // handled only when a playlist exists.
    switch (item.getItemId()) {
      case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
          null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
      case R.id.share:
      // The service's now-playing text is preferred when a track is prepared, skipping the
      // no_track string, and a remote item's uri is appended; e.g. text "Song" and a remote stream
      // give the listening_to text, a space and the uri.
      String sendText = "";
      boolean trackIsPlaying = false;
      if (audioService != null) {
        boolean isPlaying = audioService.isPrepared();
        if (isPlaying) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0) {
            String noTrack = getString(R.string.no_track);
            if (!trackName.equals(noTrack)) {
              sendText = getString(R.string.listening_to, trackName);
            }
          }
          AudioItem streamItem = audioService.getCurrentItem();
          if (streamItem != null && streamItem.isRemote()) {
            if (sendText.length() > 0) {
              sendText += " ";
            }

            sendText += streamItem.uri;
          }
          trackIsPlaying = true;
        }
      }
      // Without a prepared track, the playlist's current item is described instead, and with
      // neither the app name is used.
      if (!trackIsPlaying && playlist != null) {
        int trackIndex = playlist.getCurrentIndex();
        if (trackIndex != -1) {
          AudioItem track = playlist.getCurrentItem();
          sendText = describeTrack(track);
        }
      }
      if (sendText.length() == 0) {
        sendText = getString(R.string.listening_to, AppStrings.get(this, appNameIndex));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
      startActivity(sendIntent);
      handled = true;
      break;
      case R.id.refresh:
        // The visible row is saved before expanding so refreshList can scroll back to it when
        // PLAYLIST_EXPANDED arrives.
        savePlaylistState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        break;
      case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;
      default:
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and playback state each time the screen goes to the background.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog. Each of the artist, album, year, stream and description sections
    // shows its heading, divider line and text only when its text is non-empty, and all three are
    // hidden otherwise; a missing title shows track_has_no_title.
    if (id == DIALOG_ID_SHOW_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        View ahv = trackInfoView.findViewById(R.id.artist_heading);
        View alv = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (ahv != null) {
            ahv.setVisibility(View.VISIBLE);
          }
          if (alv != null) {
            alv.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (ahv != null) {
            ahv.setVisibility(View.GONE);
          }
          if (alv != null) {
            alv.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        ahv = trackInfoView.findViewById(R.id.album_heading);
        alv = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (ahv != null) {
            ahv.setVisibility(View.VISIBLE);
          }
          if (alv != null) {
            alv.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (ahv != null) {
            ahv.setVisibility(View.GONE);
          }
          if (alv != null) {
            alv.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        ahv = trackInfoView.findViewById(R.id.year_heading);
        alv = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (ahv != null) {
            ahv.setVisibility(View.VISIBLE);
          }
          if (alv != null) {
            alv.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (ahv != null) {
            ahv.setVisibility(View.GONE);
          }
          if (alv != null) {
            alv.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        ahv = trackInfoView.findViewById(R.id.shoutcast_heading);
        alv = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (ahv != null) {
            ahv.setVisibility(View.VISIBLE);
          }
          if (alv != null) {
            alv.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (ahv != null) {
            ahv.setVisibility(View.GONE);
          }
          if (alv != null) {
            alv.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        ahv = trackInfoView.findViewById(R.id.description_heading);
        alv = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (ahv != null) {
            ahv.setVisibility(View.VISIBLE);
          }
          if (alv != null) {
            alv.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // The scroll is posted so it runs after the new text is laid out; scrolling at once
              // would be clamped to the old content height.
              sv.post(new Runnable() {
                @Override
                public void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (ahv != null) {
            ahv.setVisibility(View.GONE);
          }
          if (alv != null) {
            alv.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
      // Chooses the fetch by source. Live streams go to ShoutcastInfoTask unless their uri equals
      // lastBadHtml. Assets are read through an AssetFileDescriptor. Anything else goes to
      // HttpMetadataTask. Every path ends by removing this dialog.
      final AudioItem track = trackInfoItem;
      if (track != null) {
        if (track.type.isLiveStream()) {
          // A live stream whose uri equals lastBadHtml skips the network and opens the dialog with
          // empty stream data, so only the title and description show.
          if (isNewHtml(track.uri)) {
            // Kept set while the fetch runs so onSaveInstanceState stores it.
            trackInfoItem = track;
            ShoutcastResolver.ResolveListener receiver = new ShoutcastResolver.ResolveListener() {
              @Override
              public void onResolved(ShoutcastInfo info) {
                showTrackInfo(track, info);
              }

              @Override
              public void onError(String url, int code) {
                // Codes -1 and -3 mark the uri so it is not fetched again.
                if (code == -1 || code == -3) {
                  lastBadHtml = url;
                }
              }
            };

            ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(receiver);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{track.uri});
          } else {
            showTrackInfo(track, ShoutcastInfo.empty());
          }
        } else {
          trackInfoItem = track;
          TrackInfoListener receiver = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              // The file's tags fill artist, album and year, blank when it has none.
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
              trackInfoTitle = track.title;
              trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
              trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
              trackInfoYear = trackInfo != null ? trackInfo.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = track.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_ID_SHOW_TRACK_INFO);
            }
          };

          if (track.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
            trackInfoTask = assetTask;

            try {
              AssetManager assets = getAssets();
              String soundLocation = track.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              // Assets are opened relative to the playlist folder when one is set; e.g. uri
              // "a.mp3" in folder "sounds" opens "sounds/a.mp3".
              if (audioFolder != null && !"".equals(audioFolder)) {
                soundLocation = audioFolder + "/" + soundLocation;
              }

              AssetFileDescriptor assetFD = assets.openFd(soundLocation);
              assetTask.execute(new AssetFileDescriptor[]{assetFD});
            } catch(IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(track, ShoutcastInfo.empty());
                  }
                });
              }
            }
          } else {
            // Neither a live stream nor an asset: the uri is handed to HttpMetadataTask.
            HttpMetadataTask task = new HttpMetadataTask(receiver);
            trackInfoTask = task;
            task.execute(new String[]{track.uri});
          }
        }
      } else {
        // Without a track there is nothing to fetch; the removal is posted so it runs after the
        // dialog finishes being prepared.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.ShuffleMode currentMode;
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // The submenus tick the stored modes: SEQUENTIAL checks shuffle_mode_off and any other mode
    // shuffle_mode_on, while an unknown repeat mode falls back to repeat_mode_off.
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        currentMode = getShuffleMode();
        item = sub.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        int id;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            id = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }
          default: {
            id = R.id.repeat_mode_off;
            break;
          }
        }
        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 are the ringtone kinds set by requestStoragePermission; a grant
    // calls setRingtone with the saved position, and a denial does nothing.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestResult, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestResult, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestResult, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending pair is cleared after every result, including codes handed to the superclass.
    pendingRequestCode = -1;
    pendingRequestResult = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is reloaded. EXPANDED status expands again, SAVED loads with a
    // 24-hour maximum age, and any other status leaves the current list alone.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio174236_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private String statusText;

  /**
   * Background pass that reconciles each playlist entry known to the cache service with the files
   * on disk and with the player's state, returning whether anything changed. onPostExecute then
   * redraws the list unless the task was cancelled, which onStop does.
   */
  final class CacheStateTask extends AsyncTask {
    Audio174236 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean update = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCachingEnabled();
        boolean downloadForLater = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          Playlist servicePlaylist = activity.audioService.getPlaylist();
          boolean isSamePlaylist = activity.playlist.isSameAs(servicePlaylist);
          AudioItem currentTrack = isSamePlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            // Checked on each track so cancel(true) from onStop ends the pass early.
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track == null) {
              continue;
            }
            String fromUri = track.uri;
            boolean isCurrentTrack = track.isSameTrack(currentTrack);
            if (activity.cacheService.contains(fromUri)) {
              CacheItem cacheItem = activity.cacheService.getItem(fromUri);
              if (cacheItem.downloaded) {
                // gotFile is false when caching is off, the uri is empty or the file at
                // getFilePath is gone; e.g. an entry marked downloaded whose file was deleted is
                // marked not downloaded and update becomes true.
                boolean gotFile = cachingEnabled && activity.cacheService != null && fromUri != null
                    && fromUri.length() > 0 && new File(activity.cacheService.getFilePath(fromUri)).exists();
                if (!gotFile) {
                  activity.cacheService.setDownloaded(fromUri, false);
                  update = true;
                }
              }

              CacheItem.CacheState cacheState = cacheItem.state;
              // With automatic downloading on, queued downloadable non-live entries are started
              // with the same arguments as the download-later menu entry.
              if (downloadForLater && cacheState == CacheItem.CacheState.QUEUED) {
                if (track.isDownloadable() && !track.type.isLiveStream()) {
                  activity.cacheService.download(track.uri, false, false);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING mark left on any entry other than the service's current
                // track of this list is reset to STOPPED.
                if (!isSamePlaylist || !isCurrentTrack) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  update = true;
                }
              }
            }

            // The current track gets STREAMING or PLAYING while the service plays, or PAUSED when
            // paused; when stopped, its state is left as it is.
            if (isSamePlaylist && isCurrentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  update = true;
                } else {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  update = true;
                }
              } else {
                if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        } else {
          // With no AudioService, only the downloaded-file check runs.
          int trackCount = activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track == null) {
              continue;
            }
            String fromUri = track.uri;
            if (activity.cacheService.contains(fromUri)) {
              CacheItem cacheItem = activity.cacheService.getItem(fromUri);
              if (cacheItem.downloaded) {
                boolean gotFile = cachingEnabled && activity.cacheService != null && fromUri != null
                    && fromUri.length() > 0 && new File(activity.cacheService.getFilePath(fromUri)).exists();
                if (!gotFile) {
                  activity.cacheService.setDownloaded(fromUri, false);
                  update = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }

      // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
      return new Boolean(update);
    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean update = (Boolean)o;
      if (!isCancelled()) {
        if (update && activity.recyclerView != null) {
          RecyclerView.Adapter a = activity.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheStateTask cacheStateTask;

  /**
   * Keys must match the ones onCreate reads, e.g. "LastBad7Html" in both places. The scroll
   * position is read from the live view only while the info dialog is showing; otherwise no
   * TrackInfoScrollY is written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService with the START action and PLAYER_TYPE 0 unless already bound or binding,
   * binds the cache service, and registers each receiver only when its field is null; onStop nulls
   * the fields, so there is one registration per start and stop cycle. The closing updateSeekBar
   * leaves the bar disabled until the service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayMode(this);
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START",
            null, this, AudioService.class);
        bindIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();

  }

  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * The playlist is handed over through the manager's static setter before the SAVE intent goes
   * out, the same hand-off expandPlaylist uses.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.SAVE", null,
        this, Audio174236_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio174236_playlist.json");
    Audio174236_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Matches the two SetRingtoneService actions and takes no action for either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it into
   * the service, refresh the list and update the indicators. LOADED also saves the playlist back
   * and restarts the seek bar and blinking; EXPANDED does not save, since the expand request asked
   * the manager to save, and stops the refresh animation. NOT_LOADED falls back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: copy only when bound and the service has
        // no playlist or the one now shown; for example, a service with no playlist is given the
        // new list.
        boolean copyServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          copyServicePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio174236_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();

          updateModeIndicators();

          savePlaylist();

          if (copyServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean copyServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          copyServicePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio174236_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();

          updateModeIndicators();

          if (copyServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name it does not know; only
          // ERROR_EXPANDING gets a response, which stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this playlist, so another
      // screen's playback leaves these controls alone.
      boolean isPlayingPlaylist = isPlayingThisPlaylist();
      if (isPlayingPlaylist) {
        if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
          intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          // The state name must be a PlaybackState constant; a missing or unknown name makes
          // valueOf throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            case Stopped: {
              resetSeekBar();
              updateControls(false);
              stopBlinking();
              // On stop the title is cleared unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            case Preparing: {
              if (audioService != null) {
                String trackName = audioService.getNowPlayingText();
                setTrackTitle(trackName);
              }
              updateControls(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            case Playing: {
              // updateSeekBar also restarts progressUpdater, which ended its loop when playback
              // paused.
              updateSeekBar();
              updateControls(true);
              stopBlinking();
              break;
            }
            case Paused: {
              updateControls(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            }
            default: {
              break;
            }
          }
          // Rows show per-track status, so the list is redrawn after every state change.
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track. While stopped, a non-empty text is replaced by an empty
          // title unless the title already shows no_track.
          if (trackName == null || trackName.length() == 0) {
            trackName = getString(R.string.no_track);
          } else {
            if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                trackName = "";
              }
            }
          }
          setTrackTitle(trackName);
        } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      boolean managerBusy = Audio174236_PlaylistManager.isSavingOrExpanding(this);
      if (!managerBusy) {
        savePlaylist();
      }
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // Android does not call onServiceDisconnected after unbindService, so both flags are reset
    // here so that onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // Views are dropped so the next updateSeekBar and setTrackTitle look them up again.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * The toolbar color last reported by onToolbarSwatchReady and applied to the controls
   * background.
   */
  private int toolbarColor;

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Supplies audio_main as the layout; onCreate looks up its views right after super.onCreate
    // returns.
    setContentView(R.layout.audio_main);
  }
}
