/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URI, target path and options, and
 * downloadFile holds a Wi-Fi lock while FileFetcher streams the data. A ProgressListener sends
 * progress broadcasts and tells the fetcher whether to stop. Cancel requests are handled at once
 * in onStartCommand on the main thread. That thread shares the volatile URI, timestamp and cancel
 * flags with the worker, which checks the cancel flag after the fetch returns. Every broadcast
 * carries the caller's original extras, so receivers can match it to their request.
 */
package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev445584.app1024500.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev445584.app1024500.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev445584.app1024500.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev445584.app1024500.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev445584.app1024500.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev445584.app1024500.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev445584.app1024500.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev445584.app1024500.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev445584.app1024500.extra.TIMESTAMP";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev445584.app1024500.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev445584.app1024500.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev445584.app1024500.FileDownloader.broadcast.ERROR";

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * to decide whether a cancel request targets the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked by the worker once the fetch has
     * returned.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; cancel paths set its own flag so the fetcher learns of a cancel
     * at its next progress report.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be inside a fetch when the service is destroyed, so both flags are
        // raised to make it stop and report cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels must be seen here, before queueing, because the queue would deliver them only
        // after the current download finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel older than the running download is ignored: with a running timestamp of
                // 1000, a cancel stamped 900 is rejected and one stamped 1000 or later is
                // accepted; a zero on either side skips the check.
                final boolean cancelTimestampValid = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running, an empty URI matches nothing, and any
                // other URI must equal the running one.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && cancelTimestampValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued by the superclass, which is why onHandleIntent skips
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was done in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so that cancel requests arriving meanwhile can be
        // matched against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success case so a fetch that returned normally after a cancel reports
        // CANCELLED, not DOWNLOADED.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // Null means an IOException was already reported by an ERROR broadcast.
        if (downloaded != null) {
            sendDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // When the target is a directory, the file name comes from the URL, e.g. a URL ending in
        // report.pdf with target dir /data/x gives /data/x/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // An existing file is returned untouched, and the caller then reports it as DOWNLOADED
        // with no DOWNLOADING or progress broadcasts.
        if (!overwrite && toFile.exists())
            return toFile;

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // acquire was reached.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock can't be taken, the failure is only logged and the download goes
                    // ahead without it.
                    e.printStackTrace();
                }
            }

            String path = toFile.getAbsolutePath();
            sendDownloading(fromUri, path, intent);

            progressListener = new ProgressListener(fromUri, new Intent(intent)); //copy intent
            // Only IOException is caught; other exceptions still pass through finally, so the
            // Wi-Fi lock is released on every exit.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException error) {
            error.printStackTrace();
            sendError(fromUri, error.getMessage(), intent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelled(String fromUri, Intent origin) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come with no extras at all.
        if (origin != null && origin.getExtras() != null) {
            // Original extras are copied first so the URI put after them replaces any URI the
            // request carried, e.g. a null-URI cancel is reported with the URI it stopped.
            localIntent.putExtras(origin.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent origin) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            localIntent.putExtras(origin.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The resolved file path overrides the requested path, which may have been a directory.
        localIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent origin) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            localIntent.putExtras(origin.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendError(String fromUri, String message, Intent origin) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            localIntent.putExtras(origin.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Forwards fetch progress as broadcasts and carries its own cancel flag back to FileFetcher
     * through onProgress.
     */
    private final class ProgressListener implements FileFetcher.FetchListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public int getUpdateThreshold() {
            // Reports every 5% of the total but never more often than every 2 MiB: 100 MiB gives a
            // 5 MiB step, while 10 MiB or an unknown (zero) total gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // After a cancel no more progress broadcasts are sent, and the returned flag lets the
            // fetcher stop.
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Zero if the fetcher never called setTotalBytes.
                localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                localBroadcastManager.sendBroadcast(localIntent);
            }
            return cancelled;
        }
    }
}
