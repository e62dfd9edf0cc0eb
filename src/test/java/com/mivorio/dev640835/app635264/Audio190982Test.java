package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Audio190982 shows no track-info dialog for a file whose tags can't be read. */
@RunWith(RobolectricTestRunner.class)
public class Audio190982Test {

	@Test
	public void anUnreadableFileShowsNoTrackInfo() {
		String url = "http://127.0.0.1:8642/Audio190982/intro.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("not an audio file"));
		Audio163770Test.trackInfo(Audio163770Test.open("Radio Signals"), 1, 6);
		// only the progress dialog was shown, no track-info dialog
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertNull(dialog.findViewById(R.id.title_text));
	}
}
