package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio167557 remembers a live stream whose status page could not be had, whatever the failure,
 * and does not ask for it again: the dialog then shows the row's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio167557Test {

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		Activity screen = Audio163770Test.open("Audio 167557");
		// Nothing listens on the stream's port yet: the status page gets no answer.
		assertEquals("Live", Audio163770Test.text(Audio163770Test.trackInfo(screen, 2, 6), R.id.title_text));

		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 17558), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("Live", Audio163770Test.text(Audio163770Test.trackInfo(screen, 2, 6), R.id.title_text));
			assertEquals(0, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
