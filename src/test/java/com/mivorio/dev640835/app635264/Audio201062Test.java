package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Audio201062, the screen whose list holds a remote playlist: opened from the start screen, it
 * has its manager load the saved list, and with none saved expand the .m3u on this machine into
 * its tracks; the list then shows them and a tap plays the first.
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

	@Test
	public void itsRemotePlaylistIsExpandedIntoItsListAndATapPlaysTheFirst() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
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
}
