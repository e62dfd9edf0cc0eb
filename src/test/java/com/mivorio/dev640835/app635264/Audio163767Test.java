/*
 * Each test starts from fresh AudioService and AudioCacheService instances and a screen opened
 * through them. The tap helpers click a view and then let the service's work settle before the
 * test asserts. serveChime serves the bytes of the asset tone.wav on a loopback port at the URL of
 * the screen's second track. The download and ringtone tests really fetch that track from it. The
 * tests cover the track list, playback controls, seeking, repeat handling, mode persistence,
 * sharing, download-and-play and setting a ringtone.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Audio163767 opened from the start screen, with the AudioService behind it. Robolectric starts no
 * services by itself: the screen is bound to one AudioService and AudioCacheService, and the
 * intents it starts are handed to them (AudioScreensTest.open). The shadowed MediaPlayer plays every
 * source for 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio163767Test {
	private Application app;
	private AudioService service;
	private AudioCacheService cache;
	/**
	 * Holds the bytes of tone.wav, which are both served as chime.wav and compared with the copy
	 * made for the ringtone.
	 */
	private byte[] chime;
	private Audio163767 screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		screen = open();
		try (InputStream in = app.getAssets().open("tone.wav")) {
			chime = new byte[in.available()];
			in.read(chime);
		}
	}

	private Audio163767 open() {
		// "Tones" is the start-screen title that opens Audio163767.
		return (Audio163767) AudioScreensTest.open("Tones", service, cache);
	}

	private void idle() {
		AudioScreensTest.idle(service);
	}

	/** Serves the asset tone.wav at the screen's http track, as the network would. */
	private HttpServer serveChime() throws Exception {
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
		// The path and port match the screen's http track, and the exact Content-Length lets the
		// client know when it has read every byte.
		server.createContext("/Audio163767/chime.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, chime.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(chime);
			}
		});
		server.start();
		return server;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private void tapRow(int position) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Menu menu(Audio163767 activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void theStartScreenOpensTheScreenWithItsTracks() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		assertEquals("Tone", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Chime", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("Live", ((TextView) list.getChildAt(2)).getText().toString());
		assertEquals("Tones", screen.getTitle().toString());
	}

	@Test
	public void aTapOnATrackPlaysIt() {
		tapRow(0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone", text(R.id.track_title));
		// The shadowed player reports 60000 ms, which TimeFormatter turns into 60 s and 0 hours,
		// giving "1:00".
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Tone (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TEXT));
	}

	@Test
	public void aTrackThatCanNotBeReadShowsAnError() {
		// Makes the player's setDataSource throw for the Chime URL, so the tap leaves the service
		// Stopped with an error title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8642/Audio163767/chime.wav"), new java.io.IOException("refused"));
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Chime", text(R.id.track_title));
	}

	@Test
	public void pauseAndResume() {
		tapRow(0);
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Tone", text(R.id.track_title));
	}

	@Test
	public void nextAndPrevious() {
		tapRow(0);
		tap(R.id.next);
		assertEquals("Chime", text(R.id.track_title));
		// Row 1 is the http track; with no downloaded copy it is played as a stream.
		assertEquals("http://127.0.0.1:8642/Audio163767/chime.wav", service.getCurrentItem().uri);
		assertTrue(service.isStreaming());
		tap(R.id.prev);
		assertEquals("Tone", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void theSeekBarMovesThePosition() {
		tapRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts like a drag to 30000 ms, which shows as
		// "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void atATracksEndPlaybackFollowsTheRepeatMode() {
		tapRow(0);
		// Waiting 61 s runs past the 60 s track, so completion moves on from Tone to Chime. Under
		// ONE_TRACK the same track restarts, and the two further taps step the mode on to OFF.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		idle();
		assertEquals("Chime", text(R.id.track_title));
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		idle();
		assertEquals("Chime", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		idle();
		assertEquals("Live", text(R.id.track_title));
		// With OFF, the end of the last track, Live, stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		idle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatStaySetWhenTheScreenIsOpenedAgain() {
		tap(R.id.indicator_shuffle);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The reopened screen shares the same service and must restore the checked menu items and
		// the repeat-one icon from it.
		screen.finish();
		Audio163767 again = open();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((android.widget.ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		tapRow(0);
		menu(screen).performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		// Marks external storage as mounted so the downloaded file can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpServer server = serveChime();
		try {
			ContextMenuBuilder menu = new ContextMenuBuilder(screen);
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).createContextMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equals("Download and play"))
					screen.onContextItemSelected(menu.getItem(i));
			}
			// Real HTTP runs on other threads, so this polls in wall-clock time for up to 10 s.
			// Any FileDownloader intent the screen started is run by hand, since Robolectric
			// starts no services.
			long end = System.currentTimeMillis() + 10000;
			while (!service.isPlaying()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("not playing");
				Intent started = shadowOf(app).getNextStartedService();
				if (started != null && started.getComponent().getClassName().equals(FileDownloader.class.getName()))
					Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
				idle();
				Thread.sleep(5);
			}
		} finally {
			server.stop(0);
		}
		assertEquals("Chime", text(R.id.track_title));
		// isStreaming false shows the track now plays from the downloaded file, not the URL.
		assertFalse(service.isStreaming());
	}

	@Test
	public void setAsRingtoneCopiesTheTrackAndEndsInRingtoneSet() throws Exception {
		HttpServer server = serveChime();
		try {
			// Row 1 has an http uri, so SetRingtoneService.open reads it from serveChime.
			AudioItem track = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
			// the intent that the screen's setRingtone sends
			Intent intent = new Intent(screen, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", (String) null);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// handleIntent runs onHandleIntent at once, on this thread, before the server stops.
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		} finally {
			server.stop(0);
		}
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET", last.getAction());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			// The buffer has one spare byte, so a copy longer than the asset would give a count
			// above chime.length.
			byte[] copy = new byte[chime.length + 1];
			assertEquals(chime.length, in.read(copy));
			assertArrayEquals(chime, java.util.Arrays.copyOf(copy, chime.length));
		}
	}
}
