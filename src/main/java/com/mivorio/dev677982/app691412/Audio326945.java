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

import java.io.File;
import java.io.IOException;

/**
 * One instance handles the control-bar clicks and the adapter's select and context-menu callbacks,
 * which is why refreshPlaylistView passes this three times to the PlaylistAdapter constructor.
 */
public class Audio326945 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackContextMenuListener,
	PlaylistAdapter.TrackSelectListener
{
	/**
	 * Becomes true only in onServiceConnected; it is cleared in onServiceDisconnected and in
	 * onStop, which unbinds when either this or bindingInProgress is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not issue a second bind while the first
	 * connection is still pending; onStop resets it together with serviceBound.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Taken from the binder's serviceRef, so it can be null even after connecting; nearly every
	 * use is guarded by a null check, and onDestroy drops it.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheServiceConnection; when cacheService is null the download, cancel and delete
	 * menu actions fall back to starting AudioCacheService with an intent instead of calling it
	 * directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Every receiver of this screen is registered through this local manager, so only broadcasts
	 * sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is found. It is kept across recreation in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
	 * is expandable, so only expandable playlists can be refreshed.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private CacheCallbacks cacheCallbacks;

	private CacheSyncTask cacheTask;

	/**
	 * Computed by Playlist.isExpandable from the track types and files arrays; it picks loading or
	 * expanding over building the list directly, and it also gates the save in onStop and the
	 * reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start the first track once both the playlist and the service exist; onCreate
	 * resets it to false, so only an explicit autoPlayTrack starts playback from a launch.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, -1 meaning none; it is
	 * consumed once, by whichever of onServiceConnected or refreshPlaylistView first finds both
	 * the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Stays -1 until onCreate asks AppUtils.getEntryIndex; the value picks the app name used as
	 * fallback share text.
	 */
	int entryIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Holds the last text given to setTrackTitle; several paths compare it with the no_track
	 * string to decide whether a real title may be replaced, and it is restored from the instance
	 * state.
	 */
	private String statusText;

	// Context menu requests
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * These values serve as menu group ids, while the item id of each entry carries the track
	 * position, which onContextItemSelected reads back through getItemId.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ITEM = 15;
	private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
	private static final int CONTEXT_MENU_STOP_ITEM = 17;
	private static final int CONTEXT_MENU_REPLAY_ITEM = 18;
	private static final int CONTEXT_MENU_DELETE_FILE_ITEM = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Each code is stored in pendingPermissionType and is also passed as the requestCode of
	 * requestPermissions, so onRequestPermissionsResult can map it back to the matching
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return by
	 * it and then continues to the storage-permission step.
	 */
	private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The pair describes one ringtone request waiting on a permission, -1 meaning none; both are
	 * set together and cleared together after every outcome, whether granted, refused or
	 * cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so all instances share one settings helper; isActivityEnabled queries it with the
	 * key "none".
	 */
	private static MivorioActivity.ActivitySettings adHelper = new MivorioActivity.ActivitySettings();
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick mode changes replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colours are overwritten by applyThemeColors before the indicators are drawn: the
	 * primary colour tints controls and active indicators, the accent colour tints inactive
	 * shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int controlsColor;

	// Properties
	private boolean ringtoneEnabled = false;
	/**
	 * With these three flags false, onCreateTrackContextMenu adds no ringtone, notification or
	 * alarm entries, and onContextItemSelected also checks them, so those groups do nothing while
	 * the flags stay false.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Chooses between pinning the share item in the action bar and removing it from the options
	 * menu.
	 */
	private boolean showShareOption = true;

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int lastRotation = -1;

// #region Information display
	View trackInfoView;
	/**
	 * State of the track-info dialog: the trackInfo strings are filled by the info callbacks and
	 * drawn by onPrepareDialog for dialog 2, and all except the view are written in
	 * onSaveInstanceState and read back in onCreate so the dialog returns with the same content
	 * and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is non-null while progress dialog 3 is up. When it
	 * comes back from a saved state, onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed, and the callbacks clear it when they finish.
	 */
	ItemInfoTask infoTask;
	/**
	 * URL of a live stream whose info fetch failed; onPrepareDialog then shows empty info for it
	 * instead of fetching again. Declared volatile so a write from another thread becomes visible
	 * to the UI thread.
	 */
	volatile String lastFailedUrl;

	/**
	 * Flipped on every blink tick, so the elapsed-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so it belongs to the main thread's looper and every
	 * runnable posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connecting, the activity redraws the controls, reconciles its playlist with the
	 * service's, consumes any pending auto-play and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; get() can return null, which the
			// following null checks allow for.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
			// Drawn before the playlist is reconciled so the controls reflect the service's state
			// at once.
			updatePlaybackUi();
			// Resumes the blinking of the elapsed time when this playlist is connected while
			// paused.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays the same playlist, its instance is adopted so
					// the activity and service share the current index and playback state; when it
					// plays a different playlist, the service's list is left alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service had no tracks, so it receives this playlist without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track index from the launch intent wins over the generic request to
				// start at track 0; both flags are cleared so auto-play happens at most once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared audio_cache.dat is selected first, then the records of
			// Audio326945_cache.dat are merged into it and that file is deleted.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio326945_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The cache service's callbacks go with its connection.
			cacheCallbacks = null;
		}
	};

	/**
	 * On each tick of the timer the elapsed-time label is toggled between visible and invisible;
	 * startBlinking starts the timer and showCurrentTimeView and onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Skipped while the label has not been looked up yet, which keeps the timer from
			// touching a missing view.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
	 * on pause or stop; it also stops once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the label falls back to
					// 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Redraws the controls from the service: with no service or another playlist active everything
	 * is reset to the no-track state; otherwise the seek bar range, position, times and title are
	 * taken from the service and the progress loop is started while it plays.
	 */
	private void updatePlaybackUi()
	{
		// Looked up again on each call because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The list adapter is redrawn as well so rows no longer show this playlist as playing.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
				// recyclerView is assigned in onCreate without a null check, so it is present from
				// then on.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// Until the service reports ready there is no duration, so only the progress is
				// reset.
				if (audioService.isReady())
				{
					// The maximum is set before the progress so the new position is not limited by
					// the previous track's duration.
					seekBar.setMax(audioService.getDuration());
					// The service title only replaces the no-track placeholder or a missing title,
					// so an error or now-playing text already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());
					final int pos = audioService.getPosition();
					String posText;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posText = TimeFormat.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);

					final int dur = audioService.getDuration();
					setTotalTime(dur != -1 ? TimeFormat.format(dur) : "0:00");

					// Started only while playing; a paused track keeps a fixed position and blinks
					// instead.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Replaced on every redraw; only drags by the user seek, and only while this
				// playlist is the one the service plays, though the time label follows the drag in
				// both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Used on a stop broadcast; it looks the seek bar up again if onStop had cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Blinks the elapsed time while playback is paused
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
// #endregion

// #region Helpers
	private SharedPreferences getPlayerPrefs()
	{
		// A named preferences file holds the shuffle and repeat modes, separate from the
		// activity's own getPreferences file that holds the list position.
		return getSharedPreferences("com.mivorio.dev677982.app691412.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode name, SEQUENTIAL when none is stored; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant. Null is returned only
	 * when no preferences object exists.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			result = null;
		return result;
	}

	/**
	 * Resolution order: stored preference, then the local playlist, then the service, then
	 * SEQUENTIAL; the later steps apply only when the preferences object is missing.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result;
		result = getSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Same pattern as the shuffle mode, using the REPEAT_MODE key and OFF as default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			result = null;
		return result;
	}

	/**
	 * Resolution order: stored preference, then the local playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result;
		result = getSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Called after the playlist or the service changes, so both indicator icons match the resolved
	 * modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Scrolls to the item index stored under listIndex, 0 when none is stored; nothing happens
	 * before the layout manager exists.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int topItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topItem);
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
	 * with the playlist's playback state and current track in the activity's preferences; commit
	 * writes synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1)
				topItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", topItem);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and isSamePlaylist matches the service's list; most
	 * controls and all service broadcasts are gated by it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M the write-settings permission needs no runtime grant, so the result stays
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
			|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * External storage must be mounted before a track can be handed over as a ringtone.
	 */
	private static boolean isExternalStorageMounted()
	{
		final String MEDIA_MOUNTED = Environment.MEDIA_MOUNTED;
		return MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * fileName is taken as relative to the cache directory; a null or empty name counts as not
	 * available, as does a missing cache service.
	 */
	private boolean isCachedFileAvailable(String filePath)
	{
		return cacheService != null && filePath != null && filePath.length() > 0
			&& new File(cacheService.getCacheDirectory(), filePath).exists();
	}

	/**
	 * Stores the request, then asks for the storage permission: with a rationale the user confirms
	 * first, otherwise the system dialog opens at once, and onRequestPermissionsResult continues.
	 * If the permission is already held, the type is mapped to its RingtoneManager constant and
	 * applied immediately.
	 */
	private void requestStoragePermissionThenSet(int ringtoneType, int position)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both dialog buttons share this listener, so anything but the
							// positive button cancels the pending request.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									//Yes Button Pressed
									ActivityCompat.requestPermissions(
										Audio326945.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			// ringtoneType holds one of the PERMISSION_REQUEST codes here, not a RingtoneManager
			// type, hence this mapping.
			switch (ringtoneType)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and, once the user confirms, opens the system write-settings page for
	 * this package; onActivityResult checks the permission on return and then moves on to the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							//Yes Button Pressed
							Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev677982.app691412"));
							startActivityForResult(writeSettingsIntent,
								REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position holds an item, the
	 * item is not a live stream and, for ringtones only, that the device has telephony; each
	 * failure shows a toast and stops. On success SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * A null URL never counts as different, so onPrepareDialog shows empty info for it instead of
	 * fetching.
	 */
	private boolean differsFromLastFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Builds the share text from the title and whichever of album, artist and year are set, each
	 * after the first prefixed by a comma; for example title Song, no album, artist Ann and year
	 * 1999 give Song (Ann, 1999). Streams append a space and the URL. With no title only the URL
	 * is used, and with neither the result stays empty.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isStream())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.url;
				}
				result = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					String streamUrl = item.url;
					result = streamUrl;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to string; an empty one stays empty, so
		// that callers fall back to the app's name.
		if (result.length() > 0)
			result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Null or empty messages are ignored; the reused toast is created lazily with empty text and
	 * then given the message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected final boolean isActivityEnabled() { return adHelper.isEnabled(this, "none"); }

	/**
	 * Returns audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the button id, while
	 * the cancel listener covers dismissal by back press or outside touch.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A default of -1 means the primary colour comes from the toolbar theme's text colour;
	 * otherwise the given colour is used. The accent starts equal to the primary and becomes the
	 * theme's secondary text colour when a toolbar theme exists, then every control is tinted.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int titleTheme = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (titleTheme != 0)
			{
				primaryColor = ScreenUtils.getTextColor(ScreenUtils.getThemeContext(this, titleTheme));
			}
		}
		else
		{
			primaryColor = defaultColor;
		}
		accentColor = primaryColor;

		int titleTheme = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (titleTheme != 0)
		{
			accentColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.getThemeContext(this, titleTheme),
				primaryColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * The view is looked up lazily and cached; nothing is set while it is missing.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Same lazy lookup as setCurrentTime, for the total-time label.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Stops the blink and forces the label visible, so a label left hidden by the last tick does
	 * not stay hidden; nothing happens before the label has been looked up.
	 */
	private void showCurrentTimeView()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later placeholder comparisons see
	 * the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Exactly one of the two buttons is shown: pause only when playing and the service plays this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the primary tint; every other mode
	 * resets the drawable and uses the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's list;
	 * the service list is shuffled separately only when there is no local playlist or its tracks
	 * differ, so a list holding the same tracks is not shuffled twice. The mode is then shown,
	 * stored and announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !serviceList.hasSameTracks(playlist))
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and unknown modes get the plain icon with the accent tint, ALL_TRACKS the plain icon in
	 * the primary colour, ONE_TRACK the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores it
	 * under REPEAT_MODE and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Only the three RingtoneManager types used by this screen are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeNameResId);
	}
// #endregion

// #region Playlist management
	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter before the service
		// starts, and the manager writes it to Audio326945_playlist.json and replies with
		// PLAYLIST_SAVED.
		final Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.action.SAVE",
			null, this, Audio326945_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio326945_playlist.json");
		Audio326945_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, presumably the latter when
	 * the file is missing or older than maxAgeMilliSecs; PlaylistManagerReceiver expands on
	 * NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		final Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.action.LOAD",
			null, this, Audio326945_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio326945_playlist.json");
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with this screen's id, current modes and owner class,
	 * plus the resource arrays it fills the list from; the manager saves the result afterwards and
	 * replies with PLAYLIST_EXPANDED or an ERROR status. The refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio326945_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio326945/playlist_691412_677982_326945";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio326945_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio326945_track_files);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio326945_track_titles);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio326945_track_descriptions);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio326945_track_types);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio326945_playlist.json");
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	// Hands the new playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list equals the local one, no index mapping is needed; if it is a
		// different playlist, the method returns without touching the service. Otherwise the
		// service's current track is located in the new list: first at the same index, then by
		// indexOf, then by URL. For example, with the service on index 3 and one track inserted
		// before it, getItem(3) no longer matches, indexOf gives 4 and the new list's current
		// index becomes 4.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
						|| !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
