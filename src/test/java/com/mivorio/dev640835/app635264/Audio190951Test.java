/*
 * Title, artist, album and year tags are tied to the track's URL, then the screen opens and its
 * track-info dialog is raised. Each of the four views must show its own tag, the title included,
 * so "Front Door" replaces the row's title.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio190951's track-info dialog takes title, artist, album and year from the file's own tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio190951Test {

	@Test
	public void trackInfoShowsTheFilesTitleArtistAlbumAndYear() {
		String url = "http://127.0.0.1:8642/Audio190951/door_buzzer.wav";
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Front Door");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Intercom");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Doorbells");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
		// The tags are registered before this call so that the dialog it returns already reflects
		// them.
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 190951"), 1, 6);
		assertEquals("Front Door", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Intercom", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Doorbells", Audio163770Test.text(dialog, R.id.album_text));
		assertEquals("1975", Audio163770Test.text(dialog, R.id.year_text));
	}
}
