/*
 * Drives a music-player screen: it builds or loads a playlist of tracks, shows it in a list, and
 * controls playback through a bound AudioService by sending it play, pause, stop, previous and
 * next intents. onCreate sets up the controls and either builds the playlist from resource arrays
 * or asks Audio215235_PlaylistManager to load a saved one. That result comes back as a local
 * broadcast to PlaylistManagerReceiver, which installs the playlist and hands it to the service.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service
 * broadcasts update the controls only between those calls. Shuffle and repeat modes are kept in
 * shared preferences and mirrored into the playlist, the service's playlist and the indicator
 * buttons.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate, and as the
 * adapter's track listeners. A row tap reaches onTrackSelected, which plays that row. A long press
 * reaches onCreateTrackContextMenu, whose item ids carry the row index back into
 * onContextItemSelected.
 */
public class Audio215235 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackContextMenuListener,
        PlaylistAdapter.TrackSelectListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; isActivityEnabled asks it whether the screen is
     * enabled.
     */
    private static MivorioActivity.ActivitySettings activitySettings = new MivorioActivity.ActivitySettings();

    /**
     * Index of this app entry, -1 until onCreate fetches it from AppUtils.getEntryIndex. The share
     * actions pass it to AppUtils.getAppName to build the fallback text when no track text can be
     * made.
     */
    int entryIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * and restored with the instance state. Several places compare it with the no_track string to
     * decide whether the shown title may be replaced or blanked.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy. When it is null,
     * the transport buttons do nothing and playTrack only moves the playlist's current index.
     */
    private AudioService playerService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheCallbacks cacheCallbacks;
    private AudioServiceReceiver audioReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is built in onCreate from resource arrays or replaced by
     * PlaylistManagerReceiver after a load or expand. In onServiceConnected it is swapped for the
     * service's own Playlist object when both hold the same list.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by
     * Audio215235_PlaylistManager. Only then is the playlist loaded on create and restart and
     * saved again on stop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the options menu exists.
     * onCreateOptionsMenu starts the animation once the refresh item is found, and
     * stopRefreshAnimation clears the flag. It is saved with the instance state, so a rotation
     * during an expand keeps the spinner.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    private int controlsColor;
    private View trackInfoView;
    /**
     * Track whose info is being fetched for the track-info dialog. onContextItemSelected sets it
     * before showing the progress dialog, and the fetch paths clear it when they finish or fail.
     * It is saved as a Parcelable, so after a restore the progress dialog fetches it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it; null when no fetch is outstanding.
     */
    ItemInfoTask trackInfoTask;
    /**
     * Live URL whose info fetch last failed; a live track with this URL is shown with empty info
     * instead of being fetched again. It is volatile because the failure callback writes it,
     * whichever thread runs that callback, and later reads must see the write. It is saved and
     * restored with the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is dismissed with
     * OK or cancelled; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown by the track-info dialog. fillTrackInfo writes them and onPrepareDialog
     * reads them. Each is saved and restored with the instance state so the dialog can be rebuilt
     * after a rotation; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the dialog's scroll view when the
     * state is saved and applied after the dialog is filled; it is 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Ringtone request in progress: the REQUEST_SET_* code and the track index, both -1 when
     * nothing is pending. They carry the request through the confirm dialogs, the write-settings
     * screen and the permission prompt, whose results hold only the request code. Every exit path
     * resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and for the mode indicators when their mode is on;
     * updateControlColors replaces it with the toolbar theme's text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the mode indicators when their mode is off. updateControlColors sets it to the
     * theme's secondary text color, or to activeColor when no toolbar theme is found.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a bind still in progress is not started
     * twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu. Each one gates both the entry in
     * onCreateTrackContextMenu and its handler in onContextItemSelected. With a switch false, the
     * entry is not offered and the action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu; with false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Set by cacheConnection on connect. While it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Auto-play request from the launching intent; autoPlayTrack is the index from the
     * AutoPlayTrack extra, or -1 when absent. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service consumes the request and resets
     * both fields, so the track is played at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * Phase of the paused-time blink: each blinkTimer tick shows or hides the current time
     * according to it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. The runnables that the info callbacks
     * post through it therefore run on that thread's looper, where dialogs may be shown and
     * removed.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;

    /**
     * Ticks while playback is paused: startTitleBlink starts it when the Paused state is seen, and
     * stopTitleBlink stops it and leaves the time visible. Each run does nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time every second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 means the service has none to report, so the time text
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reschedules itself only while the service is playing, so the
                    // loop ends by itself on pause or stop. refreshPlaybackUi schedules it again
                    // when it sees playback running.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Called when a playlist expand starts. The PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING
     * error and onStop end the animation through stopRefreshAnimation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        // Without the menu item, start the progress once the options menu is created.
        progressStartPending = (refreshMenuItem == null);
    }

    /**
     * Puts the plain refresh icon back and clears progressStartPending, so that a menu built later
     * does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressStartPending = false;
    }

    /**
     * Builds the share text "<title> (<artist>, <album>, <year>) <url>", leaving out empty parts
     * and the brackets when all three are empty. For example, title "Song", artist "A" and album
     * "B" give "Song (A, B)", followed by the URL if any. Without a title only the URL is used.
     * A non-empty result is wrapped in the listening_to string; an empty one stays empty, so
     * that callers fall back to the app's name.
     */
    private String buildNowPlayingText(AudioItem audItem)
    {
        String nowPlaying = "";
        if (audItem != null) {
            String title = audItem.title;
            if (title != null && title.length() > 0) {
                String artist = audItem.artist;
                String album = audItem.album;
                String year = audItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: a year of 1999 alone gives "Song (1999)", and album "B" with year
                // 1999 but no artist gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                nowPlaying = title;
                // Only a stream item gets its URL appended after the title, separated by a space.
                // A non-stream item with a title ends at the closing bracket, or with the bare
                // title.
                if (audItem.isStream()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audItem.url;
                }
            }
            else if (audItem.url != null && audItem.url.length() > 0) {
                nowPlaying = audItem.url;
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * With managed dialogs this runs each time showDialog shows a dialog. That includes showing an
     * already created dialog again and the framework restoring dialogs after a configuration
     * change. For the info dialog it copies the trackInfo fields into the view. For the progress
     * dialog it starts the fetch whose result later opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView exists only after onCreateDialog has built the info dialog. The
                // fields mean something only after showTrackInfo or a restore has set
                // showingTrackInfo.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist here, then album, year, shoutcast and
                    // description) has a heading, a divider line and a text view. A non-empty
                    // field shows all three with the text; an empty or null field hides all three
                    // with GONE, so no blank space is left. fillTrackInfo sets artist, album and
                    // year to empty strings, so after a fill those three sections are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the current pass has
                            // handled the new text, instead of scrolling content that has not been
                            // laid out yet. The offset is 0 for new info and the saved value after
                            // a restore.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);

                    }
                }
                break;
            }

            // Starts the fetch for pendingTrackItem, choosing by item type. A live item asks
            // HtmlInfoTask for stream info, an asset item is read through AssetInfoTask, and
            // anything else goes to HtmlLoader. Each finishing path removes this progress dialog
            // and opens the info dialog, through showTrackInfo or, on failure, straight through
            // DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audItem = pendingTrackItem;
                if (audItem != null) {
                    if (audItem.source.isLive()) {
                        // A live URL equal to lastFailedUrl is not fetched again; empty stream info
                        // is shown at once.
                        if (differsFromLastFailedUrl(audItem.url)) {
                            pendingTrackItem = audItem;
                            HtmlInfoTask.ResultListener htmlCallbacks = new HtmlInfoTask.ResultListener() {
                                @Override
                                public void onShoutcastInfo(final ShoutcastInfo scInfo) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showTrackInfo(audItem, scInfo);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(String url, int code) {
                                    // The empty info that follows shows the dialog; the URL is
                                    // not fetched again.
                                    lastFailedUrl = url;
                                }
                            };
                            HtmlInfoTask infoTask = new HtmlInfoTask(htmlCallbacks);
                            // Stored so that cancelling the progress dialog or onDestroy can
                            // cancel the fetch.
                            trackInfoTask = infoTask;
                            infoTask.execute(audItem.url);
                        }
                        else {
                            showTrackInfo(audItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audItem;
                        // Shared by the asset path and the URL path. A non-null PlaylistInfo
                        // counts as success and a null one as failure. Success ignores the loaded
                        // HTML and shows the item's title and description with empty stream info.
                        // Failure clears the pending state and opens the info dialog without
                        // calling fillTrackInfo, so it shows the fields left from the previous
                        // fill or from restored state.
                        final InfoCallback HtmlLoaderCallbacks = new InfoCallback() {
                            @Override
                            public void onPlaylistInfo(PlaylistInfo playlistInfo) {
                                if (playlistInfo != null) {
                                    onHtmlLoaded(null);
                                } else {
                                    onError(null);
                                }
                            }

                            public void onHtmlLoaded(String html) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                            public void onError(String error) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset files are opened relative to the playlist folder when one is set.
                        // Folder "music" with URL "a.mp3" opens "music/a.mp3"; a null or empty
                        // folder opens the URL as given.
                        if (audItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(HtmlLoaderCallbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = audItem.url;
                                // A playlist still loading after a restore gives no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other item has its URL loaded as a page by HtmlLoader; results
                            // come back through the same callbacks as the asset path.
                            HtmlLoader htmlLoader = new HtmlLoader(HtmlLoaderCallbacks);
                            trackInfoTask = htmlLoader;
                            htmlLoader.execute(audItem.url);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Preferences take precedence. loadRepeatMode supplies OFF as the default for a missing key,
     * so the playlist, then the service, then OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, wins. The
     * playlist and the service are asked only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the mode saved under PLAYLIST_MODE by setPlaylistMode. valueOf throws
     * IllegalArgumentException if the stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Reads the mode saved under REPEAT_MODE by setRepeatMode. As with the shuffle mode, a stored
     * name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), the activity's own file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev677982.app691412.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the answer is true. From
     * API 23, Settings.System.canWrite reports whether the user has allowed this app to modify
     * system settings.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only the fully mounted state counts. A read-only, removed or shared card gives false, and
     * setAsRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service's playlist is the same list as the shown one, whether or not it is
     * playing. Broadcast handling, the seek bar and the play/pause buttons use it, so playback of
     * a different list does not drive this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * Checks for the file in the cache service's directory; false when the service is not
     * connected or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Hands a newly loaded playlist to the service. When the service has no playlist, the new one
     * is set directly. When it holds a different list, as judged by isSamePlaylist, the method
     * returns without replacing it. When it holds the same list in another form, the new list's
     * current index is moved to the track the service is playing, and the service's playback state
     * is copied over before the replacement.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track that the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index can be -1 or point, in the new list, at an item
                    // other than the one actually playing. The current item is then looked up in
                    // the new list, first by item and then by URL. With no current item the index
                    // stays -1 and the selection is left untouched.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), playerService.getCurrentItem())) {
                        // For example, a stored index of 3 whose entry in the new list is a
                        // different track, while the playing item sits at 5 in the new list, ends
                        // with index 5 selected.
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 here, or outside the new list, leaves the new
                    // list's selection as loaded.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // two lists are equal.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, a non-live item, and either telephony or a sound type other than ringtone. The first
     * failing check shows a long toast naming the problem. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type, and it reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int order, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audItem = (playlist.isValidIndex(order)) ? playlist.getItem(order) : null;
                if (audItem != null) {
                    if (!audItem.source.isLive()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are also set on devices without telephony.
                        if (hasTelephony()
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio215235.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_ITEM", audItem);
                            intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Audio215235.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio215235.this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio215235.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio215235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio215235.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. The code and track are stored
     * first because onRequestPermissionsResult receives only the code. With storage permission
     * already granted, the sound is set at once and the pending values are reset. Otherwise the
     * permission is requested, preceded by an explanation dialog when the platform says one should
     * be shown.
     */
    private void requestRingtonePermission(int requestCode, int order)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = order;

        // Check if the write storage permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio215235.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // Write Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is already available, set the sound now.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(order, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(order, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(order, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step when system settings cannot be written. After the user confirms, the system
     * screen for managing write-settings access opens for this app's package. onActivityResult
     * with REQUEST_WRITE_SETTINGS_PERMISSION then rechecks access and goes on to the storage
     * permission with the stored code and track. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int order)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = order;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev677982.app691412"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Applies the mode to the service, the shown playlist and the indicator, then stores it.
     * getRepeatMode reads the stored value first, so the next toggle cycles from the value written
     * here. commit writes synchronously, before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String commentText)
    {
        if (playerService != null)
            playerService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (commentText != null && commentText.length() > 0)
            showToast(commentText);
    }

    /**
     * Turning shuffle on reshuffles the shown playlist. The service's playlist takes the mode too,
     * but it is reshuffled only when it does not hold the same tracks as the shown list. Turning
     * shuffle off only changes the mode fields, with no reordering here. The mode is then shown on
     * the indicator and stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String commentText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (playerService != null) ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = (playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false;
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (commentText != null && commentText.length() > 0)
            showToast(commentText);
    }

    /**
     * Shuffle on keeps the current icon and tints it with activeColor. Sequential, or any other
     * mode, resets the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the repeat icon in inactiveColor. One-track switches to the repeat-one icon in
     * activeColor, and all-tracks shows the plain repeat icon in activeColor. So the icon tells
     * one track from all tracks, and the tint tells on from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    Context context = this;
                    int colorPrimary = ThemeUtils.resolveColor(context, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. setAsRingtone, the only caller, receives only the ringtone,
     * notification and alarm types from this class.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int index = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                index = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                index = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                index = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(index);
    }

    /**
     * Looks the view up lazily, so it works both before and after the field is set; when the view
     * is missing, the call has no effect.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Looks up the seek bar again if onStop has dropped it, then shows position 0 and 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startTitleBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink only once the time view has been looked up. It then forces the view visible,
     * so a stop during the hidden phase does not leave the time invisible.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state and the no_track checks see the
     * text even when the view is missing.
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
     * Closes the track-info dialog, so that showing it again fills it anew.
     */
    static void dismissTrackInfoDialog(Audio215235 activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The filled-in track info is shown from its top.
     */
    static void resetTrackInfoScroll(Audio215235 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The track-info request has ended: no task or track is pending.
     */
    static void endTrackInfoRequest(Audio215235 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * One listener receives both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back presses and outside taps reach cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the info-dialog fields from the item and optional stream info. Any ShoutcastInfo
     * other than the ShoutcastInfo.empty() reference adds the station name under the title and a
     * block of five lines: online or offline status, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are emptied, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audItem, ShoutcastInfo shoutcastInfo)
    {
        String scxCur;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // For example, title "Morning" with station name "Jazz" becomes "Morning", two line
            // separators, then "Jazz"; an empty station name leaves the title alone.
            trackInfoTitle = (shoutcastInfo.getName().length() > 0) ? audItem.title + nl + nl + shoutcastInfo.getName() : audItem.title;
            scxCur = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            scxCur += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl;
            scxCur += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl;
            scxCur += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl;
            scxCur += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audItem.title;
            scxCur = "";
        }
        trackInfoShoutcast = scxCur;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audItem.description;
    }

    /**
     * Clears the pending fetch right away, then does the dialog work through handler: it removes
     * the progress dialog, fills the fields, resets the scroll and sets showingTrackInfo. The flag
     * must be set before showDialog, because onPrepareDialog fills the view only while it is true.
     * A dialog already created for this id is reused and refilled there.
     */
    void showTrackInfo(final AudioItem audItem, final ShoutcastInfo shoutcastInfo)
    {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audItem, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastFailedUrl(audItem.url);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedUrl; a null URL is never treated as
     * new.
     */
    private boolean differsFromLastFailedUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Starts rebuilding the playlist from the bundled resources. An empty playlist with this
     * screen's id, owner and current modes is given to the manager through setCurrentPlaylist
     * before the EXPAND intent is sent. The extras name the resource arrays for files, titles,
     * descriptions and types, and the JSON file the expanded list is saved to. The outcome arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio215235_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio215235.this);
        builder.id = "Audio215235/playlist_691412_677982_215235";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio215235_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215235_track_files);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215235_track_titles);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215235_track_descriptions);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215235_track_types);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio215235_playlist.json");
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * playlist afterwards, and restores the saved scroll position. It then serves a pending
     * auto-play, but only if the service is stopped, or paused on a different list, so running
     * playback of this list is not interrupted. Either way the request is consumed: auto-play of
     * track 2 while this list is paused is dropped.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Audio215235.this, this, playlist, R.layout.audio_list_row_audio215235);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameItems = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !sameItems)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameItems = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !sameItems)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects a track and asks the service to play it. The item is read from the adapter, so the
     * list must already have one. The service gets the shown playlist, with the index in the
     * TRACK_INDEX extra. The title view reference is dropped so that the next title update looks
     * it up again. If the screen is not bound yet, the same play intent is used to bind; otherwise
     * the controls are refreshed directly. Without a connected service, only the playlist's
     * current index changes.
     */
    private void playTrack(int order)
    {
        if (playlist != null)
            playlist.setCurrentIndex(order);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audItem = (adapter != null) ? (AudioItem)adapter.getItem(order) : null;
        if (audItem != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                playerService.setAutoPlay(false);

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", order);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Scrolls the list to the first fully visible row saved by saveListPosition, or to the top
     * when nothing has been saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called on pause and before a refresh. It stores the first completely visible row, writing -1
     * (no row fully visible) as 0, in the activity's own preferences. The playlist's playback
     * state name and current index are stored there too.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist and is ready, the bar's range is the duration, the position and total
     * time are shown, and the once-a-second update is scheduled while playing. When it holds this
     * list but is not ready, the bar is enabled at 0. Otherwise the controls are reset to the
     * no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isReady()) {
                    seekBar.setMax(playerService.getDuration());

                    // If no track title is shown yet, display the service's title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getTitle());
                    }

                    String timeText;
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int totalTime = playerService.getDuration();
                    // A duration of -1 means none is known yet, and it shows as 0:00.
                    timeText = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(timeText);

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service. setProgress calls from the
                // update loop arrive with fromUser false, so they do not seek back into playback.
                // The time text follows a drag even when the service is not on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    playerService.seekTo(progress);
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

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected final String getActivityName()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Assumes telephony when the TelephonyManager is unavailable. Otherwise a phone type of
     * PHONE_TYPE_NONE, as on devices without a voice radio, means there is none. Ringtones are
     * offered and set only when this returns true.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * A value of -1 means the color is not given. A background of -1 leaves the controls bar as it
     * is, and a text color of -1 makes updateControlColors take the color from the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int backColor, int textColor)
    {
        if (backColor != -1) {
            this.controlsColor = backColor;
            LinearLayout audioControls = findViewById(R.id.music_controls);
            if (audioControls != null)
                audioControls.setBackgroundColor(this.controlsColor);
        }
        updateControlColors(textColor);
    }

    // Text color. Icon color is based on the text color.
    private void updateControlColors(int textColor)
    {
        // Without a given text color, the toolbar theme's text color is used when that theme
        // attribute is set; otherwise activeColor keeps its previous value. The inactive tint is
        // the theme's secondary text color derived from activeColor, or activeColor itself when
        // there is no theme. Transport buttons and the time and title text get the active tint.
        // Both mode indicators start with the inactive tint until their update methods apply the
        // mode.
        if (textColor == -1) {
            int themeId = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ScreenUtils.getThemeContext(this, themeId);
                textColor = ScreenUtils.getTextColor(themeContext);
                activeColor = textColor;
            }
        }
        else
            activeColor = textColor;
        inactiveColor = activeColor;
        int themeId = ScreenUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ScreenUtils.getThemeContext(this, themeId);
            int color = ScreenUtils.getSecondaryTextColor(themeContext, activeColor);
            inactiveColor = color;
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    @Override
    protected final boolean isActivityEnabled()
    {
        return activitySettings.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio215235_activity_title);
    }

    /**
     * Only the return from the write-settings screen is handled here. The result code is not
     * consulted; whether access was granted is read from canWriteSettings. With access and a
     * stored request, the flow goes on to the storage permission; without access, the stored
     * request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service the shown playlist and starts its current track, or track 0 when
     * there is no playlist. Pause and stop send the service's own actions. Previous and next move
     * the service when it plays this list; otherwise only the shown playlist's selection moves and
     * the list is redrawn, so no playback starts. Shuffle toggles between sequential and shuffle,
     * and repeat cycles off, one track, all tracks and back to off, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (playerService != null) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        // The action strings come from the service itself, and the intent names
                        // its class explicitly, so startService delivers the command to that
                        // service.
                        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();

                        String screenLabel = getString(R.string.Audio215235_activity_title);
                    }
                    break;

                case R.id.pause:
                    if (playerService != null) {
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (playerService != null) {
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Audio215235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(Audio215235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // Reuse one toast so that messages don't queue up behind each other.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list position on every pause, so that restoreListPosition can bring the list back
     * when the screen returns.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * When the screen comes back from the stopped state with an expandable playlist, the manager's
     * status decides what happens. EXPANDED starts a new expand, and SAVED reloads the saved file
     * if it is at most one day (86,400,000 ms) old. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio215235_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what the track-info dialogs need in order to reappear. A pending item is stored so
     * onCreate can restart its fetch, and lastFailedUrl so a failed live URL is not fetched again.
     * While the info dialog is shown, its current scroll offset is read from the dialog's view and
     * stored. The refresh flags, the expandable flag and the status text are stored too.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
            state.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must be the same in both.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * retainingConfig is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the audio service unless a bind is done or under way, and
     * registers the three local receivers. Each receiver is registered only while its field is
     * null, and onStop unregisters and nulls it, so registrations do not stack. refreshPlaybackUi
     * runs right away with whatever service reference exists, and the connection callback
     * refreshes again once the bind completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; in this method the START
            // action intent is used only for binding.
            Intent intent = new Intent("com.mivorio.dev677982.app691412.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive audio info broadcasts.
        if (audioReceiver == null) {
            IntentFilter bcastFilter = new IntentFilter("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED");
            bcastFilter.addAction("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcastFilter.addAction("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED");
            bcastFilter.addAction("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED");
            bcastFilter.addAction("com.mivorio.dev677982.app691412.broadcast.ERROR");
            bcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, bcastFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev677982.app691412.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev677982.app691412.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, pmFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager reports it is busy saving or expanding. It
     * then cancels a running cache sync, unbinds the audio service and unregisters the three
     * receivers. The title and seek-bar view references are dropped, so later lookups find the
     * views again. The refresh spinner is stopped, since the expand result broadcast cannot be
     * received while the receiver is unregistered.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio215235_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding, also of a bind still connecting, resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, off the UI
     * thread; owner must be set before execute, as every field is read through it. For each
     * playlist URL known to the cache, a cached flag is dropped when caching is off or the file is
     * gone. A DOWNLOADED item is either flagged cached or reset to NONE, and queued items are
     * downloaded when auto-download is on. PLAYING or STREAMING marks on anything but the current
     * track become STOPPED. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio215235 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheAllowed = CachePolicy.isCachingEnabled();
                boolean prefetchAllowed = CachePolicy.isAutoDownloadEnabled();

                if (owner.playerService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    // The per-track status changes below also require isCurrentPlaylist, so a
                    // service on another list changes no playback marks here except the STOPPED
                    // reset.
                    AudioItem currentItem = isCurrentPlaylist ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audItem = owner.playlist.getItem(index);
                        if (audItem == null)
                            continue;
                        String url = audItem.url;
                        boolean isCurrentTrack = audItem.isSameTrack(currentItem);
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem item = owner.cacheService.getItem(url);
                            if (item.cached) {
                                // Example: with caching turned off, cacheAllowed is false, so
                                // every cached item counts as missing and loses its flag whether
                                // or not its file exists.
                                boolean missingCache = !(cacheAllowed && owner.cacheFileExists(item.fileName));
                                if (missingCache) {
                                    owner.cacheService.setItemFlag(url, false);
                                    dirty = true;
                                }
                            }
                            else {
                                if (item.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean missingCache = !(cacheAllowed && owner.cacheFileExists(item.fileName));
                                    if (missingCache) {
                                        owner.cacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                    else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    dirty = true;
                                }
                            }
                            CacheItem.DownloadState state = item.state;
                            // Auto-download picks up only items already queued, and only
                            // downloadable, non-live ones.
                            if (prefetchAllowed && state == CacheItem.DownloadState.QUEUED) {
                                if (audItem.isDownloadable() && !audItem.source.isLive()) {
                                    owner.cacheService.download(audItem.url);
                                }
                            }
                            else if (state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    owner.cacheService.setItemStatus(url, CacheItem.DownloadState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // This runs for every track, including ones without a cache record. The
                        // service's current track of this playlist is marked STREAMING or PLAYING
                        // while it plays, and PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.DownloadState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setItemStatus(url, CacheItem.DownloadState.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (owner.playerService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.DownloadState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audItem = owner.playlist.getItem(index);
                        if (audItem == null)
                            continue;
                        String url = audItem.url;
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem item = owner.cacheService.getItem(url);
                            if (item.cached) {
                                boolean missingCache = !(cacheAllowed && owner.cacheFileExists(item.fileName));
                                if (missingCache) {
                                    owner.cacheService.setItemFlag(url, false);
                                    dirty = true;
                                }
                            }
                            else {
                                if (item.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean missingCache = !(cacheAllowed && owner.cacheFileExists(item.fileName));
                                    if (missingCache) {
                                        owner.cacheService.setItemStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                    else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean dirty) {
            if (!isCancelled()) {
                if (dirty && owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, ignoring every broadcast while the
     * service plays a different list. State changes adjust the seek bar, buttons, blink and title
     * and then redraw the list. Position changes move the bar and time, and now-playing text and
     * error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev677982.app691412.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; a null or unknown
                    // value makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // On stop the title is blanked, unless it already shows the no_track
                            // text, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Preparing:
                            if (playerService != null)
                                setTrackTitle(playerService.getTitle());
                            // While preparing, the pause button is already shown and the time
                            // starts from 0:00.
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        // Pause keeps the position shown and starts the blink of the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev677982.app691412.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int savedPosition = intent.getIntExtra("com.mivorio.dev677982.app691412.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(savedPosition);
                        String timeText = TimeFormat.format(savedPosition);
                        setCurrentTime(timeText);
                    }
                }
                else if ("com.mivorio.dev677982.app691412.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track string. Non-empty text that arrives while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // no_track; this matches the Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev677982.app691412.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev677982.app691412.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, pass it to the service through applyPlaylistToService, and refresh
     * the list and indicators. LOADED also saves the list again and updates the playback controls.
     * NOT_LOADED starts an expand from the resources instead. EXPANDED, and an ERROR with status
     * ERROR_EXPANDING, stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one; a service with no playlist counts as the same. It is false without
                // a service, which keeps the later playerService calls that depend on it from
                // running on null.
                boolean samePlaylist = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio215235_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (playerService != null && isPlayingCurrentPlaylist()) {
                        if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio215235_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a STATUS text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the screen is started;
     * both are accepted without changing the screen.
     */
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
     * On connect, the service is taken from the binder's serviceRef and checked for null before
     * use. After the controls are refreshed, a service with no list or an empty one is given the
     * shown playlist. A service already holding the same list lends its Playlist object to the
     * screen and the adapter, so both work on one instance and one current index. Finally a
     * pending auto-play is served; unlike refreshPlaylistView, this plays without checking the
     * service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            playerService = (AudioService)((LocalBinder)boundService).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (playerService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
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
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it selects the shared cache file and then
     * calls mergeAndDeleteCache on this screen's own cache file, in that order. On disconnect it
     * clears cacheBound and cacheCallbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService)((LocalBinder)boundService).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio215235_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Hands the shown playlist to the manager through setCurrentPlaylist and asks it to save the
     * list to the JSON file. Completion arrives as PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.SAVE", null, this, Audio215235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio215235_playlist.json");
        Audio215235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum accepted age in
     * milliseconds. onRestart passes one day; onCreate passes one day, or 0 while track info is to
     * be shown. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expand.
     */
    private void loadPlaylist(final long maxMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev677982.app691412.Audio215235.PlaylistManager.action.LOAD", null, this, Audio215235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.FILENAME", "Audio215235_playlist.json");
        intent.putExtra("com.mivorio.dev677982.app691412.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(intent);
    }

    /**
     * Ids of the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog all
     * key on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Builds a managed dialog once per id; it is reused until removeDialog, and onPrepareDialog
     * fills it before each show. Cancelling the progress dialog cancels a running fetch and clears
     * its state. The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a later save does not
     * record the dialog as shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        final Context context = this;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoBox = new ProgressDialog(context);
                trackInfoBox.setMessage(getString(R.string.getting_track_info));
                trackInfoBox.setIndeterminate(true);
                trackInfoBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = trackInfoBox;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                AlertDialog.Builder alertBuilder = dlgBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertBuilder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which is how
     * onContextItemSelected gets both back. The track-info entry needs an item at that index, and
     * the ringtone entry also needs telephony. An invalid index or a missing playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audItem = playlist.getItem(index);
            if (audItem != null) {
                menu.setHeaderTitle(audItem.title);
                menu.add(LGRP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(LGRP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(LGRP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(LGRP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(LGRP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A negative track index, such as -1, is ignored; any other index is played through playTrack.
     */
    @Override
    public final void onTrackSelected(int track)
    {
        if (track < 0)
            return;

        playTrack(track);

        String event = getEventName();

        String screenLabel = getString(R.string.Audio215235_activity_title);
    }

    /**
     * Group ids of the track context menu; the item id carries the track index.
     */
    private static final int LGRP_TRACK_INFO = 6;
    private static final int LGRP_SHARE = 4;
    private static final int LGRP_ALARM_SOUND = 3;
    private static final int LGRP_NOTIFICATION_SOUND = 2;
    private static final int LGRP_RINGTONE = 1;
    private static final int LGRP_PLAY = 14;
    private static final int LGRP_PLAY_OR_PAUSE = 15;
    private static final int LGRP_PAUSE = 16;
    private static final int LGRP_STOP = 17;
    private static final int LGRP_REWIND_TO_START = 18;
    private static final int LGRP_DOWNLOAD_AND_PLAY = 11;
    private static final int LGRP_DOWNLOAD = 12;
    private static final int LGRP_CANCEL_DOWNLOAD = 13;
    private static final int LGRP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the return from the write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Permission request codes, one per sound type; onRequestPermissionsResult switches on them to
     * pick the RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Dispatches a context-menu choice by group, with the item id as the track index; an id of -1
     * or an unknown group goes to super. Every known group returns true, including when its checks
     * kept it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId(); // Track index.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case LGRP_RINGTONE:
                    // Setting a sound takes up to two permission steps: write-settings access
                    // first, when it is missing, then storage permission, and only then
                    // setAsRingtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case LGRP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case LGRP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case LGRP_SHARE:
                    // The share text comes from buildNowPlayingText, falling back to listening_to
                    // with the app name when the item yields no text.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audItem = playlist.getItem(index);
                            if (audItem != null) {
                                String nowPlaying = buildNowPlayingText(audItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, entryIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(Audio215235.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio215235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case LGRP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audItem = playlist.getItem(index);
                        if (audItem != null) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog starts the fetch for whatever item it holds.
                            pendingTrackItem = audItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case LGRP_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audItem = playlist.getItem(index);
                        if (audItem != null && audItem.isDownloadable() && !audItem.source.isLive()) {
                            // A connected cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the URL and auto-play off.
                            if (cacheService != null) {
                                cacheService.download(audItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", audItem.url);
                                intent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case LGRP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem audItem = playlist.getItem(index);
                        if (audItem != null && audItem.isDownloadable() && !audItem.source.isLive()) {
                            // Builds a PendingIntent that plays this track once the download ends.
                            // It carries the track index, the playlist id, the manager prefix, the
                            // title when present, and a PendingIntent that loads the saved JSON
                            // playlist. Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). Intents that differ only in extras would
                            // otherwise match an existing PendingIntent, and with flags 0 that one
                            // would be returned with its old extras.
                            PendingIntent autoPlayIntent = null;
                            int reqCode = IdGenerator.next();
                            Playlist currPlaylist = playlist;
                            AudioItem currItem = audItem;
                            String url = currItem.url;
                            String desc = currItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev677982.app691412.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYER_TYPE", 0);
                            if (currPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_ID", currPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_MANAGER_PREFIX", Audio215235_PlaylistManager.getActionPrefix());
                            if (desc != null && !desc.isEmpty())
                                playIntent.putExtra("com.mivorio.dev677982.app691412.extra.TITLE", desc);
                            Intent loadIntent = Audio215235_PlaylistManager.createLoadIntent(this, "Audio215235_playlist.json");
                            playIntent.putExtra("com.mivorio.dev677982.app691412.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(url, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev677982.app691412.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                String event = getEventName();
                                String screenLabel = getString(R.string.Audio215235_activity_title);
                            }
                            else {
                                Toast.makeText(Audio215235.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Cancels only through a connected cache service; without one, nothing happens.
                case LGRP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audItem = playlist.getItem(index);
                        if (audItem != null)
                            cacheService.cancelDownload(audItem.url);
                    }
                    break;
                }

                case LGRP_PLAY:
                case LGRP_PLAY_OR_PAUSE:
                {
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio215235_activity_title);
                    break;
                }

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current index, so a menu on another row cannot stop the running track.
                case LGRP_PAUSE:
                {
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isSamePlaylist) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case LGRP_STOP:
                {
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isSamePlaylist) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Rewinding the current track seeks the service to 0 and resets its cached
                // progress. For any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn when either of these happened.
                case LGRP_REWIND_TO_START:
                {
                    boolean refreshList = false;
                    if (playerService != null && playlist != null) {
                        boolean isSamePlaylist = (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (isSamePlaylist) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case LGRP_DELETE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audItem = playlist.getItem(index);
                        if (audItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev677982.app691412.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev677982.app691412.extra.FROM_URI", audItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in an order that later steps rely on: the broadcast manager used by
     * onStart, the inflated controls and their click handlers, and the list with its layout
     * manager. Then saved state is restored, the auto-play track is read, and the playlist is
     * obtained, loaded or built here unless the manager is already loading or expanding. The
     * volume stream, ad, display rotation and control colors come last.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio215235_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (entryIndex == -1)
            entryIndex = AppUtils.getEntryIndex(this);

        boolean isShowingTrackInfo = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastFailedUrl = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)state.getParcelable(GETTING_TRACK_INFO);
            // A restored pending item means the progress dialog was up, so the playlist is then
            // loaded with the age limit used while track info is shown.
            if (pendingTrackItem != null)
                isShowingTrackInfo = true;
            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // file; otherwise the playlist is built directly from the resource arrays and shown. When
        // the manager is busy, its broadcast delivers the result. Only a fresh start then
        // recomputes the flags, and a running expand gets its spinner back.
        if (!Audio215235_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215235_track_types, R.array.Audio215235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a playlist up to one day old, or any saved one while track info is shown.
                long milliseconds = 86400000L;
                if (showingTrackInfo || isShowingTrackInfo)
                    milliseconds = 0;
                loadPlaylist(milliseconds);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio215235/playlist_691412_677982_215235";
                builder = builder.addTracks(this, R.array.Audio215235_track_files, R.array.Audio215235_track_titles, R.array.Audio215235_track_descriptions, R.array.Audio215235_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215235_track_types, R.array.Audio215235_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio215235_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        updateControlColors(-1);
    }

    /**
     * Cancels an outstanding info fetch, drops the pending item and the service reference, and
     * stops the blink before the base class tears the screen down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        // A paused track's blink would otherwise go on ticking after the screen is gone.
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Inflates the menu and trims it to the allowed features: share is shown as an action icon or
     * removed, and the refresh item is kept only when needRefreshAction is set. Keeping
     * refreshMenuItem is what lets startRefreshAnimation swap in the spinner, so a pending start
     * is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.setupOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu. The shuffle choices leave handled false, so the base class is also
     * offered the item; the repeat choices count as handled only when there is a playlist. Share
     * uses the service's title, plus the URL for a stream, when the service is ready. Otherwise it
     * uses the selected playlist item's text, and failing that, listening_to with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio215235.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();

                String event = getEventName();
                String screenLabel = getString(R.string.Audio215235_activity_title);

                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                if (playerService != null && playerService.isReady()) {
                    String title = playerService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem audItem = playerService.getCurrentItem();
                    // Example: title "Jazz" on a stream gives the listening_to text for "Jazz", a
                    // space, then the stream URL; with the no_track title, only the URL remains.
                    if (audItem != null && audItem.isStream()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, entryIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes, using the
     * same lookups as the buttons, so the menu and the indicators agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int currItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(currItem);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int currItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        currItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        currItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(currItem);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a ringtone request: a grant for one of the three sound codes sets that sound for
     * the stored track. An empty result array, as for an interrupted request, or a denial does
     * nothing. The stored request is cleared afterwards in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int order = pendingPermissionTrack;
                    setAsRingtone(order, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int order = pendingPermissionTrack;
                    setAsRingtone(order, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int order = pendingPermissionTrack;
                    setAsRingtone(order, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

}
