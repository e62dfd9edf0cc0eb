package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio201058's track-info dialog, which opens through the screen's helper files
 * (Audio201058_ResolveListener, _TrackInfoListener, _TrackInfoRunnable and _ErrorToastRunnable)
 * and shows the track's URL where the other screens show its description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio201058Test {

	@Test
	public void trackInfoShowsTheTracksUrlInPlaceOfItsDescription() throws InterruptedException {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Audio201058 screen = (Audio201058) AudioScreensTest.open("Audio 201058", service);
		View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
		row.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals("Track info")) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		// the tags are read in the background; the result comes back on the main thread
		for (int i = 0; i < 250 && !screen.trackInfoLoaded; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(true, info.isShowing());
		assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("URL", ((TextView) info.findViewById(R.id.description_heading)).getText().toString());
		assertEquals("tone.wav", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}
}
