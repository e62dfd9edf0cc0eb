/*
 * Keeps per-track download state in a HashMap keyed by name. Every write goes through item(),
 * which creates the entry on first use, while reads fall back to CacheItem.empty() without storing
 * anything. The parcel form is a count followed by five fields per entry, and CREATOR reads them
 * back in the same order.
 */
package com.mivorio.dev640835.app635264;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: a map from track URI to CacheItem. It travels to and from AudioCacheLoader and
 * AudioCacheSaver as a Parcelable. Every status change is reported to the listener. Downloaded
 * files go to the app's cache directory on external storage.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

	/**
	 * A shared instance, which AudioService uses only to build cache paths, and those do not
	 * depend on any entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * The listener is not written to the parcel, so a map rebuilt by CREATOR starts with none.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: the first update for a name adds its entry, whereas getItem never adds one.
	 */
	private CacheItem item(final String name) {
		CacheItem item = items.get(name);
		if (item == null) {
			item = new CacheItem();
			items.put(name, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String name) {
		final CacheItem item = items.get(name);
		return (item != null) ? item : CacheItem.empty();
	}
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev640835.app635264/cache").getPath();
	}
	@Override
	public void setListener(final StatusListener listener) {
		this.listener = listener;
	}
	@Override
	public void setProgress(final String fileName, final int progress) {
		item(fileName).progress = progress;
	}
	@Override
	public void setProgressWithStatus(final String fileName, final int progress, final CacheItem.CacheState status) {
		// Progress is stored before the status, so a listener reading the item in onStatusChanged
		// already sees the new progress.
		setProgress(fileName, progress);
		setStatus(fileName, status);
	}
	@Override
	public void setStatus(final String fileName, final CacheItem.CacheState status) {
		item(fileName).state = status;
		if (listener != null) {
			listener.onStatusChanged(fileName, status);
		}
	}
	@Override
	public void setFilePath(final String fileName, final String localFilePath) {
		item(fileName).filePath = localFilePath;
	}
	@Override
	public void setDownloaded(final String fileName, final boolean isDownloaded) {
		item(fileName).downloaded = isDownloaded;
	}
	@Override
	public boolean contains(final String fileName) {
		// Tells a name with no entry from one whose stored values equal the defaults, which the
		// getters cannot do.
		return items.containsKey(fileName);
	}
	@Override
	public boolean isDownloaded(final String fileName) {
		return getItem(fileName).downloaded;
	}
	@Override
	public CacheItem.CacheState getStatus(final String fileName) {
		return getItem(fileName).state;
	}
	@Override
	public String getFilePath(final String fileName) {
		return getItem(fileName).filePath;
	}
	@Override
	public String getTempPath(final String fileName) {
		return getFilePath(fileName) + ".tmp";
	}
	/** A name made of the URI's hash and the file name guessed from it, so two tracks never share a file. */
	@Override
	public String generateFilePath(final String fromUri) {
		// Example: a URI ending in song.mp3 whose hashCode is 255 gives ff-song.mp3 in the cache
		// directory, and a hashCode of -1 gives ffffffff-song.mp3.
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null)).getPath();
	}

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Each entry is written as key, state name, downloaded as 1 or 0, progress and file path,
		// and CREATOR must read them in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.filePath);
		}
	}
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// Reads as many entries as the count says; a repeated key folds into one entry through
			// item(), with the later values kept.
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
				item.filePath = in.readString();
			}
			return map;
		}
		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
