/*
 * Runs a screen that lists a fixed set of audio tracks, drawn from resource arrays, with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar. onStart binds AudioService
 * and registers local receivers for the audio service, the playlist manager and the ringtone
 * service; onStop saves, unbinds and unregisters them again. The playlist is either built directly
 * from the arrays or loaded and expanded by the Audio214335_PlaylistManager service, which hands
 * the result back through a static holder plus a broadcast. Shuffle and repeat modes are kept in
 * shared preferences, and those stored values take precedence over the playlist's and the
 * service's own. A per-track context menu offers sharing, a track-info dialog, caching and setting
 * a track as ringtone, which runs through a write-settings and storage-permission flow.
 */
package com.mivorio.dev677982.app691412;

import android.Manifest.permission;
import android.annotation.TargetApi;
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
 * The activity receives row taps and context-menu requests from PlaylistAdapter and button clicks
 * from the music controls, so one instance acts as all three listeners.
 */
@SuppressWarnings("WrongConstant")
public class Audio214335 extends MivorioActivity implements PlaylistAdapter.TrackSelectListener, View.OnClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position while the dialog is showing.
	 */
	private View trackInfoView = null;

	/**
	 * True while the track-info dialog is open. It is cleared by that dialog's OK button and
	 * cancel listener and survives recreation through the saved state.
	 */
	boolean showingTrackInfo = false;
	/**
	 * The texts that fill the track-info dialog. showTrackInfo sets them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * Vertical offset of the info dialog's scroll view. It is captured on save, reapplied after
	 * layout in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY = 0;
	/**
	 * The track whose info is being fetched, or null. Being non-null after a restore makes
	 * onCreate reload the playlist file with a maximum age of 0.
	 */
	AudioItem pendingItem = null;
	/**
	 * The running info fetch. It is cancelled when the activity is destroyed or the progress
	 * dialog is cancelled, and dropped once a result is shown.
	 */
	ItemInfoTask infoTask = null;
	/**
	 * The last live URL whose info lookup came back empty, so dialog 3 does not fetch it again.
	 * Being volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastFailedUrl = null;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isActivityEnabled asks it whether this screen is enabled.
	 */
	private static ActivitySettings adGate = new ActivitySettings();

	/**
	 * The ringtone request waiting on a permission: the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and the track index. Both are -1 when nothing waits, and every
	 * permission outcome resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private boolean titleBlinkOn = false;

	/**
	 * serviceBound is set once the connection arrives. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Computed once in onCreate through AppUtils and used to pick the app name for share text.
	 */
	int entryIndex = -1;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept. Only expandable playlists keep it.
	 */
	private boolean refreshNeeded;
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, either in refreshTrackList or when the service connects.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Whether the playlist is built by the manager service rather than directly from the resource
	 * arrays. This decides loading in onCreate, re-expanding in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private int toolbarColor;
	private boolean inForeground;
	private boolean cacheBound;
	/**
	 * Posts dialog work to the thread that created the activity, so callbacks from info tasks can
	 * touch dialogs safely.
	 */
	private final Handler uiHandler = new Handler();

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private String currentTrackTitle;
	private MenuItem refreshItem;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	/**
	 * Start values only; applyThemeColor overwrites both before any control is tinted.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private LocalBinder<?> cacheBinder;
	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop. The null
	 * checks in onStart keep a receiver from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Decides whether the share action stays in the toolbar or is removed from the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev677982.app691412.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager service's answers to the LOAD, SAVE and EXPAND requests sent by
	 * loadPlaylistFromFile, savePlaylistToFile and expandPlaylist. A PLAYLIST_SAVED broadcast
	 * matches none of the branches and so changes nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before `playlist` is replaced: true when the service has no playlist
				// yet or is holding the old local list. Only then is the new list pushed to the
				// service further down.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap and copied onto the loaded list, so loading a
				// file never changes the shuffle or repeat setting the user chose.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The manager service leaves its result in this static holder; the broadcast only
				// signals that the result is ready.
				Playlist receivedList = Audio214335_PlaylistManager.getCurrentPlaylist();
				if (receivedList != null) {
					playlist = receivedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Gives the service the new list with its playing index carried over, before
					// the adapter and icons are refreshed.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// Writes the adopted list, now carrying the copied modes, back to the JSON
					// file through the manager.
					savePlaylistToFile();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					onPlaybackStarted();
					refreshPlaybackUi();
					checkSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list could be loaded, so the list is built afresh by expanding
				// the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as a load but does not save here, because expandPlaylist
				// already asked the manager to save after expanding. It always stops the spinner,
				// even when no list came back.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist receivedList = Audio214335_PlaylistManager.getCurrentPlaylist();
				if (receivedList != null) {
					playlist = receivedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws on a status name that PlaylistStatus does not define. Only
					// ERROR_EXPANDING has an effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the controls in step with broadcasts from AudioService while it plays this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Drops every broadcast while the service is absent or playing a different playlist,
			// so another screen's playback never shows up here.
			if (!isPlayingPlaylist()) return;
			if ("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.STATE");
				intent.getIntExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState) {
					// On Stopped the title is blanked only when it shows real text. The "no track"
					// message, once shown, stays.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						onPlaybackStarted();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					// While paused, the blink timer toggles the current-time view on and off.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// While preparing, the new title is shown, the pause button appears and
					// position and time start again from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// The adapter is redrawn after every state change so the rows reflect the new
				// playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null after onStop until refreshPlaybackUi looks it up again, so a
				// position that arrives in that window is not applied.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev677982.app691412.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					checkSeekBar();
				}
			} else if ("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				onNowPlayingTextChanged();
				String newText = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" message. A text arriving while the service
				// is stopped and a real title is shown is replaced by an empty string, which keeps
				// the stopped view blank.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev677982.app691412.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * When AudioService connects, its instance is taken from the LocalBinder and the controls are
	 * refreshed. If the service holds no list, it receives the local one; if it holds the same
	 * playlist, the service's object becomes the local one, keeping its current index and state.
	 * Finally any autoplay request from the launching intent is carried out.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			Audio214335.this.serviceBound = true;
			refreshPlaybackUi();
			checkSeekBar();
			// A service reconnecting while paused on this playlist starts the time blink again.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isCacheEnabled();
				// Autoplay runs only once. Clearing the fields keeps a later reconnection from
				// starting the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the last instance.
			Audio214335.this.serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared "audio_cache.dat" cache and merges this screen's own cache
	 * file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			Audio214335.this.cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio214335_cache.dat");
			isCacheEnabled();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio214335.this.cacheBound = false;
			Audio214335.this.cacheBinder = null;
			isCacheEnabled();
		}
	};

	private static boolean onPlaybackStarted() {
		return true;
	}

	private static boolean checkSeekBar() {
		return false;
	}

	private static boolean onNowPlayingTextChanged() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Puts an empty playlist, carrying the fixed id and the current modes, into the manager's
	 * static holder. It then asks the manager service to fill it from the four resource arrays and
	 * save it to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
	 * runs until then.
	 */
	private void expandPlaylist() {
		// Start playlist manager service
		Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214335_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id as the list built directly in onCreate.
		builder.id = "Audio214335/playlist_691412_677982_214335";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio214335_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214335_track_files);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214335_track_titles);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214335_track_descriptions);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214335_track_types);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio214335_playlist.json");
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible. The timer is started
			// on Paused and stopped by resetTitleBlink and onDestroy.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * If the menu item does not exist yet, only the wish is recorded; onCreateOptionsMenu calls
	 * this again once refreshItem is set.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Clearing the flag here also cancels a spinner request still waiting for the menu.
		progressWhenReady = false;
	}

	/**
	 * The manager reads the list from its static holder, so setCurrentPlaylist has to come before
	 * startService.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.action.SAVE", null, this, Audio214335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio214335_playlist.json");
		Audio214335_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is passed
	 * through unchanged: onCreate passes 24 hours, or 0 when track info is involved, and onRestart
	 * passes one day.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.action.LOAD", null, this, Audio214335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio214335_playlist.json");
		intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands a new list to the service while keeping its place. If the service holds a different
	 * playlist, nothing is handed over. If it holds a copy that is not equal to the local list,
	 * the playing track is found in the new list: first by the stored index, then by identity,
	 * then by URL. For example, with the service on index 3 and that track now at 5 in the new
	 * list, getItem(3) fails to match, indexOf returns 5, and index 5 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.equalsPlaylist(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only when it points at the item the service is
					// actually playing in the new list too; otherwise the item is looked up again,
					// first by identity, then by URI.
					if (playingIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUrl(playingItem.url);
							}
						} else {
							playingIndex = -1;
						}
					}
					// An index of -1 from both lookups leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The service's playback state is copied onto the new list even when the lists are
				// equal.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no list at all also receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its list, then restores the saved
	 * scroll. If the service is already bound, pending autoplay is handled here; otherwise
	 * onServiceConnected handles it. A track plays only when the service is stopped, or paused on
	 * another playlist, so audio already playing on this list is not interrupted.
	 */
	private void refreshTrackList() {
		if (trackList == null) return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214335));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void applyToolbarColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	public void loadAds() {
		super.loadAds();
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override protected String getActivityTitle() {
		return getString(R.string.Audio214335_activity_title);
	}

	@Override protected String getActivityName() {
		return "Audio";
	}

	@Override protected boolean isActivityEnabled() {
		// Looked up through the shared static gate with the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio214335_activity_title);

		// With the inflated id set to NO_ID, the inflated layout keeps its own root id. If
		// inflating yields nothing, the stub is hidden.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout has to contain this RecyclerView; a null here fails at setHasFixedSize.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (entryIndex == -1) {
			entryIndex = AppUtils.getEntryIndex(this);
		}

		boolean waitingForTrackInfo = false;

		// Restore state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				waitingForTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no autoplay. autoPlayPending starts false, so only an
			// explicit index causes playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio214335_PlaylistManager.isLoading(this)) {
			// New playlist

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214335_track_types, R.array.Audio214335_track_files);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. The answer comes back to
			// PlaylistManagerReceiver, which adopts the list.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 24 * 60 * 60 * 1000L;		// 24 hours
				if (showingTrackInfo || waitingForTrackInfo) {		// Always reload playlist file if showing track info, or missing info might not show
					maxAge = 0L;
				}
				loadPlaylistFromFile(maxAge);
			} else {
				// Without expansion the list is built here from the four arrays and shown right
				// away, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio214335/playlist_691412_677982_214335";
				builder = builder.addTracks(this, R.array.Audio214335_track_files, R.array.Audio214335_track_titles, R.array.Audio214335_track_descriptions, R.array.Audio214335_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// Playlist already loaded/expanded

			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is recomputed. After recreation the saved
				// values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio214335_track_types, R.array.Audio214335_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the spinner again while an expansion from before recreation is still running.
			if (Audio214335_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
		// The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * -1 takes the accent from the toolbar theme's text colour; if the theme attribute is missing,
	 * accentColor keeps its earlier value. dimColor is the theme's secondary text colour derived
	 * from the accent. Transport buttons and times get the accent, while the shuffle and repeat
	 * indicators start dim until their update methods tint the active mode.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int accentsTheme = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (accentsTheme != 0) {
				color = ScreenUtils.getTextColor(ScreenUtils.getThemeContext(this, accentsTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		dimColor = accentColor;
		int accentsTheme = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (accentsTheme != 0) {
			dimColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.getThemeContext(this, accentsTheme), accentColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio214335_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(24 * 60 * 60 * 1000L);		// 1 Day
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A paused track's blink would otherwise go on ticking after the screen is gone.
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 pairs with the settings screen opened in requestWriteSettingsPermission. If
		// write access is now granted, the waiting ringtone request resumes; otherwise it is
		// abandoned.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.setupOptionsMenu(inflater, menu);
	}

	/*
	* Called prior to menu being shown
	* @see android.support.v7.app.AppCompatActivity#onPrepareOptionsMenu(android.view.Menu)
 	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				boolean on = currentShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem item = shuffleMenu.findItem(on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int findItemId = R.id.repeat_mode_off;
				// OFF and any mode not listed keep the "off" item checked.
				switch (repeatMode) {
					case ONE_TRACK: findItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: findItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = repeatMenu.findItem(findItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so those selections also reach super.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Stores the list scroll before the list is replaced by the expansion.
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio214335_activity_title);
				handled = true;
				break;
			case R.id.share:
				// While the service has a track ready, the text is built from its title and, for a
				// stream, its URL. For example, title "Song" gives "listening_to(Song) URL".
				// Otherwise the local current track is described, and the app name is used when
				// nothing else yields text.
				String playingText = "";
				if (audioService != null && audioService.isReady()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isStream()) {
						if (playingText.length() > 0) {		// If found a title, add url. Else, no title.
							playingText += " ";
						}
						playingText += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					playingText = describeTrack(item2);
				}
				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppUtils.getAppName(this, entryIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, Audio214335.this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentTrackTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Description of track, including title, artist, album, and year, for display and sharing
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackDesc = item.title;			// Title
			String album = item.album;
			boolean hasAlbum = album != null && album.length() > 0;
			String artist = item.artist;
			boolean hasArtist = artist != null && artist.length() > 0;
			String year = item.year;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				trackDesc += " (";
				// 	Title (Album, Artist, Year)
				//	Title (Album, Artist)
				//	Title (Album, Year)
				//	Title (Album)
				//	Title (Artist, Year)
				//	Title (Artist)
				//	Title (Year)
				if (hasAlbum) {
					trackDesc += album;
					if (hasArtist) {
						trackDesc += ", " + artist;
					}
					if (hasYear) {
						trackDesc += ", " + year;
					}
				} else if (hasArtist) {
					trackDesc += artist;
					if (hasYear) {
						trackDesc += ", " + year;
					}
				} else if (hasYear) {
					trackDesc += year;
				}
				trackDesc += ")";
			}
			if (item.isStream()) {
				trackDesc += trackDesc.length() > 0 ? " " + item.url : item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			trackDesc = item.url;
		} else {
			trackDesc = "";
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev677982.app691412.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev677982.app691412.Audio214335.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so it usually shows the idle state until
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio214335_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding, also of a bind still connecting, resets both flags so the next onStart binds
		// again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next lookup finds them again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		inForeground = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		inForeground = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when an item in the context menu is selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal context menu processing to
	 *         proceed, true to consume it here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
				// Each sound type first needs permission to write system settings, then storage
				// permission, before setAsRingtone runs. Nothing happens while the matching flag
				// is off.
				case 1:		// Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, item.getItemId());
						} else {
							requestWriteSettingsPermission(1, item.getItemId());
						}
					}
					break;
				case 2:		// Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, item.getItemId());
						} else {
							requestWriteSettingsPermission(2, item.getItemId());
						}
					}
					break;
				case 3:		// Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, item.getItemId());
						} else {
							requestWriteSettingsPermission(3, item.getItemId());
						}
					}
					break;
				case 4:				// Share
					if (shareMenuEnabled) {
						String msg = "";
						int descriptionStringId = 0;
						Intent intent = null;
						// With no playlist or no item at the index, only an error toast is shown
						// and no share intent starts.
						if (playlist == null) {
							descriptionStringId = R.string.error_no_playlist;
						} else {
							AudioItem item2 = null;
							int itemIndex = item.getItemId();
							item2 = playlist.getItem(itemIndex);
							if (item2 == null) {
								descriptionStringId = R.string.error_could_not_get_selected_item;
							} else {
								msg = describeTrack(item2);
								if (msg.length() == 0) {
									msg = Audio214335.this.getString(R.string.listening_to, AppUtils.getAppName(Audio214335.this, entryIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
						}
						if (descriptionStringId != 0) {
							Toast.makeText(Audio214335.this, descriptionStringId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// The item is stored before showDialog(3) because onPrepareDialog reads
				// pendingItem to start the fetch.
				case 6: {	// Get track info
					// Update and show track info dialog
					if (playlist != null) {
						AudioItem newPendingItem = playlist.getItem(item.getItemId());
						if (newPendingItem != null) {
							pendingItem = newPendingItem;
							showDialog(3);
						}
					}
					break;
				}

				// Builds a PLAY intent for the track and wraps it in a PendingIntent that the
				// cache service fires once the download allows playback. Fresh request codes from
				// IdGenerator keep pending intents for different tracks from matching and
				// replacing each other, since the extras are not part of PendingIntent matching. A
				// second PendingIntent lets the service reload the playlist file.
				case 11:	// Play and cache URL
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							String from = audioItem.url;
							int trackIndex = item.getItemId();
							Intent intent = null;
							int pendingRequestCode = IdGenerator.next();
							Playlist playlist2 = playlist;
							int playerType = 0;
							String trackLabel = audioItem.title;

							intent = new Intent("com.mivorio.dev677982.app691412.audio.action.PLAY", null, Audio214335.this, AudioService.class);
							intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", playerType);
							if (playlist2 != null) {
								intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_ID", playlist2.id);
							}
							intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_MANAGER_PREFIX", Audio214335_PlaylistManager.getActionPrefix());
							if (trackLabel != null && !trackLabel.isEmpty()) {
								intent.putExtra("com.mivorio.dev677982.app691412.extra.TITLE", trackLabel);
							}
							Intent loadIntent = Audio214335_PlaylistManager.createLoadIntent(Audio214335.this, "Audio214335_playlist.json");
							intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio214335.this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(Audio214335.this, pendingRequestCode, intent, 0);
							if (pendingIntent != null) {
								// A connected cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay on.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(from, false, true, pendingIntent);
								} else {
									Intent intent2 = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD", null, Audio214335.this.getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", from);
									intent2.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", true);
									intent2.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent2);
								}
								getEventName();
								getString(R.string.Audio214335_activity_title);
							} else {
								// Unable to start audio service
								Toast.makeText(Audio214335.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Deletes only through a connected cache service. Group 19 below falls back to a
				// DELETE intent.
				case 13:	// Delete URL cache
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							audioCacheService.deleteCache(audioItem.url);
						}
					}
					break;

				// Downloads without playing, so the intent fallback sets autoplay to false.
				case 12:	// Cache only URL
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							String from = audioItem.url;
							if (audioCacheService != null) {
								audioCacheService.download(from);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD", null, Audio214335.this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", from);
								intent2.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
					break;

				case 14:	// play without cache URL
				case 15:	// play without cache URL
					playTrack(item.getItemId());
					getEventName();
					getString(R.string.Audio214335_activity_title);
					break;

				// Pause and stop act only on the row that is current in the playlist the service
				// is playing; other rows are ignored.
				case 16:	// Pause URL
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio214335.this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:	// Stop URL
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio214335.this, audioService.getClass());
						startService(intent);
					}
					break;

				// For the playing row, the track is rewound and its stored progress set to 0. For
				// any other row, only the stored progress is reset, which needs the cache service.
				// The rows are redrawn only if something changed.
				case 18:	// Reset URL (stop and reset to beginning of track)
					boolean modified = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUrl(item.getItemId()), 0);
							}
							modified = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(item.getItemId()), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:	// Delete cached URL
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(item.getItemId());
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.url);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DELETE", null, Audio214335.this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", audioItem.url);
								startService(intent2);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when creating a context menu for a track */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {

		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = null;
			item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Keeps the request pending while the dialog is open. OK opens the write-settings page for
	 * this package with code 50, and onActivityResult continues from there; any other choice or a
	 * cancel clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemId;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:   // Cancelled
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:   // OK
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev677982.app691412"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * With storage permission already granted, the sound is set at once and the request cleared.
	 * Otherwise the platform is asked, after a rationale dialog where one is due, and
	 * onRequestPermissionsResult continues with the stored index.
	 */
	private void requestRingtonePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemId;
		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show rationale to user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale and launch permission request
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:   // Cancelled
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:   // OK
										ActivityCompat.requestPermissions(
												Audio214335.this,
												new String[]{permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Play gives the service the local list and its current index. Previous and next go through
	 * the service while it plays this list; otherwise they only move the local cursor and redraw
	 * the rows, without starting audio.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio214335.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio214335_activity_title);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio214335.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio214335.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio214335.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio214335.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF, with a toast naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the local list and the service's list, shuffling each when turning shuffle
	 * on. The service's list is reshuffled only when it does not hold the same tracks as the local
	 * list. The mode name is stored with commit, which writes synchronously, so currentShuffleMode
	 * reads it back immediately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the local list and preferences all get the new mode, so any of them answers
	 * currentRepeatMode consistently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so quick taps replace its text instead of queueing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the accent; the other modes reset the
	 * drawable and use the dim tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Only ONE_TRACK swaps in the repeat-one drawable. In the ALL_TRACKS case the second
	 * setColorFilter replaces the first, so the accent tint is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One preferences file shared by the mode getters and setters; the list scroll uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev677982.app691412.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * savedShuffleMode returns a value whenever preferences exist, defaulting to SEQUENTIAL, so
	 * the playlist and service fallbacks apply only when getAppPrefs returns null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Scrolls to the stored row, or to row 0 when nothing has been stored.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION, which occurs when no row is fully visible, is stored as 0. The playback state
	 * and current index are stored alongside it when a list exists.
	 */
	private void saveListState() {
		if (trackLayoutManager != null) {
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called to prepare a dialog to be shown.
	 * Override if you want to do any modifications to it, 
	 * such as changing the text of a TextView  inside of the dialog, based on 
	 * whether an item is selected in a ListView. 
	 * @param id The ID  of the dialog that is about to be shown.
	 * @param dialog The dialog that can now be modified before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled only while showingTrackInfo is set. Each section (artist, album,
		// year, stream info, description) is shown when its text is non-empty and hidden with its
		// heading and rule otherwise. Dialog 3 starts the fetch that later opens dialog 2.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = null;
					View line = null;
					TextView textView2 = null;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView2 = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(TextView.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(trackInfoArtist);
							textView2.setVisibility(TextView.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(TextView.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(TextView.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView2 = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(TextView.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(trackInfoAlbum);
							textView2.setVisibility(TextView.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(TextView.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(TextView.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView2 = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(TextView.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(trackInfoYear);
							textView2.setVisibility(TextView.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(TextView.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(TextView.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView2 = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(TextView.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(trackInfoShoutcast);
							textView2.setVisibility(TextView.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(TextView.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(TextView.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView2 = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(TextView.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) {
							textView2.setText(trackInfoDescription);
							textView2.setVisibility(TextView.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the new text has been laid out, so the saved
								// offset can actually be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(TextView.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView2 != null) {
							textView2.setVisibility(TextView.GONE);
						}
					}
				}
				break;
			// Live items ask the stream server for its info unless their URL failed last time, in
			// which case empty info is shown at once. Asset items are read from the packaged file,
			// and anything else is loaded through HtmlLoader. Every path ends in
			// showTrackInfoDialog or, on a failure, in dialog 2 filled from the item alone.
			case 3:
				final AudioItem trackToPlay = pendingItem;
				if (trackToPlay != null) {
					if (trackToPlay.source.isLive()) {
						if (differsFromLastFailedUrl(trackToPlay.url)) {
							pendingItem = trackToPlay;
							HtmlInfoTask.ResultListener callback = new HtmlInfoTask.ResultListener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
									// An empty answer marks the URL as failed, so the next request
									// for it skips the fetch.
									if (shoutcastInfo == ShoutcastInfo.empty()) {
										lastFailedUrl = trackToPlay.url;
									}
									showTrackInfoDialog(trackToPlay, shoutcastInfo);
								}

								@Override
								public void onFailure(String url, int code) {
									// The empty info that follows marks the failure.
								}
							};
							HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
							infoTask = htmlInfoTask;
							htmlInfoTask.execute(trackToPlay.url);
						}
						else {
							showTrackInfoDialog(trackToPlay, ShoutcastInfo.empty());
						}
						break;
					}

					pendingItem = trackToPlay;
					InfoCallback callback = new InfoCallback() {
						@Override
						public void onPlaylistInfo(PlaylistInfo playlistInfo) {
							showTrackInfoDialog(trackToPlay, null);
						}
					};
					if (trackToPlay.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							String filename = trackToPlay.url;
							// A playlist still loading after a restore gives no folder.
							String folder = playlist != null ? playlist.folder : null;
							String assetPath;
							// For example, folder "audio" and file "a.mp3" give the asset path
							// "audio/a.mp3"; with no folder the file name is used as it is.
							if (folder == null || "".equals(folder)) {
								assetPath = filename;
							}
							else {
								assetPath = folder + "/" + filename;
							}
							assetInfoTask.execute(getAssets().openFd(assetPath));
						} catch (IOException error) {
							error.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(trackToPlay, null);
										if (showingTrackInfo) {
											showDialog(2);
										}
									}
								});
							}
						}
					}
					else {
						HtmlLoader htmlLoader = new HtmlLoader(callback);
						infoTask = htmlLoader;
						htmlLoader.execute(trackToPlay.url);
					}
				} else {
					// With no pending track there is nothing to fetch, so the progress dialog is
					// only removed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Without stream info the title is the track's own. With it, the station name follows after a
	 * blank line, for example "Radio", then an empty line, then "Station", and the online status,
	 * listener counts and bitrate fill the stream text, one per line. Artist, album and year are
	 * always cleared.
	 */
	void showTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getName().length() > 0 ? track.title + separator + separator + shoutcastInfo.getName() : track.title;
			// A non-zero online value selects the "online" text.
			trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * May be called from a task callback. The task state is cleared at once, and the dialog steps
	 * are posted to uiHandler so they run on its thread: the progress dialog goes, the fields are
	 * filled, the scroll starts at the top and dialog 2 opens.
	 */
	private void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(track, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastFailedUrl(track.url);
				}
			});
		}
	}

	/**
	 * Closes the track-info dialog, so that showing it again fills it anew.
	 */
	static void dismissTrackInfoDialog(Audio214335 activity) {
		activity.removeDialog(2);
	}

	/**
	 * The filled-in track info is shown from its top.
	 */
	static void resetTrackInfoScroll(Audio214335 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The track-info request has ended: no task or track is pending.
	 */
	static void endTrackInfoRequest(Audio214335 activity) {
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; a
	 * back-press cancel reaches cancelListener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, item at a valid index, item not
	 * live, and telephony available when a ringtone is asked for. Each failure shows a toast
	 * naming the problem; only when all pass does SetRingtoneService receive the item, folder and
	 * type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// A null telephony manager counts as having telephony.
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void resetTitleBlink() {
		// Works only once currentTimeView has been looked up. The view is forced visible because
		// the last tick may have hidden it.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if it was dropped in onStop before rewinding it to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * The text is recorded even when the view is missing, so onSaveInstanceState still keeps it.
	 */
	private void setTrackTitle(String newTitle) {
		currentTrackTitle = newTitle;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * Updates progress and time, then reschedules itself every 1000 ms while the service plays;
	 * the first tick that finds playback stopped ends the chain. A position of -1 is passed to
	 * setProgress, which clamps it to the bar's range, while the time shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) {
				checkSeekBar();
				return;
			}
			int msecs = audioService.getPosition();
			if (msecs != -1) {
				seekBar.setProgress(msecs);
				setCurrentTimeText(TimeFormat.format(msecs));
			} else {
				seekBar.setProgress(msecs);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	};

	/**
	 * True only when the service is bound, a local list exists and the service holds that same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * When the service is missing or plays another list, the bar is disabled and the controls
	 * reset to "no track". Otherwise the bar gets the duration as maximum, the title is taken from
	 * the service if none is shown, and position and total time are set. The one-second updater
	 * starts while playing, and user drags are routed to seekTo.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isReady()) {
			seekBar.setMax(audioService.getDuration());

			boolean titleSet = titleView != null && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track));
			if (!titleSet) {
				String title = audioService.getTitle();
				setTrackTitle(title);
			}
			int msecs = audioService.getPosition();
			if (msecs != -1) {
				seekBar.setProgress(msecs);
				setCurrentTimeText(TimeFormat.format(msecs));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			msecs = audioService.getDuration();
			setTotalTimeText(msecs != -1 ? TimeFormat.format(msecs) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Drags seek the service only while it plays this playlist, but the time text
				// follows the drag in every case.
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service is on this playlist; play is shown in
		// every other case.
		boolean playingPlaylist = isPlaying ? isPlayingPlaylist() : false;
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!playingPlaylist) {
				playButton.setVisibility(ImageButton.VISIBLE);
			} else {
				playButton.setVisibility(ImageButton.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	private boolean differsFromLastFailedUrl(String url) {
		// A null URL counts as not differing, so no fetch starts for it.
		return url != null && !url.equals(lastFailedUrl);
	}

	private boolean cachedFileExists(String fileName) {
		// True only when the cache service is connected and the name is non-empty and exists in
		// its cache directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	@Override
	public void onTrackSelected(int matchIndex) {
		// A negative index means no row was chosen, so nothing plays.
		if (matchIndex < 0) return;		// Ignore if not selected

		playTrack(matchIndex);

		getEventName();
		getString(R.string.Audio214335_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Marks the index current in the local list, then sends the service a PLAY intent for it, as
	 * long as the adapter has an item at that index. titleView is cleared so setTrackTitle looks
	 * it up again. If the service is not bound, it is bound with the same intent; otherwise the
	 * controls refresh at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio214335.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and the
	 * service's playback in the background. A cached flag is cleared when caching is off or the
	 * file is gone. A DOWNLOADED entry becomes cached if its file exists and is reset to NONE
	 * otherwise. Queued downloads start when auto-download is on, and stale PLAYING or STREAMING
	 * marks become STOPPED. Each loop checks isCancelled, and onPostExecute redraws the list only
	 * when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio214335 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean modified = false;
			if (owner.playlist != null && owner.audioCacheService != null) {

				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean queueingEnabled = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// isCurrentTrack only takes effect together with playingPlaylist below, so
					// this comparison matters only while this playlist is playing.
					AudioItem currentTrack = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int position = 0; position < trackCount && !isCancelled(); position++) {
						AudioItem audioItem = owner.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
									}
									modified = true;
								}

								// Read from the record fetched before the updates above, so a
								// status set in this pass does not feed back into the queue and
								// stop checks.
								CacheItem.DownloadState downloadState = cacheItem.state;
								if (queueingEnabled && downloadState == CacheItem.DownloadState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										owner.audioCacheService.download(audioItem.url);
									}
								} else if (downloadState == CacheItem.DownloadState.PLAYING || downloadState == CacheItem.DownloadState.STREAMING) {
									if (!playingPlaylist || !isCurrentTrack) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track's record ends with STREAMING or PLAYING while the
							// service plays and with PAUSED while it is paused, overriding any
							// earlier change in this pass.
							if (playingPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.DownloadState.STREAMING : CacheItem.DownloadState.PLAYING);
									modified = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadState.PAUSED);
									modified = true;
								}
							}
						}
					} // next for
				} else {
					// Without a playing service only the cached flags and DOWNLOADED entries are
					// reconciled; no download or playback status is touched.
					int trackCount = owner.playlist.size();
					for (int position = 0; position < trackCount && !isCancelled(); position++) {
						AudioItem audioItem = owner.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.DownloadState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return modified;
		}

		@Override
		protected void onPostExecute(Object o) {
			// The background result is always a Boolean; the adapter is redrawn only when the task
			// was not cancelled and some record changed.
			Boolean modified = (Boolean)o;
			if (!isCancelled() && modified && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
