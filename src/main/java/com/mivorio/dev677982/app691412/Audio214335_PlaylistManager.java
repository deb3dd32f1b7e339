/*
 * Runs playlist work in the background as an IntentService. LOAD reads a saved playlist file,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. Intents are handled one at a time on the worker thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context without a service
 * instance. The loaded or expanded playlist lives in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. Outcomes go out as local broadcasts whose actions
 * start with getActionPrefix(), and CANCEL is acted on in onStartCommand.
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

public class Audio214335_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The cancel flag, loader, builder and status are volatile because onStartCommand and onDestroy
   * touch them on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio214335_PlaylistManager()
  {
    super("Audio214335_PlaylistManager");
  }

  /**
   * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio214335_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the file loads, is not cancelled and is young enough. Otherwise
   * it returns null, with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING
   * when the loader was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading, so the age compares the file's timestamp with the
        // moment the request started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A negative age, meaning a timestamp in the future, also counts as stale. For example,
          // with a one-day limit, a file written 30 hours earlier has an age of 108000000 ms,
          // which is above 86400000, so the result is STALE and null.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // Reads the status persisted by setStatus; a missing key gives UNKNOWN.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING
    // with an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        // An IOException also falls through to ERROR_SAVING below.
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Every status change is written through to SharedPreferences so readers outside this service
   * instance see it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn the cause from the current status name, so setStatus has to run before this
    // is called.
    intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    // EXPANDING counts as loading here.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    // EXPANDING counts as saving here as well.
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager; onHandleIntent only runs after onCreate has set
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Otherwise a running or pending loader is marked
    // CANCELLED, and a running or pending builder is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME");
        // A missing max-age extra means one day.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty file name fails at once with ERROR_LOADING.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // A cancel, seen through the flag or the loader's state, wins over any loaded result: the
        // playlist is dropped and CANCELLED_LOADING is broadcast as an error.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static current playlist is replaced only on success, before receivers hear of
            // it.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as STALE or
        // NOT_FOUND.
        notLoadedIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a current playlist. Without one it ends in ERROR_EXPANDING with an error
        // broadcast that carries neither a file name nor an id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Resource ids default to 0 when absent. The four arrays are passed together to
          // addTracks.
          int filesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and a file name that is not
          // empty.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is kept in the field before building so a CANCEL arriving meanwhile
              // can reach it. The new playlist keeps the source's id and title and copies its
              // author, description, image URL and category.
              this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = sourcePlaylist.author;
                builder.description = sourcePlaylist.description;
                builder.imageUrl = sourcePlaylist.imageUrl;
                builder.category = sourcePlaylist.category;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation during building is checked after build returns and discards the result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist here.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before PLAYLIST_EXPANDED is sent,
              // so receivers calling getCurrentPlaylist see it.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // savePlaylist moves the status on from EXPANDED to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL can stop work already under
    // way in onHandleIntent. The CANCEL intent still goes to super and later reaches
    // onHandleIntent, where it matches no action and does nothing.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
