/*
 * Lists a playlist in a RecyclerView, plays a tapped track through the bound AudioService and
 * looks up details of a long-pressed one. When Playlist.isExpandable holds, the list comes from
 * Audio326940_PlaylistManager, whose actions and broadcasts all start with PREFIX. The receiver
 * and the service binding live from onStart to onStop. The context item stores pendingItem and
 * shows progress dialog 3, whose preparation starts a background lookup. For live streams,
 * showTrackInfo then fills the info fields, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev677982.app691412;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio screen: the tracks of its playlist; a tap plays one, a long press offers its track info.
 */
public class Audio326940 extends MivorioActivity implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Every manager action and broadcast name is PREFIX plus a suffix, such as "action.LOAD" or
	 * "broadcast.PLAYLIST_EXPANDED", so sender and filter must build them alike.
	 */
	private static final String PREFIX = "com.mivorio.dev677982.app691412.Audio326940.PlaylistManager.";
	/**
	 * Prefix of every extra key sent to the playlist manager; the key name follows it.
	 */
	private static final String EXTRA = "com.mivorio.dev677982.app691412.PlaylistManager.extra.";
	/**
	 * The load request and the expand request both carry this file name.
	 */
	private static final String PLAYLIST_FILE = "Audio326940_playlist.json";
	private static ActivitySettings settings = new ActivitySettings();

	/**
	 * From here to trackInfoScrollY: what dialog 2 shows, read by onPrepareDialog.
	 */
	String infoTrackTitle;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoTrackDescription;
	/**
	 * onPrepareDialog fills dialog 2 only while this is true; OK and cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile, so a write from another thread is seen here; a live item with this URL gets no new
	 * request.
	 */
	volatile String lastFailedUrl;
	int trackInfoScrollY;
	/**
	 * The running lookup, kept so that cancelling dialog 3 can stop it; null when none runs.
	 */
	ItemInfoTask infoTask;
	/**
	 * Has to be set before showDialog(3), since preparing that dialog reads it.
	 */
	AudioItem pendingItem;

	/**
	 * Created with the screen on the main thread, so posted runnables run there; showTrackInfo
	 * posts its dialog work through it.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	private RecyclerView trackList;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED asks for expansion; the other two broadcasts take the manager's loaded
			// playlist if it is not null.
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (Audio326940_PlaylistManager.getLoadedPlaylist() != null) {
				playlist = Audio326940_PlaylistManager.getLoadedPlaylist();
				showPlaylist();
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	protected final boolean isActivityEnabled() {
		return settings.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio326940_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio326940_activity_title);
		trackList = findViewById(R.id.recycler);
		trackList.setLayoutManager(new LinearLayoutManager(this));
		// If true, the list arrives later through playlistReceiver; otherwise it is built from the
		// four arrays and shown at once.
		if (Playlist.isExpandable(this, R.array.Audio326940_track_types, R.array.Audio326940_track_files)) {
			// A saved playlist under a day old is used; otherwise the manager expands a new one.
			Intent load = new Intent(PREFIX + "action.LOAD", null, this, Audio326940_PlaylistManager.class);
			load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
			// 24 × 60 × 60 × 1000 = 86,400,000 ms; the long literal makes the extra a long.
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			startService(load);
		} else {
			playlist = newPlaylist().addTracks(this, R.array.Audio326940_track_files, R.array.Audio326940_track_titles,
					R.array.Audio326940_track_descriptions, R.array.Audio326940_track_types).build();
			showPlaylist();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the service if needed; audioService stays null until
		// onServiceConnected, so taps before then do nothing.
		bindService(new Intent(this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; a result broadcast while the screen is stopped
		// is missed.
		broadcastManager.unregisterReceiver(playlistReceiver);
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	private Playlist.PlaylistBuilder newPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio326940/playlist_691412_677982_326940";
		builder.ownerClassName = getClass().getName();
		return builder;
	}

	private void expandPlaylist() {
		// An empty playlist with this screen's id becomes the manager's loaded one before the
		// expand request goes out.
		Audio326940_PlaylistManager.setLoadedPlaylist(newPlaylist().build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audio326940_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio326940_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio326940_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio326940_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio326940_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// Same FILENAME as the load request, so the saved expansion has the name a later load asks
		// for.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist() {
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio326940));
		} else {
			((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0 || playlist == null || audioService == null) {
			return;
		}
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		// The service gets this playlist with startIndex 0 and auto-play off; the chosen position
		// travels separately as the TRACK_INDEX extra.
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		play.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", position);
		startService(play);
		trackList.getAdapter().notifyDataSetChanged();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry and the item id is the row position: a long press on row 2
			// adds id 2, and onContextItemSelected then makes getItem(2) the pendingItem.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 6 && playlist != null) {
			pendingItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, close).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With no task running, cancel only closes the dialog; with one, the task is
					// interrupted, the state cleared and the dialog removed, so the next
					// showDialog(3) builds it anew.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo) {
			// Example: track "Song" with stream name "Radio" gives "Song", a blank line, then
			// "Radio"; a null or empty name leaves "Song".
			String title = infoTitle != null && infoTitle.length() > 0 ? infoTrackTitle + "\n\n" + infoTitle : infoTrackTitle;
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
			showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			// The year row always gets null, so it stays hidden.
			showRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
			showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
			// On this screen the description row shows the item's own description.
			showRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoTrackDescription);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			// Every show of dialog 3 starts a new lookup for pendingItem.
			requestTrackInfo();
		}
	}

	/**
	 * A row of the track-info dialog shows only when it has a value.
	 */
	private void showRow(int heading, int line, int text, String value) {
		// Null and empty both hide the heading, line and text; the text is set even when hidden.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(text);
		textView.setVisibility(visibility);
		textView.setText(value);
	}

	/**
	 * Starts the lookup for dialog 3: a live stream's status page, else the file's tags.
	 */
	private void requestTrackInfo() {
		// A final local, so the callbacks built below keep this item after pendingItem is cleared.
		final AudioItem item = pendingItem;
		if (item == null) {
			handler.post(new Audio326940_TrackInfoErrorRunnable(this));
		} else if (item.source.isLive()) {
			// A URL that failed before is not fetched again; empty info is shown straight away.
			if (!item.url.equals(lastFailedUrl)) {
				HtmlInfoTask task = new HtmlInfoTask(new Audio326940_TrackInfoListener(this, item));
				infoTask = task;
				task.execute(item.url);
			} else {
				showTrackInfo(this, item, ShoutcastInfo.empty());
			}
		} else if (item.isAsset()) {
			// Asset tracks are read locally: openFd gives a descriptor for the asset path, which
			// AssetInfoTask reads and closes.
			AssetInfoTask task = new AssetInfoTask(new Audio326940_TrackInfoCallback(this, item));
			infoTask = task;
			try {
				task.execute(getAssets().openFd(playlist.getAssetPath(item)));
			} catch (IOException e) {
				// openFd threw, so no task runs; the state is cleared and a placeholder runnable
				// is posted instead.
				infoTask = null;
				pendingItem = null;
				handler.post(new Audio326940_TrackInfoPlaceholderRunnable(this, item));
			}
		} else {
			HtmlLoader task = new HtmlLoader(new Audio326940_TrackInfoCallback(this, item));
			infoTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * Shows a live stream's figures in dialog 2, in place of dialog 3.
	 */
	static void showTrackInfo(final Audio326940 screen, final AudioItem item, final ShoutcastInfo info) {
		// Cleared at once on the calling thread; only the UI work is posted to the handler.
		screen.infoTask = null;
		screen.pendingItem = null;
		screen.handler.post(new Runnable() {
			@Override
			public void run() {
				screen.removeDialog(3);
				screen.infoTrackTitle = item.title;
				screen.infoTitle = info != null ? info.getName() : "";
				screen.infoArtist = "";
				screen.infoAlbum = "";
				// Status text is built only for real figures; null, or the object
				// ShoutcastInfo.empty() returns (compared by identity), gives an empty string.
				// online != 0 picks the online line, and five lines are joined by newlines.
				screen.infoComment = info != null && info != ShoutcastInfo.empty() ? screen.getString(info.online != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
						+ screen.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + "\n"
						+ screen.getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
						+ screen.getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
						+ screen.getString(R.string.metadata_bitrate, info.bitrate) : "";
				screen.infoTrackDescription = item.description;
				screen.trackInfoScrollY = 0;
				// Set just before showDialog(2), so onPrepareDialog fills the view from these
				// fields.
				screen.showingTrackInfo = true;
				screen.showDialog(2);
			}
		});
	}

	/**
	 * The filled-in track info is shown from its top.
	 */
	static void resetTrackInfoScroll(Audio326940 screen) {
		screen.trackInfoScrollY = 0;
	}

	/**
	 * The track-info request is no longer running.
	 */
	static void clearInfoTask(Audio326940 screen) {
		screen.infoTask = null;
	}

	/**
	 * No track waits for its info any more.
	 */
	static void clearPendingItem(Audio326940 screen) {
		screen.pendingItem = null;
	}
}
