/*
 * Holds an ordered list of AudioItems with a current index, repeat and shuffle modes, and a lazily
 * built shuffled play order that advance() and previous() walk through positionOf and indexAt.
 * PlaylistExpander builds a list from resource arrays, fetching M3U or PLS files over HTTP and
 * putting their entries in place of the playlist track; build() then copies the collected items
 * into a new Playlist. PlaylistLoader writes a playlist to a private JSON file with a save
 * timestamp and reads it back through fromJson. The shuffle order is not written, so a loaded list
 * in SHUFFLE mode draws a fresh order on first use.
 */
package com.gartano.mp3.koplo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks, shared by reference between the activity, AudioService and the
 * screen's playlist manager. Built from the screen's four parallel string arrays (files, titles,
 * descriptions, types); see TYPE_* for the type codes and HOST for the host placeholder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the last one finished. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    // Track type codes used in the R.array.Audio5744NN_track_types arrays.
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_M3U = "m3u";
    static final String TYPE_PLS = "pls";
    /** Placeholder in a track file entry, replaced by baseUrl (R.string.stream_host). */
    static final String HOST = "{host}";

    /** Owner (the activity's class name); sent as PLAYLIST_ID. */
    public String id;
    /** Storage key, e.g. "Audio574446/playlist_1014433_781143_574446". */
    public String name;
    /** Asset folder: asset tracks are at assets/folder/url. */
    public String folder;
    /** Value of the host placeholder in the track files. */
    public String baseUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Items in source order; every index in this class points into this list, while order maps
     * play positions to these indices.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order (indices into items) made by shuffle(); null until then. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    /** Nothing to check: kept for the callers' service hand-over. */
    public static void checkState() {
    }

    /** True when some track's type marks a remote playlist file (M3U or PLS) to fetch. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The files array only bounds the scan: a playlist type at an index past the end of either
        // array is not seen.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_M3U.equals(types[i]) || TYPE_PLS.equals(types[i]))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex holds -1 when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, setCurrentIndex(5) and setCurrentIndex(-3) both clear the selection
        // to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so a duplicate later in the list is never found.
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so indexOf(null) finds the first track
            // without a url.
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    /** The very same list. */
    public boolean isIdentical(Playlist playlist) {
        return this == playlist;
    }

    /** A list from the same source: same owner and storage key. False for null. */
    public boolean isSameSource(Playlist playlist) {
        return playlist != null && TextUtils.equals(id, playlist.id) && TextUtils.equals(name, playlist.name);
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist playlist) {
        // Arrays.equals treats two null orders as equal, so two unshuffled lists are compared by
        // items alone, while a shuffled list never matches an unshuffled one.
        if (playlist == null || playlist.size() != size() || !Arrays.equals(order, playlist.order))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Inside-out shuffle: each i goes to a random slot j ≤ i and the slot's old value moves to
        // i. For two items, j = 0 at i = 1 gives [1, 0] and j = 1 gives [0, 1].
        Random random = new Random();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Puts the current track first by swapping: with order [1, 2, 0] and current 0 at position
        // 2, order becomes [0, 2, 1].
        if (isValidIndex(currentIndex)) {
            int position = positionOf(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track. With RepeatMode.OFF (and ONE_TRACK on a manual advance) it stops at
     * the end; ALL_TRACKS wraps; ONE_TRACK keeps the track on an automatic advance. Returns false
     * when there is no next track (the current index is then unchanged).
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        // With one-track repeat, an automatic advance keeps the index and reports success so the
        // caller replays it; with nothing selected it falls through and picks the first track.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // With nothing selected, play position 0 is chosen, which in shuffle mode is order[0].
        // Sequential with 3 tracks and current 2: position 3 returns false under OFF and wraps to
        // 0 under ALL_TRACKS.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // In shuffle mode the position maps back to an item index: with order [2, 0, 1] and
        // current 0 at position 1, position 2 makes track 1 current.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track; wraps only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With nothing selected, previous also picks play position 0 rather than the last;
        // one-track repeat plays no part here.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wrapping goes to the last play position, which in shuffle mode is the last entry of
            // order.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // Rebuilds the order when it is missing or its length no longer matches the items, for
        // example after loading from JSON, and keeps the current track first.
        if (order == null || order.length != items.size())
            shuffle();
        return true;
    }

    private int positionOf(int index) {
        if (!isShuffled())
            return index;
        // A valid index is always found here, since order is a permutation of 0..size-1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        // The position must already be in 0..size-1; advance() and previous() wrap or return
        // before calling.
        return isShuffled() ? order[position] : position;
    }

    /**
     * "Audio574446/playlist_1014433_781143_574446" gives "Audio574446"; a key without a slash
     * gives "" and null stays null.
     */
    private static String folderOf(String storageKey) {
        if (storageKey == null)
            return null;
        int slash = storageKey.indexOf('/');
        return slash == -1 ? "" : storageKey.substring(0, slash);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Modes are stored by enum name; the shuffle order and playerState are not written. A null
        // value leaves its key out of the JSON.
        json.put("id", id).put("name", name).put("folder", folder).put("baseUrl", baseUrl)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year)
                    .put("type", item.dataSource.name()));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        // repeatMode, shuffleMode, tracks and each track's type are required and throw
        // JSONException when absent; the other fields fall back to null, matching the keys that
        // toJson leaves out.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        // Set last, once the items exist, because setCurrentIndex checks against the item count; a
        // saved index that is out of range becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from a screen's arrays. The activity uses (Context) with path, modes and
     * owner, then addTracks(...) or nothing (the shell the manager fills in); the manager uses
     * (id, name), copies folder, baseUrl and the modes, then expand(...), which fetches the
     * M3U/PLS entries over HTTP. cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * expand() moves state from PENDING to RUNNING, then to FINISHED or FAILED; volatile lets
         * another thread poll it while a fetch blocks.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, FAILED = 3;

        public String path;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String baseUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // With the host taken from resources, expand() can fill in the {host} placeholder; the
            // (id, name) constructor leaves baseUrl null until the caller copies it.
            baseUrl = context.getString(R.string.stream_host);
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds the tracks; an M3U or PLS track is fetched and replaced by its entries. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            try {
                // A cancel is checked before each track: the loop stops, state still becomes
                // FINISHED, and build() returns the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // "{host}/a.mp3" with baseUrl B becomes "B/a.mp3"; without a baseUrl the
                    // placeholder stays in the url.
                    String file = baseUrl != null ? files[i].replace(HOST, baseUrl) : files[i];
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    // Missing titles or descriptions become null, and a missing type counts as an
                    // asset.
                    String type = i < types.length ? types[i] : TYPE_ASSET;
                    // The playlist track itself is not added: its title is dropped and its
                    // description goes to every entry.
                    if (TYPE_M3U.equals(type) || TYPE_PLS.equals(type))
                        addEntries(file, TYPE_PLS.equals(type), description);
                    else
                        items.add(new AudioItem(file, title, description, TYPE_STREAM.equals(type)
                                ? AudioItem.SourceType.LIVE_STREAM : TYPE_FILE.equals(type)
                                ? AudioItem.SourceType.REMOTE_FILE : AudioItem.SourceType.ASSET));
                }
                state = FINISHED;
            } catch (IOException e) {
                if (!cancelled)
                    e.printStackTrace();
                state = FAILED;
            }
            return this;
        }

        /**
         * Entries of an unknown length (-1, as live streams are listed) become live streams, the
         * others remote files. Relative entries are resolved against the playlist's URL.
         */
        private void addEntries(String url, boolean pls, String description) throws IOException {
            // Relative entries resolve against this URL: "a.mp3" in a list at /radio/list.m3u
            // becomes /radio/a.mp3 on the same host.
            URL base = new URL(url);
            // Keyed by entry number, so File, Title and Length lines with the same number fill one
            // item, and entry 10 sorts after entry 2 whatever the line order.
            Map<Integer, AudioItem> plsEntries = new TreeMap<>();
            String title = null;
            boolean live = false;
            for (String line : fetch(url).split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    // A line without '=' yields an empty key, which is skipped along with keys
                    // that have no digits, such as the [playlist] header or NumberOfEntries.
                    String key = line.substring(0, Math.max(equals, 0)).toLowerCase(Locale.US);
                    String number = key.replaceAll("[^0-9]", "");
                    if (number.isEmpty())
                        continue;
                    // "Version=2" also yields number 2 here and can create an item with no url,
                    // which the final loop drops.
                    AudioItem item = plsEntries.get(Integer.valueOf(number));
                    if (item == null) {
                        item = new AudioItem(null, null, description, AudioItem.SourceType.REMOTE_FILE);
                        plsEntries.put(Integer.valueOf(number), item);
                    }
                    // The value is everything after the first '=', so "File1=a.mp3" gives "a.mp3".
                    String value = line.substring(equals + 1).trim();
                    if (key.startsWith("file"))
                        item.url = new URL(base, value).toString();
                    else if (key.startsWith("title"))
                        item.title = value;
                    else if (key.startsWith("length") && value.startsWith("-"))
                        item.dataSource = AudioItem.SourceType.LIVE_STREAM;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Name" leaves "-1,Name" after the 8-character tag, so the entry
                    // is live with title "Name"; with no comma the title is null.
                    live = line.substring(8).trim().startsWith("-");
                    title = comma == -1 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(base, line).toString(), title, description,
                            live ? AudioItem.SourceType.LIVE_STREAM : AudioItem.SourceType.REMOTE_FILE));
                    // Title and live flag are reset after each URL so that they apply only to the
                    // URL that follows their #EXTINF line.
                    title = null;
                    live = false;
                }
            }
            for (AudioItem item : plsEntries.values()) {
                // Numbers that never had a File line carry no url and are left out.
                if (item.url != null)
                    items.add(item);
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled connect or read ends after 15 s with a timeout, which is an IOException
            // and so fails the expander.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // The cancel flag is checked once per fetch, before the request is sent.
                if (cancelled)
                    throw new IOException("cancelled");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                // The whole body is held in memory and decoded as UTF-8, whatever charset the
                // server declares.
                return new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                // Disconnecting in finally releases the connection on success, on an HTTP error
                // and on a cancel alike.
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag: expand() sees it before the next track, fetch() before the next
            // request.
            cancelled = true;
        }

        /** The playlist, or null when fetching a remote playlist failed. */
        public Playlist build() {
            // Only FAILED yields null; a PENDING expander, one whose expand() never ran, builds a
            // list with no items.
            if (state == FAILED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = path;
            // An explicit folder wins; otherwise it is the part of path before the first slash.
            playlist.folder = folder != null ? folder : folderOf(path);
            playlist.baseUrl = baseUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and closes the stream on every path, including a
     * failed read.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. The file
     * keeps the save time for the max-age check. state may be set to CANCELLED from another
     * thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * CANCELLED sticks: start() and finish() never overwrite it, so a cancel made during a
         * load or save survives that call.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the loaded file, epoch ms. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /**
         * For loading only: save() serialises the playlist given to the other constructor.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            start();
            try {
                // openFileInput throws FileNotFoundException, an IOException, when there is no
                // file; the state becomes FAILED and the exception is rethrown.
                json = new JSONObject(new String(readAll(context.openFileInput(filename)), "UTF-8"));
                // A file without a timestamp counts as bad and fails the load.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Parses the JSON kept by load() each time, so every call returns a new Playlist;
                // load() must have succeeded first.
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException("Bad playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                // The timestamp in epoch ms goes into the JSON that is written, and load() reads
                // it back from there.
                byte[] data = playlist.toJson().put("timestamp", System.currentTimeMillis()).toString()
                        .getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException so callers handle a single exception
                // type.
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private void start() {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.RUNNING;
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
