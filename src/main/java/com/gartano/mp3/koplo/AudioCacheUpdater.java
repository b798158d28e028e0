/*
 * Records a finished download in a named cache file on the IntentService worker thread: it takes
 * the map registered under that name in AudioCacheService, else loads the file, else starts an
 * empty map, marks the key downloaded and saves the whole map back. Like AudioCacheSaver it enters
 * the foreground on every start, and its local broadcast reply carries all of the request's
 * extras.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (no longer
 * the current one) and saves that file. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService on O and later.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gartano.mp3.koplo.extra.KEY");
        String path = intent.getStringExtra("com.gartano.mp3.koplo.extra.PATH");
        String result = "ERROR";
        // A failed load or save leaves ERROR; a missing file is no failure, since a new map is
        // created and written.
        try {
            // The registered map if there is one, else the file's content, else a new map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            // Only the last path segment is stored; getPath later joins it to the fixed cache
            // folder, so PATH resolves again only for files in that folder. Example: a path ending
            // in audio_cache/abc.mp3 stores abc.mp3.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus also calls the map's status listener, if one is set, on this worker
            // thread.
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent("com.gartano.mp3.koplo.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, KEY and PATH included, so the receiver can tell which
        // download the reply belongs to.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
