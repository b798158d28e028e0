/*
 * Runs a track list screen with a playback control row, driving a bound playback service and a
 * bound download cache service. The list is either built at once from bundled resource arrays or,
 * when those need expanding, obtained from a playlist manager service whose load, expand and save
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves the list, unbinds and unregisters, so every
 * service reference here may be null between those calls. The activity's playlist field and the
 * service's playlist are compared by source through isPlayingCurrentPlaylist, and most controls,
 * broadcasts and menu actions act on the service only when that test passes. Row context menus
 * carry the action in the group id and the row in the item id, and lead to playback, downloads,
 * sharing, track info dialogs or a permission chain for setting a sound.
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

public class Audio574445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background color reported by onToolbarSwatchReady; it is also painted behind
     * the music controls row.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under "StatusText", and several paths compare it with the no_track string to
     * decide whether the shown title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Until the connection
     * arrives it is null, which is why almost every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection arrives and cleared in onStop. CacheStateTask and
     * isCachedFileAvailable need it, and the download menu actions fall back to intents when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * startCacheStateTask starts a new scan only while this is null, so a second scan is not
     * started while the field holds one; onStop cancels and clears it.
     */
    private CacheStateTask currentTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, held in fields rather than in the dialog so
     * onSaveInstanceState can store it and onPrepareDialog can refill a recreated dialog;
     * trackInfoScrollY is the description scroll offset restored on show.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog(3) can
     * start the right loader, saved as "GettingTrackInfo", and cleared by showTrackInfo, by
     * cancelling the progress dialog and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running track info loader, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Url of a live item compared in isNotLastFailedUrl; a match makes the info dialog skip the
     * remote lookup. It is saved under "LastBad7Html". Declared volatile, so a write from any
     * thread is seen by reads on the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays need the playlist manager's expansion. It picks the load and
     * expand path over the inline build in onCreate, and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track is requested, track 0 is played once both the service and the
     * playlist are present; it is cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu, or null when the menu has not been built or the
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an expansion's progress still has to be shown on the refresh action.
     * updateRefreshMenu leaves it set when the menu item does not exist yet, onCreateOptionsMenu
     * replays it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshActive;
    /**
     * Whether the options menu keeps the refresh action; only expandable playlists get it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is saved so a recreated activity knows the
     * dialog was open, refills it in onPrepareDialog and loads the list with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded list, or by the service's list when both share a source.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed along whenever
     * the app name goes into share text.
     */
    int accentColor = -1;
    /**
     * Request code (1, 2 or 3) and track index of a sound-setting job waiting on a permission. -1
     * means none; every path that finishes or abandons the job resets both together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built here that carry a player type
     * pass 0.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Control tints. Both start equal and are replaced by applyThemeColor; the shuffle and repeat
     * indicators use activeTint for an enabled mode and inactiveTint otherwise.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * serviceBindRequested covers the gap after bindService. onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the sound-setting and share entries in the row context menu; each is checked
     * again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an action with an icon; when false it
     * removes the item.
     */
    private boolean shareActionVisible = true;
    /**
     * Current blink phase of the elapsed-time label: true while hidden.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; dialog changes started from loader paths go through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display when onCreate ran.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, either
     * when the service connects or when the adapter is refreshed, whichever first sees both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; its onServiceConnected reconciles the activity's list
     * with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first, and a service already paused on this list restarts the
            // blinking time label.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a list from the same source, which replaces ours so
            // the screen shows the service's current index and order; the service holds no list or
            // an empty one, which makes it take ours; or it holds another source's list, which
            // both sides keep.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // errorCount is reset and play-on-load cleared whenever a list is handed
                        // over or adopted here.
                        audioService.errorCount = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Autoplay runs only here or in refreshPlaylistAdapter. An explicit track index
                // wins over the generic pending flag, which plays track 0, and both are cleared so
                // the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even with no playlist, so the indicators reflect the stored modes as soon as
            // the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once bound it loads cache state and starts the cache scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared "audio_cache.dat" file and then loads this screen's
            // "Audio574445_cache.dat", in that order, before the scan starts so the scan sees the
            // loaded entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio574445_cache.dat");
            // The scan needs both the cache service and a playlist, so it is attempted here and
            // again in refreshPlaylistAdapter, whichever is last to be ready.
            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the label's space, so the controls row does not shift on each blink.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (currentTimeHidden) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself after a pause or stop; updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then receives -1,
                    // which the progress bar clamps into its range, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio574445.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title, any
     * artist, album and year are appended in parentheses in that order; without a title, the url
     * alone is used. For example title "Song", no artist, album "B", year "2001" gives "Song (B,
     * 2001)", and a year "1999" alone gives "Song (1999)". A null item yields the format with an
     * empty description.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The url is appended, after a space, only for items whose source is shareable;
                // other items are shared by their title text alone.
                description = item.hasShareableSource() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. requestCode is 1, 2 or 3,
     * and the same code is passed to requestPermissions so onRequestPermissionsResult can map it
     * back. These codes are not RingtoneManager types, where the alarm is 4. If the permission is
     * already held, the sound is set at once and the pending fields are cleared.
     */
    private void saveWithPermission(int requestCode, int index) {
        // Stored before any check, because the rationale dialog and the later permission result
        // read the job from these fields rather than from the arguments.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears only when the system asks for one. Confirming
                // requests the permission with the stored type; any other answer, or a cancel,
                // drops the job.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574445.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is shown at once and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the sound is set, so a later permission or settings result cannot run
            // the same job again.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from "Audio574445_playlist.json".
     * maxAge is in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the list from resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.LOAD",
                null, this, Audio574445_PlaylistManager.class);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                "Audio574445_playlist.json");
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for an item with optional station data. The pending loader state
     * is dropped at once, and the dialog work is posted to mainHandler, so it runs on the
     * handler's thread whatever thread calls this. Artist, album and year are always blanked here;
     * only the title, station text and description are filled.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    int line;
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a freshly created one.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no station data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getTitle().length() > 0) {
                            // A station title goes below the item title after a blank line, for
                            // example "Radio", an empty line, then the station's title.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo
                                    .getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status is shown as online.
                        if (shoutcastInfo.status != 0) {
                            line = R.string.metadata_status_online;
                        } else {
                            line = R.string.metadata_status_offline;
                        }
                        trackInfoShoutcast = builder.append(getString(line)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate)).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removing dialog 2 before showing it makes onCreateDialog inflate a new view,
                    // and onPrepareDialog then copies these fields into it.
                    removeDialog(2);
                    showDialog(2);
                    isNotLastFailedUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its drawable; every other value resets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, persists it under
     * "PLAYLIST_MODE", and shows message as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the activity's list at once; turning it off only changes
            // the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when hasSameOrder reports a different
            // order from the activity's list, or there is no activity list; when the orders match
            // it keeps the order just set.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist
                    .hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Committed synchronously because getShuffleMode reads this key back, and the
                // shuffle button decides its next state from it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable with the active tint, ALL_TRACKS uses the plain
     * drawable with the active tint, and OFF or any other value the plain drawable with the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, repeat mode goes to the service through setRepeatMode rather than into the
     * service's list; it is also stored on the activity's list, shown on the indicator and
     * persisted under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the back key
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the caller says playback is on and the service is
     * playing this screen's list; in all other cases play is shown. The buttons are looked up
     * lazily because the control row comes from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        boolean isCurrent = shouldPlay && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at its local path for the url
     * (the cache is keyed by url). A null or empty url gives false.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Returns true for a non-null url that differs from lastFailedUrl. A live item whose url equals
     * it skips the remote lookup.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * From Android M on, writing system settings is granted on a settings screen, not in a dialog.
     * The job is stored, and on confirmation that screen opens for this package with request code
     * 50, which onActivityResult picks up; any other answer or a cancel clears the job.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.gartano.mp3.koplo"));
                                startActivityForResult(intent, 50);
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's list is not identical to the activity's current list, it must
                // come from the same source as the new list or nothing is handed over. The
                // service's current index is kept if it still points at the service's current
                // item; otherwise that item is looked up in the new list, first as an item and
                // then by url.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSameSource(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not accept leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, which savePlaybackState
                // later persists from the activity's list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color is the tint to use, and -1 means derive it from the toolbar theme attribute. With no theme
     * and color at -1, activeTint keeps its previous value. The inactive tint for the shuffle and
     * repeat indicators derives from the active one, or equals it without a theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                color = ThemeUtils.getToolbarTint(ThemeUtils.getThemeStyle(this, themeResource));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveTint = ThemeUtils.getInactiveTint(ThemeUtils.getThemeStyle(this, themeResource), activeTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch an enabled mode back to the active tint.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * index is the track index, type a RingtoneManager type (1, 2 or 4). External storage must be
     * mounted, live streams are refused, and a ringtone needs a telephony device. The actual work
     * is handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.dataSource.isLive()) {
                        // The sound type name is formatted into this message, so type must be a
                        // value getSoundTypeName accepts or it throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || RingtoneManager.TYPE_RINGTONE != type) {
                        // The item, the playlist's folder and the RingtoneManager type go to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver while it is registered.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
                // Reached when the index is out of range or the list holds null there.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this one.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects track index, hands the activity's list to the service and plays it. The item
     * comes from the adapter, so a missing adapter or an index without an item does nothing. If
     * the service is not bound yet, the start intent doubles as the bind intent.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (playlist != null) {
            // The activity list's current index moves first, even when no item or service is
            // available below.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The service gets the activity's list so it plays exactly what the screen shows;
            // errorCount is reset and play-on-load cleared as in the other handovers.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBindRequested = true;
                // If the connection is not up yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI when it arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to labels: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4). Any other value throws, so callers must pass converted types and never the 1
     * to 3 request codes; request code 3 in particular would throw.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * statusText is updated before the view lookup, so saved state and title comparisons see the
     * text even before the control row exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. The expander is registered as the
     * manager's current playlist before the EXPAND intent goes out. Its path must equal the
     * one used in onCreate so both paths address the same stored list. The result arrives as
     * PLAYLIST_EXPANDED and is saved afterwards.
     */
    private void expandPlaylist() {
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.EXPAND", null, applicationContext, Audio574445_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio574445/playlist_1014433_781143_574445";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored modes go into the expander so the rebuilt list starts with the user's shuffle
        // and repeat choices.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio574445_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574445_track_files);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574445_track_titles);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574445_track_descriptions);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574445_track_types);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", "Audio574445_playlist.json");
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows expansion progress on the refresh action, or records it for onCreateOptionsMenu if
        // the menu is not built yet.
        updateRefreshMenu();
    }

    /**
     * Binds the current playlist to the list view: the adapter is created on the first call, with
     * this activity as click and context menu listener, and updated afterwards. It then starts the
     * cache scan, restores the scroll row saved by savePlaybackState and resolves any pending
     * autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574445));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            startCacheStateTask();
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex defaults to 0, the top row, when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay starts only while the service is preparing or is paused on another source's
            // list, so a list the service is already playing is not restarted; the requested track
            // index is consumed either way.
            if (!(playlist == null || audioService == null)) {
                boolean sameSource;
                if (autoPlayTrack >= 0) {
                    sameSource = playlist.isSameSource(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameSource)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    sameSource = playlist.isSameSource(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameSource)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes. The scroll row, player state
     * and current track go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gartano.mp3.koplo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. Enum.valueOf never returns null
     * and throws for a name that is not a constant, so the fallback to the list, the service and
     * OFF runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode storedMode = prefs == null ? null : Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (storedMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return storedMode;
    }

    /**
     * Same scheme as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode storedMode = prefs == null ? null : Playlist.ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (storedMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return storedMode;
    }

    /**
     * Saves the first fully visible row as "listIndex", storing 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, plus the list's player state and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares by source rather than identity, so a reloaded copy of the same list still counts as
     * the one the service plays. Most UI and menu actions use this as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime grant for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE marks a
     * device without voice calls, and on such a device the ringtone option is hidden and refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. refreshActive ends up true only
     * when it does not, so onCreateOptionsMenu can replay the call once the menu is built.
     */
    private void updateRefreshMenu() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshActive = pending;
    }

    /**
     * Zeroes the seek bar and the elapsed label; the seek bar is looked up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActive = false;
    }

    /**
     * Brings the whole control row in line with the service. The seek bar is looked up again on
     * every call because onStop clears it.
     */
    private void updatePlaybackUi() {
        String timeText = null;
        int duration = 0;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service, or while the service plays another list, the row shows an idle
            // state: disabled bar, 0:00 times, the no_track title, no blinking, and redrawn rows.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet, so text already
                // set by a now-playing or error broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                // The progress loop is started only while playing, and progressUpdater stops
                // reposting itself otherwise.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service plays this list; otherwise the
            // label just follows the thumb.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the activity's list with the manager and asks it to write
     * "Audio574445_playlist.json"; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.SAVE", null, this, Audio574445_PlaylistManager.class);
        intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", "Audio574445_playlist.json");
        Audio574445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the timer that drives the blink toggle defined above.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it cannot stay hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are derived from the stored modes, not from the list or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Runs the cache-state scan once both the cache service and a playlist are there
    private void startCacheStateTask() {
        if (currentTask == null && playlist != null && audioCacheService != null) {
            currentTask = new CacheStateTask();
            currentTask.execute();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id the action, which onContextItemSelected decodes: 6 track info, 11 to 19 cache and
     * playback, 1 to 3 sound setting and 4 sharing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache and playback groups 11 to 19, each only on the rows its handler acts on.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
                // current means the service plays this list and this row is its current track; the
                // play, pause, stop and restart entries depend on it.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (item.isDownloadable() && !item.dataSource.isLive() && !cacheItem.downloaded) {
                    if (cacheItem.status == CacheItem.DownloadStatus.QUEUED || cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_stop_download);
                    } else {
                        contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Exactly one play or pause entry is added: 15 for the paused current row, 16 for
                // the playing current row, and 14 in every other case.
                if (current && audioService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                } else if (!current || !audioService.isPlaying()) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && audioService.hasTrack()) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Delete is offered only for a finished download.
                if (cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The sound and share entries follow the feature switches, and the ringtone entry also
            // needs telephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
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
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a job is stored, saveWithPermission continues with the storage check; if
     * not, the job is dropped. The base class is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionType == -1 || pendingPermissionIndex == -1)) {
                    saveWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Routes the control row buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's list to the service and starts its current track, or
                // track 0 with no list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    intent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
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
                // Previous and next go to the service only while it plays this list; otherwise
                // only the activity's list moves its cursor and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes the row menu: the item id is the row position and the group id the action. Group 6
     * opens track info, known groups act below and unknown groups go to the base class; an item id
     * of -1 is not a row and also goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheUpdated = false;
                groups:
                switch (groupId) {
                    case 1:
                        // Setting a sound takes two grants: writing system settings first, through
                        // the settings screen on Android M and later, then the storage permission
                        // inside saveWithPermission.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Sharing sends text/plain built by buildTrackDescription through
                            // ACTION_SEND. A missing list or item shows a toast, and the selection
                            // is still reported handled.
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String description = buildTrackDescription(item);
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                            : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                            .LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play: a PendingIntent for the PLAY action, carrying the
                            // track index, player type 0, playlist id, manager action prefix,
                            // title and a pending load intent for the list file, is handed to the
                            // download as its autoplay intent.
                            case 11: {
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.dataSource.isLive()) {
                                        // IdGenerator supplies separate request codes for the two
                                        // PendingIntents, because PendingIntents with the same
                                        // request code and equal intents would be shared.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playAction = new Intent("com.gartano.mp3.koplo.audio.action.PLAY", null, this, AudioService.class);
                                        playAction.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", itemId);
                                        playAction.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playAction.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playAction.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_MANAGER_PREFIX", Audio574445_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playAction.putExtra("com.gartano.mp3.koplo.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio574445_PlaylistManager.createLoadIntent(this, "Audio574445_playlist.json");
                                        playAction.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAction, 0);
                                        if (pendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(item.url, false, true, pendingIntent);
                                                break;
                                            }
                                            // Without a bound cache service the download is
                                            // requested by intent with AUTOPLAY set and the same
                                            // PendingIntent.
                                            Intent downloadIntent = new Intent("com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", item.url);
                                            downloadIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                                .LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Non-downloadable, live or missing items fall through here, and
                                // the selection is still reported handled.
                                break groups;
                            }
                            case 12: {
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.dataSource.isLive()) {
                                        // Download only: queued directly when the cache service is
                                        // bound, otherwise requested by intent with AUTOPLAY
                                        // false.
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(item.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.gartano.mp3.koplo.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.url);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both play entries start the row through playTrack, whether it was
                            // paused or not.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause, stop and rewind act only when the service plays this list
                                // and the item is the current one.
                                if (audioService != null && playlist != null
                                        && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setPlayOnLoad(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService
                                            .getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setPlayOnLoad(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                                            .getClass()));
                                    return true;
                                }
                                break groups;
                            // Restart rewinds the service and resets the stored progress for the
                            // current row; for any other row only the stored progress is reset.
                            // The rows are redrawn after either change.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.errorCount = 0;
                                        audioService.setPlayOnLoad(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                                        }
                                        cacheUpdated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                                        cacheUpdated = true;
                                    }
                                    if (cacheUpdated) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deleting a download goes straight to the cache service when bound,
                            // otherwise through a DELETE intent.
                            case 19: {
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(item.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.gartano.mp3.koplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.gartano.mp3.koplo.extra.FROM_URI", item.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached after a plain break from the inner switch: a started
                        // download-and-play, or either play entry.
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.dataSource.isLive();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts from the playback service, the ringtone service and the playlist
        // manager all arrive through this manager between onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574445_activity_title);
        // The music controls row is inflated from a stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up by id and wired to onClick; a missing view is skipped.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // This becomes true when the track-info dialog was open, or its lookup was running, before
        // recreation. Such a restore loads the list with max age 0 instead of one day.
        boolean restoringTrackInfo = bundle != null && bundle.getBoolean("ShowingTrackInfo");
        // Restores the dialog state, title and refresh flags of a recreated instance; the playlist
        // itself is obtained again below.
        if (bundle != null) {
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of zero or more asks to play that track once playlist and
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // one is built at once from the resource arrays. While the manager is busy its broadcasts
        // will deliver the list, so only the refresh state is set up.
        if (!Audio574445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574445_track_types, R.array
                    .Audio574445_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the track arrays, with the
                // same path as expandPlaylist and the stored modes, and bound to the adapter right
                // away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio574445/playlist_1014433_781143_574445";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Audio574445_track_files,
                        R.array.Audio574445_track_titles,
                        R.array.Audio574445_track_descriptions,
                        R.array.Audio574445_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else if (bundle == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574445_track_types, R.array.Audio574445_track_files);
            needRefreshAction = playlistExpandable;
            if (Audio574445_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else if (Audio574445_PlaylistManager.isExpanding(this)) {
            updateRefreshMenu();
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Tints start from the toolbar theme; onToolbarSwatchReady replaces them when it runs.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while its
     * data loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog clears the flag, so onPrepareDialog and a
                                // recreated activity no longer treat it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and drops the item, so
                        // no info dialog follows.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is promoted to an always-shown action with an icon, or removed entirely.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh action stays only for expandable lists, and progress recorded before the
        // menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the info loader and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll row and player state first, then rebuilds the list from the
            // resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String title;
                AudioItem currentItem;
                Intent intent;
                String trackDescription = "";
                // Without a loaded track the share text comes from the activity's current item;
                // with one it is the service's now-playing text plus the url of a shareable
                // current item.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = buildTrackDescription(playlist.getCurrentItem());
                    }
                } else {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, new Object[]{title});
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableSource()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + currentItem.url;
                    }
                }
                // An empty description falls back to the listening_to text with the app name.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this,
                            accentColor)});
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and player state for the next
        // refreshPlaylistAdapter.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the fields. Artist, album, year, station and description each
        // show their heading, divider and text only when non-empty, and an empty title shows
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it applies after
                        // the new text is laid out; it is restored only when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the loader that fits the item: remote station info for live items,
            // asset metadata for bundled files, and file metadata otherwise.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream asks the remote loader for station info unless its url equals
                // lastFailedUrl. In that case the dialog opens without station info.
                if (item.dataSource.isLive()) {
                    if (isNotLastFailedUrl(item.url)) {
                        pendingItem = item;
                        RemoteTrackInfoLoader remoteTrackInfoLoader = new RemoteTrackInfoLoader(new RemoteHttpCallback(this, item));
                        pendingTask = remoteTrackInfoLoader;
                        remoteTrackInfoLoader.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                    pendingTask = assetMetadataTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set, for example
                        // folder "f" and url "a.mp3" open "f/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                pendingTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item the progress dialog is removed at once.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries matching the stored modes; OFF and any
        // other repeat value check repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatModeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from saveWithPermission: codes 1 to 3 map to ringtone,
     * notification and alarm, and a grant sets that sound for the stored index. An empty result
     * array or a denial does nothing, and the stored job is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return to a stopped expandable screen the manager's status decides: EXPANDED expands
     * again from resources, SAVED reloads the file with a one-day max age, and anything else does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio574445_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and title. The scroll offset is read live from
     * the dialog and written only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the playback service unless a bind is up or requested, always binds the cache
        // service, and registers each of the three receivers once.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBindRequested)) {
            serviceBindRequested = true;
            // The START action intent doubles as the bind intent, carrying player type 0.
            Intent intent = new Intent("com.gartano.mp3.koplo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop always unbinds this connection, so it is bound again on every start.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartano.mp3.koplo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gartano.mp3.koplo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gartano.mp3.koplo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the idle or current state right away; onServiceConnected refreshes it again when
        // the connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable list unless the manager is already saving or
        // expanding, cancels the cache scan, unbinds both services and unregisters the receivers.
        super.onStop();
        if (playlistExpandable && !Audio574445_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // A background of -1 means no color, so the row keeps its background; the text color
        // always goes to applyThemeColor, where -1 means derive the tint from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gartano.mp3.koplo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides the branch: loaded, not loaded, expanded, or a manager error.
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The new list goes to the service only if the service has no list or one from the
                // same source as the screen's list before the swap; a service playing another
                // screen's list is left alone. updateService being true therefore also means
                // audioService is non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the list through its static current-playlist slot, and it
                // gets the stored modes before the service sync.
                Playlist loaded = Audio574445_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is saved back; the expanded branch below skips this because
                    // the expand request asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list: rebuild it from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio574445_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Expansion ends here, so the refresh progress is stopped whether or not a list
                // came back.
                stopRefreshAnimation();
                return;
            }
            if (!"com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // On a manager error only ERROR_EXPANDING has an effect, ending the refresh
                // progress. PlaylistStatus.valueOf throws for a status name that is not a
                // constant.
                String status = intent.getStringExtra("com.gartano.mp3.koplo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this screen's list.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gartano.mp3.koplo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gartano.mp3.koplo.extra.STATE");
                intent.getIntExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and the new title with the bar at zero; Stopped resets the
                // bar and blanks a real title; Playing redraws everything; Paused shows play and
                // blinks the time. The rows are redrawn afterwards in every case.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and the label, using 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.gartano.mp3.koplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gartano.mp3.koplo.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and a real title is already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.gartano.mp3.koplo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gartano.mp3.koplo.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title with their message.
                String errorMessage = intent.getStringExtra("com.gartano.mp3.koplo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each track in line with the files on storage and the player's state
    final class CacheStateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread, reading the activity's fields directly, and returns
            // whether any cache entry changed.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the service known, the scan also reflects live playback; without it only
                // the downloaded flags are reconciled with the files on storage.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isPlayingTrack = track.isSameItem(playingItem);
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or with
                                // CacheSettings.isCacheEnabled() false, is marked not downloaded.
                                // An entry with status DOWNLOADED but no flag is either flagged or
                                // reset to NONE by the same test.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(url))) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(url)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus state = cacheItem.status;
                                // With auto download on, queued downloadable non-live tracks are
                                // queued again; a PLAYING or STREAMING entry that is not the
                                // service's current track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.DownloadStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.dataSource.isLive()) {
                                        audioCacheService.enqueueDownload(track.url);
                                    }
                                } else if ((state == CacheItem.DownloadStatus.PLAYING || state == CacheItem.DownloadStatus.STREAMING)
                                        && (!samePlaylist || !isPlayingTrack)) {
                                    audioCacheService.setStatus(url, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live state; when it is neither playing nor paused its entry is
                            // left as is.
                            if (samePlaylist && isPlayingTrack) {
                                CacheItem.DownloadStatus newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.DownloadStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.DownloadStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.DownloadStatus.PAUSED;
                                }
                                audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(url)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows only when the scan changed something and was not cancelled.
            if (!isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
