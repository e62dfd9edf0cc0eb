/*
 * Four tags are tied to the track's URL under MediaMetadataRetriever keys before the screen opens.
 * The track-info dialog then comes back from Audio163770Test.trackInfo, and each view's text is
 * compared with the row or the tag it should come from.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio163772's track-info dialog keeps the row's title and takes only artist, album and year from the file. */
@RunWith(RobolectricTestRunner.class)
public class Audio163772Test {

	@Test
	public void trackInfoKeepsTheRowsTitleAndShowsTheFilesArtistAlbumAndYear() {
		String url = "http://127.0.0.1:8642/Audio163772/beep.wav";
		// The title tag is set on purpose. The dialog still shows "Beep", which proves this screen
		// passes over the file's title while it takes artist, album and year.
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Test Signal");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calibration");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 163772"), 1, 6);
		assertEquals("Beep", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Lab", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Calibration", Audio163770Test.text(dialog, R.id.album_text));
		assertEquals("1999", Audio163770Test.text(dialog, R.id.year_text));
	}
}
