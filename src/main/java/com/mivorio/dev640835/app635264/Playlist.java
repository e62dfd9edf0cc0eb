package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with the current track and the order that previous and next follow. A
 * PlaylistExpander builds it from the screen's track arrays, fetching the remote playlists among
 * them; a PlaylistLoader saves it as a JSON file in app storage and reads it back.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpansionMode {
		AUTOMATIC
	}

	/** MANUAL is a tap on previous or next; AUTOMATIC is the end of a track. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String copyright;
	/** Asset folder that the uris of asset tracks are relative to; null for the assets' root. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** State of the AudioService while it plays this list, kept by the service. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/** Indexes in shuffled order, made by shuffle(). */
	private List<Integer> shuffled;

	/** True when a track type names a remote playlist, which the screen's manager must expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a service playlist is compared with a screen's; nothing needs preparing. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public String getUri(int index) {
		return items.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, maybe another copy of it: expanded, reloaded or a placeholder. */
	public boolean isSameAs(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean matches(Object other) {
		return this == other;
	}

	/** Whether the other list already follows this list's order, being this list. */
	public boolean hasSameOrder(Playlist other) {
		return this == other;
	}

	/** A new random order that starts with the current track and holds every track once. */
	public void shuffle() {
		shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			shuffled.add(0, currentIndex);
		}
	}

	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffled == null || shuffled.size() != items.size()) {
				shuffle();
			}
			return shuffled;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** Moves to the track before the current one in play order, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			List<Integer> order = order();
			int position = order.indexOf(currentIndex) - 1;
			currentIndex = order.get(position < 0 ? order.size() - 1 : position);
		}
	}

	/**
	 * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it, and
	 * past the last track only ALL_TRACKS starts again: with OFF it returns false and stays. A
	 * MANUAL advance always moves, from the last track to the first.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		boolean manual = reason == AdvanceReason.MANUAL;
		if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = order();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (!manual && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Builds a playlist from track arrays. An entry typed "playlist" is fetched over HTTP, as an
	 * .m3u or .pls list, and each of its entries becomes a track. cancel() may be called from
	 * another thread; expand checks it between entries.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String copyright;
		public String folder;
		public String ownerClass;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						addRemoteTracks(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads a .pls list (FileN= and TitleN= lines) or an .m3u list (a uri a line, #EXTINF titles). */
		private void addRemoteTracks(String url, String title, String description) throws IOException {
			URL base = new URL(url);
			String text = new String(readUrl(base), "UTF-8").trim();
			boolean pls = text.toLowerCase(Locale.US).startsWith("[playlist]");
			String entryTitle = null;
			List<String> plsTitles = new ArrayList<>();
			int first = items.size();
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				String uri = null;
				if (pls && line.matches("(?i)file\\d+=.*")) {
					uri = line.substring(line.indexOf('=') + 1).trim();
				} else if (pls && line.matches("(?i)title\\d+=.*")) {
					plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
				} else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
					entryTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					uri = line;
				}
				if (uri != null && !cancelled) {
					items.add(new AudioItem(new URL(base, uri).toString(),
							entryTitle != null ? entryTitle : title, description, AudioItem.TrackType.HTTP));
					entryTitle = null;
				}
			}
			for (int i = 0; i < plsTitles.size() && first + i < items.size(); i++) {
				items.get(first + i).title = plsTitles.get(i);
			}
		}

		private static byte[] readUrl(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a remote playlist could not be fetched. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.copyright = copyright;
			playlist.folder = folder;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Saves a playlist as a JSON file in app storage, or loads one: load reads the file and its
	 * timestamp, the time it was saved, and read makes the playlist from it. state may be set to
	 * CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			start();
			try {
				File file = context.getFileStreamPath(filename);
				InputStream in = context.openFileInput(filename);
				json = new JSONObject(new String(readAll(in), "UTF-8"));
				timestamp = file.lastModified();
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		public Playlist read(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.link = json.optString("link", null);
				result.copyright = json.optString("copyright", null);
				result.folder = json.optString("folder", null);
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					result.items.add(item);
				}
				return result;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			start();
			try {
				JSONObject o = new JSONObject();
				o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("link", playlist.link)
						.put("copyright", playlist.copyright).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				o.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		/** A loader cancelled before or while it runs stays CANCELLED. */
		private synchronized void start() {
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
		}

		private synchronized void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
