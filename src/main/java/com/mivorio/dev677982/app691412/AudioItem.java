package com.mivorio.dev677982.app691412;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from; the names are the values of the screens' track-types arrays.
	 */
	public enum SourceType {
		ASSET, URL, STREAM;

		public boolean isLive() {
			return this == STREAM;
		}

		static SourceType parse(String type) {
			// Empty or null gives ASSET. Otherwise case and surrounding spaces are ignored, so "
			// stream " gives STREAM. An unknown name throws IllegalArgumentException.
			return TextUtils.isEmpty(type) ? ASSET : valueOf(type.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

	public final String url;
	public final String title;
	public final String description;
	public final SourceType source;
	/** The tags of the track's file, where known. */
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String url, String title, String description, SourceType source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The one item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Tracks match by URL alone. A null item never matches, but two items with null URLs do.
		return a != null && b != null && TextUtils.equals(a.url, b.url);
	}

	public boolean isSameTrack(AudioItem other) {
		return isSameTrack(this, other);
	}

	public boolean isAsset() {
		return source == SourceType.ASSET;
	}

	public boolean isStream() {
		return source == SourceType.STREAM;
	}

	/**
	 * A track on the network, which can be saved in the offline cache unless it is live.
	 */
	public boolean isDownloadable() {
		return source != SourceType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// Fields are read back in this exact order. The source goes by enum name, so renaming a
		// constant breaks existing parcels.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads land in url, title,
			// description, source.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
