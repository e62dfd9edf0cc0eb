package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

	/** Runs a ShoutcastInfoTask for url and returns the listener calls in order. */
	static List<String> resolve(String url) {
		final List<String> calls = new ArrayList<String>();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new ShoutcastInfoTask(new ShoutcastResolver.ResolveListener() {

			@Override
			public void onResolved(ShoutcastInfo info) {
				calls.add(info == null ? "resolved null" : "resolved " + info.currentListeners + "," + info.status + ","
						+ info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
			}

			@Override
			public void onError(String failedUrl, int code) {
				calls.add("error " + failedUrl + " " + code);
			}
		}).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	/** A web server that is no SHOUTcast server: every path answers with the given status and page. */
	static HttpServer webServer(final int status, final String page) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void statusPageIsReadFromTheStreamsServer() throws Exception {
		ShoutcastServer server = new ShoutcastServer(0, new byte[] {1, 2, 3}, 32, 128, "Artist - Song, live");
		try {
			assertEquals(Arrays.asList("resolved 0,1,0,32,0,128,Artist - Song, live"), resolve(server.getStreamUrl()));
		} finally {
			server.close();
		}
	}

	@Test
	public void failuresAreResolvedAsNullThenReportedByCode() throws Exception {
		HttpServer notFound = webServer(404, "not found");
		HttpServer notStatus = webServer(200, "<html><body>It works!</body></html>");
		try {
			String url = "http://127.0.0.1:" + notFound.getAddress().getPort() + "/stream";
			assertEquals(Arrays.asList("resolved null", "error " + url + " -3"), resolve(url));
			url = "http://127.0.0.1:" + notStatus.getAddress().getPort() + "/stream";
			assertEquals(Arrays.asList("resolved null", "error " + url + " -1"), resolve(url));
		} finally {
			notFound.stop(0);
			notStatus.stop(0);
		}
		String url = "http://127.0.0.1:" + notFound.getAddress().getPort() + "/stream";
		assertEquals(Arrays.asList("resolved null", "error " + url + " -2"), resolve(url));
	}
}
