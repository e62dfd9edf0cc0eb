package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The blink behind PausedTimeBlinksTest, on its own: a blink that stops the timer from within its
 * tick blinks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
	private BlinkTimer timer;

	@Test
	public void aStopFromWithinTheTickEndsTheBlink() {
		final AtomicInteger ticks = new AtomicInteger();
		timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks.incrementAndGet();
				timer.stop();
			}
		});
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, ticks.get());
	}
}
