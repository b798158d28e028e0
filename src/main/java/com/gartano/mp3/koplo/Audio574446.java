/*
 * Runs a playlist screen. It builds or loads a track list, shows it in a RecyclerView, and sends
 * play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, then copies the
 * service's state back into the control bar. Loading, expanding and saving the list happen in the
 * playlist manager service, which answers by local broadcast; PlaylistManagerReceiver turns each
 * answer into a new `playlist`, and AudioServiceReceiver does the same for playback state,
 * position and now-playing text. A second bound AudioCacheService tracks downloads, and
 * CacheSyncTask checks its records against files on disk and against the track now playing.
 * Services are bound and receivers registered in onStart and released in onStop, and the shuffle
 * and repeat choices are kept in shared preferences.
 */
package com.gartano.mp3.koplo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for its own control-bar clicks, and for row clicks and row context-menu requests that
 * come from PlaylistAdapter.
 */
public class Audio574446 extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in this activity's own preferences (getPreferences) for the first fully visible row.
     * savePlaylistPosition writes it and refreshPlaylistView reads it back to restore the list's
     * scroll.
     */
    private static final String PREF_ACTY_SAVED_POSITION_INDEX = "listIndex";
    /**
     * Extra in the launch intent that names a track index to start on arrival; onCreate reads it
     * into autoPlayTrack, with -1 meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Extra that carries, inside the download-and-play intent, a PendingIntent for a manager load
     * of the saved playlist file.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.gartano.mp3.koplo.extra.PLAYLIST_LOAD_INTENT";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when loading the
     * saved playlist in onCreate and onRestart.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * Set in onCreate before any service is bound or receiver registered. The receivers and
     * service callbacks call getAdapter on it directly and rely on that order.
     */
    protected RecyclerView trackList;

    /**
     * Content view of the track info dialog, kept from onCreateDialog so that onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Bundle keys under which the track info dialog's text and scroll offset survive recreation of
     * the activity.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, onCreate restores
     * them, and onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog applies it again after layout; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;

    @Override
    public void onItemClick(int position) {
        // A negative position is dropped here so that playTrackAt never receives one.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        // Lets the base class do its delayed ad work first, then loads the banner into the content
        // ad layout.
        super.onDelayedAdLoad();

        // Load ads into Ad Views
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate reads the recycler, the music_controls stub and contentAdLayout from this
        // layout, and it dereferences the recycler without a check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574446_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Turns the playlist manager's local broadcasts into a new `playlist`. It is registered in
     * onStart and unregistered in onStop, so it only acts while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before `playlist` is replaced. It asks whether the service had no list
                // or was on the list this screen showed until now; only then is the service
                // switched to the loaded list below.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSource(playlist));

                // The saved modes override whatever the loaded file carries, so the user's latest
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager keeps the result in static state. A null result leaves the screen
                // and the service untouched.
                Playlist loadedPlaylist = Audio574446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service, keeping the track the service is on,
                    // before the rows are redrawn from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the loaded branch writes the list back through the manager, so the
                    // modes just applied are stored with it.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerControls();
                    // Restarts the time blink when the service has paused on this screen's list,
                    // the same as the Paused state broadcast does.
                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager had nothing usable to load, so the list is rebuilt from the bundled
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same swap as the loaded case. It does not save, because the expand request
                // already asks the manager to save, and it does not refresh the controls or the
                // blink.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSource(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio574446_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh spinner does not stay up
                // after an expand finishes.
                stopRefreshSpinner();
            } else if ("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.gartano.mp3.koplo.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra holds a
                    // name the enum lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure clears the spinner, since only expandPlaylist
                            // starts it.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Copies the audio service's local broadcasts into the control bar, the title and the row
     * states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other list the service is playing are dropped, so this screen
            // only shows the state of its own list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.gartano.mp3.koplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.gartano.mp3.koplo.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws on a null or unknown state name, so every STATE_CHANGED broadcast
                // must carry the state extra.
                AudioService.State state = AudioService.State.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button, the service's now-playing text and a zero
                    // time while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is blanked unless it already shows the no-track message, which
                        // is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused brings back the play button and starts blinking the current time;
                        // Playing and Preparing stop the blink.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each can show the new play state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the seek bar and the time text, and they are skipped
                // until the bar has been looked up.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.gartano.mp3.koplo.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.gartano.mp3.koplo.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no-track message. Non-empty text while the
                // service is stopped is blanked, unless the title now shows the no-track message;
                // in that case the new text is shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState()
                            == AudioService.State.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gartano.mp3.koplo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.gartano.mp3.koplo.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.gartano.mp3.koplo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The reconcile pass now running. startCacheTask cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * AsyncTask that checks the cache service's record for each playlist item in doInBackground.
     * In onPostExecute, on the main thread, it redraws the rows when any record changed. The
     * activity field must be set before execute because both phases read through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574446 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean built at the end of doInBackground. A cancelled task returns before the
            // redraw.
            Boolean changed = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a record is rewritten. The result lets the main thread skip a
            // redraw when nothing changed.
            boolean changed = false;

            // There is nothing to check until both the playlist and the bound cache service are
            // present; false is returned otherwise.
            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also sets play-state statuses. Without
                // it, the else branch below checks only the downloaded flags.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.isPlayingPlaylist();

                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item, so isSameItem below is meant to match no row.
                    AudioItem currentItem =
                            playingPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so cancel(true) ends the pass at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.url;
                        boolean isCurrentItem = playlistItem.isSameItem(currentItem);

                        // Items the cache service does not track skip this whole block but still
                        // get the play-state update at the end of the loop.
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                // Example: a record marked downloaded while caching is disabled
                                // gets fileExists false, so its flag is cleared and the rows are
                                // redrawn.
                                boolean fileExists = cacheEnabled
                                        && activity.cachedFileExists(uri);

                                if (!fileExists) {
                                    changed = true;

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                            } else {
                                // A record whose status says DOWNLOADED while its flag is false is
                                // settled either way. The flag is set when the file is there, and
                                // the status is reset to NONE otherwise.
                                if (cacheItem.status
                                        == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (cacheEnabled
                                            && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.DownloadStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.DownloadStatus status = cacheItem.status;
                            // With auto-download on, a queued item that is downloadable and not
                            // live is passed to enqueueDownload.
                            if (autoDownloadEnabled
                                    && status == CacheItem.DownloadStatus.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.dataSource.isLive()) {
                                    activity.cacheService.enqueueDownload(playlistItem.url);
                                }
                            } else if ((status == CacheItem.DownloadStatus.PLAYING)
                                    || (status == CacheItem.DownloadStatus.STREAMING)) {
                                if (!playingPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row then gets STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused. A stopped service leaves the row's status
                        // alone.
                        if (playingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.DownloadStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.DownloadStatus.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.DownloadStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-flag check from the branch
                    // above runs, with no play-state handling.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.url;

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheEnabled
                                        && activity.cachedFileExists(uri);

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.status
                                        == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (cacheEnabled
                                            && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.DownloadStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask type hands an Object to onPostExecute, which casts
            // it back to Boolean.
            return new Boolean(changed);
        }
    }

    // True when the cached file of the given source url exists on disk.
    private boolean cachedFileExists(String url) {
        // False for a null or empty url and while the cache service is unbound.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * True when the resource arrays describe a list the manager must expand. It decides between
     * loading and building in onCreate, and whether onStop saves and onRestart reloads; it is also
     * saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the player connection starts track 0. onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Whether the options menu keeps the refresh item; it is set for expandable lists and survives
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item whose action view serves as the spinner. It is null until the menu is
     * built, or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * A spinner start asked for before refreshItem existed; onCreateOptionsMenu starts the spinner
     * when it sees this.
     */
    private boolean startProgressPending;

    /**
     * Sound type flags sent to SetRingtoneService and turned into names by getSoundTypeName. Their
     * values are 1, 2 and 4, unlike the 1, 2, 3 permission request codes further down.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 4;

    /**
     * -1 until onCreate fetches the accent colour; it is also passed to AppInfo.getAppName when
     * the share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Request code (1 to 3) and playlist index of a sound request that waits on a permission; -1
     * in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Sets a track as ringtone, notification or alarm sound once the app may write external
     * storage. type is one of the REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_* codes and doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set. Without
     * the permission the request is recorded and the permission is asked for, after an explanation
     * dialog when the platform says one is due.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code; it equals the type
                                // argument, which was stored above.
                                ActivityCompat.requestPermissions(Audio574446.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, forgets the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Example: type 2 (notification request) becomes setAsSound(index, SET_NOTIFICATION),
            // where SET_NOTIFICATION is 2. Type 3 maps to SET_ALARM, which is 4.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_RINGTONE:
                    setAsSound(index, SET_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_NOTIFICATION:
                    setAsSound(index, SET_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_ALARM:
                    setAsSound(index, SET_ALARM);
                    break;
            }

            // Cleared after a direct call, because no permission result will come back for it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as a limit on the file's age: one day normally, and 0 when onCreate is restoring a track
     * info dialog. The receiver handles LOADED, NOT_LOADED and ERROR broadcasts from the manager.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.gartano.mp3.koplo.Audio574446.PlaylistManager.action.LOAD",
                null, this, Audio574446_PlaylistManager.class);

        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the track info dialog from an item and optional stream info, then shows the dialog
     * built afresh. It first forgets the running loader and its item, so a later cancel of the
     * progress dialog finds nothing to stop.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler, which was created with the activity on its thread, so the
            // dialog calls run there even when this method is called from elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    String shoutcast = "";

                    // With no stream info, or the empty instance, only the item title is shown.
                    if (shoutcastInfo == null
                            || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String name = shoutcastInfo.getTitle();
                        if (name.length() > 0) {
                            // Example: item title "Station" and stream title "Song" give
                            // "Station", two line separators, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String serverStatus = shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String streamStatus =
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate =
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        shoutcast = serverStatus + newLine +
                                streamStatus + newLine +
                                peakListeners + newLine +
                                maxListeners + newLine +
                                bitrate;
                    }

                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden for items shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Removing the cached dialog makes showDialog create it again, so
                    // onPrepareDialog fills it with the fields just set.
                    dropTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to string resource. It puts
     * the title first, then any of artist, album and year in parentheses, then the URL when the
     * item has a shareable source. Example: title "Song", artist "Band", no album, year "1999" and
     * a shareable URL give "Song (Band, 1999) url". An item without a title falls back to its URL
     * alone, and a null item, or one with neither, yields the resource formatted with an empty
     * string.
     */
    private String buildShareText(AudioItem item) {
        String trackText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            trackText += item.title;

            // Parentheses appear only when at least one of the three parts is present, and the
            // present parts are joined by a comma and a space.
            if (hasArtist || hasAlbum || hasYear) {
                trackText += " (";

                if (hasArtist) {
                    trackText += artist;
                    if (hasAlbum) {
                        trackText += ", ";
                        trackText += album;
                    }
                    if (hasYear) {
                        trackText += ", ";
                        trackText += year;
                    }
                } else {
                    if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else {
                        if (hasYear) {
                            trackText += year;
                        }
                    }
                }

                trackText += ")";
            }

            if (item.hasShareableSource()) {
                // A space separates the URL from the text before it. trackText already holds the
                // non-empty title here.
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackText = item.url;
        }

        return getString(R.string.listening_to, trackText);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" argument to the shared parentChecker and returns
        // its answer.
        return parentChecker.canReachParent(this, "material");
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the class names from the activity_000_classes string array for the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports whether the device has a phone radio. Only PHONE_TYPE_NONE counts as absent, and a
     * missing TelephonyManager counts as having one. setAsSound refuses ringtones without a radio,
     * and the context menu hides the ringtone entry.
     */
    private boolean hasPhoneRadio() {
        boolean foundRadio = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                foundRadio = false;
            }
        }

        return foundRadio;
    }

    /**
     * Layout manager of trackList, used to restore the scroll position and to read the first fully
     * visible row.
     */
    protected LinearLayoutManager listLayoutManager;
    private int toolbarColor;

    /**
     * Local broadcast manager for this process; the three receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * serviceBound turns true when the player connection connects. serviceBindRequested marks a
     * bind that was issued, so onStart does not bind twice and onStop still unbinds before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the sound entries of the context menu and for the share entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * File name the manager loads this screen's playlist from and saves it to.
     */
    protected static final String PLAYLIST_FILENAME = "Audio574446_playlist.json";

    private static final String EXTRA_TRACK_INDEX = "com.gartano.mp3.koplo.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.gartano.mp3.koplo.extra.PLAYER_TYPE";

    private static final String EXTRA_PLAYLIST_ID = "com.gartano.mp3.koplo.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.gartano.mp3.koplo.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.gartano.mp3.koplo.extra.TITLE";

    /**
     * Named preferences file that holds the repeat and shuffle modes. It is a separate file from
     * the per-activity one that holds the scroll position.
     */
    private static final String PREFS_NAME =
            "com.gartano.mp3.koplo.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Each receiver exists only between onStart and onStop; null means it is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The running track info loader and the item it loads; both are null when no load is in
     * progress. pendingItem is saved in the bundle, so a recreated activity knows that a lookup
     * was under way.
     */
    private TrackInfoTask infoTask;
    private AudioItem pendingItem;

    /**
     * URL whose remote info lookup failed. volatile makes a write from another thread visible to
     * the main thread. While an item's URL matches it, onPrepareDialog skips the remote lookup.
     */
    volatile String lastFailedUrl;
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private boolean isNotLastFailedUrl(String url) {
        // True only for a non-null URL that differs from lastFailedUrl.
        return url != null && !url.equals(lastFailedUrl);
    }

    void clearRunningTask() {
        // Forgets the running loader and its item without cancelling the loader.
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void dropTrackInfoDialog() {
        // Removes the cached track info dialog so the next showDialog creates it again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True while the track info dialog is meant to be on screen. It is saved across recreation and
     * cleared by the dialog's OK button and by cancel.
     */
    boolean showingTrackInfo;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * On API 23 and later this asks Settings.System.canWrite. Earlier releases have no such
     * runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 storage
     * permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Explains the need, then opens the system screen where the user lets this package change
     * system settings. The pending request is kept so onActivityResult can go on to the storage
     * permission step.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse(
                                "package:com.gartano.mp3.koplo"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission now held and a request pending,
        // the storage permission step follows; otherwise the request is dropped. Other request
        // codes go straight to the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means the request was already dropped.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flipped by each blink tick so the current time alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Blinks the current time text while playback is paused. The Paused state starts it and
     * resetTitleBlink stops it; each tick does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void resetTitleBlink() {
        // Stops the blink and leaves the time visible. Does nothing until the time view has been
        // looked up, since the blink cannot have hidden it before then.
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Last text given to setTrackTitle. Other methods compare it with the no-track string to
     * decide whether to overwrite or blank the title, and it is saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        // Recorded before the view lookup, so the state stays right even when the title view is
        // missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this screen's list it
     * enables seeking, sets the bar's range to the track duration, sets both times and the title,
     * and schedules progressUpdater while playing. Otherwise it disables seeking, zeroes the times
     * and shows the no-track title. The seek bar is looked up on each call because onStop clears
     * it.
     */
    private void refreshPlayerControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title is shown
                // yet or the title shows the no-track message.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(
                        getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 from the service means none is known, so the bar and the text
                // fall back to zero; a duration of -1 below is handled the same way.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // progressUpdater posts itself again each second while playing; this starts the
                // first run one second from now.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this screen's list. setProgress
                    // calls from code arrive with fromUser false and are ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            // All rows are redrawn, since none of them is the service's current track any more.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown. Pause shows only while the service plays this
        // screen's list.
        boolean showAsPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service is bound and its playlist has the same source as this screen's.
        // Most paths check it before showing or driving playback.
        return audioService != null
                && playlist != null
                && playlist.isSameSource(audioService.getPlaylist());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and dims it with inactiveTint. SHUFFLE keeps the icon and
        // uses activeTint. Any other mode resets and dims it.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in inactiveTint, ONE_TRACK shows the repeat-one icon,
        // and ALL_TRACKS shows the plain icon. ONE_TRACK and ALL_TRACKS both end with the
        // activeTint filter applied after the switch.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color = activeTint;

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(
                        this, R.attr.colorPrimary));
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setAsSound(int index, int ringtoneType) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the track is not a live stream, and, for ringtones, that the device
        // has a phone radio. Each failure shows a toast and stops. When all pass it starts
        // SetRingtoneService with the item, the playlist folder and the SET_* type.
        boolean mediaMounted =
                Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        if (!mediaMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An index out of range leaves audioItem null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else {
            if (audioItem.dataSource.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            boolean phoneRadio = hasPhoneRadio();
            if (!phoneRadio && ringtoneType == SET_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);

            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the control-bar buttons and the two mode indicators; a null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play first makes this screen's list the service's list, then starts the service at
            // the list's current index, or at 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service changes the track itself. Otherwise
            // only the local cursor moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // playlist's field.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an action with its icon when shareInMenu is set. The refresh item
        // stays only when refreshNeeded, and a spinner asked for earlier starts once that item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists. Otherwise the request is
        // recorded so onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the action view and clears any pending start, so a menu built later shows no
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenu entries matching the saved
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_on;

                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean processed = false;

        switch (id) {
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            // The shuffle entries leave processed false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; without one they pass on to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:
                // The share text comes from the service's current track when it has one
                // (now-playing text plus a shareable URL), else from this list's current item,
                // else from the app name.
                String listeningTo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableSource()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    listeningTo = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                processed = true;
                break;
        }

        // Items not handled here go to the base class, and its false result is returned as false.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the bundled resource arrays and save it
        // afterwards. A list built here with the saved modes becomes the manager's current list
        // before the request is sent. The spinner starts now; the receiver stops it on
        // PLAYLIST_EXPANDED or on an expand error.
        Intent intent = new Intent(
                "com.gartano.mp3.koplo.Audio574446.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio574446_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio574446/playlist_1014433_781143_574446";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();

        Audio574446_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574446_track_files);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574446_track_titles);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574446_track_descriptions);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574446_track_types);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Applies the mode to the service, the local list and the indicator, then stores it with
        // commit, which writes synchronously. A non-empty description is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Track to play once the list and the service are ready; -1 when none. It is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list and restores saved state. It then either asks the
        // manager to load the stored playlist (expandable lists) or builds the list directly from
        // the resource arrays. If the manager is still loading or expanding, that earlier request
        // is left to finish and only the spinner is restored.
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574446_activity_title);

        // The stub is inflated with NO_ID so the inflated root keeps the id from its own layout; a
        // null result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the size of the list view itself.
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Computed once; -1 marks it as not yet set.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Records that a track info lookup was in progress when the activity was last saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // The item whose info was loading; a non-null value marks a lookup in progress.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);

            // The title text is applied again right away from the saved state.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the launch intent and is -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A manager still busy from an earlier instance reports its result by broadcast, so no new
        // request is sent.
        if (!Audio574446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574446_track_types, R.array.Audio574446_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for an expandable list.
                refreshNeeded = true;

                // 0 instead of a day when a track info dialog or lookup is being restored.
                long maxAgeMillis = DAY_IN_MILLISECS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // and shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio574446/playlist_1014433_781143_574446";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio574446_track_files, R.array.Audio574446_track_titles,
                        R.array.Audio574446_track_descriptions, R.array.Audio574446_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574446_track_types, R.array.Audio574446_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio574446_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then change the music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int contentColor) {
        // colorPrimary -1 leaves the control-bar background alone; the content colour then sets
        // the tints.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contentColor);
    }

    /**
     * activeTint colours play, pause, skip, the title and the times. inactiveTint colours the mode
     * indicators when off. Both are computed again by applyToolbarColors.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    private void applyToolbarColors(int contentColor) {
        // With contentColor -1 the tint comes from the toolbar theme; with no theme the previous
        // activeTint stays. inactiveTint is then derived from activeTint by the theme, or equals
        // it when there is no theme.
        if (contentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                contentColor = ThemeUtils.getToolbarTint(ThemeUtils.getThemeStyle(this, themeId));
                activeTint = contentColor;
            }
        } else {
            activeTint = contentColor;
        }
        inactiveTint = activeTint;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveTint(ThemeUtils.getThemeStyle(this, themeId), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private void showTrackInfoError(String message) {
        // Shows the message as a toast, or the generic could-not-get-item text when it is null or
        // empty.
        if (message == null || message.length() == 0) {
            message = getString(R.string.error_could_not_get_selected_item);
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For the info dialog it fills the five
        // sections; for the progress dialog it starts the loader that suits the pending item.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to show and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView;
                View headingView, lineView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder. Every other section is hidden along with
                    // its heading and divider when its text is empty.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the text is laid out; ScrollView
                            // clamps scrollTo to the content height known at the time of the call.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                // Without an item, the progress dialog is removed and an error shown, posted to
                // the handler rather than done during preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showTrackInfoError(null);
                                    }
                                });
                    }

                    break;
                }

                // Live streams fetch remote info unless this URL already failed; in that case the
                // dialog opens at once with empty stream info.
                if (item.dataSource.isLive()) {
                    if (isNotLastFailedUrl(item.url)) {
                        pendingItem = item;

                        RemoteTrackInfoLoader downloader =
                                new RemoteTrackInfoLoader(new TrackInfoLoadCallback(this, item));
                        infoTask = downloader;
                        downloader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener callback = new TrackInfoDialogListener(this, item);

                    // Bundled assets are opened by file descriptor with the playlist folder in
                    // front. Folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty
                    // folder leaves the url as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask loader =
                                new AssetMetadataTask(callback);

                        infoTask = loader;
                        try {
                            String assetPath = item.url;

                            String assetFolderName = playlist != null ? playlist.folder : null;
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                assetPath = assetFolderName + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the load is forgotten and the error
                            // is shown through the handler.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Any other item is read as a file whose path is item.url.
                        FileMetadataTask loader =
                                new FileMetadataTask(callback);
                        infoTask = loader;

                        String path = item.url;

                        loader.execute(new String[]{path});
                    }
                }

                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog on its first showDialog; later showings reuse it until
        // removeDialog drops it.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both mark the dialog as no longer shown, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and forgets its item. With no
                // loader running, the cancel only closes the dialog.
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                dialog = pd;
                break;
            }
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Cancels any info loader and drops the service reference; unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // Reconciles the cache records once both the cache service and a playlist are there.
    private void startCacheTask() {
        if (cacheService != null && playlist != null) {
            // A running pass is cancelled before the new one starts; the old one stops at its next
            // per-item check.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // activity is set before execute because doInBackground reads it right away.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void refreshPlaylistView() {
        // Points the adapter at the current `playlist`, creating the adapter on first use, starts
        // cache checking again, scrolls to the saved position, then handles pending autoplay.
        // Autoplay starts only when the service is stopped, or paused on another list; either way
        // the request is used up.
        if (trackList == null) {
            return;
        }
        startCacheTask();
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio574446);

            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The same per-activity file that savePlaylistPosition writes; the position is 0 when
        // nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(PREF_ACTY_SAVED_POSITION_INDEX, 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Opens the named preferences file, unlike getPreferences, which is tied to this activity.
        return getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the stored mode, OFF when nothing is stored. valueOf returns a constant or throws
        // on an unknown name, so the playlist, service and OFF fallbacks only apply when getPrefs
        // yields null.
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same as getSavedRepeatMode for shuffle, with SEQUENTIAL as the stored default and last
        // fallback.
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        // Applies the mode to the local list and to the service's list, shuffling on SHUFFLE, then
        // updates the indicator and stores the mode with commit. The service's list is shuffled
        // only when there is no local list or hasSameOrder says its order differs from the local
        // one.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null
                            ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaylistPosition() {
        // Saves the first fully visible row into this activity's preferences; -1, when no row is
        // fully visible, becomes 0. With a list it also saves the list's player state name and
        // current index.
        if (listLayoutManager != null) {
            int firstVisPos = listLayoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstVisPos == -1) {
                firstVisPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_ACTY_SAVED_POSITION_INDEX, firstVisPos);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position is saved on every pause, so it is already stored if the activity is then
        // stopped or killed.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private SeekBar progressBar;
    private TextView totalTimeView, currentTimeView;

    /**
     * Reads the service position once a second while it plays and stops posting itself once
     * playback stops. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView trackTitleView;

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached; setTotalTimeText below does the same for
        // the total.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped with an expandable list, it refreshes ads and reads the
        // manager's last status. EXPANDED runs the expansion again and SAVED reloads the file with
        // a one-day limit; any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio574446_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate restores. The dialog scroll is read only while the dialog is
        // shown; otherwise no scroll value is written and it comes back as 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list this screen shows. After the player connects it may be the very object the service
     * holds, and then changes to its index or order apply to both.
     */
    private Playlist playlist;

    /**
     * References to the bound services, null until their connections connect; audioService is
     * dropped in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi serviceCallbacks;

    /**
     * True between the cache connection connecting and onStop or a disconnect.
     */
    private boolean cacheBound;

    // Hands the newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both broadcast branches set the `playlist` field to newPlaylist before calling
                // here. So this compares the service's list with the freshly loaded one, and the
                // current index is carried over only when isIdentical reports a difference.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Returns before setPlaylist, so a service busy with a list from another
                    // source keeps that list.
                    if (!servicePlaylist.isSameSource(newPlaylist)) {
                        return;
                    }

                    // The index of the service's list is kept only if its item still matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            // Find the old item by id, then by URI.
                            index = newPlaylist.indexOf(oldTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(oldTrack.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's state, so both agree on whether a track is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both OK and Cancel and tells them apart by its which argument.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a SET_* flag to its display name. Any other value throws IllegalArgumentException,
        // so callers pass only the three flags.
        switch (ringtoneType) {
            case SET_RINGTONE:
                return getString(R.string.ringtone);

            case SET_NOTIFICATION:
                return getString(R.string.notification_sound);

            case SET_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * On connect it takes the service from the binder, redraws the controls and matches up the
     * playlists. An empty service gets this screen's list without autostart; a service on the same
     * source hands its own list instance to this screen and to the adapter. Pending autoplay then
     * runs, and the mode indicators are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            refreshPlayerControls();

            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (Audio574446.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio574446.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // With the same source, this screen adopts the service's instance so the
                    // position and shuffle order stay shared.
                    if (Audio574446.this.playlist.isSameSource(servicePlaylist)) {
                        Audio574446.this.playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay runs here whatever the service is doing, unlike refreshPlaylistView,
                // which checks the service state first.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls selectFile and loadIfNotMissing with the two cache file names, then
     * starts the check pass. refreshPlaylistView also starts the pass, so whichever of the service
     * and the playlist arrives last finds both present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.loadIfNotMissing("Audio574446_cache.dat");

            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            serviceCallbacks = null;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Storage permission result for a sound request: the code (1 to 3) picks the sound type
        // and pendingTrackIndex picks the track. A refusal or empty result does nothing. The
        // pending request is cleared after any code, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SET_RINGTONE);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SET_NOTIFICATION);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SET_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        // Binds both services once per start and registers the three local receivers, then redraws
        // the controls from whatever state is known.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // serviceBindRequested stops a second onStart before the connection arrives from
            // binding again.
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent intent = new Intent("com.gartano.mp3.koplo.audio.action.START",
                        null, this, AudioService.class);

                intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                // BIND_AUTO_CREATE creates each service when it is not running; the cache service
                // is bound together with the player.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gartano.mp3.koplo.broadcast.STATE_CHANGED");

            filter.addAction("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED");

            filter.addAction("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED");

            filter.addAction("com.gartano.mp3.koplo.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartano.mp3.koplo.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartano.mp3.koplo.Audio574446.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy saving or expanding, cancels the
        // check pass, unbinds, unregisters the receivers and drops the cached views, so they are
        // looked up again after a restart.
        super.onStop();

        if (playlistExpandable
                && !Audio574446_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the bind has not connected yet, because bindService was already
        // called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    private void savePlaylist() {
        // Makes this screen's list the manager's current list, then asks the manager to write it
        // to PLAYLIST_FILENAME; the list is set before the request is sent.
        Intent intent = new Intent(
                "com.gartano.mp3.koplo.Audio574446.PlaylistManager.action.SAVE",
                null, this, Audio574446_PlaylistManager.class);

        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio574446_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void playTrackAt(int newIndex) {
        // Moves the local cursor to newIndex, makes this list the service's list and sends a play
        // command for that index. Nothing is sent unless the adapter returns an item at that
        // index. Without a bound service it binds with the same intent so the controls redraw once
        // connected; with one it redraws them now.
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        AudioItem item = null;
        // The adapter is cast directly; refreshPlaylistView installs a PlaylistAdapter before any
        // row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(newIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setPlayOnLoad(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, newIndex);

                // startService keeps the service running after this activity unbinds.
                startService(intent);

                // Makes setTrackTitle look the title view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Storage permission request codes. They are also the type argument of setSoundWithPermission
     * and the value stored in pendingRingtoneType.
     */
    private static final int REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_RINGTONE = 1;

    private static final int REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_NOTIFICATION = 2;

    private static final int REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_ALARM = 3;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu puts the action in the group id and the track index in the item id, as
        // onCreateItemContextMenu builds them; group 4 (share) with item 7 shares the eighth
        // track. Every known action ends in true, whether or not it could act; unknown groups and
        // index -1 go to the base class.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // The info lookup itself starts in onPrepareDialog once the progress dialog shows.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.dataSource.isLive();

                            pendingItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;

                case CONTEXT_MENU_RINGTONE:
                    // Ringtone, notification and alarm first need the right to change system
                    // settings, then storage write permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_RINGTONE, index);
                        }

                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_NOTIFICATION, index);
                        }

                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_PERMISSION_FOR_ALARM, index);
                        }

                        return true;
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        int errorMessageId = 0;

                        // A missing list or item becomes a toast. Otherwise an ACTION_SEND
                        // activity is started with the plain-text share text.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTo = buildShareText(audioItem);
                                if (listeningTo.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    listeningTo = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        } else if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download and play is for downloadable, non-live items only. A
                        // PendingIntent that plays this index goes to the cache service, to be
                        // fired after the download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.dataSource.isLive()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents apart, since PendingIntent.getService treats intents
                            // that differ only in extras as the same when their request codes
                            // match.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String currentTitle = audioItem.title;

                            Intent playIntent =
                                    new Intent("com.gartano.mp3.koplo.audio.action.PLAY",
                                            null, this, AudioService.class);

                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Audio574446_PlaylistManager.getActionPrefix());

                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, currentTitle);
                            }

                            Intent loadPlaylistIntent = Audio574446_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILENAME);

                            // A nested PendingIntent for a manager load of the saved playlist file
                            // travels inside the play intent.
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay set starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                        audioItem.url);
                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.dataSource.isLive()) {
                            // The same routing as download and play, but without autoplay and
                            // without a play intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                        audioItem.url);

                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY",
                                        false);

                                startService(serviceIntent);
                            }

                            return true;
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the action falls
                    // through to the final return.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);

                            return true;
                        }
                    }

                    break;
                }
                // PLAY_1 and PLAY_2 differ only in whether the item was downloaded; both play the
                // row.
                case CONTEXT_MENU_PLAY_1:

                case CONTEXT_MENU_PLAY_2: {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the service's current track
                        // of this list.
                        if (playlist.isSameSource(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameSource(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // Restart on the current track seeks to 0 and resets its saved progress.
                        // On any other row only the saved progress is reset, which needs the cache
                        // service.
                        if (playlist.isSameSource(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }

                    break;
                }
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete goes to the bound cache service or, when it is not bound, to
                            // a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.gartano.mp3.koplo.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                        audioItem.url);

                                startService(serviceIntent);
                            }

                            return true;
                        }
                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids of the row context menu; onContextItemSelected chooses the action by them.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_1 = 14;
    private static final int CONTEXT_MENU_PLAY_2 = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu for a valid position: the info, sound and share entries first, then
        // download and playback entries from the cache record and player state. Example: a
        // downloadable, undownloaded, idle row gets download-and-play, download and play; the row
        // the service is playing gets pause, stop and restart but no play.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                String text = getString(R.string.audio_context_menu_track_info);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, text);
            } else {
                String text = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(text);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs a phone radio, the same check setAsSound makes.
                if (hasPhoneRadio()) {
                    String text = getString(R.string.audio_context_menu_ringtone);
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, text);
                }
            }

            if (notificationEnabled) {
                String text = getString(R.string.audio_context_menu_notification_sound);
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, text);
            }

            if (alarmEnabled) {
                String text = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, text);
            }

            if (shareEnabled) {
                String text =
                        getString(R.string.audio_context_menu_share);
                menu.add(CONTEXT_MENU_SHARE, position, 0, text);
            }

            if (item != null) {
                // Download and cache entries follow the item's cache record; player entries follow
                // the service while this row is its current track.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url)
                        : CacheItem.empty();
                boolean downloading = cacheItem.status == CacheItem.DownloadStatus.QUEUED
                        || cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING;
                // current is true only with a bound service, so the isPlaying and isPaused calls
                // that follow it are reached only then.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                boolean active = current && (audioService.isPlaying() || audioService.isPaused());

                if (item.isDownloadable() && !item.dataSource.isLive()
                        && !cacheItem.downloaded && !downloading) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
                            getString(R.string.audio_context_menu_download_and_play));
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0,
                            getString(R.string.audio_context_menu_download));
                }
                if (downloading && cacheService != null) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                            getString(R.string.audio_context_menu_stop_download));
                }
                // Play is offered unless this row is the one playing; the group records whether
                // the item is downloaded.
                if (!current || !audioService.isPlaying()) {
                    menu.add(cacheItem.downloaded ? CONTEXT_MENU_PLAY_2 : CONTEXT_MENU_PLAY_1,
                            position, 0, getString(R.string.audio_context_menu_play));
                }
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0,
                            getString(R.string.audio_context_menu_pause));
                }
                if (active) {
                    menu.add(CONTEXT_MENU_STOP, position, 0,
                            getString(R.string.audio_context_menu_stop));
                }
                // Restart also appears for rows with saved progress while the service is bound.
                if (active || (audioService != null && cacheItem.progress > 0)) {
                    menu.add(CONTEXT_MENU_RESTART, position, 0,
                            getString(R.string.audio_context_menu_restart));
                }
                if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0,
                            getString(R.string.audio_context_menu_delete_download));
                }
            }
        }
    }
}
