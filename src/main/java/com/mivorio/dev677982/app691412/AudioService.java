/*
 * Plays one Playlist at a time through a MediaPlayer that is rebuilt for every track, and is
 * driven by start intents whose action is PLAY, PAUSE, STOP, NEXT or PREVIOUS. Each state change
 * goes through setState, which records the PlaybackState and broadcasts it with the now-playing
 * text over LocalBroadcastManager. It also starts or stops a position ticker that runs once a
 * second on the main looper. A PLAY that arrives with no playlist parks its index in pendingIndex
 * and fires the supplied load PendingIntent; the loaded playlist comes back through the static
 * takeUp path, which resumes at the parked index. Completion advances the playlist or stops, and
 * errors stop playback and broadcast a message.
 */
package com.mivorio.dev677982.app691412;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer, in the foreground while a track plays, and
 * broadcasts its state, position, track and now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Only Playing and Paused count as ready, so duration and position are read from the player in
	 * just those two states.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev677982.app691412.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Period of positionTicker, so screens get a POSITION_CHANGED broadcast about once a second
	 * while a track plays.
	 */
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The service while it runs; the PlaylistManagers hand it their new playlists. */
	private static AudioService running;

	/**
	 * Playback errors since a screen last asked for a track; the screens set it back to 0.
	 */
	public int startIndex;

	/**
	 * Bound to the main looper, so the ticker runs on the main thread, where start commands also
	 * arrive.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself after each broadcast; the loop ends only when removeCallbacks is called in
	 * setState or releasePlayer.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			broadcastPosition(getPosition());
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/** Where the player's track comes from: its asset path or its URL. */
	private String playerSource;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	/** The track asked for while the playlist was still being loaded. */
	private int pendingIndex = -1;
	private String title = "";
	/**
	 * Kept from the last start intent that carried one and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;

	/**
	 * A playlist was loaded from its file: a running service that holds none, or the same
	 * playlist, takes it up.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		takeUp(loaded);
	}

	/**
	 * A playlist was expanded: a running service that holds none, or the same playlist, takes it
	 * up.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		takeUp(expanded);
	}

	/**
	 * The hand-over is posted to the main looper, so it runs on the thread where the service's
	 * other state changes happen, whatever thread the caller is on.
	 */
	private static void takeUp(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				// A new playlist is ignored when no service runs, when it is empty, or when the
				// service already holds a different playlist.
				if (service != null && newPlaylist != null && newPlaylist.size() > 0
						&& (service.playlist == null || newPlaylist.isSamePlaylist(service.playlist))) {
					if (service.playlist != null) {
						// The new list stays on the service's track, which may stand elsewhere in it.
						final int index = service.playlist.getCurrentIndex();
						// Example: the service was on index 3; if the new list has the same URL at
						// 3 it stays on 3, otherwise indexOf finds where the track now stands,
						// such as 5 when two items were inserted before it.
						newPlaylist.setCurrentIndex(AudioItem.isSameTrack(newPlaylist.getItem(index), service.getCurrentItem())
								? index : newPlaylist.indexOf(service.getCurrentItem()));
					}
					service.playlist = newPlaylist;
					// A parked index from an earlier PLAY wins; otherwise autoPlay starts the
					// list's current index. pendingIndex is cleared before play, so the request is
					// served once.
					if (service.pendingIndex >= 0 || service.autoPlay) {
						final int index = service.pendingIndex >= 0 ? service.pendingIndex : newPlaylist.getCurrentIndex();
						service.pendingIndex = -1;
						service.play(index);
					}
				}
			}
		});
	}

	/**
	 * Each action is ACTION plus a verb; onStartCommand compares incoming actions against these
	 * same strings.
	 */
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPrevAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether a playlist that this service takes up starts playing at once.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded, playing or paused, so its duration and position are known.
	 */
	public boolean isReady() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		final AudioItem item = getCurrentItem();
		return isReady() && item != null && item.isStream();
	}

	/**
	 * The now-playing text: the track's title, or empty when nothing plays.
	 */
	public String getTitle() {
		return state == PlaybackState.Stopped ? "" : title;
	}

	/**
	 * Returns 0 while stopped or preparing, so the player is never asked for a duration it does
	 * not have.
	 */
	public int getDuration() {
		return isReady() ? player.getDuration() : 0;
	}

	public int getPosition() {
		return isReady() ? player.getCurrentPosition() : 0;
	}

	/**
	 * The requested position is broadcast at once, without waiting for the next tick.
	 */
	public void seekTo(int position) {
		if (isReady()) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy; takeUp reads it to find the live service.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// On O and later the channel must exist before startForeground can show the playback
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action does nothing, and START_NOT_STICKY keeps the system from
		// recreating the service for it.
		final String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// The extra is optional; without it the last player type stays.
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			final String trackTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
			if (trackTitle != null) {
				title = trackTitle;
			}
			// Example: PLAY with index -1 and no playlist parks index 0. If the load intent was
			// cancelled, the park is dropped and the request is lost.
			if (playlist == null) {
				// The playlist comes back through onPlaylistLoaded.
				pendingIndex = Math.max(index, 0);
				final PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						pendingIndex = -1;
					}
				}
			} else if (state == PlaybackState.Paused && holdsTrack(index < 0 ? playlist.getCurrentIndex() : index)) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index < 0 ? playlist.getCurrentIndex() : index);
			}
		} else if (action.equals(getPauseAction())) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getNextAction())) {
			// The new current track starts only when advance or previous reports a move; otherwise
			// playback is left untouched.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (action.equals(getPrevAction())) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Starts the track at the index: an asset through its file descriptor, anything else by URL.
	 */
	void play(int index) {
		// With no playlist or an invalid index the current player is left as it is.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Releasing first stops the ticker and frees the old player before the index moves and a
		// new player is made.
		releasePlayer();
		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getCurrentItem();
		title = item.title;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the data source is set, so screens learn of the new track
		// even if opening it fails.
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		playerSource = sourceOf(item);
		try {
			if (item.isAsset()) {
				// The descriptor is closed once setDataSource returns, which MediaPlayer allows
				// for file-descriptor sources.
				try (AssetFileDescriptor asset = getAssets().openFd(playerSource)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				player.setDataSource(item.url);
			}
			// The foreground notification is built after title is updated, so it shows the new
			// track; prepareAsync later calls onPrepared, which starts playback.
			setState(PlaybackState.Preparing);
			startForeground(NOTIFICATION_ID, buildNotification());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// I/O and runtime errors from opening or preparing both go to fail; the exception's
			// own message is used when it has one.
			fail(e.getMessage() != null ? e.getMessage() : getString(R.string.audio_error_playing, item.title));
		}
	}

	private String sourceOf(AudioItem item) {
		return item.isAsset() ? playlist.getAssetPath(item) : item.url;
	}

	/**
	 * The player holds the playlist's track at the index, so a paused player resumes it.
	 */
	private boolean holdsTrack(int index) {
		// Tracks are matched by their asset path or URL, so two items with the same source count
		// as the same track.
		return playlist.isValidIndex(index) && sourceOf(playlist.getItem(index)).equals(playerSource);
	}

	private Notification buildNotification() {
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(title)
				.setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
				.setOngoing(true).setShowWhen(false).build();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Entering Playing through setState also starts the position ticker.
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance reports no next track, the service stops and leaves the foreground.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_error_playing, title));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		// The error count is raised before stop, so it already holds the new value when the
		// Stopped state is broadcast.
		++startIndex;
		stop();
		final Intent error = new Intent(PREFIX + "broadcast.ERROR");
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(error);
	}

	private void stop() {
		releasePlayer();
		// A second stop sends no further STATE_CHANGED broadcast.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopForeground(true);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Each change sends STATE_CHANGED, then NOW_PLAYING_TEXT_CHANGED; getTitle reads the new
	 * state, so entering Stopped sends empty text.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		final Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		changed.putExtra(PREFIX + "extra.STATE", newState.name());
		changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(changed);
		final Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle());
		broadcast(text);
		// The ticker is removed on every change and reposted only for Playing, without delay, so a
		// position goes out at once.
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) {
			handler.post(positionTicker);
		}
	}

	private void broadcastPosition(int position) {
		final Intent changed = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		broadcast(changed);
	}

	private void broadcast(Intent intent) {
		// Every broadcast, position ticks included, passes through here and stays within the app's
		// process through LocalBroadcastManager.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
