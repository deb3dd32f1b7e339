/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist into tracks from four string-array resources, and saving the
 * current playlist. Callers start it with action intents, and createLoadIntent builds the load
 * intent. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. Each status change is kept both in a field and in private shared preferences, so
 * the static isLoading, isSaving and getStatus queries work without a service instance. A loaded
 * or expanded playlist is kept in a static field, which the expand and save actions then read, and
 * cancel requests reach the running loader or builder through volatile fields.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio326931_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.mivorio.dev677982.app691412.Audio326931.PlaylistManager.";	
	}
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Name of the shared preferences in which the status is kept
	 */
	private static final String PREFS_NAME = "com.mivorio.dev677982.app691412.Audio326931.PlaylistManager";
	
	private static final String ACTION_PREFIX = getActionPrefix();
	
	protected static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	
	/**
	 * 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int and widens to long when
	 * passed as the getLongExtra default.
	 */
	public static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;	
	
	/**
	 * Constants used by incoming Intents
	 */
	protected static final String EXTRA_PREFIX = "com.mivorio.dev677982.app691412.PlaylistManager.extra.";
	
	/**
	 * The service's incoming Intent actions
	 */
	protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * The service's outgoing broadcast actions
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	
	/**
	 * Constants used by outgoing Intents
	 */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Maximum age of a saved playlist before it counts as stale.
	 * Here we set 24 hours as a default. This can be over-ridden.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Shared by every instance in the process. It is set by the load and expand broadcasts or by
	 * setCurrentPlaylist, and read by the expand and save actions, so expanding or saving with
	 * nothing loaded ends in an error broadcast.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {return currentPlaylist;}	
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	/**
	 * Constants for the expansion of a collection
	 */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";	
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	/**
	 * A broadcast manager used for the broadcasting messages of events/status changes
	 */
	private LocalBroadcastManager broadcastManager; 
	
	public Audio326931_PlaylistManager() {
		super("Audio326931_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance; EXPANDING
	 * counts here as well as in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) { 
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * accepts a saved playlist of any age; without this extra the 24-hour default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio326931_PlaylistManager.ACTION_LOAD,null,context,Audio326931_PlaylistManager.class);
		intent.putExtra(Audio326931_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio326931_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	@Override
	public void onCreate() { 
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so a save in
		// progress is not cut off; otherwise a pending or running load or expansion is cancelled
		// before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent; createLoadIntent sets 0 instead.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast leaves out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Any cancellation seen here, whether from the flag, the loader or the
					// builder, turns the outcome into CANCELLED_LOADING, even if a playlist was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else {
						if (playlist != null) {
							broadcastPlaylist(filename, playlist);
						} else {
							// A null result means the file was stale, not found or failed to load;
							// the status set by loadPlaylist travels in the broadcast so receivers
							// can tell which.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in currentPlaylist; with none, the
				// action ends with ERROR_EXPANDING.
				final Playlist collection = getCurrentPlaylist();
				if (collection == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				final String collectionId = collection.id;
				// Each id defaults to 0 when missing and must name a string-array resource, since
				// all four are fetched with getStringArray.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false, so with the
				// flag true savePlaylist still runs and reports ERROR_SAVING; an empty filename
				// turns saving off.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				// Checked once before building; a cancel after this point is caught through
				// expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,collection.id);
					return;
				} else if (collection != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Published to the field before building so a concurrent cancel can reach
						// it; id and title go to the constructor, and the other collection fields
						// are copied over before the tracks are added.
						expander = new Playlist.PlaylistBuilder(collection.id,collection.title);
						if (expander != null) {
							String[] files_array = null;
							String[] titles_array = null;
							String[] descriptions_array = null;
							String[] track_types_array = null;
							files_array = resources.getStringArray(files_res_id);
							titles_array = resources.getStringArray(titles_res_id);
							descriptions_array = resources.getStringArray(descriptions_res_id);
							track_types_array = resources.getStringArray(track_types_res_id);
							expander.description = collection.description;
							expander.author = collection.author;
							expander.category = collection.category;
							expander.imageUrl = collection.imageUrl;
							playlist = expander.addTracks(files_array, titles_array, descriptions_array, track_types_array).build();
						}
					}
				}
				// Cancellation is tested before the result, so a cancelled builder reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,collectionId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told first; the broadcast then replaces currentPlaylist with
					// the expanded playlist, and only after that is the playlist optionally saved.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						broadcastCollectionExpanded(playlist);
					}
					if (saveAfterExpanding)	{
						savePlaylist(playlist, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,collectionId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is reached in the queue; a
				// null playlist or a bad filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads an existing playlist from the phone
	 * @param filename the name of the file from which to source the playlist info
	 * @param maxAgeMilliSecs the maximum age of the saved playlist, or 0 for no limit
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		// Stored in the field before load so onStartCommand or onDestroy can mark it cancelled
		// while it runs; a cancelled load that did not fail leaves the status at LOADING and
		// returns null.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
		        // Check that the saved playlist is not too old
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or interrupted
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// now is read before load, so the age is measured to the start of loading.
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000. With a limit
					// of 5,000 the file is STALE and null is returned; with a limit of 0 or less
					// any age is accepted; a negative age is rejected whenever a limit is set.
					final long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error; this catch must
				// come before the one for its superclass IOException.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the supplied playlist to the given file.
	 * @param playlist the playlist to save
	 * @param filename the name of the file into which to save the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Succeeds only with a playlist and a non-empty filename; every other path, including an
		// IOException from save, falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, while the
			// status is SAVING, does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Keeps the field, which the broadcasts and onDestroy read, in step with the stored copy that
	 * the static queries read; commit writes synchronously, so the new status is visible as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	/**
	 * Used for every failure and cancellation; receivers tell them apart by the status name, and
	 * the filename or playlist id is added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);		
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}
	
	private void broadcastPlaylist(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist
			// named by the id in the broadcast.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastCollectionExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			// The action is built inline as BROADCAST_PREFIX + "PLAYLIST_EXPANDED", with no named
			// constant, so receivers must match that exact string.
			i.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	/**
	 * Carries only the filename, with no status extra.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread straight away,
		// while onHandleIntent takes queued intents one at a time on the worker thread and would
		// see the cancel only after the current job.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any worker still pending or running; the
			// cancel intent is still passed to super below, and onHandleIntent then ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
