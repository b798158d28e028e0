/*
 * Background download service: each queued request names a source URL and a target path, and the
 * worker thread fetches it through UrlDownloader while sending local broadcasts for start,
 * progress, finish, error or cancel, each carrying the request's extras. IntentService runs the
 * requests one at a time in arrival order. Cancel intents are handled on the main thread in
 * onStartCommand instead of being queued. An accepted cancel stops the running transfer through
 * the shared cancelled flag and the listener's stopped flag. The worker checks cancelled after the
 * transfer returns to choose its final broadcast.
 */
package com.gartano.mp3.koplo;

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

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel intent may carry EXTRA_FROM_URI to target one URL and EXTRA_TIMESTAMP to have it
     * ignored when it is older than the running request.
     */
    public static final String ACTION_CANCEL =
        "com.gartano.mp3.koplo.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI =
        "com.gartano.mp3.koplo.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
        "com.gartano.mp3.koplo.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER =
        "com.gartano.mp3.koplo.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.gartano.mp3.koplo.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Defaults to true when absent, so an existing target file is replaced unless the caller opts
     * out.
     */
    public static final String EXTRA_OVERWRITE =
        "com.gartano.mp3.koplo.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
        "com.gartano.mp3.koplo.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
        "com.gartano.mp3.koplo.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.gartano.mp3.koplo.extra.ERROR_MESSAGE";
    /**
     * Time of the request; zero means none and disables the staleness check on cancels.
     */
    public static final String EXTRA_TIMESTAMP =
        "com.gartano.mp3.koplo.extra.TIMESTAMP";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this app's
     * process get them.
     */
    public static final String BROADCAST_DOWNLOADING =
        "com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
        "com.gartano.mp3.koplo.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
        "com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
        "com.gartano.mp3.koplo.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
        "com.gartano.mp3.koplo.FileDownloader.broadcast.ERROR";

    /**
     * Listener of the current transfer, replaced for each request and reached from the main thread
     * to stop it.
     */
    DownloadCallback callback;
    LocalBroadcastManager broadcastManager;
    /**
     * Written and read on both the worker thread and the main thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request being handled, stored by onHandleIntent so a cancel
     * arriving on the main thread can be matched against them.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;

    /**
     * Sent by onHandleIntent after a cancelled transfer and by onStartCommand when it accepts a
     * cancel.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, if any (a blanket cancel has none), are copied first, so the
        // explicit EXTRA_FROM_URI below overrides any copied value.
        if(originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both stop flags, so a transfer still reporting progress is told to stop and the
        // worker's final check sees the cancel.
        cancelled = true;
        if(callback != null)
            callback.stopped = true;
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        // onHandleIntent already rejects these inputs before calling here.
        if(fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory target gets the file name URLUtil guesses from the URL, placed inside that
        // directory.
        if(toFile.isDirectory()) {
            toPath = URLUtil.guessFileName(fromUri, null, null);
            if(toPath == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, toPath);
        }

        // Don't overwrite an existing file if we're not supposed to
        if(overwrite || !toFile.exists()) {

            // Hijack the wifi radio to make sure it doesn't sleep during potentially long downloads
            WifiManager wifiMgr = (WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiWakeLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if(wifiWakeLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times acquire ran.
                    wifiWakeLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        wifiWakeLock.acquire();
                    }
                    catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // The downloading broadcast goes out before the transfer starts, with the request
                // extras plus the resolved absolute target path.
                String toFilePath = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFilePath);
                broadcastManager.sendBroadcast(intent);

                // A fresh listener per request, holding a copy of the request intent for progress
                // broadcasts; it is kept in the field so a cancel or onDestroy can stop it.
                callback = new DownloadCallback(fromUri, new Intent(originalIntent));
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                    callback);
            }
            catch(IOException e) {
                // An IOException from the transfer becomes an error broadcast and a null result.
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                return null;
            }
            finally {
                // Released only if still held, since acquire may have failed or never run.
                if(wifiWakeLock != null && wifiWakeLock.isHeld())
                    wifiWakeLock.release();
            }
        }

        // Also reached when an existing file is kept, so the caller reports it as downloaded
        // without fetching it.
        return toFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Ensure we have all the required parameters
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero when the request carries no timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URL or path ends the request with an error broadcast, whose URL may be null.
        if(sourceUrl == null || toPath == null) {
            sendErrorBroadcast(sourceUrl, getString(R.string.error_invalid_parameters),
                intent);
            return;
        }

        File toFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes,
            overwrite, intent);
        // Cancellation is checked before the result, so a cancelled request gets a cancelled
        // broadcast even when a file was returned.
        if(cancelled)
            sendCancelledBroadcast(sourceUrl, intent);
        else if(toFile != null)
            sendDownloadedBroadcast(sourceUrl, toFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel is seen while the worker is busy with a download.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                // Get the request URL from the cancel intent
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Example: a cancel stamped 100 against a running request stamped 200 is stale and
                // ignored; if either stamp is 0, the cancel applies.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // The caller can, optionally, provide a timestamp associated with the request that
                // generated this cancellation. That way, if we receive a delayed cancel intent for
                // a file that we are already in the process of downloading for another request, we
                // will ignore it.
                boolean isCurrentRequest =
                    !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // If the intent doesn't have a URL then it is a blanket cancel request. If there is
                // a URL, then we need to make sure that it matches our download.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && isCurrentRequest)) {
                    // Reached for a blanket cancel or for a matching, current URL; an empty URL
                    // string never gets here.
                    cancelled = true;
                    if(callback != null)
                        callback.stopped = true;
                    // Reports the running request's URL, not the one in the cancel intent.
                    sendCancelledBroadcast(sourceUrl, intent);
                    // Asks the service to stop, and onDestroy then sets the same stop flags again.
                    stopSelf();
                }
                // A cancel is no download request, so it is kept from onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        // Any other intent is queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Like the other senders, it copies the request extras first and then sets its own keys, so
     * these values win over same-named request extras.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private final class DownloadCallback implements UrlDownloader.ProgressListener {

        /**
         * Set from the main thread and read by onProgress on the worker.
         */
        volatile boolean stopped;
        /**
         * Zero until setTotalBytes is called, which yields the minimum buffer size.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB; a 10 MB total gives 0.5 MB, which is raised to 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but never less than 2 MB
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if(!stopped)
                sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, originalIntent);
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Carries the downloaded byte count and the total as passed to setTotalBytes, which is 0 if it
     * was never set.
     */
    private void sendProgressBroadcast(String fromUri, long progress, long total,
                                       Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }
}
