/*
 * Exercises AudioCacheService against a local HTTP server. setUp serves an audio-typed track and
 * an HTML page, and records each cache broadcast in arrival order. Each test starts the service
 * with an intent built by command, then runUntil starts each service the app requested and idles
 * the main looper until the expected broadcast arrives. Assertions then check broadcast extras,
 * files on disk and the service's per-URI state, so broadcasts are read only after runUntil
 * returns.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService with the intents the screens send. The services it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver) are started here in turn, as the system
 * would, and the app's broadcasts are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix shared by the action and extra names used here; actions() strips it so
	 * assertions can use short names such as "AudioCache.broadcast.DOWNLOADED".
	 */
	static final String P = "com.mivorio.dev640835.app635264.";
	/**
	 * Body served for /track.mp3 and compared byte for byte with the downloaded file; only its
	 * arriving unchanged matters.
	 */
	static final byte[] AUDIO = "ID3 not really audio, but these bytes".getBytes();

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp, in arrival order; the restart test clears it
	 * between the two service instances.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	HttpServer server;
	/**
	 * Scheme, host and port of the server, built once the server has been given its port.
	 */
	String base;

	@Before
	public void setUp() throws Exception {
		// Set before any service runs, so each service sees mounted external storage from its
		// first call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, so runs do not clash over a fixed one; the real
		// port is read into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
		// Answers 200 with an HTML type, so the refusal this route leads to must come from the
		// content type, not the status code.
		server.createContext("/missing.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html>Not here</html>".getBytes()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Listens for the five cache broadcasts plus the saver's SAVED, each under the P prefix.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		// An intent matches only if each of its categories is in the filter, so adding the default
		// category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Sends 200 with a fixed length equal to the body; closing the stream ends the exchange.
	 */
	static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Builds an explicit intent for AudioCacheService; for example command("DOWNLOAD", uri) gives
	 * the action P + "AudioCache.action.DOWNLOAD" with uri in the FROM_URI extra.
	 */
	static Intent command(String action, String fromUri) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", fromUri);
		return intent;
	}

	/**
	 * Returns received actions with P removed, in arrival order, for order assertions and failure
	 * messages.
	 */
	List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().substring(P.length()));
		}
		return actions;
	}

	/**
	 * Returns the first received intent whose action is P + action, or null while none has
	 * arrived.
	 */
	Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				return intent;
			}
		}
		return null;
	}

	/** Starts each service the app asked for and runs the main looper until the broadcast arrives. */
	Intent runUntil(String action) throws Exception {
		// The whole chain gets ten seconds before failing with the list of actions seen so far.
		long end = System.currentTimeMillis() + 10000;
		while (received(action) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + action + " in " + actions());
			}
			// At most one requested service is started per pass; it is built from the class named
			// in its intent and handed that intent, as the system would.
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, started).create().startCommand(0, 1);
			}
			// Delivers broadcasts and posts queued on the main looper; the short sleep gives the
			// server and background threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return received(action);
	}

	@Test
	public void downloadFromTheServerEndsDownloadedWithTheFilesBytes() throws Exception {
		String uri = base + "/track.mp3";
		// startCommand hands DOWNLOAD to the service; the work goes on in services it asks to
		// start, which runUntil launches.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, command("DOWNLOAD", uri)).create().startCommand(0, 1).get();
		Intent downloaded = runUntil("AudioCache.broadcast.DOWNLOADED");
		// Exactly two broadcasts are expected, DOWNLOADING before DOWNLOADED, and nothing else.
		assertEquals("[AudioCache.broadcast.DOWNLOADING, AudioCache.broadcast.DOWNLOADED]", actions().toString());
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		// The path in the broadcast must be the one the service keeps for this URI.
		assertEquals(service.getFilePath(uri), path);
		assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		String uri = base + "/missing.mp3";
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, command("DOWNLOAD", uri)).create().startCommand(0, 1).get();
		Intent error = runUntil("AudioCache.broadcast.ERROR");
		// The error carries both the reason and the requested URI in its extras.
		assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertFalse(actions().contains("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
		assertFalse(service.isDownloaded(uri));
		// A refused answer leaves no file at the path the service holds for the URI.
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "/track.mp3";
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		// The file is written by hand at the path the service would choose and the entry marked
		// downloaded, so no download is needed first.
		File file = new File(service.generateFilePath(uri));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(AUDIO);
		out.close();
		service.setFilePath(uri, file.getPath());
		service.setDownloaded(uri, true);
		// withIntent on the same controller sends DELETE to the instance that holds this entry
		// rather than to a fresh service.
		controller.withIntent(command("DELETE", uri)).startCommand(0, 2);
		Intent deleted = runUntil("AudioCache.broadcast.DELETED");
		assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
		// After deletion the entry remains, back in the READY state.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
	}

	@Test
	public void theIndexIsSavedAndLoadedAgainAfterARestart() throws Exception {
		String uri = base + "/track.mp3";
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		// Both instances name the same index file, which is how the second finds what the first
		// saved.
		load.putExtra(P + "extra.FILENAME", "Audio163767_cache.dat");
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class, load).create().startCommand(0, 1);
		// The entries below are set only after LOADED, so they land on the loaded index.
		runUntil("AudioCache.broadcast.LOADED");
		first.get().setFilePath(uri, "/cache/track.mp3");
		first.get().setDownloaded(uri, true);
		first.get().setProgressWithStatus(uri, 4200, CacheItem.CacheState.PAUSED);
		// Destroying the first instance leads to the save; the test waits for the saver's SAVED
		// before starting the second.
		first.destroy();
		runUntil("AudioCacheSaver.broadcast.SAVED");

		// Clearing the list keeps runUntil from matching the first instance's LOADED.
		broadcasts.clear();
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class, load).create().startCommand(0, 1).get();
		// Loading is asynchronous: right after start the new instance does not yet hold the entry.
		assertFalse(second.contains(uri));
		runUntil("AudioCache.broadcast.LOADED");
		// Each saved field must survive the restart: path, downloaded flag, progress 4200 and the
		// PAUSED state.
		CacheItem item = second.getItem(uri);
		assertEquals("/cache/track.mp3", item.filePath);
		assertTrue(item.downloaded);
		assertEquals(4200, item.progress);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
	}
}
