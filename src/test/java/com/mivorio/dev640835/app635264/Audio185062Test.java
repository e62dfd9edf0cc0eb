package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio185062 remembers a live stream whose status page could not be had, whatever the failure,
 * and does not ask for it again: the dialog then shows the row's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio185062Test {

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
		Activity screen = Audio163770Test.open("Audio 185062");
		final AtomicInteger fetches = new AtomicInteger();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			fetches.incrementAndGet();
			task.run();
		});
		// Nothing listens on the stream's port: its status page gets no answer.
		assertEquals("Live", Audio163770Test.text(Audio163770Test.trackInfo(screen, 2, 6), R.id.title_text));
		assertEquals(1, fetches.get());

		assertEquals("Live", Audio163770Test.text(Audio163770Test.trackInfo(screen, 2, 6), R.id.title_text));
		assertEquals(1, fetches.get());
	}
}
