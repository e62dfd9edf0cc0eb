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

/**
 * A stream's status page that can't be had: the screens still get onResolved(null), then the code
 * that tells an HTTP error (-3) and a page that is no status page (-1), which they remember, from a
 * server that gives no answer (-2), which they may ask again.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

	/** Runs a ShoutcastInfoTask for url and returns the listener calls in order. */
	static List<String> resolve(String url) {
		final List<String> calls = new ArrayList<String>();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new ShoutcastInfoTask(new ShoutcastResolver.ResolveListener() {

			@Override
			public void onResolved(ShoutcastInfo info) {
				calls.add("resolved " + info);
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
