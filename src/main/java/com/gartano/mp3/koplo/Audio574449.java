/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built straight from resource arrays or, when it needs expanding,
 * obtained through Audio574449_PlaylistManager, which loads, expands and saves it in the
 * background and answers with local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver copies the player's state, position and now-playing text into the controls,
 * while CacheSyncTask brings the download cache's records in line with the files on disk and the
 * player's state. onStart binds both services and registers the receivers, and onStop undoes all
 * of it, so the service fields are only filled between those calls. Long-pressing a row opens a
 * context menu whose entries download, play, pause, set sounds after permission checks, share, or
 * fetch track info for a dialog.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so the
 * adapter reports row taps and long-press menus straight back to this activity, which keeps all
 * playlist and service state.
 */
public class Audio574449 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercased by getEventName, which gives "audio_event".
     */
    private static final String TAG = "Audio";

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
     * SetRingtoneService and unregistered again in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gartano.mp3.koplo.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver

    /**
     * Copies the player service's broadcasts into the control bar. Registered in onStart for the
     * five player broadcast actions and unregistered in onStop, so it only runs while the screen
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds a playlist from the same source
            // as the shown one, so playback started from another screen never moves this seek bar,
            // title or time.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra holds an AudioService.State constant name; valueOf throws if it is
            // null or not a constant name, so every STATE_CHANGED broadcast has to carry it.
            if ("com.gartano.mp3.koplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.gartano.mp3.koplo.extra.STATE");
                intent.getIntExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateString)) {

                    // A new track is loading: its title is shown, the pause button appears, and
                    // the seek bar and elapsed time go back to zero before the first position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // Cancel blinking
                        resetTitleBlink();

                        // Reset the seek bar and current time.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // seekBar may be null here, so the view is looked up before the position and
                    // time are reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();

                        // Leave "No track" as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // statusText mirrors the title view, so comparing it with the no-track
                            // string decides whether the title is blanked on stop.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshControls resizes the seek bar to the new duration, fills both
                        // times and restarts the one-second progressUpdater loop.
                        refreshControls();
                        updatePlayButtons(true);

                        // Cancel blinking
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused keeps the position and starts blinking the elapsed time; the
                        // other states call resetTitleBlink, which stops the blink and leaves the
                        // time visible.
                        updatePlayButtons(false);

                        // Set up blinking for the time
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter rebinds anything that
                // depends on the player state; recyclerView is set in onCreate and assumed
                // present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, goes straight into the seek bar, whose
                // maximum refreshControls set from getDuration, and TimeFormatter turns it into
                // the elapsed-time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.gartano.mp3.koplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Update the elapsed time display
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.gartano.mp3.koplo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no-track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // Empty string means "No track".
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Text that arrives while the service is stopped blanks the title, matching
                    // the Stopped case, unless the no-track string is showing.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gartano.mp3.koplo.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra(
                        "com.gartano.mp3.koplo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    } // AudioServiceReceiver

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists are taken from the
     * manager's static current playlist rather than from the intent, and the user's repeat and
     * shuffle modes are copied onto them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // one from the same source as the old shown list, meaning the service was
                // following this screen.
                boolean serviceIsUsingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameSource(playlist));
                // Read before the swap; the loaded playlist's own modes are overwritten with
                // these, so the user's choice survives a reload.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Null means the manager has no playlist to hand over, and then nothing on the
                // screen changes.
                Playlist loadedPlaylist = Audio574449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Set the new playlist in the service.
                    setServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back at once, which puts it into the manager's
                    // static slot and starts a SAVE request.
                    savePlaylist();

                    // setServicePlaylist can return without changing the service; this makes sure
                    // a service that followed the old list ends up with the new object and a
                    // zeroed errorCount.
                    if (serviceIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshControls();

                    // Set up blinking for the time
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused &&
                            titleBlinker != null) {
                        // A reload sends no Paused broadcast, so blinking is restarted here when
                        // the service is paused on this playlist.
                        titleBlinker.start();
                    }
                }

            } else if ("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt by expansion
                // from the resource arrays, which ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();

            } else if ("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that no save request is sent, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceIsUsingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameSource(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio574449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Set the new playlist in the service.
                    setServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the refresh progress is collapsed
                // whenever an expansion ends.
                hideRefreshMenu();

            } else if ("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; of the error kinds only
                // ERROR_EXPANDING changes the screen, by collapsing the refresh progress.
                String statusString = intent.getStringExtra(
                        "com.gartano.mp3.koplo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // AudioCacheServiceReceiver

    /**
     * Background pass over the shown playlist that makes the cache database agree with the files
     * on disk and with what the player is doing. It returns a Boolean telling onPostExecute
     * whether any record changed, so rows are only redrawn when needed. startCacheSync starts it
     * and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background thread reads the activity's
         * playlist and service fields through it.
         */
        Audio574449 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Set by every record update below and returned, boxed, as the task result.
            boolean changedData = false;

            // Both a playlist and the cache service must exist; startCacheSync checks the same,
            // but onStop can clear audioCacheService before the background work starts.
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // True only when the service's playlist comes from the same source as the
                    // shown one.
                    boolean serviceHasPlaylist = owner.playlist.isSameSource(owner.audioService.getPlaylist());

                    // The current item only matters together with serviceHasPlaylist. When the service
                    // plays another playlist, no item of this one is treated as current.
                    AudioItem currentItem = (serviceHasPlaylist) ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The size is read once; the loop also stops early as soon as the task is
                    // cancelled.
                    final int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.url;
                            final boolean isCurrentItem = item.isSameItem(currentItem);

                            if (owner.audioCacheService.isTracked(source)) {
                                final CacheItem dbItem = owner.audioCacheService.getItem(source);
                                // A record flagged downloaded is cleared when caching is off, it
                                // has no file name, or its file is gone from the cache path, so it
                                // counts as not downloaded from then on.
                                if (dbItem.downloaded) {
                                    // Make sure that the file still exists.
                                    boolean exists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                            String filePath =
                                                    owner.audioCacheService.getPath(source);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        owner.audioCacheService.setDownloaded(source, false);
                                        changedData = true;
                                    }

                                } else if (dbItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the downloaded flag is settled
                                    // either way: the flag is set if the file exists, otherwise
                                    // the status drops to NONE; both count as a change.
                                    boolean exists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                            String filePath =
                                                    owner.audioCacheService.getPath(source);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        owner.audioCacheService.setDownloaded(source, true);
                                    } else {
                                        owner.audioCacheService.setStatus(source,
                                                CacheItem.DownloadStatus.NONE);
                                    }
                                    changedData = true;
                                }

                                // dbItem was fetched before the updates above, so this is the
                                // status as it was when the item was read.
                                final CacheItem.DownloadStatus status = dbItem.status;

                                // QUEUED items are enqueued again only when auto download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.dataSource.isLive()) {
                                        owner.audioCacheService.enqueueDownload(item.url);
                                    }

                                } else if (status == CacheItem.DownloadStatus.PLAYING ||
                                        status == CacheItem.DownloadStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current item of this playlist is reset to STOPPED.
                                    if (!serviceHasPlaylist || !isCurrentItem) {
                                        // Not playing from this playlist or not the current item.
                                        owner.audioCacheService.setStatus(source,
                                                CacheItem.DownloadStatus.STOPPED);

                                        changedData = true;
                                    }
                                }
                            }

                            // The current track is handled separately.
                            if (serviceHasPlaylist && isCurrentItem) {
                                // The current item is then stamped with the player's live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left as it is when stopped; this runs whether or not the item
                                // was tracked before.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(source,
                                                CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(source,
                                                CacheItem.DownloadStatus.PLAYING);
                                    }
                                    changedData = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(source,
                                            CacheItem.DownloadStatus.PAUSED);
                                    changedData = true;
                                }
                            }
                        }
                    }

                } else {
                    // No service, so only the cached files are checked.
                    final int count = owner.playlist.size();

                    // Same file checks as the branch above, without player-state updates, since no
                    // item can be current without the service.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.url;
                            if (owner.audioCacheService.isTracked(source)) {
                                final CacheItem dbItem = owner.audioCacheService.getItem(source);
                                if (dbItem.downloaded) {
                                    // Make sure that the file still exists.
                                    boolean exists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                            String filePath =
                                                    owner.audioCacheService.getPath(source);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setDownloaded(source, false);
                                        changedData = true;
                                    }
                                } else if (dbItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (dbItem.fileName != null && dbItem.fileName.length() > 0) {
                                            String filePath =
                                                    owner.audioCacheService.getPath(source);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        owner.audioCacheService.setDownloaded(source, true);
                                    } else {
                                        owner.audioCacheService.setStatus(source,
                                                CacheItem.DownloadStatus.NONE);
                                    }
                                    changedData = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Boxed so the result fits AsyncTask's Object-typed return.
            return new Boolean(changedData);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The cast matches doInBackground's Boolean; a cancelled task or an unchanged cache
            // leaves the list untouched.
            Boolean changedData = (Boolean) value;

            if (!isCancelled()) {
                if (changedData) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } // CacheSyncTask

    /**
     * A negative index is ignored; any other tapped row is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action, which onContextItemSelected decodes. Only actions that fit the
     * row's cache state and the player's state are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // An invalid position adds nothing at all; a valid index whose item is null still gets a
        // generic header and the sound and share entries below.
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
                // Cache and playback groups, each only on the rows its handler acts on.
                CacheItem cacheItem = audioCacheService != null ?
                        audioCacheService.getItem(item.url) : CacheItem.empty();
                // Without the cache service the empty cache record is used, so the row counts as
                // neither downloaded nor queued. isCurrent is true only with a non-null service,
                // which the isPaused and hasTrack calls below rely on.
                boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                // Download entries appear only for downloadable, non-live items not yet
                // downloaded: a queued or running download offers stop, anything else offers
                // download-and-play and download.
                if (item.isDownloadable() && !item.dataSource.isLive() && !cacheItem.downloaded) {
                    if (cacheItem.status == CacheItem.DownloadStatus.QUEUED ||
                            cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING) {
                        menu.add(CONTEXT_GROUP_DOWNLOAD_STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop_download);
                    } else {
                        menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                                R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                // Example: the current row while paused gets Play in the PLAY_NEW group, the
                // current row while playing gets Pause, and any other row gets Play in the PLAY
                // group; both play groups end in playTrack.
                if (isCurrent && audioService.isPaused()) {
                    menu.add(CONTEXT_GROUP_PLAY_NEW, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                } else if (!isCurrent || !audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PLAY, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                } else {
                    menu.add(CONTEXT_GROUP_TRACK_PAUSE, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                // Stop and restart are offered only for the current row while the service has a
                // track loaded.
                if (isCurrent && audioService.hasTrack()) {
                    menu.add(CONTEXT_GROUP_TRACK_STOP, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_GROUP_REPEAT_TRACK, position, Menu.NONE,
                            R.string.audio_context_menu_restart);
                }
                // Only a row whose file is cached can have its download deleted.
                if (cacheItem.downloaded) {
                    menu.add(CONTEXT_GROUP_DELETE_DOWNLOAD, position, Menu.NONE,
                            R.string.audio_context_menu_delete_download);
                }
            } else {
                // Used when a valid index holds a null item, so the menu still has a title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check setRingtone makes before
            // setting a ringtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns "audio_event", built from TAG.
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Background color from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions pass it
     * when asking for the app name.
     */
    int accentColor = -1;

    // The text currently shown as the track title.
    private String statusText;

    /**
     * Context group and row of a sound action waiting for a permission; both are -1 when nothing
     * waits and are reset together after each outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows; it may be a different object from the service's playlist, and
     * isPlayingCurrentPlaylist compares the two by source.
     */
    private Playlist playlist;

    // True when the options menu gets a refresh item.
    private boolean needRefreshAction;

    // Set when the refresh progress should be shown once the menu item exists.
    private boolean progressWhenReady;

    /**
     * Found in onCreateOptionsMenu when a refresh item is wanted; its action view is expanded to
     * show progress while the playlist expands and collapsed afterwards.
     */
    private MenuItem refreshMenuItem;

    /**
     * One toast reused by showToast, so quick mode changes replace the message instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    // Track information dialog

    int trackInfoScrollY;

    /**
     * Texts of the track info dialog, filled by fillTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched: set when the progress dialog opens, cleared once info is
     * shown or fetching stops, and saved so a restarted activity resumes the fetch.
     */
    AudioItem pendingItem;

    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Live source for which onPrepareDialog skips fetching stream stats; it is saved and restored
     * with the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True from showTrackInfo until the info dialog is closed or cancelled; onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheCallback;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // UI Views
    //------------------------------------------------------------

    private SeekBar seekBar;
    /**
     * Created in onCreate; most methods that redraw rows use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Tints for active and inactive controls; both start as the same translucent white until
     * applyThemeColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Ringtone
    private SetRingtoneReceiver ringtoneReceiver;

    // Service
    //------------------------------------------------------------
    // true after onServiceConnected, false after onStop
    private boolean serviceBound = false;

    // true in between bindService() and onStop()
    private boolean serviceBinding = false;

    /**
     * Non-null only between onStart and onStop, which keeps registration to one per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the first track plays once both the service and the playlist are ready;
     * refreshList or the service connection consumes it.
     */
    private boolean autoPlayPending;

    /**
     * All receivers here go through this manager, so they only see broadcasts sent inside the
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the player connection comes up and cleared in onDestroy; every use checks for null
     * because clicks and broadcasts can come before the binding completes.
     */
    private AudioService audioService;

    /**
     * Binding callbacks for the player service; bound from onStart, or from playTrack when no
     * binding exists, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder so its methods can be called directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Brings the controls up to date with the service's state the moment the connection
            // exists.
            refreshControls();

            // Set up blinking for the time
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Playlist handover: a service with no or an empty playlist is given this one without
            // starting playback; a service already holding a list from the same source keeps its
            // object, which this screen and its adapter then adopt so both share one current index
            // and order.
            if (playlist != null && audioService != null) {
                // Prefer the service's playlist if it comes from the same source.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    if (playlist.isSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track asked for by the launch intent's AutoPlayTrack extra plays once and is
                // then cleared, so a later reconnect does not play it again; without one, a
                // pending auto-play starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes after the service's playlist may have
            // been adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache
    //------------------------------------------------------------

    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection and cleared in onStop.
     */
    private AudioCacheService audioCacheService;

    /**
     * At most one sync exists at a time; the field is cleared only in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Binding callbacks for the cache service, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // The cache files are chosen and loaded before startCacheSync so the sync compares
            // against the loaded records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio574449_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect drops the bound flag and any pending cache callback.
            cacheServiceBound = false;
            pendingCacheCallback = null;
        }
    };

    // True if the current time is visible in the blink cycle.
    private boolean titleBlinkVisible = false;

    /**
     * Toggles the elapsed time's visibility on each tick while paused; titleBlinkVisible flips
     * after every call, so two ticks make one on-off cycle.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible; it does nothing until the time view has been
     * looked up once.
     */
    void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Runs the cache sync once both the cache service and a playlist are there.
    private void startCacheSync() {
        // Needs both a playlist and the cache service, so it is called from refreshList and from
        // the cache connection, whichever comes second; because cacheSyncTask is cleared only in
        // onStop, at most one sync runs per start.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, and the playlist's player state name and current index; refreshList
     * scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        // Save the list position and playlist state for the next session.
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            // getPreferences is private to this activity, unlike the shared file from getPrefs
            // that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values exist before the activity may be
                    // killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences come first: the name stored under REPEAT_MODE, default OFF. valueOf throws for a
     * stored name that is no constant, so the playlist and service fallbacks below are reached
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the icon, stores it where
     * getRepeatMode looks first, and toasts message if it is non-empty; the options menu passes
     * null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    // Shuffle and Repeat
    //------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Turning shuffle on reshuffles the shown list on every call; turning it off only changes the
     * mode field, without restoring the earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Try to get the playlist from the service.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the mode too, and is shuffled only when its order differs from
        // the shown list, so both keep one sequence when they already match.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's copy unless it already matches our local copy.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored where getShuffleMode looks first, so the mode carries over to the next load or
        // expansion.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    // Music controls
    //------------------------------------------------------------

    private void refreshControls() {
        // Rereads the whole control bar from the service. When the service holds this playlist,
        // the seek bar is enabled, sized and positioned, the title and both times are filled and
        // the progress loop starts; otherwise everything resets to 0:00 with the no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // hasTrack decides between filling from the current track and zeroing the bar.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is used only when nothing or the no-track string shows,
                    // so a title set by a broadcast, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    int currentTime = audioService.getPosition();
                    // A position of -1 counts as unknown and shows as 0:00; a duration of -1 is
                    // handled the same way below.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        // 0:00 for streaming
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        // 0:00 for streaming
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // Starts the one-second update loop; progressUpdater keeps rescheduling itself
                    // while the player plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service holds this playlist; the
                // elapsed-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the raw playing flag; updatePlayButtons checks the playlist match again.
                updatePlayButtons(audioService.isPlaying());

            } else {
                // The service is not playing the Playlist we're presenting.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                // Reset the times
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                // Rows are redrawn so nothing keeps showing a play state from another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted on the seek bar once a second; it stops rescheduling when the player is no longer
     * playing and does nothing once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        // 0:00 for streaming
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop;
                    // refreshControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Shuffle and Repeat Controls
    //------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Tints the shuffle button with activeColor for SHUFFLE and inactiveColor otherwise; the
        // shared default label sends any unlisted mode down the SEQUENTIAL branch, and only that
        // branch sets the drawable.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and differ only by tint, while ONE_TRACK uses
     * the repeat-one icon; the SRC_IN filter at the end sets the color that shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Example: a playing state while the service holds
     * another screen's playlist turns into false, so play stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Only show the pause button when our playlist is the one playing.
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For a live source with stats, the stream's current title goes two line breaks below the item
     * title and a five-line stats block is built; otherwise only the item title is used and the
     * stats text is empty. Artist, album and year are always emptied, so onPrepareDialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Compared by reference with ShoutcastInfo.empty(), the value onPrepareDialog passes when
        // it skips fetching stats.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            String title = info.getTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + title;
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder buf = new StringBuilder();
            // A non-zero status reads as online and zero as offline.
            buf.append((info.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            buf.append(newLine);
            buf.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            buf.append(newLine);
            buf.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners));
            buf.append(newLine);
            buf.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners));
            buf.append(newLine);
            buf.append(getString(R.string.metadata_bitrate,
                    info.bitrate));

            trackInfoShoutcast = buf.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the view up on first use and keeps it for later calls.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Toast
    //------------------------------------------------------------

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Load Playlist
    //------------------------------------------------------------

    private boolean playlistExpandable;

    /**
     * From the launch intent's AutoPlayTrack extra; -1 means no track to play on its own.
     */
    private int autoPlayTrack = -1;

    /**
     * All start enabled; each one controls both whether its context menu entry is added and
     * whether its handler acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Asks the playlist manager to load the saved JSON playlist with timeToLive as its maximum age
     * in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeToLive) {
        Intent loadIntent = new Intent(
                "com.gartano.mp3.koplo.Audio574449.PlaylistManager.action.LOAD", null, this,
                Audio574449_PlaylistManager.class);
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                "Audio574449_playlist.json");
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeToLive);
        startService(loadIntent);
    }

    /**
     * Puts a playlist built here with no tracks added, but with the current modes, into the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it to the same JSON file. PLAYLIST_EXPANDED or an ERROR broadcast follows, and the
     * refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.gartano.mp3.koplo.Audio574449.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574449_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio574449/playlist_1014433_781143_574449";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager finds the playlist to expand in this static slot, so it is set before the
        // EXPAND request starts.
        Audio574449_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574449_track_files);
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574449_track_titles);
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574449_track_descriptions);
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574449_track_types);

        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                "Audio574449_playlist.json");
        loadIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);

        updateRefreshMenu();
    }

    /**
     * The manager reads the playlist to save from its static slot, so the slot is set before the
     * SAVE request.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.gartano.mp3.koplo.Audio574449.PlaylistManager.action.SAVE", null, this,
                Audio574449_PlaylistManager.class);
        saveIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                "Audio574449_playlist.json");
        Audio574449_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Gives the service the new playlist, keeping the current track where possible.
    private void setServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track selected. If the
        // service's old list is not identical to the shown one and comes from another source, the
        // service is left alone. Otherwise, when the old list's current index still holds the
        // service's current item, that index is copied to the new list; if not, the item is
        // searched in the new list first as an item and then by URL.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSameSource(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays X at index 4; if the old list's index 4 is still
                    // X, index 4 becomes current in the new list, and if not, X's position in the
                    // new list does.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list also records the service's present player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service had no list, or its list was identical to or from the
            // same source as the shown one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // Play item
    //------------------------------------------------------------

    private void playTrack(int position) {
        // Selects the row in the shown list even without a service; with one, the shown list goes
        // to the service and a play intent carries the index. If the service is not bound yet,
        // that same intent is also used to bind, and the connection callback refreshes the
        // controls.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so a row the adapter does not hold plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayOnLoad(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            // serviceBinding stops onStart from binding a second time before onStop.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    // Track info
    //------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once; the dialog work is posted to the handler, which
        // belongs to the main thread, so it runs there whichever thread calls this.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The old info dialog is removed first so onCreateDialog inflates a fresh view
                    // and onPrepareDialog fills it with the new fields, scrolled to the top.
                    removeDialog(DIALOG_TRACK_INFO);
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * False for a null URL or the one stored in lastFailedUrl.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the fetch state and the info dialog, so the next showDialog builds it again.
     */
    void refreshTrackInfoDialog() {
        currentTask = null;
        pendingItem = null;
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Themes
    //------------------------------------------------------------

    private void applyThemeColors(int defaultTint) {
        // A defaultTint of -1 means the active color is taken from the toolbar theme; any other
        // value is used as is. Play, pause, previous, next, the title and both times get the
        // active color; shuffle and repeat start with the inactive color until their indicators
        // are updated.
        if (defaultTint == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getToolbarTint(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            activeColor = defaultTint;
        }

        // The inactive color starts equal to the active one and is dimmed through the toolbar
        // theme when one is set.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveTint(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Request to set ringtone
    //------------------------------------------------------------

    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, an item at position, not a
        // live stream, and for ringtones a phone radio. Only then is SetRingtoneService started
        // with the item, the playlist folder and the type; each failed check shows its own long
        // toast.
        String status = Environment.getExternalStorageState();
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(status);
        if (hasExternalStorage) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no fixed file that could become a sound.
                    if (item.dataSource.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_ITEM",
                                item);
                        String folder = playlist.folder;
                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_FOLDER",
                                folder);
                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    } // setRingtone()

    private String getRingtoneTypeName(int type) {
        int nameId;
        // Maps the three RingtoneManager types to names; any other type throws
        // IllegalArgumentException, so callers pass only those three.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Runs a sound action for a group and row once storage write permission is granted. Without it
     * the pair is remembered and the system request goes out with the group as request code, after
     * an explanation dialog when the system advises one; onRequestPermissionsResult then carries
     * the action on.
     */
    private void requestWriteStorage(int group, int position) {
        pendingPermissionRequest = group;
        pendingPermissionIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog sends the request itself on OK; any other button or a cancel
            // drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574449.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // Request code is the context group, which onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            return;
        }
        // Permission already there: the action runs now and the pending pair is cleared; groups
        // other than the three sound groups do nothing.
        switch (group) {
            case CONTEXT_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks before opening the system screen that lets the app change system settings; on OK that
     * screen opens and onActivityResult picks up the pending action, while any other button or a
     * cancel drops it.
     */
    private void requestWriteSettings(int group, int position) {
        pendingPermissionRequest = group;
        pendingPermissionIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens at
                                // this app's switch.
                                intent.setData(Uri.parse("package:com.gartano.mp3.koplo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument;
     * BUTTON_POSITIVE is OK.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Prefs
    //------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // Shared file that holds the repeat and shuffle modes.
        return getSharedPreferences("com.gartano.mp3.koplo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, starts a cache sync,
     * scrolls to the saved row, and handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio574449));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Called here because the playlist may arrive after the cache service connected.
        startCacheSync();

        // Try to restore the last known position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // service playing anything is left alone. The request is used up either way, so it is
        // tried once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSameSource(audioService.getPlaylist());
                boolean isPaused = audioService.isPaused();
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (isPaused && !serviceHasPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSameSource(audioService.getPlaylist());
                boolean isPaused = audioService.isPaused();
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (isPaused && !serviceHasPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the listening-to text for sharing. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", followed by a space and the URL when the item has a shareable
     * source. Without a title the URL alone is used; with neither, an empty value is formatted
     * into the string.
     */
    private String buildTrackText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // "<Title> (<Artist>, <Album>, <Year>)"
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // The URL is added only for sources the item reports as shareable.
                if (item.hasShareableSource()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                nowPlaying = title;

            } else {
                String sourceUri = item.url;
                if (sourceUri != null && sourceUri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * canWrite only exists from Android 6.0; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when the service's playlist has the same source as the shown one, in any player state;
     * most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * statusText keeps the text even when no view exists, so it can be saved and compared with the
     * no-track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With the menu item present its action view is expanded now; otherwise progressWhenReady
     * makes onCreateOptionsMenu do it once the menu exists.
     */
    private void updateRefreshMenu() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Context menu groups
    //------------------------------------------------------------

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Group ids of the context menu entries; the three sound groups, 1 to 3, also serve as
     * permission request codes in requestWriteStorage and onRequestPermissionsResult.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;

    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;

    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_GROUP_DOWNLOAD = 12;

    private static final int CONTEXT_GROUP_DOWNLOAD_STOP = 13;

    private static final int CONTEXT_GROUP_PLAY = 14;

    private static final int CONTEXT_GROUP_PLAY_NEW = 15;

    private static final int CONTEXT_GROUP_TRACK_PAUSE = 16;

    private static final int CONTEXT_GROUP_TRACK_STOP = 17;

    private static final int CONTEXT_GROUP_REPEAT_TRACK = 18;

    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Created with the activity on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the app may now write settings, a pending sound
     * action moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestWriteStorage(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar taps. Play hands the shown list to the service and resumes at its current index,
     * or 0 without a playlist; previous and next go to the service when it holds this playlist and
     * otherwise only move the selection in the shown list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs the bound service; without it the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service holding this list, the change is only a highlight in the
                // shown list, which the next play request sends along.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast per step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and title state, then gets a
     * playlist in one of three ways: wait for a manager job already running, ask the manager to
     * load the saved one, or build it straight from the resource arrays when nothing needs
     * expanding.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574449_activity_title);

        // The stub becomes the music controls layout; NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Fixed size lets the list skip relayout when rows change but the list's bounds do not.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when track info was showing or being fetched before a restart.
        boolean restoringTrackInfo;
        // Track info counts as restoring when the dialog was showing or an item was still being
        // fetched.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = state.getString("LastBad7Html");

            // A saved pending item makes onPrepareDialog restart its fetch once the progress
            // dialog comes back.
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back from the saved state, so a restart keeps the refresh
            // item and its progress.
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack names a row to play once the service and playlist are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager job from an earlier instance will deliver the playlist through its broadcast,
        // so nothing is started here. On a fresh start the expandable flag is worked out again; on
        // a restart it comes from the saved state.
        if (Audio574449_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574449_track_types, R.array.Audio574449_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio574449_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574449_track_types,
                    R.array.Audio574449_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; a day old at most unless track info is being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // Nothing to expand, so the tracks are added from the resource arrays here and the
                // list is shown at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio574449/playlist_1014433_781143_574449";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio574449_track_files,
                        R.array.Audio574449_track_titles,
                        R.array.Audio574449_track_descriptions,
                        R.array.Audio574449_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    } // onCreate

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and closing it by OK or cancel clears showingTrackInfo. The progress
     * dialog is indeterminate and its cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel leaves the fetch state alone.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stops a running info task so it does not report to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        // Cancel any track info task still running.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. The refresh item stays only
     * when a refresh action is wanted; if progress was asked for before the menu existed, it
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem itemToSet = menu.findItem(R.id.share);
            if (itemToSet != null) {
                itemToSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemToSet != null) {
                    itemToSet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemToSet.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu to add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Carries out a context menu entry. The item id is the row position from
     * onCreateItemContextMenu and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // The item id holds the list position given in onCreateItemContextMenu; -1 means the item did
        // not come from that menu.
        if (itemIndex != -1) {
            // The sound groups go through the write-settings step first when the app may not write
            // settings, then through the storage permission, and end in setRingtone.
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(item.getGroupId(), itemIndex);
                            return true;
                        } else {
                            requestWriteSettings(item.getGroupId(), itemIndex);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(item.getGroupId(), itemIndex);
                            return true;
                        } else {
                            requestWriteSettings(item.getGroupId(), itemIndex);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(item.getGroupId(), itemIndex);
                            return true;
                        } else {
                            requestWriteSettings(item.getGroupId(), itemIndex);
                            return true;
                        }
                    }
                    break;

                // Shares the row's listening-to text as plain text; a missing playlist or item
                // shows a toast instead.
                case CONTEXT_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String nowPlaying = buildTrackText(selectedItem);
                                // An empty text falls back to listening to the app itself.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Builds a PendingIntent for a play request carrying the row index, playlist id,
                // manager prefix, title and a PendingIntent that reloads the saved playlist, and
                // hands it to the cache for the download. Fresh ids from IdGenerator as request
                // codes keep the PendingIntents apart from each other and from earlier ones.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.dataSource.isLive()) {
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlistToCopy = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.gartano.mp3.koplo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                            if (playlistToCopy != null) {
                                playIntent.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_ID",
                                        playlistToCopy.id);
                            }
                            playIntent.putExtra(
                                    "com.gartano.mp3.koplo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574449_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.gartano.mp3.koplo.extra.TITLE", title);
                            }

                            // The load intent lets the play request reload the saved playlist
                            // through the manager.
                            Intent loadIntent = Audio574449_PlaylistManager.createLoadIntent(this,
                                    "Audio574449_playlist.json");
                            playIntent.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, pendingIntentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // Through the bound cache service when there is one, otherwise
                                // through a DOWNLOAD intent with AUTOPLAY set and the play
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false,
                                            true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues the download without playing, again through the bound service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.dataSource.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Works only through the bound cache service; without it the entry does nothing.
                case CONTEXT_GROUP_DOWNLOAD_STOP: // Stop a download in progress
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both play groups start the row through playTrack.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_NEW:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the service's current item of this
                // playlist; errorCount and play-on-load are reset before the intent goes out.
                case CONTEXT_GROUP_TRACK_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_TRACK_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current row the player seeks to 0 and the cached progress goes to 0; for
                // any other row only the cached progress is reset, which needs the cache service.
                // Rows are redrawn only when something was reset.
                case CONTEXT_GROUP_REPEAT_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        boolean handled = false;
                        if (isCurrent) {
                            // Restart the current track from the beginning.
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                            }
                            handled = true;

                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service or, without it, a DELETE
                // intent for the row's URL.
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.gartano.mp3.koplo.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch
                // from pendingItem.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.dataSource.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group returns true here, even when its action did nothing, so the event
            // is used up.
            return true;

        } else {
            // An id of -1 did not come from the row menu, so the base class handles it.
            return super.onContextItemSelected(item);
        }
    } // onContextItemSelected

    /**
     * Handles the options menu. The shuffle items leave handled false, so after the mode is set
     * the base class also gets them; the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list can return to it through
            // refreshList.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text plus a shareable URL, falls back to the shown
            // list's current item, and finally to listening to the app itself.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableSource()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached without a loaded track in the service but with a selected row in the
                    // shown list.
                    nowPlaying = buildTrackText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stops the player whatever playlist it holds; with no service it still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;

            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem subMenuToCheck = menu.findItem(R.id.shuffle_mode);
        if (subMenuToCheck != null) {
            SubMenu subMenu = subMenuToCheck.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        subMenuToCheck = menu.findItem(R.id.repeat_mode);
        if (subMenuToCheck != null) {
            SubMenu subMenu = subMenuToCheck.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingPermissionIndex still holds the row given to requestWriteStorage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Results are keyed by context group; the list position comes from pendingPermissionIndex.
        // Denial simply does nothing.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Expandable playlists are refreshed when the activity returns: an expanded playlist is
     * expanded again, a saved one is loaded again with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // readStatus reports the manager's last recorded playlist status.
            PlaylistStatus status = Audio574449_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // The same maximum age used in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the info dialog's fields, any item still being fetched, the refresh flags and the
     * title, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the stored
        // offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the last known position in the playlist for the next session.
        savePlaylistPosition();
        // Cleared on every pause.
        retainingInstance = false;
    }

    /**
     * Runs before a managed dialog shows. For the info dialog it fills the title and shows each
     * section only when its text is non-empty; for the progress dialog it starts the metadata task
     * that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are applied only while showingTrackInfo is set and the view from
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the no-title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }

                    // Each section has a heading, a divider line and a text view, shown or hidden
                    // together; null or empty text hides all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String info = trackInfoArtist;
                    if (info != null &&
                            info.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(info);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    info = trackInfoAlbum;
                    if (info != null &&
                            info.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(info);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    info = trackInfoYear;
                    if (info != null &&
                            info.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(info);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    info = trackInfoShoutcast;
                    if (info != null && info.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(info);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    info = trackInfoDescription;

                    // The description is the only section that also restores the scroll offset,
                    // since it is the one that is filled in from the item.
                    if (info == null || info.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(info);
                            text.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after layout gives the content its height;
                            // a scroll before that would be cut short at the top.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // A null pendingItem means nothing to fetch, and the progress dialog is removed
                // again.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.dataSource.isLive()) {
                        // Stream stats are fetched only when the source differs from lastFailedUrl;
                        // otherwise the dialog opens with empty stream info.
                        if (isNotLastFailedUrl(trackItem.url)) {
                            // Get stats directly from the shoutcast server.
                            pendingItem = trackItem;

                            RemoteTrackInfoLoader infoLoader = new RemoteTrackInfoLoader(
                                    new Audio574449TrackInfoLoadCallback(this, trackItem));
                            currentTask = infoLoader;
                            infoLoader.execute(trackItem.url);

                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }

                    } else {
                        // Item is local.
                        pendingItem = trackItem;

                        // Both metadata tasks report here. The dialog takes the tags, and the title
                        // and description from the item.
                        TrackInfoListener listener = new Audio574449TrackInfoReadyListener(this, trackItem);

                        // Asset paths are relative to the playlist folder when it has one; folder
                        // "music" with url "a.mp3" opens "music/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetMetadataTask infoLoader = new AssetMetadataTask(listener);
                            currentTask = infoLoader;
                            try {
                                String path = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                infoLoader.execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable is posted that shows the dialog without tag data.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio574449EmptyTrackInfoRunnable(this, trackItem));
                                }
                            }

                        } else {
                            // Other local items are read from their URL as a file.
                            FileMetadataTask infoLoader = new FileMetadataTask(listener);
                            currentTask = infoLoader;
                            infoLoader.execute(trackItem.url);
                        }
                    }

                } else {
                    // Removal is posted rather than done here, since the dialog is still being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Binds the player service once per start using a START action, binds the cache service,
     * registers the three receivers, then updates the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind when playTrack already started one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.gartano.mp3.koplo.audio.action.START", null,
                    this, AudioService.class);

            playIntent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matched by the unbind on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.broadcast.STATE_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartano.mp3.koplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartano.mp3.koplo.Audio574449.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views, and
     * collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only the manager-based playlist is saved; a list built straight from resources is
        // rebuilt on the next creation.
        if (playlistExpandable) {
            if (!Audio574449_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cleared so startCacheSync can run a new sync after the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Flags are cleared together so onStart binds again next time. A binding still waiting for
        // its connection, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound on every stop, since onStart binds it on every start.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // Progress never stays expanded while the activity is not visible.
        hideRefreshMenu();
    } // onStop

    /**
     * A background of -1 leaves the controls' own background; the tint is applied again either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int defaultTint) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultTint);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The views onCreate looks up after super.onCreate come from this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
