/*
 * Settings screen that puts PodcastPreferencesFragment into its content container and uses the
 * layout's toolbar as an action bar with an up arrow. The static getPlayMode lets other code read
 * the stored play mode from the default shared preferences without opening this screen.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayerType getPlayMode(Context context) {
		PlayerType playMode = PlayerType.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String mode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			// The stored text must be the exact name of a PlayerType constant, or valueOf throws
			// IllegalArgumentException; a missing key gives STREAM.
			playMode = PlayerType.valueOf(mode);
		}

		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace rather than add, so the container holds only this fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		// configure the action bar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen with finish instead of navigating to a declared parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		AdManager.release(this);
	}
}
