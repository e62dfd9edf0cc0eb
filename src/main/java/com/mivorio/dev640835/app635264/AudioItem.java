package com.mivorio.dev640835.app635264;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, an audio file or live stream on the network. The uri is
 * also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from, named in lower case in the screens' _track_types arrays. */
	public enum TrackType {
		ASSET, HTTP, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType of(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** Stands in for the rows of a playlist that is not the one playing. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Network tracks that are not live streams can be downloaded into the cache. */
	public boolean isDownloadable() {
		return !isAsset() && !type.isLiveStream();
	}

	/** A network track has an address worth sharing. */
	public boolean isRemote() {
		return !isAsset();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
