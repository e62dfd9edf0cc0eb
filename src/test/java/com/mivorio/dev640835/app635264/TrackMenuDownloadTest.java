package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The cache entries of a track's context menu: "Download" on a screen's http track puts the file
 * that 127.0.0.1 serves into the screen's bound AudioCacheService, and "Play from the start" stands
 * beside it. The services the app starts (FileDownloader) are started here in turn, as the system
 * would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuDownloadTest {

	/**
	 * Each case is named by its screen title, so a failing screen shows its title in the report.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{
				{"Tones", "/Audio163767/chime.wav"},
				{"Audio 163770", "/Audio163770/chime.wav"},
				{"Audio 163772", "/Audio163772/beep.wav"},
				{"Audio 167557", "/Audio167557/bell.wav"},
				{"Audio 174234", "/Audio174234/signal.wav"},
				{"Audio 174236", "/Audio174236/sound.wav"},
				{"Audio 174874", "/Audio174874/intro.wav"},
				{"Audio 180962", "/Audio180962/intro.wav"},
				{"Audio 180963", "/Audio180963/intro.wav"},
				{"Audio 182208", "/Audio182208/intro.wav"},
				{"Audio 185054", "/Audio185054/intro.wav"},
				{"Harbour Bells", "/Audio190957/intro.wav"},
				{"Wind Chimes", "/Audio190968/intro.wav"},
				{"Radio Signals", "/Audio190982/intro.wav"},
				{"Morse Beeps", "/Audio191053/intro.wav"},
				{"Evening Tunes", "/Audio201057/intro.wav"},
				{"Audio 201059", "/Audio201059/intro.wav"},
				{"Audio 201060", "/Audio201060/intro.wav"},
				{"Audio 201061", "/Audio201061/intro.wav"},
				{"Audio 185059", "/Audio185059/distant_bell.wav"},
				{"Audio 185062", "/Audio185062/long_beep.wav"},
				{"Audio 185064", "/Audio185064/far_signal.wav"},
				{"Audio 185069", "/Audio185069/echo_ping.wav"},
				{"Audio 190951", "/Audio190951/door_buzzer.wav"},
				{"Audio 163771", "/Audio163771/intro.wav"},
				{"Audio 167559", "/Audio167559/intro.wav"},
				{"Audio 174235", "/Audio174235/intro.wav"},
				{"Audio 185056", "/Audio185056/intro.wav"},
				{"Audio 185066", "/Audio185066/intro.wav"},
		});
	}

	private final String title;
	private final String path;

	public TrackMenuDownloadTest(String title, String path) {
		this.title = title;
		this.path = path;
	}

	@Test
	public void downloadFromTheTrackMenuPutsTheTrackInTheCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The emulated external storage is reported as mounted for this run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] tone;
		try (InputStream in = app.getAssets().open("tone.wav")) {
			// The bytes are kept so that the server sends them and the final check can compare the
			// cached file with them.
			tone = new byte[in.available()];
			in.read(tone);
		}
		HttpServer server = null;
		// another build on this machine may hold the port for a while
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
			} catch (BindException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(300);
			}
		}
		// Only this screen's path is served, so a request for any other track gets no audio.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The length is given up front, so the response carries a Content-Length equal to the
			// size of the asset.
			exchange.sendResponseHeaders(200, tone.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tone);
			}
		});
		server.start();
		try {
			AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
			Activity screen = AudioScreensTest.open(title, Robolectric.buildService(AudioService.class).create().get(), cache);
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
			MenuItem download = null;
			boolean reset = false;
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equals("Download"))
					download = menu.getItem(i);
				// The two titles are checked separately, so the menu may list them in any order.
				reset |= menu.getItem(i).getTitle().toString().equals("Play from the start");
			}
			assertTrue(reset);
			screen.onContextItemSelected(download);

			String uri = "http://127.0.0.1:8642" + path;
			// The deadline is 10 seconds from now and is checked once on each pass of the polling
			// loop.
			long end = System.currentTimeMillis() + 10000;
			while (!cache.isDownloaded(uri)) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError(uri + " not downloaded");
				// getNextStartedService removes the recorded intent, so each start request is
				// handled once. Starts of any other service are dropped here.
				Intent started = shadowOf(app).getNextStartedService();
				if (started != null && started.getComponent().getClassName().equals(FileDownloader.class.getName()))
					Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
				// The short sleep gives the download's own threads time to make progress between
				// passes of the main looper.
				Thread.sleep(5);
			}
			assertTrue(cache.isDownloaded(uri));
			// The file at the path the cache reports must hold exactly the bytes the server sent.
			assertArrayEquals(tone, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		} finally {
			server.stop(0);
		}
	}
}
