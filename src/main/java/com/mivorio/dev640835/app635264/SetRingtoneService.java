/*
 * Handles one intent at a time on the IntentService worker thread. The AUDIO_ITEM, AUDIO_FOLDER
 * and RINGTONE_TYPE extras choose the track, the asset folder and the sound type. The type also
 * picks the public directory and the label used in messages. The track's bytes come from open and
 * are written by copy into a file that the MediaStore registers, and that entry's Uri becomes the
 * default sound. The result goes out as a broadcast limited to this package, and the toasts are
 * posted to the main thread.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the matching public
 * folder through the MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The first three keys are the intent's extras and the last two are the result actions; the
	 * tests build their intent from these same literal strings.
	 */
	private static final String AUDIO_ITEM = "com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.mivorio.dev640835.app635264.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type falls back to ringtone, and any type other than alarm or notification
		// also takes the ringtone label and directory.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		Intent result;
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			// The type is guessed from the name's extension only, and an unrecognised extension
			// gives null, which falls back to "audio/mpeg" below.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// the MediaStore makes the file in the folder and hands it out to write
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (InputStream in = open(item, folder)) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
			} else {
				// Before API 29 the file is written straight into the public folder first, and
				// only then is a row inserted whose DATA column points at it.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				try (InputStream in = open(item, folder)) {
					copy(in, new FileOutputStream(file));
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// The same type constant names the slot to set, so the Uri lands under ringtone,
			// notification or alarm to match the flags above.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
			toast(getString(R.string.ringtone_set, item.title, typeName));
		} catch (IOException | RuntimeException e) {
			result = new Intent(ERROR);
			result.putExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, typeName));
			toast(getString(R.string.unable_to_set_sound, typeName));
		}
		// setPackage keeps the broadcast inside this app, so only its own receivers get the
		// result.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/** The track's bytes: an asset under the playlist's folder, a file, or a URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder is joined to the asset name, e.g. folder "tones" and uri "a.wav"
			// give "tones/a.wav"; a null or "" folder uses the uri alone.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// A leading '/' marks a local file. Anything else is opened as a URL, and a malformed one
		// throws MalformedURLException, an IOException, which ends in ERROR.
		if (item.uri.startsWith("/")) {
			return new FileInputStream(item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Closes both streams in finally, including the output stream the caller opened, so it runs
	 * even when a read or write fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void toast(final String message) {
		// onHandleIntent runs off the main thread, so the toast is posted to the main looper,
		// where Toast can be shown.
		new android.os.Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
