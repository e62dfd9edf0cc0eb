/*
 * Drives each audio screen the way a user reaches it. open registers a fixed media duration and
 * both service binders, asks StartActivityTest.tap for the intent behind a title, builds the
 * activity that intent names, and then calls idle. idle feeds the screen's started-service intents
 * to the given AudioService by hand and then runs the main looper. The parameterized runner makes
 * one instance per row of screens, and both tests use that row's title. open and idle are static
 * and package-visible, and PausedTimeBlinksTest calls them, so a change to either reaches both
 * classes.
 */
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
 * Each audio screen as the program opens it: a tap on its title in the start screen opens it, its
 * list shows its tracks, and a tap on the first track plays it in the AudioService. Robolectric
 * starts no services by itself: the test binds the screen to one AudioService (and one
 * AudioCacheService) and hands it the intents the screen starts; the shadowed MediaPlayer plays
 * every source for 60 s.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

	/**
	 * The {0} name pattern labels each run with the row's title, so a failing screen is named in
	 * the report.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The second column is checked position by position against the list rows, and its length
		// must equal the row count, so reordering or adding a screen's track means changing its
		// row here.
		return Arrays.asList(new Object[][]{
				// title in the start screen, its tracks
				{"Audio 163770", new String[]{"Tone", "Chime"}},
				{"Audio 163772", new String[]{"Tone", "Beep"}},
				{"Audio 167557", new String[]{"Tone", "Bell", "Live"}},
				{"Audio 174234", new String[]{"Tone", "Signal", "Live"}},
				{"Audio 174236", new String[]{"Tone", "Sound"}},
				{"Audio 174874", new String[]{"Tone", "Intro"}},
				{"Audio 180962", new String[]{"Tone", "Intro"}},
				{"Audio 180963", new String[]{"Tone", "Intro"}},
				{"Audio 182208", new String[]{"Tone", "Intro"}},
				{"Audio 185054", new String[]{"Tone", "Intro"}},
				{"Audio 185059", new String[]{"Bell", "Distant bell"}},
				{"Audio 163771", new String[]{"Tone", "Intro"}},
				{"Audio 167559", new String[]{"Tone", "Intro"}},
				{"Audio 174235", new String[]{"Tone", "Intro"}},
				{"Audio 174876", new String[]{"Tone", "Intro"}},
				{"Audio 180961", new String[]{"Tone", "Intro"}},
				{"Audio 185053", new String[]{"Tone", "Intro"}},
				{"Audio 185056", new String[]{"Tone", "Intro"}},
				{"Audio 185066", new String[]{"Tone", "Intro"}},
				{"Audio 185067", new String[]{"Tone", "Intro"}},
				{"Audio 185075", new String[]{"Tone", "Intro"}},
				{"Audio 185072", new String[]{"Tone", "Intro"}},
				{"Audio 190953", new String[]{"Tone", "Intro"}},
				{"Audio 190975", new String[]{"Tone", "Intro"}},
				{"Audio 201058", new String[]{"Tone", "Intro"}},
				{"Audio 201063", new String[]{"Tone", "Intro"}},
				{"Audio 185062", new String[]{"Beep", "Long beep", "Live"}},
				{"Audio 185064", new String[]{"Signal", "Far signal"}},
				{"Audio 185069", new String[]{"Ping", "Echo ping"}},
				{"Audio 190951", new String[]{"Buzzer", "Door buzzer"}},
				{"Harbour Bells", new String[]{"Tone", "Intro"}},
				{"Wind Chimes", new String[]{"Tone", "Intro"}},
				{"Radio Signals", new String[]{"Tone", "Intro"}},
				{"Morse Beeps", new String[]{"Tone", "Intro"}},
				{"Evening Tunes", new String[]{"Tone", "Intro"}},
				{"Audio 201059", new String[]{"Tone", "Intro"}},
				{"Audio 201060", new String[]{"Tone", "Intro"}},
				{"Audio 201061", new String[]{"Tone", "Intro"}},
		});
	}

	private final String title;
	private final String[] tracks;

	public AudioScreensTest(String title, String[] tracks) {
		this.title = title;
		this.tracks = tracks;
	}

	/** Opens the screen from the start screen, bound to the given service. */
	static Activity open(String title, AudioService service) {
		// A new AudioCacheService is created on each call, so screens opened one after another
		// through this overload each get their own cache service.
		return open(title, service, Robolectric.buildService(AudioCacheService.class).create().get());
	}

	/** Opens the screen from the start screen, bound to the given services. */
	static Activity open(String title, AudioService service, AudioCacheService cache) {
		Application app = RuntimeEnvironment.getApplication();
		// Every data source reports a 60000 ms duration and a zero preparation delay, so the
		// shadowed player can prepare and play whatever URI a track names.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Both binders are registered before the activity is built, so a bind the screen makes
		// while it is set up connects to these exact instances, which the tests then inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// The cache binder is registered for an explicit intent as well as for its component, so a
		// bindService with an equal intent receives this cache's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		Intent intent = StartActivityTest.tap(title);
		try {
			// The screen class is read from the intent's component, so one helper serves every
			// title without naming each activity class.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs the create, start and resume sequence, and idle then hands over any
			// service intents the screen started during it.
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			idle(service);
			return activity;
		} catch (ClassNotFoundException e) {
			// A component naming a class that cannot be loaded becomes a test failure instead of a
			// checked exception in every caller.
			throw new AssertionError(e);
		}
	}

	/** Hands the intents the screen started to the AudioService, then lets the main thread run. */
	static void idle(AudioService service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains the shadow's queue of started-service intents; intents for any other component,
		// such as AudioCacheService, are taken off the queue and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Every delivered intent gets flags 0 and start id 1.
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
		}
		// Looper tasks run only after the intents are delivered, so anything the service posts is
		// processed; a service started by one of these tasks waits in the queue for the next idle
		// call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itsListShowsItsTracksAndATapPlaysTheFirst() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = open(title, service);
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Every expected row has to be a laid-out child at once, since the count is compared with
		// getChildCount rather than with the adapter size.
		assertEquals(tracks.length, list.getChildCount());
		for (int i = 0; i < tracks.length; i++)
			assertEquals(tracks[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());

		// The click's effect is checked only after idle, because the service sees the screen's
		// intents only when idle forwards them.
		list.getChildAt(0).performClick();
		idle(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(tracks[0], service.getCurrentItem().title);
		// The title must also show in the screen's own track_title view, not only in the service's
		// current item.
		assertEquals(tracks[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void leftBeforeItsServicesConnectItKeepsNoBinding() throws Exception {
		Intent intent = StartActivityTest.tap(title);
		// The screen is created, started and stopped without the binders that open registers, and
		// the assertion requires stop to leave no service connection bound.
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start().stop();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
