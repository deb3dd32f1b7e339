/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome through local broadcasts, and records a status in SharedPreferences that
 * other components poll through getStatus and the is* helpers. Load and expand results become the
 * static current playlist when their success broadcast is sent, and expand and save read that
 * playlist as their input. A cancel request is caught in onStartCommand on the main thread, which
 * sets flags on the running loader or builder that the worker checks after each long step.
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

public class Audio530826_PlaylistManager extends IntentService {

	/**
	 * Shared by every caller in the process: replaced on a successful load or expand or by
	 * setCurrentPlaylist, and read as the input of the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker; loader is also reassigned by savePlaylist, so it may
	 * hold a saver rather than a reader.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the persisted status; the broadcast helpers read it to fill EXTRA_STATUS,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Audio530826_PlaylistManager() {
		super("Audio530826_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a load intent without
	 * this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530826_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can land on the flag, the loader state or the builder, so all three
                    // are checked; a cancelled load is reported even if a playlist was read.
                    boolean loadCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the source
				// playlist halfway through the expansion.
				Playlist preloadPlaylist = currentPlaylist;
				if (preloadPlaylist != null) {
	                String currentPlaylistId = preloadPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag is honoured only with a non-empty filename; a missing filename
					// still passes here but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, preloadPlaylist.id);
	                    return;
	                } else if (preloadPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the source id and title, the metadata is copied
							// over, and the four resource arrays are passed side by side to
							// addTracks.
							expander = new Playlist.PlaylistBuilder(preloadPlaylist.id, preloadPlaylist.title);
	                        if (expander != null) {
	                            String[] filesArray = resources.getStringArray(filesResId);
	                            String[] titlesArray = resources.getStringArray(titlesResId);
	                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
	                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
	                            expander.author = preloadPlaylist.author;
	                            expander.description = preloadPlaylist.description;
	                            expander.imageUrl = preloadPlaylist.imageUrl;
	                            expander.category = preloadPlaylist.category;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	                        }
						}
					}
	                // Checked after build because expander.cancel() can arrive from the main
	                // thread while addTracks is running.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylistId);
	                } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist, which becomes
						// current in broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saves the newly expanded playlist, which by now is also the current one.
						if (saveAfterExpand) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
     * instead of waiting in the queue behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // Cancel intents are still queued here, which is why onHandleIntent has an empty branch
        // for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		 // Don't cancel loading if we're saving to a file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		 }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		 }
		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, with the reason left in
	 * status; a successful read is also handed to AudioService before any broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without failure leaves status at LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    newPlaylist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: start 100000, file timestamp 40000, max age 50000 gives age 60000,
                    // which is over the limit, so STALE; a timestamp newer than start gives a
                    // negative age and is stale too.
                    long playlistAge = startTime - loader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    } else {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return newPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader for writing, replacing any loader from an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
                loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the playlist named
			// in EXTRA_PLAYLIST_ID.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates both the field and the preference; commit() writes synchronously, so a getStatus
	 * call in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        putStatus(PREFS_STATUS_KEY, newStatus);
	}

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// Also true while EXPANDING, so callers waiting for a load also wait for an expansion.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// Also true while EXPANDING, because an expand request may end by saving.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	private final static String PREFS_STATUS_KEY = "STATUS";
	private final static String PACKAGE_SUBNAME = "Audio530826.PlaylistManager";
	/**
	 * Preference file and action names share this package-based prefix; the EXTRA_ keys below use
	 * their own prefix without PACKAGE_SUBNAME.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev677982.app691412." + PACKAGE_SUBNAME;
	public final static String ACTION_PREFIX = "com.mivorio.dev677982.app691412." + PACKAGE_SUBNAME + ".";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Accepted by onHandleIntent and, for cancel, by onStartCommand.
	 */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in the same process get them.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

}
