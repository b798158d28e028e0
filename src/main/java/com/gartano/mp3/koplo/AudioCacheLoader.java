/*
 * Runs on the IntentService worker thread, one request at a time: it reads the named cache file
 * into a new map, registers that map with AudioCacheService.putCache, then sends the outcome as a
 * local broadcast whose action suffix names the result. FILENAME and MERGE_AND_DELETE go back in
 * the reply so the receiver can match it to its request and decide what to do with the map.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads a cache file from the app's private files and hands the map to AudioCacheService through
 * its static caches. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A null or empty name, or a file not written yet, leaves FILE_NOT_FOUND and registers
        // nothing.
        if (filename != null && filename.length() > 0 && getFileStreamPath(filename).exists()) {
            try {
                // Registered before LOADED goes out: the service takes the map from the caches.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure registers nothing; this includes a stored status name that load
                // turns into an IOException.
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.gartano.mp3.koplo.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
        // Defaults to false when the request left it out.
        reply.putExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.gartano.mp3.koplo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
