/*
 * Opens the track-info dialog for rows of the "Tones" screen and checks which text fields it
 * fills. The tags of an asset and of an http file are registered in Robolectric's metadata shadow
 * beforehand. Both stream tests serve port STREAM_PORT, which the live row's track uses: one with
 * a ShoutcastServer whose status page gives the listener counts, the other with a server that
 * answers only 500. onStreamPort wraps the creation of each server so that a port still held
 * elsewhere is waited for rather than failing at once.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/**
 * Audio163767's track-info dialog, opened from a row's context menu: the tags of an asset and of an
 * http file, the status page of a live stream's server, and a stream whose server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

	/**
	 * TONE, CHIME and LIVE pick a row of the screen and TRACK_INFO picks the menu entry;
	 * Audio163770Test.trackInfo takes them in that order.
	 */
	static final int TONE = 0, CHIME = 1, LIVE = 2, TRACK_INFO = 6, STREAM_PORT = 13768;

	/** Starts a server on the stream's port, which another build on this machine may hold for a while. */
	static <T> T onStreamPort(Callable<T> start) throws Exception {
		// Only BindException is retried: the call is made 101 times at most, at tries 0 to 100,
		// with 300 ms between calls, so the wait is about 30 seconds before the last BindException
		// is rethrown.
		for (int tries = 0;; tries++) {
			try {
				return start.call();
			} catch (BindException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(300);
			}
		}
	}

	@Test
	public void anAssetsDialogShowsItsTags() throws Exception {
		// The shadowed retriever tells file descriptors apart by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Only the offset and length of the opened descriptor are needed for the key, so the
		// descriptor is closed as soon as the DataSource is built.
		AssetFileDescriptor tone = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
		DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
		tone.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Signal Lab");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Tones"), TONE, TRACK_INFO);
		assertEquals("Tone", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Signal Lab", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Test Tones", Audio163770Test.text(dialog, R.id.album_text));
		assertEquals("2001", Audio163770Test.text(dialog, R.id.year_text));
		// The status text stays hidden for a track that is not a stream.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anHttpFilesDialogShowsItsTags() {
		// No server is started on 8642 in this test; the tags for this URL come only from what
		// Audio163770Test.tag registers.
		String url = "http://127.0.0.1:8642/Audio163767/chime.wav";
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Tower");
		Audio163770Test.tag(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Tones"), CHIME, TRACK_INFO);
		assertEquals("Chime", Audio163770Test.text(dialog, R.id.title_text));
		assertEquals("Bell Tower", Audio163770Test.text(dialog, R.id.artist_text));
		assertEquals("Chimes", Audio163770Test.text(dialog, R.id.album_text));
		// No year tag is registered for this URL, so the year row is hidden rather than shown
		// empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void aStreamsDialogShowsItsServersStatusPage() throws Exception {
		Activity screen = Audio163770Test.open("Tones");
		// The ShoutcastServer binds inside its constructor, so the whole construction is retried
		// while the port is busy.
		ShoutcastServer server = onStreamPort(() -> new ShoutcastServer(STREAM_PORT, new byte[] {1, 2, 3, 4}, 32, 128, "Test Tone"));
		InputStream listener = new URL("http://127.0.0.1:" + STREAM_PORT + "/;stream.mp3").openStream();
		try {
			// ShoutcastServer counts a listener before it sends any bytes, so once read() returns,
			// the status page reports 1 current and 1 peak listener.
			listener.read();
			Dialog dialog = Audio163770Test.trackInfo(screen, LIVE, TRACK_INFO);
			String ln = System.getProperty("line.separator");
			Context c = screen;
			// The song title from the status page follows the row's title after a blank line.
			assertEquals("Live" + ln + ln + "Test Tone", Audio163770Test.text(dialog, R.id.title_text));
			// These are the status page fields in order: the online flag, the current listeners
			// (1, 1), the peak (1), the maximum passed to the server (32) and the bitrate (128).
			assertEquals(c.getString(R.string.metadata_status_online) + ln + c.getString(R.string.metadata_current_listeners, 1, 1) + ln
					+ c.getString(R.string.metadata_peak_listeners, 1) + ln + c.getString(R.string.metadata_max_listeners, 32) + ln
					+ c.getString(R.string.metadata_bitrate, 128), Audio163770Test.text(dialog, R.id.shoutcast_text));
		} finally {
			// The listener is closed before the server, so the write loop of the streaming thread
			// fails and the thread stops before the server shuts down.
			listener.close();
			server.close();
		}
	}

	@Test
	public void aStreamWhoseServerFailsShowsTheRowAndIsNotAskedAgain() throws Exception {
		Activity screen = Audio163770Test.open("Tones");
		final AtomicInteger requests = new AtomicInteger();
		// HttpServer.create binds immediately, so a port still in use fails here and is retried.
		// The handler is added only after the bind succeeds.
		HttpServer server = onStreamPort(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", STREAM_PORT), 0));
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A 500 with length -1 sends no body, so the status request made for the dialog fails.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			Dialog dialog = Audio163770Test.trackInfo(screen, LIVE, TRACK_INFO);
			assertEquals("Live", Audio163770Test.text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			// Exactly one status request reached the server for the first dialog.
			assertEquals(1, requests.get());
			Audio163770Test.trackInfo(screen, LIVE, TRACK_INFO);
			// Opening the dialog a second time sends no new request, so the failure from the first
			// request is remembered.
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
