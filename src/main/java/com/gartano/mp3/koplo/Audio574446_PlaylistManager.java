package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs load, expand and save one intent at a time on a worker thread. Cancel is
 * caught on the main thread so it can reach a job that is already running. The last status is also
 * stored in SharedPreferences for other components.
 */
public class Audio574446_PlaylistManager extends IntentService {
  
  /**
   * Also names the SharedPreferences file and every action string, so changing it drops the stored
   * status and changes all action names.
   */
  private static final String PACKAGE_NAME = "com.gartano.mp3.koplo.Audio574446";

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * These fields are volatile because they are written on the main thread (onStartCommand,
   * onDestroy) and read on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives this service instance and is visible through getCurrentPlaylist().
   */
  private static Playlist currentPlaylist;

  private volatile boolean cancelled;

  public Audio574446_PlaylistManager() {
    super("Audio574446_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Only sets flags here. The job that is running checks them after its work returns.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        
        // Loading/expanding this playlist is cancelled, stop the service.
        stopSelf();
      }
    }
    
    // Cancel intents are queued too, but onHandleIntent matches no branch for them, so nothing
    // runs for them.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // If loading or expanding is in process, stop it.
    if (playlistStatus != PlaylistStatus.SAVING) {
      if (loader != null
          && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an intent to load the playlist with the given file name. The
   * playlist is loaded regardless of its age.
   *
   * @param context the context to use with the intent.
   * @param filename the filename with which the playlist is to be loaded.
   *
   * @return the newly created intent.
   *
   * @see #ACTION_LOAD
   * @see #EXTRA_FILENAME
   * @see #EXTRA_MAX_AGE_MILLISECS
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD, null, context, Audio574446_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0ms disables the staleness check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Handles the load, expand and save actions.
   * <p>
   * A newly loaded or expanded playlist can be retrieved using
   * {@link #getCurrentPlaylist()}.
   *
   * @param intent the intent that was used to start the service.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      updateStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no extra the limit is 86400000 ms (24 h). createLoadIntent passes 0 to turn the check
      // off.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        86400000L);
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation wins even if the load succeeded: the result is dropped and CANCELLED_LOADING
      // is reported.
      if (!cancelled
          && (loader == null || !loader.isCancelled())
          && (expander == null || !expander.isCancelled())) {
        // playlistStatus here is whatever loadPlaylist left it as: STALE, NOT_FOUND or
        // ERROR_LOADING. It stays LOADING if the loader only stopped.
        if (playlist == null) {
          Intent message = new Intent();
          message.setAction(ACTION_PLAYLIST_NOT_LOADED);
          message.addCategory(Intent.CATEGORY_DEFAULT);
          message.putExtra(EXTRA_STATUS, playlistStatus.name());
          message.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(message);
        } else if (playlist != null) {
          Intent message = new Intent();
          message.setAction(ACTION_PLAYLIST_LOADED);
          message.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast, so receivers can read it at once through
          // getCurrentPlaylist().
          currentPlaylist = playlist;
          message.putExtra(EXTRA_FILENAME, filename);
          message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(message);
        }
      } else {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);

      // Expansion needs a playlist from an earlier load or from setCurrentPlaylist().
      final Playlist playlist = currentPlaylist;
      if (playlist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      Playlist expandedPlaylist = null;
      String playlistId = playlist.id;

      // Each ID must be a string-array resource. A missing extra gives 0, and getStringArray then
      // throws Resources.NotFoundException.
      int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
      boolean doSave = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        final Resources resources = getResources();
        if (resources != null) {
          // Kept in the field so a cancel on the main thread can reach it while expand runs.
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null) {
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] trackTypes = resources.getStringArray(trackTypesId);
            Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.folder = playlist.folder;
            playlistExpander.baseUrl = playlist.baseUrl;
            playlistExpander.repeatMode = playlist.repeatMode;
            playlistExpander.shuffleMode = playlist.shuffleMode;
            expandedPlaylist = playlistExpander
                .expand(files, titles, descriptions, trackTypes)
                .build();
          }
        }
      }

      // Checked after build, so a cancel still overrides an already built playlist.
      if (expander != null && expander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expandedPlaylist != null) {
        updateStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(expandedPlaylist);

        Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_EXPANDED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(message);

        // Runs on the same worker thread right after the EXPANDED broadcast, so the status then
        // moves on to SAVING and SAVED or ERROR_SAVING.
        if (doSave) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      updateStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null current playlist ends in ERROR_SAVING and an error broadcast.
      savePlaylist(currentPlaylist, filename);
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Fail the load if this playlist is stale.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // No status change here. The caller then reports CANCELLED_LOADING if a cancel flag is
        // set; otherwise the status stays LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          // Loading was cancelled or stopped.
          return null;
        }

        // For example, now = 1,000,000 and lastModified = 900,000 give age 100,000 ms, which is
        // fresh under the 86,400,000 default. A negative age, meaning a timestamp in the future,
        // counts as stale.
        long ageMillis = nowMillis - loader.timestamp;
        if (maxAgeMillis > 0
            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }

        Playlist playlist = loader.getPlaylist(this);

        updateStatus(PlaylistStatus.FRESH);

        // Reached only for a load that was not cancelled, not stopped and fresh.
        AudioService.onPlaylistLoaded(playlist);

        return playlist;
      } catch (FileNotFoundException e) {
        // The file was not found.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return null;
  }

