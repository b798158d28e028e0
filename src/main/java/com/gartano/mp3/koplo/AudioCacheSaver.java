/*
 * Saves a registered cache map on the IntentService worker thread: it looks the map up by FILENAME
 * in AudioCacheService's registry, writes it through AudioCacheMap.save, and sends the result as a
 * local broadcast with the name echoed. Each start first puts the service in the foreground with
 * the shared audio_cache notification, which AudioCacheUpdater also uses.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files. Answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while AudioCacheService has them run. */
    static Notification getNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while the save or update runs; it uses the
        // audio_cache channel, which this method does not create.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService on O and later.
        startForeground(R.id.audio_cache_notification, getNotification(this));
        // The superclass queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gartano.mp3.koplo.extra.FILENAME");
        // A name with no registered map leaves the reply ERROR and writes no file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The result becomes the action suffix, so receivers register a separate filter for SAVED
        // and for ERROR.
        Intent reply = new Intent("com.gartano.mp3.koplo.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.gartano.mp3.koplo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
