package com.mivorio.dev640835.app635264;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's content view, its toolbar and Up navigation to the
 * start screen that lists it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Checks whether an activity is listed among its parent classes, so that Up leads back there.
	 */
	public static class ParentChecker {
		/** The theme name is part of the call shape; every theme navigates the same way. */
		public boolean isReachable(Activity activity, String theme) {
			return activity instanceof MivorioActivity && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
		}
	}

	/** Registers a receiver of this app's own broadcasts; from Android 13 it is not exported. */
	protected void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called with the toolbar's background and foreground colours; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Adds the settings entry when asked to; returns whether the menu is to be shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		if (showPreferences)
			menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.preferences:
				startActivity(new android.content.Intent(this, PodcastPreferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
