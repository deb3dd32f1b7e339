package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with the current index and the repeat and shuffle modes that decide
 * which track comes next.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL is a tap on next; END_OF_TRACK is the player reaching the end of the current track.
	 */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/**
	 * An id is "folder/name"; the folder is the one under assets that holds the asset tracks.
	 */
	public final String id;
	public final String title;
	public final String folder;
	public final String author;
	public final String description;
	public final String imageUrl;
	public final String category;
	public final String ownerClassName;
	public final PlaylistSource source;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/** What the player was doing with this playlist when it was last handed over. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The play order when shuffling: indexes of items. */
	private List<Integer> order;

	/**
	 * Playlists come only from a PlaylistBuilder.
	 */
	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		// The part of the id before its first '/', e.g. "rock/best" gives "rock". An id with no
		// '/', or one that starts with '/', gives "".
		folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
		author = builder.author;
		description = builder.description;
		imageUrl = builder.imageUrl;
		category = builder.category;
		ownerClassName = builder.ownerClassName;
		source = builder.source;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		// Copied, so later changes to the builder do not reach the playlist.
		items = new ArrayList<>(builder.items);
		// Not checked against the tracks; with an index outside them, getCurrentItem returns null.
		currentIndex = builder.currentIndex;
	}

	/**
	 * A playlist is expanded by its PlaylistManager, off the main thread, when one of its tracks
	 * lies on the network.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// Types are matched to files by position. Files past the end of the types array are
			// not counted.
			if (i < types.length && AudioItem.SourceType.parse(types[i]) != AudioItem.SourceType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before playlists are compared. Playlists compare by their id, tracks and current
	 * index, which they hold themselves, so there is nothing to prepare.
	 */
	public static void verify() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/**
	 * The path of an asset track under the playlist's folder.
	 */
	public String getAssetPath(AudioItem item) {
		// Relative to the assets root, e.g. folder "rock" and url "a.mp3" give "rock/a.mp3".
		return folder.length() > 0 ? folder + "/" + item.url : item.url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Ignores an index outside the playlist.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isSamePlaylist(Playlist other) {
		// A playlist without an id is never the same as another, not even a copy of itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The other playlist is in the same state: the same playlist, tracks and current index.
	 */
	public boolean equalsPlaylist(Playlist other) {
		return isSamePlaylist(other) && hasSameTracks(other) && currentIndex == other.currentIndex;
	}

	/**
	 * The other playlist holds the same tracks in the same order.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Exact, case-sensitive match; the first of duplicate URLs wins.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new random play order that starts at the current track.
	 */
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out here and put first below, so a reshuffle never moves
			// away from it.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		// A fresh Random each time, so each call gives a different order.
		Collections.shuffle(order, new Random());
		// With an invalid current index, every track is shuffled and none is put first.
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Shuffled on first use, and again whenever the order's size no longer matches the
			// track count.
			if (order == null || order.size() != items.size()) {
				shuffle();
			}
			return order;
		}
		// Sequential order is 0 to size-1, built anew on every call.
		final List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * Moves to the track after the current one in play order. At the end of a track, ONE_TRACK
	 * stays on it; past the last track only ALL_TRACKS wraps to the first.
	 *
	 * @return false when there is no track to move to; the current index is then unchanged
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only reaching the end of a track repeats it; a manual next still moves on under
		// ONE_TRACK.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		final List<Integer> sequence = playOrder();
		// A current index missing from the order gives -1 + 1 = 0, so the first track in play
		// order is chosen.
		final int position = sequence.indexOf(currentIndex) + 1;
		if (position < sequence.size()) {
			currentIndex = sequence.get(position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before the current one in play order; before the first track only
	 * ALL_TRACKS wraps to the last.
	 *
	 * @return false when there is no track to move to; the current index is then unchanged
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		final List<Integer> sequence = playOrder();
		// A current index missing from the order gives -1 - 1 = -2, so only ALL_TRACKS moves, and
		// it moves to the last track.
		final int position = sequence.indexOf(currentIndex) - 1;
		if (position >= 0) {
			currentIndex = sequence.get(position);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence.get(sequence.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the screens' string-arrays; a running build can be cancelled from
	 * another thread.
	 */
	public static class PlaylistBuilder {
		private enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

		public String id;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String category;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private int currentIndex;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread is seen by the running loop.
		 */
		private volatile BuildState state = BuildState.PENDING;

		public PlaylistBuilder(Context context) {
			// No id is set, so a playlist built this way is never the same as another.
			title = context.getString(R.string.app_name);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * One track per file; a missing title, description or type is empty (an asset).
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = BuildState.RUNNING;
			// Cancel is checked between tracks; a cancelled build keeps the tracks added so far.
			for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.SourceType.parse(entry(trackTypes, i))));
			}
			// A cancel during the loop leaves the state CANCELLED, not FINISHED.
			if (state == BuildState.RUNNING) {
				state = BuildState.FINISHED;
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			// Short arrays give "" for their missing entries.
			return index < values.length ? values[index] : "";
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			state = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		public boolean isPending() {
			return state == BuildState.PENDING;
		}

		public boolean isRunning() {
			return state == BuildState.RUNNING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files folder.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set from another thread stops a running load between reads.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		/**
		 * @throws FileNotFoundException when there is no such file
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			final File file = context.getFileStreamPath(fileName);
			// 0 when the file does not exist; the open below then throws FileNotFoundException.
			timestamp = file.lastModified();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = new FileInputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled load parses nothing and stays CANCELLED.
				if (state != LoadState.CANCELLED) {
					json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
					state = LoadState.FINISHED;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(fileName, e);
			} catch (IOException e) {
				// An error after a cancel leaves the state CANCELLED.
				if (state != LoadState.CANCELLED) {
					state = LoadState.FAILED;
				}
				throw e;
			}
		}

		/**
		 * The playlist that load read.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				// id, source, both modes, currentIndex and every track field are required. A
				// missing one, or an unknown enum name, makes the file "Not a playlist".
				final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title"));
				// save leaves out a null field, and optString with a null default reads it back as
				// null.
				builder.author = json.optString("author", null);
				builder.description = json.optString("description", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.category = json.optString("category", null);
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.source = PlaylistSource.valueOf(json.getString("source"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.currentIndex = json.getInt("currentIndex");
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(track.getString("url"), track.getString("title"), track.getString("description"), AudioItem.SourceType.valueOf(track.getString("source")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					builder.items.add(item);
				}
				return builder.build();
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist", e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try {
				final JSONObject out = new JSONObject();
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("category", playlist.category);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("source", playlist.source.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("currentIndex", playlist.currentIndex);
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					// UTF-8, the charset that load decodes with.
					file.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(fileName, e);
			}
		}
	}
}
