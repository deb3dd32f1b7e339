/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * as a local broadcast. Every status change is stored both in a volatile field and in shared
 * preferences, so other components can query it through readStatus and the isLoading, isSaving and
 * isExpanding helpers. The static currentPlaylist links the steps: a successful load or expand
 * stores its playlist there, and a later EXPAND or SAVE reads from it. CANCEL is caught in
 * onStartCommand on the main thread, because IntentService hands intents to onHandleIntent one at
 * a time, so a queued cancel would only arrive after the work it targets.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio326945_PlaylistManager extends IntentService {
	/**
	 * Passes a max age of 0, which makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio326945_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back to a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand reports true for
	 * both.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The action and broadcast names are built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String PREFIX = "com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.";

	private static final String LOAD = PREFIX + "action.LOAD";
	private static final String EXPAND = PREFIX + "action.EXPAND";
	private static final String SAVE = PREFIX + "action.SAVE";
	private static final String CANCEL = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the audio item id
	private static final String EXTRA_PREFIX = "com.mivorio.dev677982.app691412.PlaylistManager.";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * persistStatus writes and readStatus reads this same preferences file, which is how status
	 * reaches components outside this service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev677982.app691412.Audio326945.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left running so the save can finish; an active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0 instead.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, and it takes precedence over
					// any result. Because cancelled is never reset, every later LOAD handled by
					// this instance also ends as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into a local, so every later step works on the
				// same instance.
				final Playlist source = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (source != null) {
					playlistId = source.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(source.id, source.title);
								if (expander != null) {
									// Get arrays
									String[] files = resources.getStringArray(intent.getIntExtra(FILES_RES_ID_EXTRA, 0));
									String[] titles = resources.getStringArray(intent.getIntExtra(TITLES_RES_ID_EXTRA, 0));
									String[] descriptions = resources.getStringArray(intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0));
									String[] trackTypes = resources.getStringArray(intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0));
									// Copy the playlist details into the builder
									expander.imageUrl = source.imageUrl;
									expander.category = source.category;
									expander.author = source.author;
									expander.description = source.description;
									// addTracks returns the builder, so build() yields a new
									// playlist that carries the copied details and the added
									// tracks.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel arriving during addTracks marks the expander, and that is checked
					// first so a cancel wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service and the broadcast both get the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Save the expanded playlist if asked to
						final String filename = intent.getStringExtra(FILENAME_EXTRA);
						// A null filename passes this check, and savePlaylist then reports
						// ERROR_SAVING. After a save, the final status becomes SAVED rather than
						// EXPANDED.
						if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename leads savePlaylist to report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives. A CANCEL sets the flag, marks any loader
	 * cancelled, cancels any expander and asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Look for a cancel action to set the cancelled flag
			// which prevents further actions from proceeding
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader is stored in the field so that onStartCommand and onDestroy can reach
			// it while the save runs.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The age is measured from a timestamp taken before the load. For example, with maxAge at
	 * 86,400,000 and a file stamped 7,200,000 ms earlier, the age is within range, so the playlist
	 * is read and the status becomes FRESH. A negative age, meaning a stamp later than the start,
	 * counts as stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp; 
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which is separate from the other
				// I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit is synchronous, so a readStatus call from another component sees the new value as
	 * soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep the loaded playlist for a later expand or save
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep the expanded playlist as the current one
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the most recent status set through setStatus, so receivers can tell STALE from
		// NOT_FOUND or an error.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio326945_PlaylistManager() {
		super(Audio326945_PlaylistManager.class.getSimpleName());
	}
}
