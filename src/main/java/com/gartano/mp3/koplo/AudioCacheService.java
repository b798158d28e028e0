/*
 * Keeps an in-memory map of cached audio items for one current cache file and coordinates separate
 * services that download audio files and load, save and update cache files. Requests come in
 * through the AudioCacheApi methods of a bound client or through onStartCommand actions;
 * startDownload sends the work to FileDownloader and keeps the service in the foreground while its
 * downloads run. Four receivers, registered in onCreate, take the results that FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater broadcast. They update item status,
 * count finished downloads and re-broadcast AudioCache events to the app. The handlers share
 * currentFilename, the loading and saving name guards, activeDownloads and queuedDownloads, and a
 * change/save timestamp pair that decides whether a save is needed.
 */
package com.gartano.mp3.koplo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles FileDownloader results. A result is handled when its download was requested under
     * the current cache file or its URI is tracked in cacheMap. For DOWNLOADED the rest is
     * forwarded to AudioCacheUpdater when the request came from another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isFromCurrentFile = false;

            // startDownload and cancelDownload put the current file name into this extra when they
            // send the request. If selectFile switches files before the reply arrives, the name no
            // longer matches and isFromCurrentFile stays false.
            String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                isFromCurrentFile = true;
            }

            // Marks the item as DOWNLOADING and adds it to the queue. The queue is a set, so a URI
            // that startDownload already queued is not added twice. activeDownloads is not changed
            // here; only startDownload increments it.
            if ("com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isFromCurrentFile || cacheMap.contains(fromURI))) {
                    String toPath = intent.getStringExtra("com.gartano.mp3.koplo.extra.TO_PATH");
                    // setStatus is what makes statusChangeListener record the change and broadcast
                    // it.
                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.DOWNLOADING);
                    addToQueue(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }

            // This is a plain if, not an else if, but each action string matches only one
            // constant. The else-if chain for PROGRESS, CANCELLED and ERROR continues from this
            // test.
            if ("com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isFromCurrentFile || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.gartano.mp3.koplo.extra.TO_PATH");

                        // Sets the downloaded flag before the status, so a listener that reacts to
                        // the DOWNLOADED status already sees the file as present.
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.DOWNLOADED);

                        // The autoplay PendingIntent is sent only after the item is marked
                        // downloaded. A send on a cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // This must be decided before the URI is taken out of the queue below.
                        // After that, isQueued would return false and the counter would never be
                        // decremented.
                        boolean remove = false;
                        if (isFromCurrentFile || isQueued(fromURI)) {
                            remove = true;
                        }

                        // The set is dropped once empty. isQueued treats null as empty, and
                        // addToQueue creates a new set when needed.
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromURI);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);
                        // Only downloads that this service counted lower the counter. Clamping at
                        // zero keeps duplicate or stray results from making it negative. Example:
                        // two downloads give a count of 2. The first DOWNLOADED lowers it to 1 and
                        // the notification stays. The second lowers it to 0, which saves the map
                        // if it changed and removes the foreground notification.
                        if (remove) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                persistCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // Update the AudioCache file when the download belongs to another cache file.
                    if (!isFromCurrentFile) {
                        // This runs for any download requested under another cache file, whether
                        // or not the block above ran. It hands the key and path to
                        // AudioCacheUpdater so that the other file can record the download.
                        String toPath = intent.getStringExtra("com.gartano.mp3.koplo.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromURI != null && fromURI.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.gartano.mp3.koplo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT, because the updater receiver reads those from
                            // the SAVED reply. The filename, KEY and PATH extras are then set on
                            // top.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.gartano.mp3.koplo.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.gartano.mp3.koplo.extra.KEY", fromURI);
                            updateIntent.putExtra("com.gartano.mp3.koplo.extra.PATH", toPath);
                            // From Android O, a service started from the background must be
                            // started with startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AudioCacheService.this.startForegroundService(updateIntent);
                            } else {
                                AudioCacheService.this.startService(updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.gartano.mp3.koplo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isFromCurrentFile || cacheMap.contains(fromURI))) {
                    long progress = intent.getLongExtra("com.gartano.mp3.koplo.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.gartano.mp3.koplo.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.gartano.mp3.koplo.extra.TO_PATH");

                    // Keeps only the last path segment. For example, "/cache/a1.mp3" becomes
                    // "a1.mp3". A backslash is looked for only when the path has no slash, and a
                    // missing path leaves the text empty.
                    String toFilename = "";
                    if (toPath != null) {
                        toFilename = toPath;

                        int index = toFilename.lastIndexOf('/');
                        if (index < 0) {
                            index = toFilename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            toFilename = toFilename.substring(index + 1);
                        }

                    }

                    // Reuses the shared builder, so the text set here stays until startDownload
                    // resets it. Posting under the same id as the foreground notification updates
                    // that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFilename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gartano.mp3.koplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
                // A key this service queued is let through too, after another file was selected.
                if (fromURI != null && fromURI.length() > 0 && (isFromCurrentFile || cacheMap.contains(fromURI) || isQueued(fromURI))) {
                    // From here on, the handling matches the DOWNLOADED case: decide whether to
                    // decrement before dequeuing, then save and leave the foreground when the last
                    // counted download ends.
                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.CANCELLED);

                    boolean remove = false;
                    if (isFromCurrentFile || isQueued(fromURI)) {
                        remove = true;
                    }

                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromURI);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    if (remove) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            persistCurrent();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gartano.mp3.koplo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
                // Like CANCELLED, this also accepts a URI that is only queued.
                if (fromURI != null && fromURI.length() > 0 && (isFromCurrentFile || cacheMap.contains(fromURI) || isQueued(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.gartano.mp3.koplo.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded in the FILE extra of an
                    // AudioCache ERROR broadcast. Without a message, the generic error with an
                    // empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.gartano.mp3.koplo.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same queue and counter steps as in the DOWNLOADED and CANCELLED cases.
                    boolean remove = false;
                    if (isFromCurrentFile || isQueued(fromURI)) {
                        remove = true;
                    }

                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromURI);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    if (remove) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            persistCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. These come in two modes. With MERGE_AND_DELETE (started by
     * loadIfNotMissing), another cache file's entries are folded into the current map and that
     * file is removed. Without it (started by loadCache), a load of the current file is completed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge and delete
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusChangeListener;

                                    // map.merge(cacheMap) combines the current entries with the
                                    // loaded ones. The merged map then becomes the current map and
                                    // is registered under currentFilename. putCache ignores an
                                    // empty currentFilename.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }

                                    cacheMap = map;

                                    putCache(currentFilename, cacheMap);
                                }

                                // The merged file is deleted in the background and the result is
                                // ignored. markNotFound then records it so that later
                                // loadIfNotMissing calls skip it without starting the loader.
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // we don't care.
                                        }
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                // Bumping the change time makes isChanged true, so the next
                                // persistCurrent writes the merged map under the current file.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Just load it
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Clearing the guard lets a later loadCache for the same file start a
                            // new load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                // Only the load currently in flight is reported. Clearing the guard allows a
                // retry.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only recorded, so it is not tried again. A
                // missing plain load is reported as a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently, and the file is not marked, so a later
                // loadIfNotMissing tries it again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the AudioCacheUpdater started by FileDownloaderReceiver for downloads
     * that belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.gartano.mp3.koplo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.gartano.mp3.koplo.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A key is usually no longer queued by now, because the downloader receiver
                    // dequeues it before forwarding. It stays queued only when that receiver
                    // skipped its bookkeeping, when the download was for another file and cacheMap
                    // no longer tracked the URI. In that case the counter is settled here. Either
                    // way the app receives DOWNLOADED.
                    if (!isQueued(key)) {
                        // Wasn't queued
                        broadcastDownloaded(key, path);
                    } else {
                        // Update worked
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            persistCurrent();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.gartano.mp3.koplo.extra.KEY");
                // Error and cancel replies only settle the queue and counter for a key that is
                // still queued. No broadcast is sent for them.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.gartano.mp3.koplo.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when it matches the save in flight. In
     * every case the guard is cleared and a pending file load, if any, is started afterwards, so
     * the load does not overlap the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time makes isChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime unchanged. isChanged therefore
                // stays true, and the next persistCurrent tries again.
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Maps per cache file name, static so they are shared across service instances in the process.
     * The map is created lazily by putCache and is null until the first put, which getCache allows
     * for. ConcurrentHashMap rejects null keys and values, and putCache screens out both.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty string means no cache file has been selected yet. selectFile handles that first
     * selection on its own path.
     */
    private String currentFilename = "";

    /**
     * Attached to every map this service adopts. It turns a map's file deletions into DELETED
     * broadcasts, or into an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. It is replaced on file switches and merges and set to null in
     * onDestroy, which is why the API methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Name of the cache file whose plain load is in flight, or "" when there is none. It stays
     * null until onCreate sets it.
     */
    private String loadingFilename;

    /**
     * Name of the cache file whose save is in flight, or "" when there is none. It is reset in
     * onCreate and onDestroy.
     */
    private String savingFilename;

    /**
     * A file whose load is started only after the save in flight finishes. It is cleared once that
     * load starts.
     */
    private String pendingFilename = "";

    /**
     * isChanged compares these two times. For example, a change at 1000 and a save completed at
     * 1200 mean no change is pending; a later change at 1500 makes one pending again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set as the status listener of each adopted map. Each status change marks the map as dirty,
     * broadcasts STATUS_CHANGE and is forwarded to listener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener listener;

    /**
     * Downloads started by startDownload that have not yet finished, been cancelled or failed. The
     * service stays in the foreground while this is above zero.
     */
    private int activeDownloads;

    /**
     * URIs whose download results this service is waiting for. It is null whenever it would be
     * empty.
     */
    private Set<String> queuedDownloads;
    
    /**
     * A null cache removes the entry for the name. A null or empty name is ignored entirely.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been stored.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves only when a change is newer than the last completed save. It is called when the last
     * counted download ends and in onDestroy.
     */
    private void persistCurrent() {
        if (isChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the boolean notfound_<filename> to the private preferences that loadIfNotMissing
     * reads. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name goes into the intent, and the map is registered in the static caches
     * under that name first. savingFilename is set before the service starts, so a second request
     * for the same file is dropped until a result arrives. A request for another file replaces the
     * guard, and the earlier file's result is then ignored.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // Skip if this file is already being saved.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCache(filename, map);

                intent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
                savingFilename = filename;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * If a map is already registered under the name, it is adopted. When loaded is true, the
     * outgoing map is merged into it first. Otherwise an empty placeholder is registered and a
     * load is started. The loaded flag plays no part in that second branch. currentFilename is set
     * last in both cases.
     */
    private void setCurrentFile(String filename, boolean loaded) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;

            if (loaded) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.merge(cacheMap);
                    }
                }
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates from Android O. The notification is
     * ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name. selectFile uses this to write the outgoing file
     * before switching, and the SAVE_CACHE action uses it as well.
     */
    private void saveCacheFor(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Creates the set on first use, because it is set to null whenever it empties.
     */
    private void addToQueue(String key) {
        if (queuedDownloads == null) {
            queuedDownloads = new android.support.v4.util.ArraySet<>();
        }
        queuedDownloads.add(key);
    }

    /**
     * Each broadcast helper sends an in-process broadcast with CATEGORY_DEFAULT and an AudioCache
     * action, carrying the file name or the URI and path as extras.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, and the URI is sent in the FILE extra.
     */
    final void broadcastChange(String fromURI, CacheItem.DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.STATUS", status.name());
        intent.putExtra("com.gartano.mp3.koplo.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error whose FILE extra is empty, used when there is no message to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message in ERROR_MESSAGE and the URI in FILE. The delete paths use it.
     */
    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.gartano.mp3.koplo.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromPath);
        intent.putExtra("com.gartano.mp3.koplo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromPath);
        intent.putExtra("com.gartano.mp3.koplo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromPath);
        intent.putExtra("com.gartano.mp3.koplo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public AudioCacheService() {
        super();
    }

    /**
     * The loader is started with a plain startService, unlike the saver. A second request for the
     * file already loading is dropped. Starting a load for the pending file also clears the
     * pending name.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // Skip if this file is already being loaded.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    @Override
    public final boolean enqueueDownload(String fromURI) {
        return startDownload(fromURI, false /* overwrite */, false /* autoplay */, null);
    }

    @Override
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isQueued(fromURI)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                // If overwrite is not set, we check if we already have this as cache and if we have the file.
                if (!overwrite && cacheMap.isDownloaded(fromURI)) {
                    String path = cacheMap.getPath(fromURI);
                    File file = new File(path);
                    if (file.exists()) {
                        // We already have it!
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.READY);
                        broadcastAlreadyInCache(fromURI, path);
                        return true;
                    }
                }

                if (CacheSettings.isCacheEnabled()) {
                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.QUEUED);

                    // The result of mkdirs is ignored, so an existing directory is fine.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // The new file name is recorded before getPath is called, so TO_PATH points at
                    // that name.
                    String filename = cacheMap.createFilename(fromURI);
                    cacheMap.setFilename(fromURI, filename);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromURI);
                    intent.putExtra("com.gartano.mp3.koplo.extra.TO_PATH", cacheMap.getPath(fromURI));
                    intent.putExtra("com.gartano.mp3.koplo.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.gartano.mp3.koplo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.gartano.mp3.koplo.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.gartano.mp3.koplo.extra.OVERWRITE", false);
                    // Lists text/html as a MIME type the downloader must not accept for an audio
                    // file.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.gartano.mp3.koplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Startup the notification, only for a download that is queued.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter is raised before startForeground. Each counted download must
                    // later reach one of the receivers that decrement it, or the notification
                    // stays.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    AudioCacheService.this.startService(intent);

                    // Queued after the start request is sent. The DOWNLOADING broadcast adds the
                    // URI again, which has no effect on a set.
                    addToQueue(fromURI);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a null key or while no queue exists.
     */
    final boolean isQueued(String key) {
        return queuedDownloads != null && key != null && queuedDownloads.contains(key);
    }

    final void broadcastAlreadyInCache(String fromPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartano.mp3.koplo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromPath);
        intent.putExtra("com.gartano.mp3.koplo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Folds another cache file into the current one. The file is skipped when it was recorded as
     * missing or when it is the current file. The merge-mode load does not set loadingFilename, so
     * it does not block or disturb plain loads. Its results go to the merge path of
     * AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
                loadIntent.putExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Re-selecting the current file does nothing. On the first selection (no current file yet),
     * the current entries are merged into any map already registered for the name; otherwise a
     * fresh map is made and loaded. On a later switch, the outgoing map is registered and saved
     * under its old name, and the new file's map is adopted without merging. When cacheMap is
     * null, the file is adopted without merging.
     */
    @Override
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cacheMap);
                    saveCacheFor(currentFilename);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }

            setCurrentFile(filename, false);
        }
    }

    @Override
    public final void cancelDownload(String fromURI) {
        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                CacheItem.DownloadStatus status = cacheMap.getStatus(fromURI);
                if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    final Intent intent = new Intent("com.gartano.mp3.koplo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", fromURI);
                    intent.putExtra("com.gartano.mp3.koplo.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.gartano.mp3.koplo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    AudioCacheService.this.startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCache(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cacheMap.isDownloaded(fromURI)) {
                final String path = cacheMap.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Get rid of the file.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(fromURI, path);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // No file, just pretend we did.
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    @Override
    public final void setDownloaded(String fromURI, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, downloaded);
        }
    }

    @Override
    public final boolean isTracked(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.contains(fromURI);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromURI);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getPath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromURI);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service itself through the binder and call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Assigned in onCreate. Every receiver registration and outgoing broadcast goes through it, so
     * the broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartano.mp3.koplo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartano.mp3.koplo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartano.mp3.koplo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartano.mp3.koplo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        persistCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.gartano.mp3.koplo.AudioCache.action.START")) {
            // Don't do anything.
        } else if (action.equals("com.gartano.mp3.koplo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, a save happens only when a change is newer than the last
            // completed save. Without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChanged()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.gartano.mp3.koplo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        } else if (action.equals("com.gartano.mp3.koplo.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.gartano.mp3.koplo.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.gartano.mp3.koplo.extra.FROM_URI");
            deleteCache(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
