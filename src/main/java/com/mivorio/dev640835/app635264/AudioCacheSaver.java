/*
 * Serializes the map into a Parcel and writes its marshalled bytes to the named private file in
 * one write. The parcel is recycled in finally before the single broadcast goes out.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the app's private file named in extra.FILENAME
 * and replies with AudioCacheSaver.broadcast.SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev640835.app635264.extra.AUDIO_CACHE");
		// SAVED is the default and is replaced by ERROR only when the catch runs, so exactly one
		// broadcast is sent either way.
		String action = "com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.SAVED";
		final Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE overwrites any earlier file, so AudioCacheLoader reads back only this
			// map's bytes.
			final FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			action = "com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.ERROR";
		} finally {
			parcel.recycle();
		}
		final Intent b = new Intent(action);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
		sendBroadcast(b);
	}
}
