/*
 * Plays and pauses the first track of each audio screen through AudioScreensTest.open and idle,
 * then moves the main looper clock in 500 ms steps and samples the current time view's visibility.
 * Each test builds its own AudioService, which the screen reaches only through the binders open
 * registers and the intents idle forwards. Lifecycle changes go straight through the
 * instrumentation, so the same activity is stopped, started and destroyed. One test also drives a
 * second screen on the same service while the first is stopped.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens (Audio 201062 lists only a remote playlist): the current time blinks while
 * paused, and stays shown while playing. The screens whose blink calls were the wrong way round
 * (180962, 182208, 185064, Radio Signals, Morse Beeps, Evening Tunes, 201061) blinked it while
 * playing and held it while paused. The blink ends with the screen, and a screen does not blink for
 * another screen's paused list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedTimeBlinksTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Only the title is passed, since every test plays row 0 and needs no track names.
		return Arrays.asList(new Object[][]{{"Audio 180962"}, {"Audio 182208"}, {"Audio 185064"}, {"Radio Signals"}, {"Morse Beeps"}, {"Evening Tunes"}, {"Audio 201061"},
				{"Tones"}, {"Audio 163770"}, {"Audio 163771"}, {"Audio 163772"}, {"Audio 167557"}, {"Audio 167559"}, {"Audio 174234"}, {"Audio 174235"},
				{"Audio 174236"}, {"Audio 174874"}, {"Audio 174876"}, {"Audio 180961"}, {"Audio 180963"}, {"Audio 185053"}, {"Audio 185054"}, {"Audio 185056"},
				{"Audio 185059"}, {"Audio 185062"}, {"Audio 185066"}, {"Audio 185067"}, {"Audio 185069"}, {"Audio 185072"}, {"Audio 185075"}, {"Audio 190951"},
				{"Audio 190953"}, {"Harbour Bells"}, {"Wind Chimes"}, {"Audio 190975"}, {"Audio 201058"}, {"Audio 201059"}, {"Audio 201060"}, {"Audio 201063"}});
	}

	private final String title;

	public PausedTimeBlinksTest(String title) {
		this.title = title;
	}

	/**
	 * Moves the main looper's clock forward and runs every task that falls due, so blink ticks
	 * happen without real waiting.
	 */
	private static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = AudioScreensTest.open(title, service);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		AudioScreensTest.idle(service);
		View time = screen.findViewById(R.id.time_current);

		screen.findViewById(R.id.pause).performClick();
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// Samples at 500, 1000 and 1500 ms after the pause read hidden, shown, hidden: the time
		// flips on each 500 ms step, and the first flip hides it.
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Samples at 0, 500, 1000 and 1500 ms must all be visible, which also catches a blink left
		// running from the pause.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, time.getVisibility());
			wait(500);
		}
	}

	/** Opens the screen, plays its first track and pauses it; returns the current time view. */
	private static View pausedTime(Activity screen, AudioService service) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		AudioScreensTest.idle(service);
		screen.findViewById(R.id.pause).performClick();
		AudioScreensTest.idle(service);
		// Callers get a service already paused on this screen's first track.
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		return screen.findViewById(R.id.time_current);
	}

	@Test
	public void theBlinkStartsAgainWithTheScreenAndEndsWithIt() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = AudioScreensTest.open(title, service);
		View time = pausedTime(screen, service);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Stopping and starting the same activity must start the blink again; only a change of
		// visibility within 500 ms is required, whichever phase it resumes in.
		instrumentation.callActivityOnStop(screen);
		instrumentation.callActivityOnStart(screen);
		AudioScreensTest.idle(service);
		int shown = time.getVisibility();
		wait(500);
		assertNotEquals(shown, time.getVisibility());

		// After stop and destroy, the visibility must stay as it was across four 500 ms steps, so
		// no tick runs once the screen is gone.
		instrumentation.callActivityOnStop(screen);
		instrumentation.callActivityOnDestroy(screen);
		shown = time.getVisibility();
		for (int i = 0; i < 4; i++) {
			wait(500);
			assertEquals(shown, time.getVisibility());
		}
	}

	@Test
	public void theTimeLeftHiddenShowsWhenPlaybackGoesOnWhileTheScreenIsAway() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = AudioScreensTest.open(title, service);
		View time = pausedTime(screen, service);
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStop(screen);
		// The play intent goes straight to the service while the screen is stopped, so the state
		// changes while the screen is away.
		service.onStartCommand(new Intent(service.getPlayAction(), null, screen, AudioService.class), 0, 1);
		instrumentation.callActivityOnStart(screen);
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Samples at 0, 500, 1000 and 1500 ms; one visible sample is enough, since the time was
		// hidden when the screen stopped.
		boolean seen = false;
		for (int i = 0; i < 4; i++) {
			seen |= time.getVisibility() == View.VISIBLE;
			wait(500);
		}
		assertEquals(true, seen);
	}

	@Test
	public void anotherScreensPausedListDoesNotBlinkTheTime() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = AudioScreensTest.open(title, service);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		AudioScreensTest.idle(service);
		View time = screen.findViewById(R.id.time_current);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStop(screen);
		// The second screen must differ from the one under test, so 185064 replaces 185059 when
		// that is the title; it is opened on the same service and paused there.
		pausedTime(AudioScreensTest.open(title.equals("Audio 185059") ? "Audio 185064" : "Audio 185059", service), service);
		instrumentation.callActivityOnStart(screen);
		AudioScreensTest.idle(service);
		// The service is paused, but on the other screen's list, so all four samples must show the
		// time.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, time.getVisibility());
			wait(500);
		}
	}
}