// #endregion

// #region UI maintenance
	private void startRefreshing()
	{
		// With the menu item known, the spinner layout replaces its icon; before the options menu
		// exists the request is only remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the action view and any deferred spinner request.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in later, then restores the
	 * scroll position. A pending auto-play starts only when the service is stopped, or is paused
	 * on another playlist, so a paused track of this playlist and anything playing are left alone;
	 * the request is consumed either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio326945));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A background of -1 leaves the control bar colour unchanged; the foreground is passed on,
	 * where -1 again means use the toolbar theme.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			controlsColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}
		applyThemeColors(foregroundColor);
	}
// #endregion

// #region Media playback
	private void playTrackAt(int index)
	{
		// The index is looked up through the adapter, so it counts rows of the adapter's list;
		// nothing is sent to the service when that row has no item or no service is connected.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The play action starts the service with the track index, so it can begin
				// playback even if the binding is gone.
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// When not bound, the same intent is used to bind, and onServiceConnected redraws
				// the controls; when bound, they are redrawn at once.
				if (!serviceBound)
				{
					bindingInProgress = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio326945_activity_title);
	}
// #endregion

// #region Activity setup
	@Override
	public final String[] getActivityClasses()
	{
		// Class names of the app's screens, read from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio326945_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
	}
// #endregion

