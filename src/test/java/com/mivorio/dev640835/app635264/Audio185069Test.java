/*
 * Only artist and album are tagged for the track's URL, so the file carries no title. The test
 * checks that the dialog shows the row's "Echo ping" as its title beside the tagged artist and
 * album.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio185069's track-info dialog shows the row's title when the file has none of its own. */
@RunWith(RobolectricTestRunner.class)
public class Audio185069Test {

	@Test
	public void trackInfoFallsBackToTheRowsTitleWhenTheFileHasNone() {
		String url = "http://127.0.0.1:8642/Audio185069/echo_ping.wav";
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sonar");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Soundings");
		// The screen is opened only after tagging, so the dialog it returns already reflects the
		// artist and album tags.
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 185069"), 1, 6);
		assertEquals("Echo ping", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Sonar", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Soundings", Audio163770Test.text(dialog, R.id.album_text));
	}
}
