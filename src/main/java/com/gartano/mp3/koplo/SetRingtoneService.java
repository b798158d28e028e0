/*
 * Handles each intent on the IntentService worker thread, one at a time. It picks the public
 * folder from the sound type, names the file after the url's last path segment, prepares the
 * media-store row and opens the source stream. Only then does it insert the row, copy the bytes
 * and set the default. Any exception along the way, a missing item included, is caught and turns
 * the reply into ERROR, so the caller gets exactly one broadcast per intent.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, its cached file, or a download of its url)
 * into the shared folder for the sound type, adds it to the media store as that kind of sound and
 * makes it the default. Answers with a local RINGTONE_SET broadcast, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.gartano.mp3.koplo.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.gartano.mp3.koplo.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.gartano.mp3.koplo.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.gartano.mp3.koplo.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type is a ringtone. Any value other than alarm or notification
        // also gets the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // With no dot in the name, lastIndexOf gives -1 and the whole name is looked up as the
            // extension.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag of the chosen type is true, so the store files the track under a
            // single kind of sound and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the shared folder and the copy
                // is written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before scoped storage the folder is created first, and the absolute path goes
                // into DATA, the same file that FileOutputStream writes below.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            // May be null; then the track is never read from the cache.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            } else if (cache != null && cache.isDownloaded(item.url)) {
                in = new FileInputStream(cache.getPath(item.url));
            } else {
                in = new URL(item.url).openStream();
            }
            Uri uri;
            try {
                // Inserted only once the track could be opened, so an unreadable one adds no entry.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + name + " to the media store");
                }
                OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // out is closed in the inner finally and in in the outer one, so both close
                    // even when the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Reached only after a complete copy, so the default is set only once the whole file
            // has been written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        // Every category of an intent must appear in a receiver's filter, so receivers of either
        // reply must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
