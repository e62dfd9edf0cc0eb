/*
 * Title, artist and album are tagged. The test opens the screen labelled "Morse Beeps" and checks
 * that the dialog keeps the track's "Intro" as its title although the file is tagged "CQ CQ",
 * while artist and album come from the tags.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio191053's track-info dialog, filled by its own listener file: the track's title, the file's artist and album. */
@RunWith(RobolectricTestRunner.class)
public class Audio191053Test {

	@Test
	public void trackInfoShowsTheTrackTitleAndTheFilesArtistAndAlbum() {
		String url = "http://127.0.0.1:8642/Audio191053/intro.wav";
		// A title tag is set so that its absence from the dialog shows the track's own title is
		// kept.
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "CQ CQ");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Samuel Morse");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telegraphy");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Morse Beeps"), 1, 6);
		assertEquals("Intro", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Samuel Morse", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Telegraphy", Audio163770Test.text(dialog, R.id.album_text));
	}
}
