package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from files, saves playlists to files and expands playlists from resources.
 * Can be cancelled using an intent.
 */
public class Audio574450_PlaylistManager extends IntentService {

    /**
     * Status of the current load/save/expansion process.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loads and saves playlists.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Expands playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by {@link #onStartCommand(Intent, int, int)} when a cancel action is received.
     */
    private volatile boolean cancelled = false;

    /**
     * Shared by every instance of the service and by static callers. Only a successful load or
     * expansion replaces it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sends local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor.
     */
    public Audio574450_PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread named after
        // this class.
        super(Audio574450_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prefix for all action strings.
     */
    private static final String ACTION_PREFIX =
            "com.gartano.mp3.koplo.Audio574450.PlaylistManager.";
    /**
     * Extra used to pass a filename to the intent service.
     */
    public static final String EXTRA_FILENAME = "com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME";
    /**
     * Extra used to pass a playlist ID to the intent service.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.gartano.mp3.koplo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra used to pass the status to the intent service.
     */
    public static final String EXTRA_STATUS = "com.gartano.mp3.koplo.PlaylistManager.extra.STATUS";
    /**
     * Extra used to pass a maximum age of a saved playlist to the load action.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Action prefix for sent broadcasts.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Get the prefix used for all action strings.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Create an intent to load a playlist from a file, whatever its age.
     * @param context context
     * @param filename filename to load from
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Must match LOAD_PLAYLIST_ACTION built in onHandleIntent(), or the intent is ignored.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Audio574450_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Without this extra, onHandleIntent() defaults to 86400000 ms
        // (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     * If {@code maxAgeMillisecs} is more than zero and the saved playlist is older than that,
     * the status becomes STALE and null is returned.
     * @param filename saved filename
     * @param maxAgeMillisecs if more than zero, maximum age of the saved playlist
     * @return the playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Load from file and check if it is stale.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Measure time.
                long startTime = System.currentTimeMillis();
                // Read from file.
                playlistLoader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null. The caller then
                // checks the cancel flags.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Calculate age of playlist.
                    long ageOfPlaylistMillisecs = startTime - playlistLoader.timestamp;
                    // If maximum age specified, check.
                    if (maxAgeMillisecs > 0) {
                        // If before zero or older than maximum age, report as stale.
                        if (ageOfPlaylistMillisecs < 0 ||
                                ageOfPlaylistMillisecs > maxAgeMillisecs) {
                            // Returns before getPlaylist(), so currentPlaylist and AudioService
                            // are left untouched.
                            updateStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.getPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the playlist status from shared preferences. If not stored, returns UNKNOWN.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // File name and "STATUS" key must match updateStatus(). Status is read from preferences so
        // it is visible outside this service instance.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.gartano.mp3.koplo.Audio574450.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Read current status.
            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // A stored string that is not a PlaylistStatus constant makes valueOf() throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Get currently loaded playlist.
     * @return playlist or null if not loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set currently loaded playlist.
     * @param playlist playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the playlist expansion process in progress?
     * @param context context
     * @return true if status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Read current status.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get whether the load or expansion of a playlist is in progress, by reading the status
     * from preferences.
     * @param context context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Read current status.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get whether the saving or expansion of a playlist is in progress, by reading the status
     * from preferences.
     * @param context context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Read current status.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process. The manager must exist before onHandleIntent()
        // sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel playlist loading.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel playlist expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // These strings must match the ones used to build intents, including the copy in
            // onStartCommand().
            final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
            final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
            final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
            final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
            // A load intent without EXTRA_MAX_AGE_MILLISECS uses a one-day limit;
            // createLoadIntent() passes 0 for no limit.
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // Update status.
                updateStatus(PlaylistStatus.LOADING);
                // Get filename parameter.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get maximum age of saved playlist, 0 to ignore its age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result, so a cancelled run reports an error even if
                    // a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If playlist loaded successfully...
                    else if (playlist != null) {
                        // Send broadcast. Listeners need to then retrieve the playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, because listeners fetch the playlist through
                        // getCurrentPlaylist().
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the last status set: STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING if the loader stopped without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else { // Filename not valid.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                // Update state.
                updateStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Get playlist ID.
                    final String playlistId = playlist.id;
                    // Get parameters from intent.
                    final int filesResId = intent.getIntExtra(
                            "com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra(
                            "com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes here, but
                    // savePlaylist() rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // New playlist object after expansion is complete.
                    Playlist newPlaylist = null;
                    // Do not get resources if cancelled before we get here.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Expand playlist using string resources, if valid.
                    else if (playlist != null) {
                        // Get resources object.
                        Resources resources = getResources();
                        if (resources != null) { // Valid resources
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descResId);
                                String[] types =
                                        resources.getStringArray(typesResId);
                                // The expanded playlist inherits the defaults of the playlist
                                // being expanded.
                                playlistExpander.baseUrl = playlist.baseUrl;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                newPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // Checked first, so a cancelled expansion never replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) { // Playlist expanded successfully.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is swapped
                        // for it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PREFIX +
                                    "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so listeners get the expanded playlist from
                            // getCurrentPlaylist().
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Expanded playlist needs to be saved.
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else { // No playlist to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Update state.
                updateStatus(PlaylistStatus.SAVING);
                // Get parameters from intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Save a playlist to a file.
     * @param playlist playlist to save
     * @param filename filename to save under
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Playlist must be valid and filename must be specified.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Update state.
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel in onStartCommand() can reach the saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Persist current playlist.
                    playlistLoader.save(this, filename);
                    // Update state.
                    updateStatus(PlaylistStatus.SAVED);
                    // Send broadcast.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Skips the shared error path below.
                    return;
                }
                catch (IOException e) { // Catch file exceptions.
                    e.printStackTrace();
                    // Continue to below, instead of return.
                }
            }
        }
        // Error occurred.
        // Update state.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Update current status in preferences.
     * @param status new status
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is written first because broadcastError() reads it for EXTRA_STATUS.
        this.status = status;
        // Store status in service's shared preferences after converted to string.
        SharedPreferences preferences = getSharedPreferences(
                "com.gartano.mp3.koplo.Audio574450.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename filename, if loading from file, otherwise null
     * @param playlistId playlist ID, if expanding or saving from current playlist, otherwise null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call updateStatus() first, because the current status name goes into the
        // broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread while onHandleIntent() may be busy on the worker. That lets a cancel
     * take effect at once instead of waiting in the queue; the shared fields are volatile for this
     * reason.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                // Cancel playlist loading.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel playlist expansion.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // End service.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
