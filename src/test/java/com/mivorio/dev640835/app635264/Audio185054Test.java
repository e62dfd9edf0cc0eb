/*
 * Only a title and a year are tagged. The test checks that "Overture" stands in the title view and
 * "1999" in the year view of the screen's track-info dialog.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio185054's track-info dialog puts the file's title tag before the row's title. */
@RunWith(RobolectricTestRunner.class)
public class Audio185054Test {

	@Test
	public void trackInfoShowsTheFilesTitleInPlaceOfTheRowsTitle() {
		String url = "http://127.0.0.1:8642/Audio185054/intro.wav";
		// Only these two tags exist, so only the title and year views are checked.
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Overture");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 185054"), 1, 6);
		assertEquals("Overture", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("1999", Audio163770Test.text(dialog, R.id.year_text));
	}
}
