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

// IntentService that performs playlist operations in a background thread.
// Requests are expressed as "intents," and are queued as needed and handled
// one at a time.
//
// This service responds to the following requests:
//
// - ACTION_LOAD: load a playlist from storage. Responses to requests on this action
//		result in a broadcast of one of: Intents with action BROADCAST_PLAYLIST_LOADED,
//		containing the id of the loaded Playlist; Intents with action
//		BROADCAST_PLAYLIST_NOT_LOADED, containing the status at the time of the read;
//		Intents with action BROADCAST_ERROR, with the status present.
//
// - ACTION_EXPAND: expand the current playlist with the tracks residing in the
//		application's resources. Responses to requests on this action result
//		in a broadcast of one of: Intents with action BROADCAST_PLAYLIST_EXPANDED,
//		containing the id of the expanded Playlist; a BROADCAST_ERROR, with the
//		status present.
//
// - ACTION_SAVE: save the current Playlist to storage under the given filename.
//
// - ACTION_CANCEL: asks any running load or expansion to abort and stops the
//		service.

public class Audio215235_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.LOAD";
	
	private static final String PREFS_NAME = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// Files and resources.
	
	static final String FILENAME = "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME";
	static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String FILES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String MAX_AGE_MILLISECS = "com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS = "com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS";

	// Actions.
	
	static final String ACTION_EXPAND = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.SAVE";
	
	static final String ACTION_CANCEL = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager manager; 

/**
 * Creates an IntentService. 
 */
	public Audio215235_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio215235_PlaylistManager");
	}
	
	// Creates an Intent that begins playlist loading.
	//
	// @param context
	//			The context the Intent is created with.
	// @param filename
	//			The name of the file to be used to load a Playlist.
	//
	// @return An Intent object with LOAD as its action, a FILENAME extra
	//			copied from its filename param, and a MAX_AGE_MILLISECS of 0.
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent toReturn = new Intent(
							ACTION_LOAD, null, context, Audio215235_PlaylistManager.class);
		toReturn.putExtra(FILENAME, filename);
		toReturn.putExtra(MAX_AGE_MILLISECS, 0L);
		return toReturn;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the PlaylistManager is shutdown while a load or expansion is
		// ongoing, abort the activity.
		if ((status != PlaylistStatus.SAVING) && (storage != null)) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

