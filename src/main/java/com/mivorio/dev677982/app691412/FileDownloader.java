/*
 * Downloads one URL to a file for each queued intent and reports each stage through app-local
 * broadcasts. Each broadcast carries the caller's own extras plus the source URI. onHandleIntent
 * runs on the IntentService worker thread: it records the current URL and timestamp, calls
 * downloadFile, then broadcasts DOWNLOADED, CANCELLED or ERROR. downloadFile resolves the target
 * file and holds a Wi-Fi lock while NetworkUtils fetches the data, passing it a
 * DownloadProgressListener that sends PROGRESS broadcasts. Cancel intents are matched in
 * onStartCommand on the main thread against the volatile url, timestamp and cancelled fields, and
 * the listener's own flag is set so the running download can see the cancel.
 */
package com.mivorio.dev677982.app691412;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action for cancel requests; it is acted on in onStartCommand and skipped in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev677982.app691412.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev677982.app691412.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev677982.app691412.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev677982.app691412.extra.ERROR_MESSAGE";
    /**
     * Request timestamp as a long; a missing extra reads as 0, and a 0 on either side lets any
     * cancel match (see onStartCommand).
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev677982.app691412.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev677982.app691412.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev677982.app691412.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev677982.app691412.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev677982.app691412.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev677982.app691412.extra.TOTAL_BYTES";

    /**
     * Assigned in onCreate; every broadcast goes through it and stays inside the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Reset at the start of each download; set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null on a null URL or path, or after an IOException, once an ERROR broadcast has
     * gone out. Returns the target file if it already exists and overwrite is false, or after a
     * download attempt that threw no IOException.
     */
    private File downloadFile(String srcUrl, String dstPath, String allowedContentTypes, Collection<String> deniedContentTypes, boolean overwrite, Intent source) {
        if (srcUrl == null || dstPath == null) {
            return null;
        }

        File result = null;
        File dstFile = new File(dstPath);
        if (dstFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(srcUrl, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dstFile = new File(dstFile, fileName);
        }
        // file exists and no overwrite
        if (!overwrite && dstFile.exists()) {
            // Returning the existing file makes onHandleIntent send DOWNLOADED without any network
            // access.
            result = dstFile;
            return result;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String path = dstFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (source != null) {
                // Caller extras go in first, so the FROM_URI and TO_PATH values set next replace
                // any same-named caller values.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, srcUrl);
            intent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(intent);

            DownloadProgressListener listener = new DownloadProgressListener(srcUrl, new Intent(source));
            // Published so that onStartCommand and onDestroy can flag the listener of the download
            // now running.
            this.listener = listener;
            HttpURLConnection urlConnection = NetworkUtils.openConnection( srcUrl, allowedContentTypes, null, 30 * 1000, 60 * 1000 );
            if (urlConnection != null) {
                // A denied content type is thrown as FileNotFoundException, an IOException, so it
                // takes the same ERROR path as a network failure.
                if (deniedContentTypes != null && NetworkUtils.hasUnacceptableContentType( urlConnection, deniedContentTypes )) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                NetworkUtils.download( urlConnection, dstFile, listener );
            }

            result = dstFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(srcUrl, e.getMessage(), source);
        } finally {
            // The isHeld check skips release when the acquire above failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    private void broadcastCancelled(String url, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String err, Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, err);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is done in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download it was meant for, not the ones queued after it.
        cancelled = false;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String dstPath = intent.getStringExtra(EXTRA_TO_PATH);
        String allowedContentTypes = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> deniedContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url == null || dstPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dstFile = downloadFile(url, dstPath, allowedContentTypes, deniedContentTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even when a file
        // was returned.
        if ( cancelled ) {
            broadcastCancelled(url, intent);
            return;
        }

        // A null file here means downloadFile has already broadcast an ERROR.
        if (dstFile != null) {
            String fromUri = url;
            String toPath = dstFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcast);
        }

    }

    volatile DownloadProgressListener listener;

    /**
     * One listener per download. Its own cancelled flag stops that download without affecting a
     * listener created for a later one.
     */
    final class DownloadProgressListener implements NetworkUtils.DownloadCallback {
        private String url;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String url, Intent source) {
            this.url = url;
            this.intent = source;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, with a floor of 2 MiB. A total of 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and a total still 0 before setTotalBytes gives 2 MiB.
            return Math.max( (int)(totalBytes * 0.05) , 2 * 1024 * 1024 );
        }

        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }

        @Override
        public final boolean onProgress(long bytesLoaded) {
            // No PROGRESS broadcasts are sent once this download is cancelled.
            if ( !cancelled ) {
                Intent progress = new Intent();
                progress.setAction("com.mivorio.dev677982.app691412.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progress.putExtras(intent.getExtras());
                }
                progress.putExtra(EXTRA_FROM_URI, url);
                progress.putExtra(EXTRA_PROGRESS_BYTES, bytesLoaded);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast( progress );
            }
            // Hands the cancel flag back to the caller on every progress step.
            return cancelled;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals( ACTION_CANCEL )) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A 0 on either side always counts as not older. Otherwise a cancel stamped 900
                // against a download stamped 1000 is ignored as stale.
                boolean notOlder = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // && binds tighter than ||. A null URL cancels whatever is running, whatever its
                // timestamp; an empty URL never matches.
                if ( url == null || url.length() > 0 && url.equals( this.url ) && notOlder ) {
                    cancelled = true;
                    if ( listener != null ) {
                        listener.cancelled = true;
                    }

                    // Reports this.url, the download now running, not the URL in the cancel
                    // intent.
                    broadcastCancelled(this.url,intent);
                    // The worker still finishes its current step, so onHandleIntent may send a
                    // second CANCELLED broadcast. A cancel of one URL leaves the queued downloads
                    // to run; a null URL stops the service, and with it the queue.
                    if ( url == null ) {
                        stopSelf();
                    }
                }
            }
        }

        // Cancel intents are still queued to onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
