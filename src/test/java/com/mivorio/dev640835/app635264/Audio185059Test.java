/*
 * All four fields are tagged, including the title "Great Paul". The test checks that the dialog
 * keeps the row's "Distant bell" as its title while artist, album and year come from the tags.
 * Only a title tag that loses shows that the row takes precedence.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio185059's track-info dialog keeps the row's title and takes artist, album and year from the file. */
@RunWith(RobolectricTestRunner.class)
public class Audio185059Test {

	@Test
	public void trackInfoKeepsTheRowsTitleAndShowsTheFilesArtistAlbumAndYear() {
		String url = "http://127.0.0.1:8642/Audio185059/distant_bell.wav";
		// This value is expected never to appear; the title assertion below proves it was passed
		// over.
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Great Paul");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cathedral");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1882");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 185059"), 1, 6);
		assertEquals("Distant bell", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Ringers", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Cathedral", Audio163770Test.text(dialog, R.id.album_text));
		assertEquals("1882", Audio163770Test.text(dialog, R.id.year_text));
	}
}
