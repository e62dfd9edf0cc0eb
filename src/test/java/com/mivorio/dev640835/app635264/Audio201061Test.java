package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Audio201061, whose blink calls were the other way round: its time blinks while paused only. */
@RunWith(RobolectricTestRunner.class)
public class Audio201061Test {

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Activity screen = AudioScreensTest.open("Audio 201061", service);
		RecyclerView list = screen.findViewById(R.id.recycler);
		View time = screen.findViewById(R.id.time_current);

		list.getChildAt(0).performClick();
		AudioScreensTest.idle(service);
		tick();
		assertEquals(View.VISIBLE, time.getVisibility());

		screen.findViewById(R.id.pause).performClick();
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		tick();
		assertEquals(View.INVISIBLE, time.getVisibility());
		tick();
		assertEquals(View.VISIBLE, time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		AudioScreensTest.idle(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		tick();
		tick();
		assertEquals(View.VISIBLE, time.getVisibility());
	}
}
