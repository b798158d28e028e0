/*
 * Keeps per-URI download records (file name, downloaded flag, status, progress) in a HashMap
 * guarded by the object's own monitor, and persists them as a compact binary file. Setters create
 * an entry on first use, getters answer defaults for unknown keys without creating one, and
 * getItem hands out copies so callers never hold the live records. merge copies the other map
 * under its lock before taking this one's, so the two locks are never held together. File paths
 * are rebuilt from a fixed external-storage folder plus the entry's stored name.
 */
package com.gartano.mp3.koplo;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries, keyed by source URI. The service, the loader, the saver and the updater
 * reach the same map from different threads, so every access holds the map's lock. Saved to and
 * loaded from a file in the app's private files.
 */
public class AudioCacheMap {

    /**
     * Receives a key, the file path and whether deleting that file worked.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map created with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so a listener set on one thread is seen by the threads that read these fields
     * without taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    /**
     * Guarded by this; only touched inside synchronized code, except in load, which fills a map no
     * other thread has yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry for key, created when missing. The caller holds the lock. */
    private CacheItem entry(String key) {
        // The get-then-put relies on the caller's lock, so two threads cannot each create an entry
        // for the same key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Tells the status listener after the lock is released. */
    public void setStatus(String key, CacheItem.DownloadStatus status) {
        // The listener runs after the lock is released, so a listener that calls back into this
        // map does not run while holding it; by then another thread may already have set a later
        // status.
        synchronized (this) {
            entry(key).status = status;
        }
        // Read once into a local so a concurrent change of the field cannot null it between the
        // check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename) {
        entry(key).fileName = filename;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized boolean isDownloaded(String key) {
        // Unknown keys read as not downloaded here, as status NONE in getStatus and as an empty
        // item in getItem.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.DownloadStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.DownloadStatus.NONE;
    }

    /** A copy, so later changes to the map do not show in it. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The full path of the key's cached file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A missing entry and a name saved as empty (save writes null as empty) both give "";
        // example: stored name abc.mp3 gives the cache folder path plus /abc.mp3.
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /** The app's own folder on external storage (what Context.getExternalFilesDir gives). */
    public String getDirectory() {
        // Built from the external storage root on each call, so it needs no Context; nothing here
        // creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.gartano.mp3.koplo/files/audio_cache").getPath();
    }

    /** A new file name for each download, keeping the URL's extension. */
    public String createFilename(String key) {
        // getFileExtensionFromUrl gives an empty string when the URL has no extension, so the name
        // is then the bare UUID; example: a URL ending in song.mp3 gives a random UUID followed by
        // .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Takes in the other map's entries. Where both hold a key, the other map's entry wins unless
     * only this one has the file.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and applied under this lock, one lock at a time, so
        // two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: mine downloaded and theirs not keeps mine; both downloaded takes
                // theirs; a key only in other is added; a key only here stays.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void save(Context context, String filename) throws IOException {
        // Layout: entry count, then per entry the key, downloaded flag, file name, status enum
        // name and progress in DataOutputStream encoding; load reads them back in the same order,
        // and writeUTF rejects strings over 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            // close flushes the buffer, and runs even when a write throws, leaving a partly
            // written file in that case.
            out.close();
        }
    }

    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less reads no entries; a truncated file ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.downloaded = in.readBoolean();
                // A name saved from null comes back empty, which getPath treats as no file.
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name; it is rethrown
                // below as IOException so callers handle a single exception type.
                item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
