/*
 * Checks that the default play mode preference starts as "Stream", that picking the second entry
 * of its list dialog stores PlayerType.DOWNLOAD and changes the summary to "Download first", and
 * that a stored string naming no mode makes PodcastPreferences.getPlayMode throw
 * IllegalArgumentException. The settings screen is reached the way a user would reach it: through
 * the start screen's toolbar menu and the intent that menu starts.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void choosingAPlayModeStoresIt() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Runs the work posted to the main looper during setup, so the toolbar menu is filled
		// before the preferences item is invoked.
		shadowOf(Looper.getMainLooper()).idle();
		((Toolbar) start.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.preferences, 0);
		Intent intent = shadowOf(start).getNextStartedActivity();

		// The intent recorded from the start screen is passed on, so the settings screen starts
		// exactly as it was asked to.
		PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		// No value has been stored yet in this test, so the summary shows the default entry.
		assertEquals("Stream", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary());
		// Row 0 of the fragment's list is the play mode preference, and clicking it opens its
		// choice dialog.
		fragment.getListView().getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 is the second entry, which these assertions tie to PlayerType.DOWNLOAD and
		// the label "Download first".
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(settings));
		assertEquals("Download first", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary());
	}

	@Test
	public void aStoredValueThatNamesNoModeIsRejected() {
		// commit() writes synchronously, so getPlayMode reads "RADIO" on the next line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", "RADIO").commit();
		try {
			PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
