package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio163767 opened from the start screen, with the AudioService behind it. Robolectric starts no
 * services by itself: the test binds the screen to one AudioService and hands it the intents the
 * screen starts. Its shadowed MediaPlayer plays every source for 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio163767Test {
	private Application app;
	private AudioService service;
	private Audio163767 screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		screen = open();
	}

	private Audio163767 open() {
		Intent intent = StartActivityTest.tap("Tones");
		Audio163767 activity = Robolectric.buildActivity(Audio163767.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands the intents the screen started to the AudioService, then lets the main thread run. */
	private void idle() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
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
		assertEquals("http://127.0.0.1:13767/chime.wav", service.getCurrentItem().uri);
		assertTrue(service.isStreaming());
		tap(R.id.prev);
		assertEquals("Tone", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void theSeekBarMovesThePosition() {
		tapRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void atATracksEndPlaybackFollowsTheRepeatMode() {
		tapRow(0);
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
	public void setAsRingtoneCopiesTheTrackAndEndsInRingtoneSet() throws Exception {
		byte[] chime;
		try (InputStream in = app.getAssets().open("tone.wav")) {
			chime = new byte[in.available()];
			in.read(chime);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 13767), 0);
		server.createContext("/chime.wav", exchange -> {
			exchange.sendResponseHeaders(200, chime.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(chime);
			}
		});
		server.start();
		try {
			AudioItem track = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
			// the intent that the screen's setRingtone sends
			Intent intent = new Intent(screen, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", (String) null);
			intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		} finally {
			server.stop(0);
		}
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET", last.getAction());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			byte[] copy = new byte[chime.length + 1];
			assertEquals(chime.length, in.read(copy));
			assertArrayEquals(chime, java.util.Arrays.copyOf(copy, chime.length));
		}
	}
}