/**
 * The IntentService calls this method from the default worker thread with
 * the intent that started the service. When this method returns, IntentService
 * stops the service, as appropriate. 
 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);

				// This 24-hour default (86400000 ms) applies only when the extra is absent.
				// createLoadIntent always puts 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails before any loader is made, so storage stays
				// as it was.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING and never BROADCAST_PLAYLIST_NOT_LOADED.
					if ((cancelled) || (storage != null && storage.isCancelled())
									|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING. Receivers use it to tell why nothing was loaded.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						manager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							manager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistExpandedId = "";
				boolean savePlaylist = false;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistExpandedId = playlist.id;
					
					String savedExpandedFilename;

					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId =
							intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					savedExpandedFilename =
							intent.getStringExtra(FILENAME);
					// A missing FILENAME gives null, which is not "", so the save flag is still
					// read. savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(savedExpandedFilename)) {
						savePlaylist =
									intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					} else {
						savedExpandedFilename = "";
					}
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null) && (getResources() != null)) {
						this.builder =
							new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (this.builder != null) {
							final Resources resources = getResources();
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray =
									resources.getStringArray(descriptionsResId);
							String[] trackTypesArray =
									resources.getStringArray(trackTypesResId);

							//Expanding the playlist.
							builder.author = playlist.author;
							builder.imageUrl = playlist.imageUrl;
							builder.description = playlist.description;
							builder.category = playlist.category;
							expanded = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
						}
					}
					// The builder cancellation check comes first, so a cancel that arrives during
					// build wins over a null or finished result.
					if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistExpandedId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistExpandedId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// swapped to it just below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers reading getCurrentPlaylist see
							// the expanded playlist.
							Audio215235_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(PLAYLIST_ID, expanded.id);
							manager.sendBroadcast(broadcast);
						}
						// Saving happens only after a successful expansion and only when a
						// non-empty filename came with the flag set.
						if (savePlaylist) {
							savePlaylist(expanded, savedExpandedFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String savedExpandedFilename = intent.getStringExtra(Audio215235_PlaylistManager.FILENAME);
				this.savePlaylist(playlist, savedExpandedFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	// Called by the Android framework for each start request. A request with
	// ACTION_CANCEL as its action marks the service cancelled, asks any running
	// load or expansion to abort and stops the service.
	//
	// @param intent
	//			The Intent passed to startService.
	// @param flags
	//			The flags passed to startService as a third param.
	// @param startId
	//			The start id passed to startService.
	//
	// @return What the Android framework expects from such a call, as documented by
	//			it.
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, possibly while onHandleIntent is busy on the worker
		// thread. That is why cancellation is handled here rather than in the queue, and why the
		// shared fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Gets the last status stored in the shared preferences.
	//
	// @param contextWrapper
	//			The context that is asking.
	// 
	// @return A PlaylistStatus.
	
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus toReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(Audio215235_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			toReturn = PlaylistStatus.valueOf(
						settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return toReturn;
	}
	
	/**
	 * Retrieves the prefix shared by the actions of this service.
	 * 
	 * @return Always "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager."
	 */
	
	public static String getActionPrefix() {
		return "com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.";
	}
	
	// Gets the current playlist, whatever it is.
	//
	// @return The currently loaded playlist.
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Sets the current playlist to be returned by getCurrentPlaylist.
	//
	// @param playlist
	//			The new current playlist.
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Does a comparison of getStatus to PlaylistStatus.EXPANDING.
	//
	// @param contextWrapper
	//			The ContextWrapper to be used in getStatus.
	//
	// @return true if the playlist is expanding, otherwise false.
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	// Does a comparison of getStatus to PlaylistStatus.SAVING or to
	// PlaylistStatus.EXPANDING.
	//
	// @param contextWrapper
	//			The ContextWrapper to be used in getStatus.
	//
	// @return true if the playlist is expanding or saving, otherwise false.
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Does a comparison of getStatus to PlaylistStatus.LOADING or to
	// PlaylistStatus.EXPANDING.
	//
	// @param contextWrapper
	//			The ContextWrapper to be used in getStatus.
	//
	// @return true if the playlist is loading or expanding, otherwise false.
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist toReturn = null;

		// Load the playlist. If maxAgeMillis indicates the most recent
		// change to the playlist is within age rules, return the playlist.
		// If the playlist is too old to use, set the status to STALE and
		// return null.

		long now, lastModified, difference;

		// A fresh loader per request, so cancellation state from an earlier load does not carry
		// over.
		storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent reports it. A failed one
				// sets ERROR_LOADING.
				if (!(this.storage.isCancelled())
					&& !(this.storage.hasFailed())) {
					lastModified = storage.timestamp;
					difference = now - lastModified;

					// Only reject a playlist as old if we've been told to reject
					// old playlists.
					if ((maxAgeMillis <= 0) || ((difference >= 0) && (difference <= maxAgeMillis))) {
						//Retrieve the loaded playlist.
						toReturn = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						//Inform AudioService of the new playlist.
						AudioService.onPlaylistLoaded(toReturn);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return toReturn;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty name or no current playlist ends in ERROR_SAVING plus BROADCAST_ERROR,
		// never a save attempt.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// storage now holds the saver, which is why onDestroy skips cancelling it while status
			// is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		manager.sendBroadcast(broadcast);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is also persisted so that other components can read it through getStatus
		// after the service has stopped.
		putStatus(KEY_STATUS, status);
		return;
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. This runs on the worker thread, so a reader after
				// the broadcast sees the new value.
				editor.commit();
			}
		}
		return;
	}

	private void broadcastError(final String filename, final String playlistName) {
		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status current at send time, set just before each call.
		broadcast.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistName != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistName);
		}
		manager.sendBroadcast(broadcast);
	}
}
