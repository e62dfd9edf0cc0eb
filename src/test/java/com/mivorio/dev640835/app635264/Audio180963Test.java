/*
 * Only artist and album are tagged, so the file has no title. The test checks that the dialog's
 * title falls back to the row's "Intro" while artist and album still come from the file.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio180963's track-info dialog falls back to the row's title when the file has no title tag. */
@RunWith(RobolectricTestRunner.class)
public class Audio180963Test {

	@Test
	public void trackInfoWithoutATitleTagShowsTheRowsTitleAndTheFilesArtistAndAlbum() {
		String url = "http://127.0.0.1:8642/Audio180963/intro.wav";
		// No METADATA_KEY_TITLE is registered for this URL; that absence is the case under test.
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 180963"), 1, 6);
		assertEquals("Intro", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Band", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Live", Audio163770Test.text(dialog, R.id.album_text));
	}
}
