package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Channel id shared by the channel created in onCreate and the foreground notification built
	 * in onStartCommand; both must use the same value.
	 */
	private static String channelId = "audio_cache";
	private static int saveNotificationId = R.id.audio_cache_save_notification;
	private boolean foreground;
	private LocalBroadcastManager broadcaster;
	private volatile CancelToken task;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void broadcastCancelled(Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null ) {
			localIntent.putExtras(intent.getExtras());
		}
		// Sent through the local broadcaster, so only receivers registered in this app process see
		// it.
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null ) {
			// Copied from the intent, so a request without extras is reported too.
			localIntent.putExtras(intent);
		}
		broadcaster.sendBroadcast(localIntent);
	}

    @Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mNotifyMgr.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling lets a load or save still running on the worker thread stop at its next token
		// check.
		if (task!=null) {
			task.cancel();
		}
		if (task!=null) {
			task = null;
		}
		// Drops the foreground notification if the service is destroyed before onHandleIntent
		// cleared it.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every outcome leaves this labelled block by break, so the foreground teardown below
		// always runs once per request.
		handled:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677982.app691412.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.AUDIO_CACHE_FILENAME");
				// Each of filename, key and path must be non-empty; any missing one ends the
				// request with an ERROR broadcast and no file access.
				if (filename==null || filename.length()<=0) {
					broadcastError(intent);
					break handled;
				}
				final String key = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.KEY");
				if (key==null || key.length()<=0) {
					broadcastError(intent);
					break handled;
				}
				final String path = intent.getStringExtra("com.mivorio.dev677982.app691412.extra.PATH");
				if (path==null || path.length()<=0) {
					broadcastError(intent);
					break handled;
				}

				final AudioCacheMap map = new AudioCacheMap();

				// The token is kept in the field so a CANCEL arriving through onStartCommand on
				// the main thread can reach it. This thread checks its own reference, since
				// onDestroy clears the field.
				final CancelToken loadTask = new CancelToken();
				task = loadTask;
				try {
					// Load the existing cache map
					map.loadFromFile(this, filename, loadTask);
                    if (loadTask.isCancelled()) {
                        // cancelled
                        broadcastCancelled(intent);
						task = null;
                        break handled;
                    }
					task = null;
				} catch (FileNotFoundException e) {
					// No cache map yet; it is written below
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(intent);
					task = null;
					break handled;
				}

				// A missing map file falls through to here, so the first update creates a fresh
				// map holding only this key.
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);

				// Always true after the check above; the ERROR broadcast after this block is
				// reached only when saving throws.
				if (filename!=null && filename.length()>0) {
					// Write the updated cache map
					final CancelToken saveTask = new CancelToken();
					task = saveTask;
					try {
						map.saveToFile(this, filename, saveTask);
						if (saveTask.isCancelled()) {
							// cancelled
							broadcastCancelled(intent);
							// On this path the token stays in the field until the next request or
							// onDestroy replaces it.
							break handled;
						}
						task=null;
						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev677982.app691412.AudioCacheUpdater.broadcast.SAVED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent!=null ) {
							localIntent.putExtras(intent.getExtras());
						}
						broadcaster.sendBroadcast(localIntent);
						break handled;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				broadcastError(intent);
			} else if ("com.mivorio.dev677982.app691412.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Nothing to do here
			}
		}
		// Runs for CANCEL, unknown actions and null intents too, so the notification never
		// outlives a request.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// From API 26 a started service must enter the foreground promptly, so every non-null
			// start posts the saving notification first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final Notification notification = new NotificationCompat.Builder(
						this.getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false).build();
				foreground = true;
				startForeground(saveNotificationId, notification);
			}

			String action = intent.getAction();
			// CANCEL is acted on here rather than queued, since onHandleIntent runs only after the
			// current request finishes.
			if (action!=null && action.equals("com.mivorio.dev677982.app691412.AudioCacheUpdater.action.CANCEL")) {
				if (task!=null) {
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// The intent is still queued, so a CANCEL also reaches onHandleIntent, which only clears
		// the foreground state.
		return super.onStartCommand(intent, flags, startId);
	}
}
