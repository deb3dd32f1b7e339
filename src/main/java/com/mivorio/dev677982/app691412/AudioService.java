package com.mivorio.dev677982.app691412;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

	/** The service while it runs; the PlaylistManagers hand it their new playlists. */
	private static AudioService running;

	private Playlist playlist;

	/**
	 * A playlist was loaded from its file: a running service that holds the same playlist takes
	 * up the loaded one.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		takeUp(loaded);
	}

	/**
	 * A playlist was expanded: a running service that holds the same playlist takes it up.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		takeUp(expanded);
	}

	private static void takeUp(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (service != null && newPlaylist != null && newPlaylist.size() > 0 && newPlaylist.isSamePlaylist(service.playlist)) {
					newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
					service.playlist = newPlaylist;
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
