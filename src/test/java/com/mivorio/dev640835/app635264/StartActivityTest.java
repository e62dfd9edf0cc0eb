package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				// scrolled into view first, as a user would, when the entry is below the screen
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				assertEquals(title, ((TextView) row).getText().toString());
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no entry " + title);
	}

	@Test
	public void applicationStartsAndTheStartScreenOpensTheEntryTapped() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		Intent intent = tap("More apps");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev640835.app635264", intent.getDataString());
	}
}
