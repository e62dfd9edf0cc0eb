/*
 * Only title and artist are tagged. The test opens the screen listed as "Wind Chimes" and checks
 * that the dialog takes "Aeolian Harp" from the title tag and "The Wind" from the artist tag.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio190968's track-info dialog takes its title from the file's own title tag. */
@RunWith(RobolectricTestRunner.class)
public class Audio190968Test {

	@Test
	public void trackInfoShowsTheFilesTitleTag() {
		String url = "http://127.0.0.1:8642/Audio190968/intro.wav";
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Aeolian Harp");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Wind");
		// The screen is opened by its list label, which here is not the "Audio …" form the other
		// tests use.
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Wind Chimes"), 1, 6);
		assertEquals("Aeolian Harp", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("The Wind", Audio163770Test.text(dialog, R.id.artist_text));
	}
}
