/*
 * Starts the start screen, finds a list entry by the text of its adapter item, and clicks it by
 * position. The test then takes the intent the click started, so it can check where each entry
 * leads without launching the target.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/** Opens the start screen and taps the entry with the given title; returns the intent started. */
	static Intent tap(String title) {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		// by the adapter: entries below the screen's height have no row view
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(title)) {
				// Clicking through the shadow by position also works for entries that have no row
				// view yet.
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		// This is reached only when no adapter item's text equals the title.
		throw new AssertionError("no entry " + title);
	}

	@Test
	public void applicationStartsAndTheStartScreenOpensTheEntryTapped() {
		// The application object comes from the manifest, so this checks that the app's own
		// Application class is the one in use.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		Intent intent = tap("More apps");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The More apps entry opens the market page of the app's own package id.
		assertEquals("market://details?id=com.mivorio.dev640835.app635264", intent.getDataString());
	}
}
