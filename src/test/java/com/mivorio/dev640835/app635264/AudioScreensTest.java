package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each audio screen as the program opens it: tapped on the start screen, it lists its tracks, and
 * a tap on the first one plays it through the AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Bells", "Bell", "Distant bell" },
		});
	}

	private final String title;
	private final String[] tracks;

	public AudioScreensTest(String title, String first, String second) {
		this.title = title;
		this.tracks = new String[] { first, second };
	}

	/** Hands the intents the screen started to the AudioService, then lets the main thread run. */
	static void idle(Application app, AudioService service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScreenListsItsTracksAndATapPlaysTheFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		Intent intent = StartActivityTest.tap(title);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		idle(app, service);
		assertEquals(title, screen.getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(tracks.length, list.getChildCount());
		for (int i = 0; i < tracks.length; i++) {
			assertEquals(tracks[i], ((TextView) list.getChildAt(i)).getText().toString());
		}
		list.getChildAt(0).performClick();
		idle(app, service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(tracks[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