// #region Lifecycle
	@Override
	public void onCreate(Bundle instanceState)
	{
		// The ViewStub is inflated before the buttons are looked up because they belong to the
		// music_controls layout inside it. setInflatedId with -1 (View.NO_ID) lets the inflated
		// root keep its own id.
		super.onCreate(instanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio326945_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View mainView = controlsStub.inflate();
			if (mainView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read only once, while the field still holds -1.
		if (entryIndex == -1)
			entryIndex = AppUtils.getEntryIndex(this);

		boolean playlistInProgress = false;
		// The dialog and refresh state saved in onSaveInstanceState comes back here; a restored
		// pendingItem marks an info fetch that was running and forces a fresh playlist load.
		if (instanceState != null)
		{
			showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");

			lastFailedUrl = instanceState.getString("LastBad7Html");
			pendingItem = instanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				playlistInProgress = true;

			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
			statusText = instanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// Only the AutoPlayTrack extra is kept; -1 means the launch requests no track.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already busy, as after a recreation, no new request is sent: the
		// refresh flags are restored and the running broadcast is awaited. Otherwise an expandable
		// playlist is loaded and any other playlist is built at once from the resource arrays.
		if (!Audio326945_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio326945_track_types, R.array.Audio326945_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A stored playlist is accepted for 24 * 60 * 60 * 1000 = 86,400,000 ms, one day,
				// unless dialog state came back, in which case a maximum age of 0 is passed.
				long maxAgeMilliSecs = showingTrackInfo || playlistInProgress
					? 0L
					: 24L * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio326945/playlist_691412_677982_326945";
				builder = builder.addTracks(this, R.array.Audio326945_track_files,
					R.array.Audio326945_track_titles, R.array.Audio326945_track_descriptions,
					R.array.Audio326945_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (instanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio326945_track_types, R.array.Audio326945_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio326945_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

		// Getting the display through WindowManager gives the orientation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Applies the toolbar theme's colours before any toolbar colour callback supplies explicit
		// ones.
		applyThemeColors(-1);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause so the list reopens at the same row.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is written and onCreate restores 0.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	@Override
	protected void onRestoreInstanceState(Bundle instanceState)
	{
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded: an EXPANDED status triggers a new expansion and
		// a SAVED status a load with the one-day age limit (86,400,000 ms); other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio326945_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliSecs = 24L * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// This guard prevents a second bind while one is pending. Both flags are reset in onStop,
		// which also releases a bind still pending.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent startIntent = new Intent("com.mivorio.dev677982.app691412.audio.action.START",
				null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter stateFilter =
				new IntentFilter("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev677982.app691412.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters and clears it, so registrations and unregistrations stay paired.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
				new IntentFilter("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
				"com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
				"com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
				"com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
				"com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Run even before the service connects, which leaves the controls in the no-track state
		// until onServiceConnected redraws them.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saved only if no save is already running.
		if (playlistExpandable && !Audio326945_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Also unbinds a bind still pending, so no connection is left after the activity stops.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch so its callback does not reach a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A paused track's blink would otherwise go on ticking after the screen is gone.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}
// #endregion

// #region Events
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen continues with the storage step only if writing
		// is now allowed and a request is still pending; otherwise the pending request is dropped.
		if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the stored PERMISSION_REQUEST code, which maps to the
		// RingtoneManager type here, while the track comes from pendingTrackIndex; the pending
		// pair is cleared after every result, including codes passed to super.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int vid = v.getId();
			// Play hands the local playlist to the service and asks it to start at the playlist's
			// current index, or 0 without a playlist.
			if (vid == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio326945_activity_title);
				}
			}
			else if (vid == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (vid == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (vid == R.id.prev)
			{
				// While the service plays this playlist, previous and next go through the service;
				// otherwise only the local cursor moves and the list is redrawn, so no audio
				// starts.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (vid == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid position; each menu item id is the position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				// Set ringtone
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				// Set notification sound
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				// Set alarm sound
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				// Share track
				menu.add(CONTEXT_MENU_SHARE_TRACK, position, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		MenuItem contextItem = item;
		// The item id carries the track position; -1 and unknown groups are passed to super, and
		// every handled group returns true.
		int position = contextItem.getItemId();
		if (position != -1)
		{
			switch (contextItem.getGroupId())
			{
				case CONTEXT_MENU_SET_RINGTONE:
				{
					// Each ringtone group goes through the write-settings step first when that
					// permission is missing, then the storage step that ends in setAsRingtone.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(
								PERMISSION_REQUEST_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(
								PERMISSION_REQUEST_RINGTONE, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(
								PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(
								PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_SET_ALARM_SOUND:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(
								PERMISSION_REQUEST_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(
								PERMISSION_REQUEST_ALARM_SOUND, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_SHARE_TRACK:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// An empty description is replaced by the listening_to text built
								// with the app name.
								String message = buildTrackDescription(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to,
										AppUtils.getAppName(this, entryIndex));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
				}
				break;
				case CONTEXT_MENU_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
							// for pendingItem.
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Only downloadable, non-live items are fetched. The play intent is
							// wrapped in a PendingIntent for the cache service to fire after the
							// download, with the playlist id, the manager's action prefix and a
							// load intent so the audio service can reload this playlist.
							if (selectedItem.isDownloadable() && !selectedItem.source.isLive())
							{
								int startIntentId = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev677982.app691412.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_ID",
										currentPlaylist.id);
								playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_MANAGER_PREFIX",
									Audio326945_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TITLE", title);
								Intent loadIntent = Audio326945_PlaylistManager.createLoadIntent(this,
									"Audio326945_playlist.json");
								playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent callbackIntent = PendingIntent.getService(this,
									startIntentId, playIntent, 0);
								if (callbackIntent != null)
								{
									if (cacheService != null)
									{
										// With the service bound the download is requested
										// directly, otherwise through a DOWNLOAD intent carrying
										// the same callback.
										cacheService.downloadFile(selectedItem.url, false, true, callbackIntent);
									}
									else
									{
										Intent downloadIntent = new Intent(
											"com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI",
											selectedItem.url);
										downloadIntent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT",
											callbackIntent);
										startService(downloadIntent);
									}
									getEventName();
									getString(R.string.Audio326945_activity_title);
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
				case CONTEXT_MENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.source.isLive())
							{
								if (cacheService != null)
								{
									// A plain download without auto-play, direct or through the
									// DOWNLOAD intent.
									cacheService.download(selectedItem.url);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI",
										selectedItem.url);
									downloadIntent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
				case CONTEXT_MENU_CANCEL:
				{
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								// Only a bound cache service can cancel a download; without it
								// nothing happens.
								cacheService.cancelDownload(selectedItem.url);
							}
						}
					}
				}
				break;
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_ITEM:
				{
					playTrackAt(position);
					getEventName();
					getString(R.string.Audio326945_activity_title);
				}
				break;
				case CONTEXT_MENU_STOP_ITEM:
				{
					if (audioService != null && playlist != null)
					{
						// Stop acts only on the row that is the current track of the playlist the
						// service is playing.
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
				case CONTEXT_MENU_PAUSE_ITEM:
				{
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause uses the same current-track check as stop.
						if (samePlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
				case CONTEXT_MENU_REPLAY_ITEM:
				{
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// For the current track the service seeks to 0 and the cached progress is
						// reset; for other rows only the cached progress is reset, which needs the
						// cache service. The list is redrawn when anything changed.
						boolean isCurrent = samePlaylist && playlist.isCurrentIndex(position);
						boolean needRefresh = false;
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUrl(position), 0);
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(position), 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				case CONTEXT_MENU_DELETE_FILE_ITEM:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// Deletes the cached file directly or through a DELETE intent to
							// AudioCacheService.
							if (cacheService != null)
							{
								cacheService.deleteCache(selectedItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent(
									"com.mivorio.dev677982.app691412.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI",
									selectedItem.url);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned with its icon when sharing is shown, otherwise removed.
		if (showShareOption)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.setupOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the resolved shuffle and repeat modes each time
		// the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Each handled case sets handled; a false value lets super handle the item too.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio326945_activity_title);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat entries apply only when a playlist exists; otherwise super handles
				// them.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's title and stream URL, then the local
				// current track's description, then the listening_to text with the app name.
				if (audioService != null && audioService.isReady())
				{
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildTrackDescription(playlist.getCurrentItem());
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getAppName(this, entryIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries report false, so super also receives them after the mode is
				// set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields: the title falls back to
		// track_has_no_title, and each other section's heading, line and text are hidden when its
		// value is empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the restored offset
						// can be reached.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch chosen by the item: live streams use HtmlInfoTask unless
			// their URL failed before, in which case empty info is shown at once; assets are read
			// through AssetInfoTask; other tracks use HtmlLoader.
			AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					if (differsFromLastFailedUrl(item.url))
					{
						pendingItem = item;
						ShoutcastHtmlInfoCallback callback = new ShoutcastHtmlInfoCallback(this, item);
						HtmlInfoTask loader = new HtmlInfoTask(callback);
						infoTask = loader;
						loader.execute(item.url);
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback callback =
						new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String assetFullPath = item.url;
							// A playlist still loading after a restore gives no folder.
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed by the playlist folder when one is set,
							// so folder audio and url a.mp3 give audio/a.mp3.
							if (folder != null && !"".equals(folder))
								assetFullPath = folder + "/" + assetFullPath;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(assetFullPath);
							assetTask.execute(fileDescriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and
							// removal of the progress dialog is posted.
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new AssetErrorRunnable(this, item));
						}
					}
					else
					{
						HtmlLoader loader = new HtmlLoader(callback);
						infoTask = loader;
						loader.execute(item.url);
					}
				}
			}
			else
			{
				// Without a pending item the progress dialog is removed through a posted runnable.
				if (handler != null)
					handler.post(new NoItemRunnable(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 builds the info dialog, whose OK and cancel both clear showingTrackInfo; id 3
		// builds the indeterminate progress dialog, whose cancel stops the running fetch and
		// removes the dialog.
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder alertDialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return alertDialog.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The track-info request is no longer running.
	 */
	void clearInfoTask()
	{
		// Called by the info tasks when they finish.
		infoTask = null;
	}

	/**
	 * No track waits for its info any more.
	 */
	void clearPendingItem()
	{
		pendingItem = null;
	}

	/**
	 * The filled-in track info is shown from its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// Non-empty Shoutcast info (compared by identity with ShoutcastInfo.empty()) appends the
		// station name after a blank line when it has one and builds a status block of online
		// state, listeners, peak, maximum and bitrate, one per line; otherwise only the item title
		// is used. Artist, album and year are emptied so those sections are hidden.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getName().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getName();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast =
				getString(info.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners,
						info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners,
						info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate,
						info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch state is cleared at once, while the dialog swap is posted so it runs on the UI
		// thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastFailedUrl(item.url);
				}
			});
	}
// #endregion

	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Reconciles the cache records of every playlist track with the files on disk and the
		 * service's playback, and redraws the list when anything changed. The activity field must
		 * be assigned before execute(), since doInBackground dereferences it.
		 */
		Audio326945 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// The current item is taken from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is used for comparison.
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = activePlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					for (int i = 0, l = activity.playlist.size(); i < l; i++)
					{
						// Checked before every item so cancel(true) from onStop stops the loop
						// between items.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked cached loses the flag when caching is disabled
								// or its file is gone.
								if (cacheItem.cached)
								{
									boolean fileOk = cachingEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileOk)
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								{
									// A DOWNLOADED record without the flag gets it if the file
									// exists, otherwise it falls back to NONE.
									if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
									{
										boolean fileOk = cachingEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);
										if (fileOk)
										{
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
										}
										changed = true;
									}
								}
								// Status is read from the record fetched before the updates above.
								CacheItem.DownloadState status = cacheItem.state;
								// With auto-download on, queued downloadable, non-live tracks are
								// started.
								if (autoDownload && status == CacheItem.DownloadState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
										activity.cacheService.download(item.url);
								}
								else
								{
									// A PLAYING or STREAMING record that is not the current track
									// of the active playlist is reset to STOPPED.
									if (status == CacheItem.DownloadState.PLAYING
										|| status == CacheItem.DownloadState.STREAMING)
									{
										if (!activePlaylist || !isCurrentItem)
										{
											activity.cacheService.setItemStatus(url, CacheItem.DownloadState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused.
							if (activePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.DownloadState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.DownloadState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.DownloadState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playback states are not
					// touched.
					for (int i = 0, l = activity.playlist.size(); i < l; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached)
								{
									boolean fileOk = cachingEnabled
										&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileOk)
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
									{
										boolean fileOk = cachingEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);
										if (fileOk)
										{
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread, so the adapter can be redrawn here, and only when a record
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	static class AssetErrorRunnable implements Runnable
	{
		/**
		 * Holds the activity so the posted run can remove progress dialog 3 after an asset failed
		 * to open.
		 */
		private final Audio326945 activity;
		private final AudioItem item;

		public AssetErrorRunnable(Audio326945 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
		}
	}

	static class NoItemRunnable implements Runnable
	{
		/**
		 * Like AssetErrorRunnable, but posted when dialog 3 is prepared without a pending item.
		 */
		private final Audio326945 activity;

		public NoItemRunnable(Audio326945 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
		}
	}

	static class TrackInfoCallback implements InfoCallback
	{
		/**
		 * Receives tag info for a non-live track and replaces the progress dialog with the info
		 * dialog.
		 */
		private final Audio326945 activity;
		private final AudioItem item;

		public TrackInfoCallback(Audio326945 activity,
				AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onPlaylistInfo(PlaylistInfo info)
		{
			// A null result is replaced by an empty PlaylistInfo, and an empty tag title falls
			// back to the item's title.
			final PlaylistInfo tags = info != null ? info : new PlaylistInfo();
			final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.removeDialog(3);
			activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
			activity.trackInfoAlbum = album;
			activity.trackInfoArtist = artist;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	static class ShoutcastHtmlInfoCallback implements HtmlInfoTask.ResultListener
	{
		/**
		 * Passes the Shoutcast result to showTrackInfo, which posts the dialog swap.
		 */
		private final Audio326945 activity;
		private final AudioItem item;

		public ShoutcastHtmlInfoCallback(Audio326945 activity,
				AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onShoutcastInfo(ShoutcastInfo info)
		{
			activity.showTrackInfo(item, info);
		}

		@Override
		public void onFailure(String url, int code)
		{
			// The empty info that follows shows the dialog; the URL is not fetched again.
			activity.lastFailedUrl = url;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist; state changes then update
	 * buttons, labels and blinking and redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean ofThis = isPlayingThisPlaylist();
			if (!ofThis)
				return;
			if ("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
					intent.getStringExtra("com.mivorio.dev677982.app691412.extra.STATE");
				intent.getIntExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws on
				// null or unknown names.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing already shows the pause button and resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					// On stop a real title is blanked, while the no-track placeholder stays.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
					}
					break;
					// Paused keeps the position and blinks the elapsed time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int newPos = intent.getIntExtra("com.mivorio.dev677982.app691412.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTime(TimeFormat.format(newPos));
				}
			}
			else if ("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the placeholder; a non-empty text is blanked while the
				// service is stopped and a real title is shown.
				String msg = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.NOW_PLAYING_TEXT");
				if (msg == null || msg.length() == 0)
				{
					msg = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
				}
				setTrackTitle(msg);
			}
			else if ("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev677982.app691412.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line with their message.
				String msg = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Loaded and expanded playlists replace the local one, get the stored modes, are
			// synchronised with the service and shown; loaded ones are saved again. NOT_LOADED
			// starts an expansion and ERROR_EXPANDING stops the spinner.
			String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// samePlaylist compares the service's list with the local playlist before it is
				// replaced, and a service without a list also counts as same.
				boolean appPlaying = audioService != null;
				boolean samePlaylist = appPlaying
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio326945_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean appPlaying = audioService != null;
				boolean samePlaylist = appPlaying
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio326945_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshing();
			}
			else if ("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.mivorio.dev677982.app691412.Audio326945.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is
				// acted on.
				String statusKey = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS");
				if (statusKey != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshing();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
