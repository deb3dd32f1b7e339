/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each result as a local broadcast. Each step records its
 * PlaylistStatus both in the status field and in private shared preferences, so readStatus and the
 * static queries can check progress from any context. The last loaded or expanded playlist is kept
 * in a static field: EXPAND reads it as its source, and SAVE writes it out. A CANCEL intent is
 * acted on in onStartCommand on the calling thread, where it flags the live loader and expander so
 * the worker aborts at its next check.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started through intents carrying a LOAD, EXPAND, SAVE or CANCEL action; an intent with any other
 * action is queued but onHandleIntent does nothing with it.
 */
public class Audio326940_PlaylistManager extends IntentService {

	// --------------------------------------------------------------------------------
	// Objects
	// --------------------------------------------------------------------------------
	
	// Tells which playlist was last loaded or expanded
	private static Playlist loadedPlaylist;
	
	// ---
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onDestroy and onStartCommand read or write these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so once it is set, every later
	 * LOAD and EXPAND handled by the same service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save, so it refers to the most recent file operation, which
	 * is what onDestroy and a CANCEL act on.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// --------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------

	// Names the worker thread after the service
	public Audio326940_PlaylistManager() {
		super("Audio326940_PlaylistManager");
	}

	// --------------------------------------------------------------------------------
	// Functions
	// --------------------------------------------------------------------------------
	
	// --- Intent creation ---
	
	/** Create an intent to load a playlist, with no age limit */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 makes loadPlaylist skip the staleness check entirely. An intent built
		// without this extra instead gets the one-day default in onHandleIntent.
		Intent serviceIntent = new Intent(
				"com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.LOAD",
				null,
				context,
				Audio326940_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}
	
	// --- Load/Save ---

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stays null for a stale, missing, failed or cancelled file, with the reason left in
		// status. After a cancel, status stays LOADING until onHandleIntent sets
		// CANCELLED_LOADING.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age measures the file's timestamp
				// against when this request began.
				long timeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = timeMillisecs - loader.timestamp;
					// Example: maxAge is one day (86,400,000 ms) and the timestamp is two days
					// old, so age is 172,800,000 ms, which is greater than maxAge, and the result
					// is STALE with null returned. A timestamp in the future gives a negative age
					// and is also STALE.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before this method returns, so it has the playlist
						// before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// --- Queries ---
	
	/** Check if the saved status is loading or expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Check if the status is expanding */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a save is recorded, and also during an expansion, which may end in a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Read the playlist load/expand status from the preferences */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no STATUS key has been written yet. valueOf relies on saveStatus
		// having stored an enum name and would throw IllegalArgumentException for any other
		// string.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * A successful write ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or
	 * empty filename, or an IOException leaves ERROR_SAVING, which is stored and broadcast as an
	 * error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Assume error condition
		PlaylistStatus resultStatus = PlaylistStatus.ERROR_SAVING;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Mark playlist as saving
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					resultStatus = PlaylistStatus.SAVED;
					setStatus(resultStatus);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (resultStatus != PlaylistStatus.SAVED)
		{
			setStatus(resultStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the preference copy in step. broadcastError reads the
	 * in-memory field, so setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Remember status fields
		this.status = status;
		
		// Save status to preferences
		saveStatus("STATUS", status);
	}
	
	/**
	 * The broadcast carries whatever status is current at the call, and adds the filename and
	 * playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);	
	}
	
	// ---
	
	/** Return the last-loaded/expanded playlist. */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	// --- Preferences ---
	
	/** Save a playlist status to the preferences */
	private void saveStatus(String name, PlaylistStatus status)
	{
		// Uses the same preference file name as readStatus; both must change together, or
		// readStatus will only ever return UNKNOWN.
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously. Every setStatus call comes from the worker thread,
				// so the wait does not hold up the main thread.
				editor.commit();
			}
		}
	}

	// ---
	
	/** Get the prefix of the service's action names */
	public static String getActionPrefix()
	{
		// Matches the start of this class's action and broadcast names, not its extra keys, which
		// use a different prefix.
		return "com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.";
	}
	

	// --------------------------------------------------------------------------------
	// Methods (overriding IntentService)
	// --------------------------------------------------------------------------------
	
	// Called when intent service is created
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every result broadcast goes through it,
		// and it delivers only within this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is destroyed
	@Override
	public void onDestroy()
	{
		// Stop an unfinished load unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Marks the load cancelled directly. loadPlaylist then skips reading when load
				// returns, and onHandleIntent reports CANCELLED_LOADING.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Called on the worker thread for each queued intent
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService hands over one intent at a time in arrival order, so a LOAD, EXPAND and
		// SAVE queued together run in that order against the same loadedPlaylist.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.LOAD".equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// Sanity check - did we get any usable filenames?
				if (filename == null || "".equals(filename))
				{
					// Status is set first because broadcastError sends the current status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// The cancel checks follow the load because a CANCEL can arrive on the main
					// thread while load is still running.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Abort after loading as appropriate
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Playlist was obtained - remember it for clients, then broadcast a message
						if (playlist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getLoadedPlaylist
							// gets this playlist.
							loadedPlaylist = playlist;
							newIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else
					{
						// Playlist could not be obtained - broadcast a message
						final Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			
			else if ("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that the later assignment to loadedPlaylist cannot change
				// what this expansion reads.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id ;
					
					// Resource ids of the string arrays to expand from
					int filesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME"); // used if saving
					// "".equals(null) is false, so a missing filename still enables saving when
					// the flag is true, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Abort before expanding if told to exit
					if (cancelled)
					{
						// An early cancel returns before any expander is created, so the live
						// expander is not touched.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Create an expander instance
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								// Each id defaults to 0 when its extra is missing, and
								// getStringArray then throws Resources.NotFoundException, so
								// callers must supply all four ids.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.imageUrl = sourcePlaylist.imageUrl;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					
					// Abort after expanding as appropriate
					if (expander != null && expander.isCancelled())
					{
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// As with loading, AudioService is told before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Passes the expanded playlist, which is stored in loadedPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Playlist was expanded - remember it for clients, then broadcast a message
						if (playlist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							newIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(newIntent);
						}
						
						// Save to the specified file name too, if required
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so clients learn of the expansion
							// even if the save then fails.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded or expanded yet, so there is nothing to expand,
					// and neither a filename nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.SAVE".equals(action))
			{
				// Recording SAVING keeps onDestroy from cancelling the loader while this write is
				// in progress.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist
				final Playlist sourcePlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME");
				
				savePlaylist(sourcePlaylist, filename);

			}
			
			else if ("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand()
		    }
		}
	}
	
	// A fresh intent from a client.
	// Cancel requests take effect at once, before the queued intents are handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// See if this is a cancel request
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the cancel reaches a load or
			// expansion already running on the worker.
			if ("com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
		    	if (loader != null)
		    	{
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (expander != null)
		    	{
		    		expander.cancel();
		    	}
		    	// The CANCEL intent is still passed to super below and queued, but onHandleIntent
		    	// does nothing for it.
		    	stopSelf();
			}
		}		

		// Return the result of the IntentService superclass to queue intent and call onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}


}
