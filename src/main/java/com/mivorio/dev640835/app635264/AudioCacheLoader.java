/*
 * An IntentService that rebuilds an AudioCacheMap from a file of parcel bytes on its worker thread
 * and reports the result by broadcast. The whole file is read into memory, unmarshalled into a
 * Parcel and decoded by AudioCacheMap.CREATOR. The file layout must therefore match exactly what
 * writeToParcel writes when AudioCacheSaver stores the map.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named in extra.FILENAME from the app's private files and replies with
 * AudioCacheLoader.broadcast.LOADED carrying the AudioCacheMap, or ERROR. A file that does not
 * exist yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
		AudioCacheMap cache;
		try {
			final FileInputStream in = openFileInput(fileName);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				// Copies the file in 8192-byte chunks until read returns -1, so a zero-length file
				// gives an empty byte array.
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			final Parcel parcel = Parcel.obtain();
			try {
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				// Rewinds the parcel so createFromParcel starts at the first int, which is the
				// entry count.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} finally {
				parcel.recycle();
			}
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			final Intent b = new Intent("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.ERROR");
			b.addCategory(Intent.CATEGORY_DEFAULT);
			b.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
			sendBroadcast(b);
			return;
		}
		final Intent b = new Intent("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.LOADED");
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
		b.putExtra("com.mivorio.dev640835.app635264.extra.AUDIO_CACHE", cache);
		sendBroadcast(b);
	}
}
