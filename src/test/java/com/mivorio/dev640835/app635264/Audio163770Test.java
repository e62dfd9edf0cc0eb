package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Audio163770's track-info dialog takes the title, artist and album from the file's own tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio163770Test {

	/** Opens the screen from the start screen, with its background tasks run in place. */
	static Activity open(String screenTitle) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return AudioScreensTest.open(screenTitle, Robolectric.buildService(AudioService.class).create().get());
	}

	/** Picks the row's track-info entry of the context menu; returns the dialog shown once the info is read. */
	static Dialog trackInfo(Activity screen, int row, int infoGroup) {
		RoboMenuItem info = new RoboMenuItem(row);
		info.setGroupId(infoGroup);
		screen.onContextItemSelected(info);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static void tag(String url, int key, String value) {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTheFilesTitleArtistAndAlbum() {
		String url = "http://127.0.0.1:8642/Audio163770/chime.wav";
		tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Westminster Quarters");
		tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Big Ben");
		tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clock Tower");
		Dialog dialog = trackInfo(open("Audio 163770"), 1, 6);
		assertEquals("Westminster Quarters", text(dialog, R.id.title_text));
		assertEquals("Big Ben", text(dialog, R.id.artist_text));
		assertEquals("Clock Tower", text(dialog, R.id.album_text));
	}
}
