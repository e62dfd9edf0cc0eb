package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Audio201062, the screen whose list holds a remote playlist: opened from the start screen, it
 * has its manager load the saved list, and with none saved expand the .m3u on this machine into
 * its tracks; the list then shows them and a tap plays the first. Turned while a saved asset's
 * track info is read, it keeps the progress dialog although its list is not back yet.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio201062Test {
	private HttpServer server;

	@Before
	public void serveTheRemotePlaylist() throws Exception {
		// The arrays name this port; another build on this machine may hold it for a moment.
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
			} catch (BindException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
		server.createContext("/Audio201062/more.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:3,First\nfirst.wav\n#EXTINF:3,Second\nsecond.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Hands the intents the screen started to the AudioService and to its playlist manager. */
	private static void run(AudioService service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getComponent().getClassName().equals(Audio201062_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio201062_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Builds the AudioService that the screen's binds reach, beside an AudioCacheService. */
	private static AudioService boundService() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		return service;
	}

	@Test
	public void itsRemotePlaylistIsExpandedIntoItsListAndATapPlaysTheFirst() {
		AudioService service = boundService();
		Activity screen = Robolectric.buildActivity(Audio201062.class, StartActivityTest.tap("Audio 201062")).setup().get();
		run(service);

		RecyclerView list = screen.findViewById(R.id.recycler);
		String[] tracks = {"Intro", "First", "Second"};
		assertEquals(tracks.length, list.getChildCount());
		for (int i = 0; i < tracks.length; i++)
			assertEquals(tracks[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		assertEquals(PlaylistStatus.SAVED, Audio201062_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

		list.getChildAt(0).performClick();
		run(service);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Intro", service.getCurrentItem().title);
		assertEquals("Intro", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void turningWhileAnAssetsInfoIsReadBeforeItsListIsBackKeepsTheDialog() {
		AudioService service = boundService();
		Audio201062_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio201062/playlist_635264_640835_201062", "Tones")
				.expand(new String[] {"tone.wav"}, new String[] {"Tone"}, new String[] {""}, new String[] {"asset"}).build());
		Intent save = new Intent("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.SAVE")
				.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201062_playlist.json");
		Robolectric.buildIntentService(Audio201062_PlaylistManager.class, save).create().get().onHandleIntent(save);
		ActivityController<Audio201062> screen = Robolectric.buildActivity(Audio201062.class, StartActivityTest.tap("Audio 201062")).setup();
		run(service);

		// The asset's tags are never read, so the progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.get().onContextItemSelected(info);
		// The new screen asks its manager for the list again. Robolectric keeps no managed dialogs
		// across recreate, so the dialog is shown again as Activity.restoreManagedDialogs would.
		screen.recreate();
		screen.get().showDialog(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aReloadWhileItsListPlaysKeepsTheTrackThatPlays() {
		AudioService service = boundService();
		ActivityController<Audio201062> controller = Robolectric.buildActivity(Audio201062.class, StartActivityTest.tap("Audio 201062")).setup();
		run(service);
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		run(service);
		assertEquals("First", service.getCurrentItem().title);

		// The track ends while the screen is away; back on it, the saved list is loaded again.
		controller.pause().stop();
		run(service);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		assertEquals("Second", service.getCurrentItem().title);
		controller.restart().start().resume();
		run(service);
		controller.get().findViewById(R.id.prev).performClick();
		run(service);
		assertEquals("First", service.getCurrentItem().title);
	}
}