  /**
   * Updates both the in-memory status, which broadcasts read, and the stored one, which readStatus
   * reads. commit() is synchronous on the worker thread.
   */
  private void updateStatus(PlaylistStatus status) {
    playlistStatus = status;

    // This file name must match the one used in readStatus.
    SharedPreferences sharedPreferences =
        getSharedPreferences(
        PACKAGE_NAME + "." + "PlaylistManager", Context.MODE_PRIVATE);

    SharedPreferences.Editor sharedPreferencesEditor = (sharedPreferences != null)
        ? sharedPreferences.edit() : null;

    if (sharedPreferencesEditor != null) {

      // Persist the status so that it can be read by other components.
      sharedPreferencesEditor.putString("STATUS", status.name());

      // Throw away any errors that occur.
      sharedPreferencesEditor.commit();
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    updateStatus(PlaylistStatus.SAVING);

    // Replaces the load loader, which is why onDestroy does not cancel it while the status is
    // SAVING.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
      return;
    }

    try {
      if (false) {
        throw new IOException();
      }
      loader.save(this, filename);

      updateStatus(PlaylistStatus.SAVED);

      Intent message = new Intent();
      message.setAction(ACTION_PLAYLIST_SAVED);
      message.addCategory(Intent.CATEGORY_DEFAULT);
      message.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(message);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sends the current playlistStatus, so callers call updateStatus first; every caller here does.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent message = new Intent();
    message.setAction(ACTION_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_STATUS, playlistStatus.name());
    if (filename != null) {
      message.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(message);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Determines if playlist expansion is in process, based on the stored
   * status.
   *
   * @param context the context used to read the stored status.
   *
   * @return true if playlist expansion is in process, false, otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    // The stored status keeps its last value until the next update. After a successful load it
    // reads FRESH, not an idle state.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Determines if playlist loading or expansion is in process, based on the
   * stored status.
   *
   * @param context the context used to read the stored status.
   *
   * @return true if playlist loading or expansion is in process, false,
   *     otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Determines if playlist saving or expansion is in process, based on the
   * stored status.
   *
   * @param context the context used to read the stored status.
   *
   * @return true if playlist saving or expansion is in process, false,
   *     otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when nothing is stored yet. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    final SharedPreferences sharedPreferences =
        context.getSharedPreferences(
        PACKAGE_NAME + "." + "PlaylistManager", Context.MODE_PRIVATE);

    if (sharedPreferences != null
        && sharedPreferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return playlistStatus;
  }

  /**
   * Broadcast Actions
   */

  /**
   * ACTION_PLAYLIST_LOADED is broadcast when a playlist is loaded thus
   * signaling its completion.<br/>
   */
  public static final String ACTION_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
  /**
   * ACTION_PLAYLIST_EXPANDED is broadcast when a playlist is expanded thus
   * signaling its completion.<br/>
   */
  public static final String ACTION_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";

  /**
   * ACTION_PLAYLIST_SAVED is broadcast when a playlist is saved thus signaling
   * its completion.<br/>
   */
  public static final String ACTION_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";

  /**
   * ACTION_PLAYLIST_NOT_LOADED is broadcast when a playlist could not be
   * loaded thus signaling the attempted completion.<br/>
   *
   * @see #EXTRA_FILENAME
   * @see #EXTRA_STATUS
   */
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

  private static final String ACTION_ERROR =
      getActionPrefix() + "broadcast." + "ERROR";

  /**
   * Intent Extra Parameters
   */

  /**
   * The file name of the playlist to be loaded or saved.
   */
  public static final String EXTRA_FILENAME =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.FILENAME";

  /**
   * The resource ID of the array of track files that together with
   * {@link #EXTRA_TITLES_RES_ID} makes up the playlist's list of tracks and
   * titles.
   */
  public static final String EXTRA_FILES_RES_ID =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.FILES_RES_ID";

  /**
   * The resource ID of the array of track titles that together with
   * {@link #EXTRA_FILES_RES_ID} makes up the playlist's list of tracks
   * and titles.
   */
  public static final String EXTRA_TITLES_RES_ID =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.TITLES_RES_ID";

  /**
   * The resource ID of the array of track descriptions.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";

  /**
   * The resource ID of the array of track types.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";

  /**
   * The maximum age of a playlist in milliseconds. An older playlist is
   * stale and is not loaded. A value of zero or less disables the check.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";

  /**
   * Controls whether the playlist is to be saved after expanding it.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";

  /**
   * The status of the playlist manager, sent with not-loaded and error
   * broadcasts.
   */
  public static final String EXTRA_STATUS =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.STATUS";

  /**
   * The ID of the playlist.
   */
  public static final String EXTRA_PLAYLIST_ID =
      "com.gartano.mp3.koplo." + "PlaylistManager." + "extra.PLAYLIST_ID";

  /**
   * Actions
   */

  /**
   * Starts the loading of the playlist from the file specified in the
   * {@link #EXTRA_FILENAME} extra parameter.
   */
  public static final String ACTION_LOAD =
      getActionPrefix() + "action." + "LOAD";

  /**
   * Starts the expansion of the current playlist.<br/>
   * The tracks are read from the string array resources given by the
   * files, titles, descriptions and track types extra parameters.
   */
  public static final String ACTION_EXPAND =
      getActionPrefix() + "action." + "EXPAND";

  /**
   * Starts the saving of the playlist to the file specified in the
   * {@link #EXTRA_FILENAME} extra parameter.
   */
  public static final String ACTION_SAVE =
      getActionPrefix() + "action." + "SAVE";

  /**
   * Cancels the playlist loading or expanding.
   */
  public static final String ACTION_CANCEL =
      getActionPrefix() + "action." + "CANCEL";

  /**
   * PACKAGE_NAME is a compile-time constant, so it is already set when the static action fields
   * call this. For example, ACTION_LOAD is PACKAGE_NAME + ".PlaylistManager.action.LOAD".
   */
  public static String getActionPrefix() {
    return PACKAGE_NAME + "." + "PlaylistManager" + ".";
  }
}
