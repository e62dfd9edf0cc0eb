/*
 * All four fields are tagged for the track's URL. The test checks that the dialog shows each tag,
 * with "Overture" in the title's place. It also checks that the description is still the row's "A
 * short tone on the network", since no tag covers it.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio201059's track-info dialog shows the file's tags in place of the row's title, with the row's description. */
@RunWith(RobolectricTestRunner.class)
public class Audio201059Test {

	@Test
	public void trackInfoShowsTheFilesTitleArtistAlbumAndYear() {
		String url = "http://127.0.0.1:8642/Audio201059/intro.wav";
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Overture");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 201059"), 1, 6);
		assertEquals("Overture", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Band", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Live", Audio163770Test.text(dialog, R.id.album_text));
		assertEquals("1999", Audio163770Test.text(dialog, R.id.year_text));
		// The row's description must stay beside the tags rather than being blanked when a tag
		// replaces the title.
		assertEquals("A short tone on the network", Audio163770Test.text(dialog, R.id.description_text));
	}
}
