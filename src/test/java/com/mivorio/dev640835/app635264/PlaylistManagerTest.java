/*
 * Runs Audio201062_PlaylistManager's intent handling against a local HTTP server that serves a
 * two-entry M3U list. The tests check the static current playlist, the stored status and the
 * broadcasts the manager sends. serveTheRemotePlaylist starts the server before each test, and
 * stopServer releases any held request and stops it afterwards. send creates the intent service
 * and calls onHandleIntent on the test thread, so each call finishes before the next line; the
 * cancel test runs it on its own thread so a CANCEL can arrive mid-fetch. The last test checks
 * Playlist's advance, previous and shuffle on lists built in memory.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio201062's playlist manager, sent the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are this prefix plus a verb such as LOAD, EXPAND, SAVE or CANCEL; extras are EXTRA
	 * plus a key.
	 */
	private static final String ACTION = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.";
	private static final String EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.";
	/**
	 * The save file for EXPAND, which saves after expanding, and for the SAVE and LOAD tests.
	 */
	private static final String FILENAME = "Audio201062_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down by stopServer, or by the cancel test once its CANCEL is sent, to let a held
	 * request reply.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The handler counts this down as soon as the list request arrives, before any hold, so the
	 * cancel test knows the fetch is in progress.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Written on the test thread and read on the server's handler thread; volatile makes the write
	 * visible there.
	 */
	private volatile boolean holdList;
	private HttpServer server;

	@Before
	public void serveTheRemotePlaylist() throws Exception {
		// The arrays name this port; another build on this machine may hold it for a moment.
		for (int tries = 0; server == null; tries++) {
			try {
				// Attempt numbers 0 to 100 give 101 tries, with a 300 ms sleep after each of the
				// first 100 failures (about 30 s in all); the 101st failure is rethrown.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
			} catch (BindException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		// Runs on the server's thread; with holdList set, it blocks up to 10 s for release and
		// then answers either way.
		server.createContext("/Audio201062/more.m3u", exchange -> {
			requested.countDown();
			try {
				if (holdList) {
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The first entry is relative and resolves against the list's directory, giving the
			// /Audio201062/first.wav URL asserted below; the second is absolute, on another path
			// of the same server.
			byte[] body = "#EXTM3U\n#EXTINF:3,First\nfirst.wav\n#EXTINF:3,Second\nhttp://127.0.0.1:8642/other/second.wav\n".getBytes("UTF-8");
			// The length sent up front must be the byte count, which is why the body is encoded
			// before the headers go out.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Releasing first lets a handler still blocked in the cancel test return instead of
		// waiting out its 10 s; stop(0) allows no grace period for open exchanges.
		release.countDown();
		server.stop(0);
	}

	private Audio201062_PlaylistManager send(String action, Intent intent) {
		intent.setAction(ACTION + action);
		// The service is created but never started, and onHandleIntent then runs synchronously on
		// the caller's thread.
		Audio201062_PlaylistManager manager = Robolectric.buildIntentService(Audio201062_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		return manager;
	}

	private Intent expandIntent() {
		// The placeholder set as the current playlist carries the id that the EXPANDED broadcast
		// is expected to repeat.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
		placeholder.playlistId = "Audio201062/playlist_635264_640835_201062";
		Audio201062_PlaylistManager.setCurrentPlaylist(placeholder.build());
		// The resource ids name the arrays the screen lists its tracks from; SAVE_AFTER_EXPANDING
		// has the manager save to FILENAME after expanding, which the SAVED broadcast and status
		// confirm.
		return new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio201062_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio201062_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio201062_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio201062_track_types)
				.putExtra(EXTRA + "FILENAME", FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if nothing was broadcast, so callers must expect at least one broadcast.
		return sent.get(sent.size() - 1);
	}

	private Intent load(String filename) {
		// With the current playlist cleared first, a non-null current playlist afterwards can only
		// come from the file.
		Audio201062_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, the age beyond which a saved file counts as stale.
		send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		return lastBroadcast();
	}

	@Test
	public void expandFetchesTheRemotePlaylistBroadcastsExpandedAndSaves() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio201062_track_types, R.array.Audio201062_track_files));
		send("EXPAND", expandIntent());

		Playlist playlist = Audio201062_PlaylistManager.getCurrentPlaylist();
		// Intro comes from the arrays, and First and Second come from the served list, 3 items in
		// all.
		assertEquals(3, playlist.size());
		assertEquals("Intro", playlist.getItem(0).title);
		assertEquals("http://127.0.0.1:8642/Audio201062/first.wav", playlist.getUri(1));
		assertEquals("First", playlist.getItem(1).title);
		assertEquals("Second", playlist.getItem(2).title);
		assertTrue(playlist.getItem(2).isDownloadable());
		// Broadcast 0 is the expansion and the last one is the save, so EXPANDED must be sent
		// before SAVED.
		Intent expanded = shadowOf(app).getBroadcastIntents().get(0);
		assertTrue(expanded.getAction().endsWith("broadcast.PLAYLIST_EXPANDED"));
		assertEquals("Audio201062/playlist_635264_640835_201062", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(lastBroadcast().getAction().endsWith("broadcast.PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, Audio201062_PlaylistManager.readStatus(app));
	}

	@Test
	public void savedPlaylistLoadsFreshThenStaleWhenOldAndNotFoundWhenMissing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Title");
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.expand(new String[] {"a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
				new String[] {"", ""}, new String[] {"asset", "stream"}).build();
		// Index 1 is the stream item, so the reload must keep the index, the repeat mode and each
		// item's type.
		saved.setCurrentIndex(1);
		Audio201062_PlaylistManager.setCurrentPlaylist(saved);
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILENAME));

		Intent loaded = load(FILENAME);
		assertTrue(loaded.getAction().endsWith("broadcast.PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.FRESH, Audio201062_PlaylistManager.readStatus(app));
		Playlist playlist = Audio201062_PlaylistManager.getCurrentPlaylist();
		assertTrue(playlist.isSameAs(saved));
		assertEquals(2, playlist.size());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getCurrentItem().type.isLiveStream());

		File file = app.getFileStreamPath(FILENAME);
		// Backdating the file by two days puts it past the one-day limit that load passes, giving
		// STALE and no current playlist.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		Intent stale = load(FILENAME);
		assertTrue(stale.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio201062_PlaylistManager.getCurrentPlaylist());

		// A file that was never written gives NOT_FOUND.
		assertEquals("NOT_FOUND", load("missing.json").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelFromTheMainThreadStopsARunningExpand() throws Exception {
		holdList = true;
		Intent intent = expandIntent().setAction(ACTION + "EXPAND");
		Audio201062_PlaylistManager manager = Robolectric.buildIntentService(Audio201062_PlaylistManager.class, intent).create().get();
		// onHandleIntent runs on its own thread because it blocks in the held fetch, which leaves
		// the test thread free to send the cancel.
		Thread worker = new Thread(() -> manager.onHandleIntent(intent));
		worker.start();
		// Waiting for the request makes the CANCEL arrive while the fetch is in progress, not
		// before it starts.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// CANCEL goes through onStartCommand, with start id 2, while the worker is still inside
		// onHandleIntent.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
		// The held response is released only after the cancel, so the manager gets a full reply
		// and must still report the cancel.
		release.countDown();
		// join gives up after 10 s rather than hang the run; the asserts then read whatever status
		// the worker left.
		worker.join(10000);

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio201062_PlaylistManager.readStatus(app));
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAfterACancelIsReportedOnceAsCancelled() {
		Intent intent = expandIntent().setAction(ACTION + "EXPAND");
		Audio201062_PlaylistManager manager = Robolectric.buildIntentService(Audio201062_PlaylistManager.class, intent).create().get();
		// A cancel received before handling starts must still apply to the next EXPAND, which then
		// sends exactly one broadcast, CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		manager.onHandleIntent(intent);

		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio201062_PlaylistManager.readStatus(app));
	}

	private static Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".mp3";
			types[i] = "asset";
		}
		// File names double as titles and descriptions, and every track is an asset, so these
		// lists need no network.
		return new Playlist.PlaylistExpander("advance", "Advance").expand(files, files, files, types).build();
	}

	@Test
	public void advanceFollowsTheRepeatAndShuffleModes() {
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// With the repeat mode the expander leaves, at the last index 2: an automatic advance
		// stops and returns false, a manual one wraps to 0, and previous wraps back to 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS lets the automatic advance wrap from 2 to 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the automatic advance on track 0, while a manual advance still moves on
		// to 1.
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist = tracks(10);
		playlist.setCurrentIndex(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(4);
		// With shuffle on from index 4, each automatic advance must reach an unseen index until
		// one returns false; 10 distinct indices, 4 included, means every track played exactly
		// once.
		while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(10, played.size());
	}
}
