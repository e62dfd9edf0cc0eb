package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The screens whose blink calls were the wrong way round (they blinked the time while playing and
 * held it while paused): the current time blinks while paused, and stays shown while playing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedTimeBlinksTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Audio 180962"}, {"Audio 182208"}, {"Audio 185064"}, {"Radio Signals"}, {"Morse Beeps"}, {"Evening Tunes"}, {"Audio 201061"}});
	}

	private final String title;

	public PausedTimeBlinksTest(String title) {
		this.title = title;
	}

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
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, time.getVisibility());
			wait(500);
		}
	}
}
