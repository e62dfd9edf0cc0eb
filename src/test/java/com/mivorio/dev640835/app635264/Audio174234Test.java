package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;

import shoutcast.ShoutcastServer;

/**
 * Audio174234's own stream listener: the status page of its live stream fills the track-info
 * dialog with the song playing under the row's title, and the station's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174234Test {

	@Test
	public void theStreamsStatusPageFillsTheTrackInfo() throws Exception {
		ShoutcastServer server = null;
		// the track names this port; another build on this machine may hold it for a while
		for (int tries = 0; server == null; tries++) {
			try {
				server = new ShoutcastServer(14235, new byte[] {1, 2, 3}, 32, 128, "Morse - Signals");
			} catch (BindException e) {
				if (tries == 100)
					throw e;
				Thread.sleep(300);
			}
		}
		try {
			Dialog dialog = Audio163770Test.trackInfo(Audio163770Test.open("Audio 174234"), 2, 6);
			String ls = System.getProperty("line.separator");
			assertEquals("Live" + ls + ls + "Morse - Signals", Audio163770Test.text(dialog, R.id.title_text));
			assertEquals("Online" + ls + "Listeners: 0 (0 unique)" + ls + "Peak listeners: 0" + ls + "Max listeners: 32" + ls
					+ "Bitrate: 128 kbps", Audio163770Test.text(dialog, R.id.shoutcast_text));
		} finally {
			server.close();
		}
	}
}
