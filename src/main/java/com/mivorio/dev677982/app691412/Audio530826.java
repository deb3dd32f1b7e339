/*
 * Runs a playlist screen that lists tracks defined in resource arrays, plays them through a bound
 * AudioService and keeps its controls in step with that service. onCreate either builds the
 * playlist straight from the arrays or, for an expandable one, asks Audio530826_PlaylistManager to
 * load or expand it and picks up the result in PlaylistManagerReceiver. onStart binds AudioService
 * and registers three local receivers; onStop saves, unbinds and unregisters them again. Playback
 * commands go to the service as intents through startService, while the service's broadcasts drive
 * the seek bar, title, play and pause buttons and the blinking elapsed time. Shuffle and repeat
 * modes live in a shared preferences file and are copied onto both the local and the service
 * playlist, and the track context menu leads to a two-dialog info lookup and to a permission chain
 * ending in SetRingtoneService.
 */
package com.mivorio.dev677982.app691412;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev677982.app691412.Playlist.RepeatMode;
import com.mivorio.dev677982.app691412.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance serves as click listener for the transport and mode buttons and, through
 * PlaylistAdapter, as both the tap and the long-press listener of each row; refreshList passes
 * this three times when it first creates the adapter.
 */
public class Audio530826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackContextMenuListener, PlaylistAdapter.TrackSelectListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this screen shares one ActivitySettings; isActivityEnabled asks
   * it with the key "none".
   */
  private static ActivitySettings adHelper = new ActivitySettings();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private View trackInfoView;
  private TextView trackTitleView;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Starts as STREAM and is replaced in each onStart by the value read through PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Colors for the controls; the starting values hold only until applyThemeColors runs at the end
   * of onCreate or applyToolbarColors is called. accentTint marks the off state of the shuffle and
   * repeat indicators, while tintColor is used for their on state and for the play, pause, skip
   * and time views.
   */
  private int tintColor = -536870913;
  private int accentTint = -536870913;
  private int controlsColor;
  private String statusText;
  /**
   * Binding state of audioConnection. onStart binds only when both flags are false;
   * bindingInProgress is set before each bindService and is reset only in onStop, so a connected
   * bind leaves both true until the activity stops.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  /**
   * Content of the track details dialog (id 2). These fields, with showingTrackInfo and
   * pendingItem, are written to the instance state and read back in onCreate, so an open dialog
   * shows the same text and scroll offset after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched. Set from context-menu group 6 before showDialog(3);
   * onPrepareDialog for id 3 starts the lookup for it, and it is cleared when the result is shown,
   * when the lookup is cancelled or fails, and in onDestroy.
   */
  AudioItem pendingItem;
  /**
   * Lookup currently running for pendingItem, one of AssetInfoTask, HtmlInfoTask or HtmlLoader;
   * cancelling the progress dialog and onDestroy cancel it.
   */
  ItemInfoTask infoTask;
  /**
   * A live item whose URL equals this value skips the network lookup and shows empty info at once;
   * the value is saved and restored under the key "LastBad7Html".
   */
  volatile String lastFailedUrl;
  /**
   * True while the details dialog is open: set by showTrackInfo, cleared by its OK button or by
   * cancelling it. onPrepareDialog fills the dialog only when it is true, and onCreate uses it to
   * choose a zero max age for the playlist load while the dialog is restored.
   */
  boolean showingTrackInfo;
  /**
   * -1 means not looked up yet; onCreate fills it from AppUtils.getEntryIndex and the share
   * actions pass it to AppUtils.getAppName for their fallback text.
   */
  int entryIndex = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track position carried across the
   * asynchronous permission steps; -1 in either means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingItemId = -1;
  /**
   * The refresh action item, or null while the menu is not built or the action is removed.
   * startProgressWhenReady remembers a refresh animation asked for before the item existed, and
   * onCreateOptionsMenu starts it; needRefreshAction decides whether the refresh item stays in the
   * menu at all.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * Switches for the context-menu entries; each is checked again in onContextItemSelected before
   * its action runs.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;
  /**
   * Once bound, takes the service from the binder, reconciles the two playlists and only then runs
   * a pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      LocalBinder binder = (LocalBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // The UI is refreshed first; if the service is paused on this playlist the elapsed time
      // starts blinking, as the Paused broadcast would make it.
      refreshPlayerUi();
      if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist svcPlaylist = audioService.getPlaylist();
        // An empty or missing service playlist takes this screen's playlist without starting it:
        // startIndex 0 and auto-play off.
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // When both describe the same playlist, this screen adopts the service's object, so the
          // current index and playback state the adapter draws are the ones the service changes; a
          // different playlist in the service is left untouched.
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        // autoPlayTrack, read from the launching intent, wins over autoPlayPending. Both are reset
        // after one use, so a reconnect does not start the track again; for example AutoPlayTrack
        // 3 plays position 3 and leaves autoPlayTrack at -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Indicators are redrawn after the reconciliation; getShuffleMode and getRepeatMode prefer
      // the stored preferences and fall back to the playlist or service only when getPrefs returns
      // null.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound changes here. bindingInProgress stays set, so onStart does not bind
      // again until onStop has reset both flags.
      serviceBound = false;
    }
  };
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CancelToken currentTask;
  /**
   * When connected, selects the shared cache file first and then calls mergeAndDeleteCache with
   * the file named after this class, so that call runs while "audio_cache.dat" is the selected
   * cache. The audioCacheService field lets the context menu and CacheSyncTask call the service
   * directly instead of sending intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      LocalBinder binder = (LocalBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio530826" + "_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // currentTask is dropped together with the connection.
      currentTask = null;
    }
  };
  /**
   * One Toast is kept and reused by showToast, so quick successive mode changes replace the shown
   * text rather than queueing one toast each.
   */
  private Toast toast = null;
  /**
   * Each tick flips the elapsed-time view between visible and invisible, so the time flashes while
   * playback is paused. It is started on a Paused state and stopped by resetBlink and onDestroy.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Visibility applied on the next tick. Starting from false, the first tick hides the time and
   * sets true, the second shows it and sets false, and so on.
   */
  private boolean blinkState = false;
  private boolean alarmEnabled = false;
  private CacheSyncTask cacheTask;
  /**
   * Created with the activity on the main thread, so Runnables posted to it, such as the
   * showTrackInfo work and the failure and defaults runnables, run on the UI thread whatever
   * thread posts them.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation taken in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Position to start once the service and playlist are both ready, from the launching intent's
   * "AutoPlayTrack" extra; -1 means none. autoPlayPending asks for position 0 instead and is set
   * false in onCreate.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Whether the resource arrays describe a playlist that must go through
   * Audio530826_PlaylistManager. When true, onStop saves the playlist, onRestart reloads or
   * expands it and the refresh action is offered.
   */
  private boolean playlistExpandable;
  /**
   * Polls the service once a second while it plays. Each run schedules the next only when
   * isPlaying is true, so a pause or stop ends the loop; refreshPlayerUi and the Playing broadcast
   * start it again. A position of -1 shows 0:00 as the time.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  /**
   * Set when the framework asks for a non-configuration instance and cleared in onPause.
   */
  private boolean retaining;

  /**
   * Handles the transport buttons and the two mode indicators by view id; every branch that needs
   * the service does nothing while audioService is null.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this screen's playlist to the service first, then starts it at the
          // playlist's current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(
            audioService.getPlayAction(),
            null, Audio530826.this, audioService.getClass()
          );
          intent.putExtra(
            "com.mivorio.dev677982.app691412.extra.TRACK_INDEX",
            (playlist != null ? playlist.getCurrentIndex() : 0)
          );
          intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(
            R.string.Audio530826_activity_title);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getPauseAction(),
            null, Audio530826.this, audioService.getClass()
          );
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
            audioService.getStopAction(),
            null, Audio530826.this, audioService.getClass()
          );
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this playlist, previous and next go to the service; otherwise
        // only the local current index moves and the list is redrawn to mark the new row, without
        // starting playback.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
            audioService.getPrevAction(),
            null, Audio530826.this, audioService.getClass()
          );
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView
              .getAdapter()
            ;
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG
            ).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
            audioService.getNextAction(),
            null, Audio530826.this, audioService.getClass()
          );
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView
              .getAdapter()
            ;
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG
            ).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // SEQUENTIAL turns shuffle on; SHUFFLE or any other mode turns it off. Each path saves the
        // mode and shows a toast through setShuffleMode.
        ShuffleMode shuffle = getShuffleMode();
        if (shuffle == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
            ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on)
          );
        }
        else {
          setShuffleMode(
            ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off)
          );
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the new mode and showing its
        // toast.
        RepeatMode repeat = getRepeatMode();
        switch (repeat) {
          case OFF:
            setRepeatMode(
              RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song)
            );
            break;
          case ONE_TRACK:
            setRepeatMode(
              RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs)
            );
            break;
          case ALL_TRACKS:
            setRepeatMode(
              RepeatMode.OFF,
              getString(R.string.repeat_is_off)
            );
            break;
        }
      }
    }
  }

  /**
   * Ticks the submenu entries that match the resolved shuffle and repeat modes each time the menu
   * is shown; repeat OFF, and any value other than ONE_TRACK or ALL_TRACKS, ticks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        ShuffleMode shuffle = getShuffleMode();
        MenuItem activeItem = subMenu.findItem(
          (shuffle == ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on)
        );
        if (activeItem != null) {
          activeItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeat = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem activeItem = subMenu.findItem(id);
        if (activeItem != null) {
          activeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Second step of setting a sound; type 1, 2 or 3 means ringtone, notification or alarm. The type
   * and position are stored first so that the permission dialogs and onRequestPermissionsResult,
   * which gets the type back as its request code, can finish the job later. With the storage
   * permission already granted the sound is set at once and the pending values are cleared.
   */
  private void requestWritePermission(int type, int pos) {
    pendingRequestType = type;
    pendingItemId = pos;
    if (ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, an explanation comes first; OK continues
      // to the real request, while Cancel, any other button or dismissing clears the pending
      // values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the stored type, which onRequestPermissionsResult maps
                  // back to a sound type.
                  ActivityCompat.requestPermissions(
                    Audio530826.this,
                    new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestType = -1;
                  pendingItemId = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingItemId = -1;
            }
          }
        );
      }
      else {
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    }
    else {
      // A type outside 1 to 3 sets nothing, but the pending values are still cleared.
      switch (type) {
        case 1:
          setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(pos, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingItemId = -1;
    }
  }

  /**
   * First step when the app may not write system settings: after confirmation it opens the system
   * screen for this package with request code 50. onActivityResult checks canWriteSettings again
   * and, if allowed, continues with requestWritePermission using the stored type and position, so
   * the full chain is settings access, then storage permission, then setAsSound.
   */
  private void requestSettingsPermission(int type, int pos) {
    pendingRequestType = type;
    pendingItemId = pos;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS
              );
              intent.setData(
                Uri.parse("package:com.mivorio.dev677982.app691412")
              );
              startActivityForResult(
                intent,
                50
              );
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingItemId = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingItemId = -1;
        }
      }
    );
  }

  /**
   * Asks Audio530826_PlaylistManager to expand the resource-defined tracks into a playlist and
   * save it. The empty playlist carrying the id, modes and owner class is handed over through the
   * manager's static setter, while the intent carries only the resource array ids and the file
   * name. The PLAYLIST_EXPANDED broadcast stops the refresh animation started here, and an ERROR
   * broadcast with ERROR_EXPANDING stops it too.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.action.EXPAND",
      null, getApplicationContext(),
      Audio530826_PlaylistManager.class
    );
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
    b.id = "Audio530826/" +
      "playlist_691412_677982_530826";
    b.source = Playlist.PlaylistSource.AUTOMATIC;
    b.shuffleMode = getShuffleMode();
    b.repeatMode = getRepeatMode();
    b.ownerClassName = getClass().getName();
    Playlist toExpand = b.build();
    Audio530826_PlaylistManager.setCurrentPlaylist(toExpand);
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio530826_track_files
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio530826_track_titles
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio530826_track_descriptions
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio530826_track_types
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME",
      "Audio530826" + "_" + "playlist.json"
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true
    );
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Moves the current index even when nothing can be played, but starts the service only when the
   * adapter has an item at pos and the service is known. The service gets this screen's playlist
   * each time, so tapping a row switches the service to this playlist.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem track = adapter != null ?
      (AudioItem)adapter.getItem(pos) : null;
    if ((track != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(
        audioService.getPlayAction(),
        null, Audio530826.this, audioService.getClass()
      );
      intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", pos);
      startService(intent);
      // Dropping the cached title view makes the next refreshPlayerUi set the title from the
      // service, because that method replaces the title whenever trackTitleView is null.
      trackTitleView = null;
      // Without a live binding the play intent is also used to bind; onServiceConnected then
      // refreshes the UI.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * The track-info request is no longer running.
   */
  void clearInfoTask() {
    infoTask = null;
  }

  /**
   * No track waits for its info any more.
   */
  void clearPendingItem() {
    pendingItem = null;
  }

  /**
   * The filled-in track info is shown from its top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Takes the result of a details lookup. Task state is cleared at once, while all view and dialog
   * work is posted to the handler, which runs on the UI thread. There the progress dialog (id 3)
   * is removed, the details fields are filled and the details dialog (id 2) is shown.
   */
  void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfo = "";
          // The comparison is by reference, so only the shared empty instance counts as having no
          // listener data. For a title "Radio" and a name "News" the dialog title becomes "Radio",
          // two line separators, then "News"; an empty name leaves just "Radio".
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            String title = info.getName();
            trackInfoTitle = (title.length() > 0) ?
              item.title + lineSep + lineSep + title :
              item.title;
            // One line each for online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            shoutcastInfo =
              getString(
                info.online != 0 ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline
              ) +
                lineSep +
                getString(
                  R.string.metadata_current_listeners,
                  info.currentListeners,
                  info.uniqueListeners
                ) +
                lineSep +
                getString(
                  R.string.metadata_peak_listeners,
                  info.peakListeners
                ) +
                lineSep +
                getString(
                  R.string.metadata_max_listeners,
                  info.maxListeners
                ) +
                lineSep +
                getString(
                  R.string.metadata_bitrate,
                  info.bitrate
                )
            ;
          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          // This path has no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them; the scroll offset restarts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastFailedUrl(item.url);
        }
      });
    }
  }

  /**
   * OFF shows the plain repeat icon in accentTint, ONE_TRACK the repeat-one icon in tintColor, and
   * ALL_TRACKS the plain icon whose filter is tintColor after the final setColorFilter call.
   */
  private void updateRepeatIndicator(RepeatMode repeat) {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (repeat) {
        case OFF:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentTint;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = tintColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(
            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
          );
          color = tintColor;
          break;
        default:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SEQUENTIAL resets the shuffle icon and uses accentTint; SHUFFLE keeps whatever icon is set and
   * only changes the tint to tintColor.
   */
  private void updateShuffleIndicator(ShuffleMode shuffle) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (shuffle) {
        case SEQUENTIAL:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentTint;
          break;
        case SHUFFLE:
          color = tintColor;
          break;
        default:
          indicator.setImageDrawable(this
            .getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Redraws both indicators from the modes getShuffleMode and getRepeatMode resolve, which read
   * the stored preferences first.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
   * preferences, in that order. Turning shuffle on reorders the local list, while turning it off
   * only sets the mode field. commit writes synchronously, so the next loadShuffleMode sees the
   * new value.
   */
  private void setShuffleMode(ShuffleMode shuffle, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // svc may be the very object held in playlist, since onServiceConnected and the playlist
    // receivers can leave one instance shared with the service.
    Playlist svc = audioService != null ?
      audioService.getPlaylist() : null;
    if (svc != null) {
      svc.shuffleMode = shuffle;
      if (shuffle == ShuffleMode.SHUFFLE) {
        // hasSameTracks is used here rather than isSamePlaylist, so only a list with the same tracks
        // in the same order is skipped.
        if ((playlist == null) || !svc.hasSameTracks(playlist)) {
          svc.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffle);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    // Menu selections pass null and stay silent; the indicator buttons pass a message.
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * The service gets the mode through its own setter, the local playlist through its field; the
   * mode is then drawn and committed under "REPEAT_MODE".
   */
  private void setRepeatMode(RepeatMode repeat, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or a touch
   * outside reaches onCancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog
      .Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this playlist, so a service playing some other playlist leaves the play button
   * here.
   */
  private void setPlayingControls(boolean playing) {
    boolean pause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (pause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (pause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Uses the activity's own preferences from getPreferences, a different file from getPrefs, and
   * scrolls to the saved first row or to 0.
   */
  private void restoreScroll() {
    SharedPreferences prefs = getPreferences(
      Context.MODE_PRIVATE
    );
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, together with the
   * playlist's playback state name and current index.
   */
  private void saveScroll() {
    if (layoutManager == null) {
      return;
    }
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION) {
      firstVisible = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
          editor.putString(
            "playerState",
            playlist.playbackState.name()
          );
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Creates the adapter on first use with this activity as its three listeners, otherwise points
   * the existing adapter at the current playlist. Scroll is restored before any auto-play, and
   * auto-play needs both a playlist and a service.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(
        this, this, this, playlist,
        R.layout.audio_list_row_audio530826
      );
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreScroll();
    if (playlist == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    // A pending auto-play starts only when the service is stopped, or paused on a different
    // playlist, so a paused session of this same playlist is not restarted. Either way the request
    // is used up: AutoPlayTrack 2 with the service paused on this playlist plays nothing and
    // autoPlayTrack becomes -1.
    if (autoPlayTrack >= 0) {
      boolean isPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
      boolean play = audioService.isStopped() ||
        (audioService.isPaused() && !isPlayList);
      if (play) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (autoPlayPending) {
      boolean isPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
      boolean play = audioService.isStopped() ||
        (audioService.isPaused() && !isPlayList);
      if (play) {
        playTrack(0);
      }
    }
    else {
      // Nothing pending, so autoPlayPending keeps its value.
      return;
    }
    autoPlayPending = false;
  }

  /**
   * True when the service is known and its playlist counts as this one per isSamePlaylist; most
   * controls and the service broadcasts act only in that case.
   */
  private boolean isPlayingPlaylist() {
    return ((audioService != null) && (playlist != null) &&
      playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * loadRepeatMode already falls back to OFF when the key is absent, so the playlist, service and
   * OFF fallbacks here are reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    RepeatMode repeat = loadRepeatMode();
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      }
      else {
        repeat = RepeatMode.OFF;
      }
    }
    return repeat;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    ShuffleMode shuffle = loadShuffleMode();
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      }
      else {
        shuffle = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffle = Playlist.ShuffleMode.valueOf(
        prefs.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()
        )
      );
    }
    return shuffle;
  }

  /**
   * Same scheme as loadShuffleMode under "REPEAT_MODE", with OFF for a missing key.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    RepeatMode repeat = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeat = Playlist.RepeatMode.valueOf(
        prefs.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()
        )
      );
    }
    return repeat;
  }

  /**
   * A null URL gives false, so it is treated like the last failed one and its details show without
   * a lookup.
   */
  private boolean differsFromLastFailedUrl(String url) {
    return (url != null) && (!url.equals(lastFailedUrl));
  }

  /**
   * statusText keeps the text even when no view is found; it is saved as "StatusText" and compared
   * with the no_track string in refreshPlayerUi and the receivers. The view is looked up once and
   * cached until onStop or playTrack clears it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Stops the blinker and forces the time visible, since a stop between ticks could leave it
   * hidden.
   */
  private void resetBlink() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * A toolColor of -1 keeps the current control background; the text color goes to
   * applyThemeColors, where -1 means the toolbar theme decides.
   */
  @Override
  protected final void applyToolbarColors(int toolColor, int textColor) {
    if (toolColor != -1) {
      controlsColor = toolColor;
      LinearLayout controls = findViewById(
        R.id.music_controls
      );
      if (controls != null) {
        controls.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(textColor);
  }

  // -1 takes the tint color from the toolbar theme.
  private void applyThemeColors(int color) {
    // When the theme attribute does not resolve, a -1 request leaves tintColor at its previous
    // value.
    if (color == -1) {
      int themeRes = ScreenUtils.getThemeAttrResId(
        this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ScreenUtils.getTextColor(
          ScreenUtils.getThemeContext(this, themeRes));
        tintColor = color;
      }
    }
    else {
      tintColor = color;
    }
    // accentTint starts equal to tintColor and becomes the theme's secondary text color only when
    // toolbar_theme resolves.
    accentTint = tintColor;
    int themeRes = ScreenUtils.getThemeAttrResId(
      this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      accentTint = ScreenUtils.getSecondaryTextColor(
        ScreenUtils.getThemeContext(this, themeRes),
        tintColor
      );
    }
    // Main controls and time texts get tintColor; the two indicators get accentTint here and are
    // retinted by mode later through updateModeIndicators.
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(tintColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(tintColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(tintColor);
    }
  }

  /**
   * Encodes each entry as group id = action and item id = track position; onContextItemSelected
   * reads both back. Invalid positions get no menu. The info entry (group 6) appears only for a
   * real item, and the ringtone entry also needs a phone radio per hasTelephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(pos)) {
      return;
    }
    AudioItem track = playlist.getItem(pos);
    if (track != null) {
      menu.setHeaderTitle(track.title);
      menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
    } else{
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled) {
      if (hasTelephony()) {
        menu.add(
          1, pos, 0,
          R.string.audio_context_menu_ringtone
        );
      }
    }
    if (notificationEnabled) {
      menu.add(
        2, pos, 0,
        R.string.audio_context_menu_notification_sound
      );
    }
    if (alarmEnabled) {
      menu.add(
        3, pos, 0,
        R.string.audio_context_menu_alarm_sound
      );
    }
    if (shareEnabled) {
      menu.add(
        4, pos, 0,
        R.string.audio_context_menu_share
      );
    }
  }

  /**
   * Delegates to the shared static ActivitySettings with the key "none".
   */
  @Override
  protected final boolean isActivityEnabled() {
    return adHelper.isEnabled(this, "none");
  }

  /**
   * Negative positions are ignored; any other position goes to playTrack, which checks the adapter
   * for an item.
   */
  @Override
  final public void onTrackSelected(int pos) {
    if (pos < 0) return;
    playTrack(pos);
    getEventName();
    getString(
      R.string.Audio530826_activity_title
    );
  }

  /**
   * handled decides whether super sees the item. The shuffle entries leave it false, so after
   * changing the mode the result comes from super; the repeat entries count as handled only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(
          this,
          R.string.no_current_track,
          Toast.LENGTH_LONG
        ).show();
        handled = true;
        break;
      case R.id.refresh:
        // Scroll is saved before the expansion so that restoreScroll in refreshList, run when
        // PLAYLIST_EXPANDED arrives, returns to the same row.
        saveScroll();
        expandPlaylist();
        getEventName();
        getString(
          R.string.Audio530826_activity_title
        );
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(
            audioService.getStopAction(),
            null,
            Audio530826.this,
            audioService.getClass()
          ));
        }
        handled = true;
        break;
      case R.id.share: {
        String song = "";
        // A ready service supplies the text: the listening_to message with its title unless that
        // is the no_track string, plus a space and the URL for a stream. Without a ready service
        // the local current item is used, and with neither the app name fills the message.
        if ((audioService != null) && audioService.isReady()) {
          String title = audioService.getTitle();
          if ((title != null) && (title.length() > 0) &&
            (!title.equals(getString(R.string.no_track)))) {
            song = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if ((current != null) && current.isStream()) {
            if (song.length() > 0) {
              song += " ";
            }
            song += current.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          song = buildNowPlayingText(
            playlist.getCurrentItem()
          );
        }
        if (song.length() == 0) {
          song = getString(R.string.listening_to, AppUtils.getAppName(this, entryIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, song);
        startActivity(sendIntent);
        handled = true;
        break;
      }
    }
    if (handled || super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  /**
   * Builds the share text for one item. With a title, any of artist, album and year go in
   * parentheses, comma separated and in that order: title Song, artist A, album B gives Song (A,
   * B), and year Y alone gives Song (Y). A stream adds a space and its URL. With no title the URL
   * alone is used, and with neither the listening_to text wraps an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title == null) || (title.length() <= 0)) {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          nowPlaying = item.url;
        }
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        nowPlaying = item.isStream() ?
          (title.length() > 0 ? title + " " : title) + item.url :
          title;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  @Override
  final public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Request code 50 is the write-settings screen opened by requestSettingsPermission. If access is
   * now granted and a sound request is pending, the chain continues with the storage permission;
   * otherwise the pending values are cleared. Every result, 50 included, is also passed to super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if ((pendingRequestType != -1) &&
            (pendingItemId != -1)) {
            requestWritePermission(pendingRequestType, pendingItemId);
          }
        }
        else {
          pendingRequestType = -1;
          pendingItemId = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the sound type set by requestWritePermission: 1 ringtone, 2 notification,
   * 3 alarm. A denied or empty result sets nothing. The pending values are cleared after every
   * result, including codes handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingItemId = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Item id is the track position and group id the action, as laid down in
   * onCreateTrackContextMenu. An id of -1 goes straight to super. Each known group is marked
   * handled after its case even when its own conditions made it do nothing; unknown groups return
   * super's answer.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int pos = item.getItemId();
    if (pos != -1) {
      switch (item.getGroupId()) {
        // Stores the track and opens the progress dialog; onPrepareDialog for id 3 then starts the
        // lookup.
        case 6: {
          AudioItem track = playlist != null ?
            playlist.getItem(pos) : null;
          if (track != null) {
            pendingItem = track;
            showDialog(3);
          }
          break;
        }
        // Groups 1 to 3 check system settings access first: with it the storage permission step
        // follows, without it the settings screen step comes first.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestWritePermission(1, pos);
            }
            else {
              requestSettingsPermission(1, pos);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestWritePermission(
                2, pos);
            }
            else {
              requestSettingsPermission(
                2, pos);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestWritePermission(3, pos);
            }
            else {
              requestSettingsPermission(3, pos);
            }
          }
          break;
        // Shares the long-pressed track, not the playing one, as plain text through ACTION_SEND; a
        // missing item or playlist shows an error toast instead.
        case 4:
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(pos);
              if (track != null) {
                String song = buildNowPlayingText(track);
                if (song.length() == 0) {
                  String title = AppUtils.getAppName(this, entryIndex);
                  song = getString(R.string.listening_to, title);
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, song);
              }
              else {
                Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG
                ).show();
              }
            }
            else {
              Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
              ).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        // Pauses only when the service holds this playlist and the long-pressed row is its current
        // item.
        case 16:
          if (audioService != null) {
            boolean playing = (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(pos);
            if (playing) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(
                audioService.getPauseAction(),
                null, Audio530826.this, audioService.getClass()
              );
              startService(intent);
            }
          }
          break;
        // Groups 14 and 15 both play the selected position.
        case 14:
        case 15:
          playTrack(pos);
          getEventName();
          getString(
            R.string.Audio530826_activity_title
          );
          break;
        // Stops under the same condition that group 16 uses to pause.
        case 17:
          if (audioService != null) {
            boolean playing = (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(pos);
            if (playing) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(
                audioService.getStopAction(),
                null, Audio530826.this, audioService.getClass()
              );
              startService(intent);
            }
          }
          break;
        // For the current item of this playlist the service seeks to 0 and the cached progress is
        // reset; for any other item only the cached progress is reset, which needs a bound cache
        // service. The list is redrawn when either happened.
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean seek = false;
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(pos);
            if (playing) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUrl(pos), 0);
              }
              seek = true;
            }
            else if (audioCacheService != null) {
              String path = playlist.getUrl(pos);
              audioCacheService.setItemProgress(path, 0);
              seek = true;
            }
            if (seek) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Downloads a downloadable, non-live item: directly through the bound cache service or,
        // when it is not bound, by an intent with auto-play off.
        case 12:
          if (playlist != null) {
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
              if ((track.isDownloadable()) &&
                (!track.source.isLive())) {
                if (audioCacheService != null) {
                  audioCacheService.download(track.url);
                }
                else {
                  Intent intent = new Intent(
                    "com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
                  );
                  intent.putExtra(
                    "com.mivorio.dev677982.app691412.extra.FROM_URI",
                    track.url
                  );
                  intent.putExtra(
                    "com.mivorio.dev677982.app691412.extra.AUTOPLAY",
                    false
                  );
                  startService(intent);
                }
              }
            }
          }
          break;
        // Downloads a downloadable, non-live item and passes along a PendingIntent that plays it
        // through AudioService. That play intent carries the position, playlist id, manager
        // prefix, title and a second PendingIntent that loads the saved playlist file.
        case 11:
          if (playlist != null) {
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
              if ((track.isDownloadable()) &&
                (!track.source.isLive())) {
                // PendingIntents that differ only in extras match each other, so a fresh request
                // code from IdGenerator keeps one track's play intent from being reused for
                // another; the inner load intent gets its own code the same way.
                int reqCode = IdGenerator.next();
                Playlist svcPlaylist = playlist;
                String title = track.title;
                Intent playerIntent = new Intent(
                  "com.mivorio.dev677982.app691412.audio.action.PLAY",
                  null,
                  this,
                  AudioService.class
                );
                playerIntent.putExtra(
                  "com.mivorio.dev677982.app691412.extra.TRACK_INDEX", pos
                );
                playerIntent.putExtra(
                  "com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0
                );
                if (svcPlaylist != null) {
                  playerIntent.putExtra(
                    "com.mivorio.dev677982.app691412.extra.PLAYLIST_ID", svcPlaylist.id
                  );
                }
                playerIntent.putExtra(
                  "com.mivorio.dev677982.app691412.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio530826_PlaylistManager.getActionPrefix()
                );
                if ((title != null) && (!title.isEmpty())) {
                  playerIntent.putExtra("com.mivorio.dev677982.app691412.extra.TITLE", title);
                }
                Intent playlistLoadIntent =
                  Audio530826_PlaylistManager.createLoadIntent(
                    this,
                    "Audio530826" + "_" + "playlist.json"
                  );
                playerIntent.putExtra(
                  "com.mivorio.dev677982.app691412.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this,
                    IdGenerator.next(),
                    playlistLoadIntent,
                    0
                  )
                );
                // A null PendingIntent shows an error toast and starts no download.
                PendingIntent pendingIntent =
                  PendingIntent.getService(this, reqCode, playerIntent, 0);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(
                      track.url, false, true, pendingIntent
                    );
                  }
                  else {
                    Intent intent = new Intent(
                      "com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class
                    );
                    intent.putExtra(
                      "com.mivorio.dev677982.app691412.extra.FROM_URI",
                      track.url
                    );
                    intent.putExtra(
                      "com.mivorio.dev677982.app691412.extra.AUTOPLAY",
                      true
                    );
                    intent.putExtra(
                      "com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT",
                      pendingIntent
                    );
                    startService(intent);
                  }
                  getEventName();
                  getString(
                    R.string.Audio530826_activity_title
                  );
                }
                else {
                  Toast.makeText(
                    this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG
                  ).show();
                }
              }
            }
          }
          break;

        // Deletes the cached copy of the item, directly or through an intent when the cache
        // service is not bound.
        case 19:
          if (playlist != null) {
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(track.url);
              }
              else {
                Intent intent = new Intent(
                  "com.mivorio.dev677982.app691412.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
                );
                intent.putExtra(
                  "com.mivorio.dev677982.app691412.extra.FROM_URI",
                  track.url
                );
                startService(intent);
              }
            }
          }
          break;

        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
              audioCacheService.cancelDownload(track.url);
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Dialog 3 is an indeterminate progress shown while details load; cancelling it cancels the task
   * and removes the dialog so the next request builds a fresh one. Dialog 2 inflates the details
   * layout once and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(
          R.layout.audio_track_info,
          null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Runs on every showDialog, so content is refreshed each time without rebuilding the dialogs.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills the details dialog only while showingTrackInfo is set. Each of artist, album, year,
      // listener data and description shows its heading, divider and text when non-empty and hides
      // all three otherwise; an empty title shows track_has_no_title.
      case 2: {
        if (!showingTrackInfo) {
          break;
        }
        if (trackInfoView == null) {
          break;
        }
        TextView text = trackInfoView.findViewById(
          R.id.title_text);
        if (text != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            text.setText(trackInfoTitle);
          }
          else {
            text.setText(R.string.track_has_no_title);
          }
        }
        View heading = trackInfoView.findViewById(
          R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) &&
          (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) &&
          (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) &&
          (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(
          R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) &&
          (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(
          R.id.description_heading);
        line = trackInfoView.findViewById(
          R.id.description_line);
        text = trackInfoView.findViewById(
          R.id.description_text);
        if ((trackInfoDescription != null) &&
          (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The saved offset is applied in a posted Runnable, after the dialog has laid out its
            // text, so the scroll target exists when scrollTo runs.
            final ScrollView scrollView = trackInfoView.findViewById(
              R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        break;
      }
      // Starts the lookup for pendingItem. With no item a failure runnable is posted. A live item
      // goes to HtmlInfoTask unless differsFromLastFailedUrl is false, in which case empty info is
      // shown at once.
      case 3: {
        if (pendingItem == null) {
          if (handler != null) {
            handler.post(new AudioInfoFailedRunnable(this));
          }
          break;
        }
        if (pendingItem.source.isLive()) {
          if (differsFromLastFailedUrl(pendingItem.url)) {
            AudioItem item = pendingItem;
            pendingItem = item;
            AudioTrackCallback callback = new AudioTrackCallback(
              this, item
            );
            HtmlInfoTask task = new HtmlInfoTask(callback);
            infoTask = task;
            task.execute(item.url);
          }
          else {
            showTrackInfo(pendingItem, ShoutcastInfo.empty());
          }
          break;
        }
        else {
          AudioItem item = pendingItem;
          pendingItem = item;
          AudioInfoCallback callback = new AudioInfoCallback(
            this, item
          );
          // Assets are opened by path inside the playlist folder: folder tracks and url a.mp3 open
          // tracks/a.mp3, while an empty or null folder uses the URL alone. If opening fails, the
          // task and item are cleared and default info is posted. Other items are fetched with
          // HtmlLoader.
          if (item.isAsset()) {
            infoTask = new AssetInfoTask(callback);
            try {
              String url = item.url;
              // A playlist still loading after a restore gives no folder.
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              AssetFileDescriptor afd = getAssets().openFd(url);
              ((AssetInfoTask)infoTask).execute(afd);
            }
            catch (IOException ex) {
              ex.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new AudioDefaultsRunnable(this, item));
              }
            }
          }
          else {
            infoTask = new HtmlLoader(callback);
            ((HtmlLoader) infoTask).execute(item.url);
          }
          break;
        }
      }
      default:
        break;
    }
  }

  /**
   * Share is forced onto the action bar when shareInMenu is set and removed otherwise. The refresh
   * item is kept only when needRefreshAction is set, and a refresh animation requested before the
   * menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.setupOptionsMenu(inflater, menu);
  }

  /**
   * Cancels a running lookup and drops pendingItem and the service reference before super runs.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    // A paused track's blink would otherwise go on ticking after the screen is gone.
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Saves the list position on every pause so restoreScroll finds it after a restart or
   * recreation.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScroll();
    retaining = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Only for an expandable playlist: refreshes the ads, then re-expands when the manager reports
   * EXPANDED or reloads the saved file with a max age of 86400000 ms when it reports SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio530826_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, layout);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected final String getActivityName() {
    return "Audio";
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_" + "event";
  }

  @Override
  final protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
   * PHONE_TYPE_NONE does.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * setAsSound requires external storage to be mounted.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Before API 23 there is no write-settings runtime check, so access is assumed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else{
      return true;
    }
  }

  /**
   * Hands the current playlist to the manager through its static setter and asks it to save under
   * Audio530826_playlist.json; the PLAYLIST_SAVED broadcast is received but changes nothing here.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
      "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.action.SAVE",
      null, this,
      Audio530826_PlaylistManager.class
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME",
      "Audio530826" + "_" + "playlist.json"
    );
    Audio530826_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra. PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
      "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.action.LOAD",
      null, this,
      Audio530826_PlaylistManager.class
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME",
      "Audio530826" + "_" + "playlist.json"
    );
    intent.putExtra(
      "com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis
    );
    startService(intent);
  }

  @Override
  final protected String getActivityTitle() {
    return getString(R.string.Audio530826_activity_title);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Inflates the controls, wires listeners and the list, restores dialog and title state, then
   * gets a playlist: built at once from resource arrays, or, for an expandable one, loaded through
   * the manager with the result arriving by broadcast. Colors are applied last, after the controls
   * are in place.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio530826_activity_title);
    // The stub is inflated before the button lookups below, so those lookups also search the
    // inflated controls. NO_ID leaves the inflated root with the id from its own layout.
    ViewStub controls = findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(ViewStub.NO_ID);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The entry index is looked up once per instance.
    if (entryIndex == -1) {
      entryIndex = AppUtils.getEntryIndex(this);
    }
    // Set when a track info dialog is being restored; suppresses the delayed reload.
    boolean restoringTrackInfo = false;
    // Keys mirror onSaveInstanceState. A pending lookup item or an open details dialog marks the
    // details as being restored.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager reports it is loading, this instance only waits for its broadcast. Otherwise
    // an expandable playlist is loaded with a max age of 86400000 ms, or 0 while details are being
    // restored, and a plain one is built from the four resource arrays and shown at once.
    if (!Audio530826_PlaylistManager.isLoading(this)) {
      boolean expand = !showingTrackInfo && !restoringTrackInfo;
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Audio530826_track_types,
        R.array.Audio530826_track_files
      );
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(expand ? 86400000L : 0L);
      }
      else{
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio530826/" +
          "playlist_691412_677982_530826";
        Playlist.PlaylistBuilder tracks = b.addTracks(
          this,
          R.array.Audio530826_track_files,
          R.array.Audio530826_track_titles,
          R.array.Audio530826_track_descriptions,
          R.array.Audio530826_track_types
        );
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    }
    else {
      // On a fresh start the expandable check runs here too; after recreation the saved flags are
      // kept. The refresh spinner starts if the manager reports an expansion.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio530826_track_types,
          R.array.Audio530826_track_files
        );
        needRefreshAction = playlistExpandable;
      }
      if (Audio530826_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, layout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay()
    ;
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * The scroll offset is read from the live dialog only while it is open; otherwise no offset is
   * written and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(
        R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Looks up the seek bar again on each call, since onStop clears it. When the service plays this
   * playlist, it shows duration, position and title, starts polling while playing and installs a
   * seek listener; otherwise it shows the no-track state, stops blinking and redraws the list.
   */
  private void refreshPlayerUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if ((audioService != null) && isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.isReady()) {
        int duration = audioService.getDuration();
        seekBar.setMax(duration);
        // The title is replaced only when no title view is cached or the shown text is null or the
        // no_track string, so a status or error message set by a broadcast stays.
        if ((trackTitleView == null) ||
          ((statusText == null) || (statusText.equals(
            getString(R.string.no_track))))) {
          String title = audioService.getTitle();
          setTrackTitle(title);
        }
        int pos = audioService.getPosition();
        String timeText;
        if (pos != -1) {
          seekBar.setProgress(pos);
          timeText = TimeFormat.format(pos);
        }
        else {
          seekBar.setProgress(0);
          timeText = "0:00";
        }
        setCurrentTime(timeText);
        duration = audioService.getDuration();
        setTotalTime((duration != -1) ?
          TimeFormat.format(duration) : "0:00"
        );
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only while this playlist plays; the time label follows the
          // thumb whenever the service is known.
          if (fromUser) {
            if (audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });
      setPlayingControls(audioService.isPlaying());
    }
    else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayingControls(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Binds with the START action unless a bind is active or underway. Each receiver is created and
   * registered only when its field is null, the state onStop leaves behind, so repeated starts
   * register each once. refreshPlayerUi runs at the end with whatever service is known so far.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      Intent intent = new Intent(
        "com.mivorio.dev677982.app691412.audio.action.START",
        null, Audio530826.this, AudioService.class
      );
      intent.putExtra(
        "com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0
      );
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED"
      );
      intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
          audioServiceReceiver, intentFilter
        );
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(
          setRingtoneReceiver, intentFilter
        );
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_LOADED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_SAVED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
      );
      intentFilter.addAction(
        "com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.ERROR"
      );
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(
          playlistManagerReceiver, intentFilter
        );
      }
    }
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task,
   * releases the binding, unregisters the receivers, drops cached views and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable &&
      !Audio530826_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A bind that is still connecting is released too. Both flags are reset so that onStart binds
    // again.
    if (serviceBound || bindingInProgress) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Preferences file for the shuffle and repeat modes, shared across instances; separate from the
   * activity file used for scroll.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
      "com.mivorio.dev677982.app691412.AudioActivity",
      Context.MODE_PRIVATE
    );
  }

  /**
   * Without a menu item yet, only the request is recorded; onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Checks in order: mounted storage, a playlist, a valid position, a non-live item, and for
   * ringtones a phone radio. Each failure shows its own toast; success sends the item, folder and
   * type to SetRingtoneService.
   */
  private void setAsSound(int pos, int soundType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(pos) ?
          playlist.getItem(pos) : null;
        if (item != null) {
          if (item.source.isLive()) {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG
            ).show();
          }
          else {
            if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
            else{
              Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
              ).show();
            }
          }
        } else{
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG
          ).show();
        }
      } else {
        Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG
        ).show();
      }
    } else {
      String typeName = getSoundTypeName(soundType);
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, typeName),
        Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int typeId = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
          "Invalid type: " + String.valueOf(soundType)
        );
    }
    return getString(typeId);
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private void syncServicePlaylist(Playlist loaded) {
    if ((audioService != null) && (loaded != null)) {
      Playlist svc = audioService.getPlaylist();
      if (svc != null) {
        // This must run before the equalsPlaylist and isSamePlaylist comparisons below.
        Playlist.verify();
        // If the service's playlist equals this screen's current one, index mapping is skipped.
        // Otherwise the loaded playlist must be the same one as the service's, or the method
        // returns without handing it over.
        if (!svc.equalsPlaylist(playlist)) {
          if (!svc.isSamePlaylist(loaded)) {
            return;
          }
          int pos = svc.getCurrentIndex();
          // Trust the service playlist's index only when it points, in the loaded list too, at the
          // item the service reports as current. Otherwise search the loaded list, e.g. item found
          // at index 4 gives pos 4, and an item found nowhere gives -1.
          if ((pos == -1) ||
            (!AudioItem.isSameTrack(
              loaded.getItem(pos),
              audioService.getCurrentItem())
            )) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              pos = loaded.indexOf(item);
              if (pos == -1) {
                pos = loaded.indexOfUrl(item.url);
              }
            }
            else {
              pos = -1;
            }
          }
          if (loaded.isValidIndex(pos)) {
            loaded.setCurrentIndex(pos);
          }
        }
        // The loaded playlist takes the service's playback state so the list draws the state the
        // service is in.
        loaded.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist, in which case the loaded one is handed over
      // as it is.
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Static with the activity passed in, and called from CacheSyncTask's background work; false
   * when the cache service is not bound or the path is empty, otherwise checks for the file in the
   * cache directory.
   */
  private static boolean cacheFileExists(Audio530826 activity, String path) {
    return (activity.audioCacheService != null) && (path != null) && (path.length() > 0) &&
      new File(activity.audioCacheService.getCacheDirectory(), path).exists();
  }

  /**
   * Acts only while the service plays this playlist. STATE_CHANGED maps the state to the UI:
   * Playing refreshes and resumes polling, Preparing shows the title at 0:00, Paused starts
   * blinking, Stopped resets the bar and blanks a shown title; the list is then redrawn so rows
   * show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.STATE");
        intent.getIntExtra(
          "com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0
        );
        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
          stateName
        );
        switch (state) {
          case Playing: {
            refreshPlayerUi();
            setPlayingControls(true);
            resetBlink();
            break;
          }
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            setPlayingControls(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Paused:
            setPlayingControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            seekBarReset();
            setPlayingControls(false);
            resetBlink();
            if ((statusText != null) &&
              (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev677982.app691412.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        }
        else {
          if ((audioService != null) &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev677982.app691412.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Looks the seek bar up again if onStop cleared it.
   */
  private void seekBarReset() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the stored
   * modes and sync it to the service; only LOADED saves it again and refreshes the player, and
   * only EXPANDED stops the spinner. PLAYLIST_NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service had no playlist or held the
        // old one, in which case it is switched to the new one below. It is false whenever the
        // service is unknown, so audioService is not null where it is used.
        boolean playlistSame = (audioService != null) && ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist svcPlaylist = Audio530826_PlaylistManager.getCurrentPlaylist();
        if (svcPlaylist != null) {
          playlist = svcPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if ((audioService != null) && (isPlayingPlaylist()) &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistSame = (audioService != null) && ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist svcPlaylist = Audio530826_PlaylistManager.getCurrentPlaylist();
        if (svcPlaylist != null) {
          playlist = svcPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev677982.app691412.Audio530826.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
          .getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the spinner.
          PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
          switch (enumStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /**
   * Brings cache records in line with the files on disk and with the service's state for each item
   * of the playlist, on a background thread, and returns whether anything changed. It reads the
   * activity's fields directly and stops early once cancelled; onStop cancels it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio530826 activity;

    @Override
    final protected Object doInBackground(Object[] objects) {
      boolean changed = false;
      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean allow = CachePolicy.isCachingEnabled();
        boolean allowDownload = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSamePlaylist(
            activity.audioService.getPlaylist()
          );
          // For another playlist an empty item stands in for the current one, so isSameTrack has
          // an item to compare against.
          AudioItem currentItem = playingPlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.url;
            boolean playing = (item.isSameTrack(currentItem));
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // A flagged item loses its flag when caching is off or its file is gone. An
              // unflagged DOWNLOADED item gets the flag back if its file exists, or drops to NONE:
              // DOWNLOADED with the file present becomes cached, with the file deleted it becomes
              // NONE.
              if (cacheItem.cached) {
                boolean downloadExists = allow && cacheFileExists(
                  activity, cacheItem.fileName);
                if (!downloadExists) {
                  activity.audioCacheService.setItemFlag(url, false);
                  changed = true;
                }
              } else {
                if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                  boolean downloadExists = allow && cacheFileExists(
                    activity, cacheItem.fileName);
                  if (downloadExists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                  }
                  changed = true;
                }
              }
              CacheItem.DownloadState state = cacheItem.state;
              // With auto-download on, a QUEUED downloadable non-live item starts downloading.
              // Otherwise an item still marked PLAYING or STREAMING that is not the current one of
              // this playlist becomes STOPPED.
              if (allowDownload && (state == CacheItem.DownloadState.QUEUED)) {
                if (item.isDownloadable() && (!item.source.isLive())) {
                  activity.audioCacheService.download(item.url);
                }
              } else {
                if ((state == CacheItem.DownloadState.PLAYING) ||
                  (state == CacheItem.DownloadState.STREAMING)) {
                  if (!playingPlaylist || !playing) {
                    activity.audioCacheService.setItemStatus(
                      url, CacheItem.DownloadState.STOPPED);
                    changed = true;
                  }
                }
              }
            }
            // The current item takes the service's state: STREAMING or PLAYING while playing,
            // PAUSED when paused; in any other state it is left unchanged.
            if (playingPlaylist && playing) {
              CacheItem.DownloadState state;
              if (activity.audioService.isPlaying()) {
                state = activity.audioService.isStreaming() ?
                  CacheItem.DownloadState.STREAMING :
                  CacheItem.DownloadState.PLAYING;
              } else {
                if (activity.audioService.isPaused()) {
                  state = CacheItem.DownloadState.PAUSED;
                } else {
                  continue;
                }
              }
              activity.audioCacheService.setItemStatus(url, state);
              changed = true;
            }
          }
        }
        else {
          // Without the service only the file checks run; items whose flag already matches the
          // files are skipped and do not count as changes.
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.url;
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                boolean downloadExists = allow && cacheFileExists(
                  activity, cacheItem.fileName);
                if (!downloadExists) {
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  continue;
                }
              } else {
                if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                  boolean downloadExists = allow && cacheFileExists(
                    activity, cacheItem.fileName);
                  if (downloadExists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                  }
                } else {
                  continue;
                }
              }
              changed = true;
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }
      return changed;
    }

    @Override
    final protected void onCancelled() {
    }

    /**
     * Redraws the list only when the run finished uncancelled and changed something.
     */
    @Override
    final protected void onPostExecute(Object o) {
      boolean changed = (Boolean)o;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
