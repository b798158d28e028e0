/*
 * Lists one playlist and drives the shared AudioService from it, with a seek bar, play and pause,
 * previous and next, and shuffle and repeat controls. onStart binds the player and cache services
 * and registers two local receivers. onStop saves an expandable playlist, unbinds and unregisters,
 * so the service fields are only set while the screen is started. An expandable playlist arrives
 * later: onCreate asks Audio574452_PlaylistManager to load the saved file, a NOT_LOADED broadcast
 * starts an expansion from the resource arrays, and LOADED or EXPANDED hands the result to the
 * service. The controls act on the service only while isPlayingCurrentPlaylist holds. Track info
 * runs through dialog 3, which starts a lookup, and dialog 2, which is filled from the trackInfo
 * fields.
 */
package com.gartano.mp3.koplo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen with music controls. It binds to the player and cache services, follows their
 * broadcasts, and loads or expands its playlist through Audio574452_PlaylistManager.
 */
public class Audio574452 extends AndromoActivity
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The same file name is used to load, to expand and save, to save on stop and in the auto-play
     * reload intent, so all of them work on one saved copy.
     */
    private static final String PLAYLIST_FILE = "Audio574452_playlist.json";
    /**
     * Extra keys and broadcast actions are built as prefix plus suffix; the receivers below only
     * see actions made from BROADCAST and the four suffixes registered in onStart.
     */
    private static final String EXTRA = "com.gartano.mp3.koplo.extra.";
    private static final String BROADCAST = "com.gartano.mp3.koplo.broadcast.";

    /**
     * Context menu group ids: onContextItemSelected picks the action by group, while the menu item
     * id carries the row position.
     */
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_STOP = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_GROUP_REPEAT_TRACK = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Package-visible dialog ids for the Activity managed-dialog calls; onCreateDialog and
     * onPrepareDialog switch on these two values.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Keeps the controls in step with the player while it holds this screen's playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // another screen's playback never moves these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // valueOf needs the STATE extra to be the exact name of an AudioService.State
                // constant.
                AudioService.State state = AudioService.State.valueOf(intent.getStringExtra(EXTRA + "STATE"));
                if (state == AudioService.State.Playing) {
                    refreshControls();
                } else {
                    // Any state other than Playing and Paused puts the bar and time back to zero;
                    // Paused keeps the position where it stopped.
                    if (state != AudioService.State.Paused) {
                        seekBar.setProgress(0);
                        currentTimeView.setText("0:00");
                    }
                    // Preparing counts as playing for the buttons, so pause is shown while a track
                    // loads; every other non-playing state shows play.
                    updatePlayButtons(state == AudioService.State.Preparing);
                }
                // The rows are rebound on every state change, whatever the new state is.
                notifyListChanged();

            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // An absent extra gives 0, which moves the bar back to the start.
                int seekPosition = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                currentTimeView.setText(TimeFormatter.format(seekPosition));

            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // Empty text means "No track".
                setTrackTitle(nowPlaying == null || nowPlaying.length() == 0
                        ? getString(R.string.no_track) : nowPlaying);

            } else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    } // AudioServiceReceiver

    /** Takes in playlists loaded or expanded by the manager and passes them on to the service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio574452_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio574452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The playlist does not travel in the intent; it is read from the manager's static
                // current slot.
                Playlist loadedPlaylist = Audio574452_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes win over the ones saved with the playlist.
                    loadedPlaylist.repeatMode = getRepeatMode();
                    loadedPlaylist.shuffleMode = getShuffleMode();
                    // From here on the loaded object is the shown list; setServicePlaylist refuses
                    // it when the service plays a list from another source.
                    playlist = loadedPlaylist;
                    setServicePlaylist(playlist);
                    refreshList();
                    refreshControls();
                }
                // Only an expansion runs the refresh spinner, so only EXPANDED collapses it; a
                // plain load leaves the menu as it is.
                if (Audio574452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    hideRefreshMenu();
                }
            } else if (Audio574452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or stale saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (Audio574452_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(Audio574452_PlaylistManager.EXTRA_STATUS);
                // Errors with any other status leave the refresh item as it is.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshMenu();
                }
            }
        }
    } // PlaylistManagerReceiver

    /**
     * The list shown in the rows. It is null until an expandable playlist has loaded, and
     * onServiceConnected can swap it for the service's object from the same source.
     */
    private Playlist playlist;
    /**
     * Decides three things: whether the list comes from the manager asynchronously or is built at
     * once, whether the refresh item stays in the menu, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    // Set when the refresh progress should start once the menu item exists.
    private boolean progressWhenReady;
    /**
     * Null before onCreateOptionsMenu runs and always null for a playlist that is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * The last title passed to setTrackTitle. refreshControls replaces it with the service's text
     * only while it is null or the no-track text, so an error message set by the receiver stays
     * shown.
     */
    private String statusText;
    /**
     * Both colors start equal; only applyThemeColors gives them different values, so without a
     * toolbar theme active and inactive modes look the same.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Track information dialog
    int trackInfoScrollY;
    /**
     * These six strings are saved and restored as one array in this order, and onPrepareDialog
     * turns each into one section of dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or cancel; onPrepareDialog
     * fills the dialog only while it is true, and it is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item that dialog 3 is looking up. It is saved in the instance state, so a restored
     * dialog 3 looks up the same item again.
     */
    private AudioItem pendingItem;
    /**
     * The lookup in flight, cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared by clearRunningTask.
     */
    private TrackInfoTask currentTask;
    // The last stream url without a readable status page; written by AudioItemLoadCallback.
    volatile String lastFailedUrl;
    /**
     * Content view of the current dialog 2, replaced each time onCreateDialog builds it;
     * setSection and onPrepareDialog look up their views in it.
     */
    private View trackInfoView;

    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View playButton;
    private View pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The Handler is created when the activity is constructed, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null whenever the service is not bound: before onServiceConnected, after a disconnect and
     * after onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // There are three cases. An empty service gets this list without auto-play. A service
            // already on the same source keeps its own object, which this screen then shows. A
            // service playing another source is left untouched.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every time this screen hands a playlist to the service, errorCount is also
                    // set back to 0.
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSameSource(servicePlaylist)) {
                    // The service's copy keeps its order and current track.
                    playlist = servicePlaylist;
                    refreshList();
                }
            }
            // Runs even when no playlist is loaded yet, which puts the controls into their idle
            // state.
            refreshControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Called on every bind, so each onStart selects the cache file again before loading
            // this screen's cache file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio574452_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    // Shuffle and Repeat

    // Shared with the other audio screens, so the modes carry over between them.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gartano.mp3.koplo.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF when nothing is stored; valueOf throws if the stored string is not the
        // name of a RepeatMode.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The mode goes to the bound service, the shown playlist and the shared preferences, in that
     * order. A null message shows no toast, as the options-menu path does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously, so the indicators redrawn just after it read the new value.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL; the mode is stored under PLAYLIST_MODE, and valueOf throws on
        // an unknown stored name.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only turning shuffle on calls shuffle(); turning it off only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The list the service holds, if it is another object, follows too.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !servicePlaylist.hasSameOrder(playlist)) {
                servicePlaylist.shuffle();
            }
        }
        // The preference is written even when there is no playlist or service yet, so the next
        // load or expansion picks the mode up.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(message);
    }

    // ONE_TRACK has its own repeat icon; an active mode is drawn in the active color.
    private void updateModeIndicators() {
        // Reads both modes from the preferences, not from playlist, so the icons match what the
        // next load or expansion will apply.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffle.setImageResource(R.drawable.ic_shuffle_black_24dp);
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode mode = getRepeatMode();
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        // ONE_TRACK and ALL_TRACKS are both drawn in the active color; only OFF is inactive.
        repeat.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Music controls

    private void refreshControls() {
        // The bar and times reflect the service only while it holds this screen's playlist.
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // -1 marks a stream with no known position or length.
                int duration = audioService.getDuration();
                int currentTime = audioService.getPosition();
                // Clamped for the bar while the text gets the raw values: a duration and position
                // of -1 give max 0 and progress 0, and TimeFormatter formats -1 itself.
                seekBar.setMax(Math.max(duration, 0));
                seekBar.setProgress(Math.max(currentTime, 0));
                currentTimeView.setText(TimeFormatter.format(currentTime));
                totalTimeView.setText(TimeFormatter.format(duration));
                // The service's now-playing text replaces the title only while no title or the
                // no-track text is shown, so an error title is kept.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                if (audioService.isPlaying()) {
                    // Removing first keeps at most one updater queued, so repeated refreshes do
                    // not tick it several times per second.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // With no track only the bar is zeroed; the times and title keep what they last
                // showed.
                seekBar.setProgress(0);
            }
            updatePlayButtons(audioService.isPlaying());
        } else {
            // The service is not playing the playlist we're presenting.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            currentTimeView.setText("0:00");
            totalTimeView.setText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Rows are rebound so they stop reflecting the other playback.
            notifyListChanged();
        }
        // Runs on both branches, so the mode icons always follow the preferences.
        updateModeIndicators();
    }

    // Once a second while playing; a later Playing broadcast restarts it.
    private final Runnable progressUpdater = () -> {
        // Stops quietly once the service is unbound; onStop also removes any queued run.
        if (audioService != null) {
            int currentTime = audioService.getPosition();
            seekBar.setProgress(Math.max(currentTime, 0));
            currentTimeView.setText(TimeFormatter.format(currentTime));
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
    };

    private void updatePlayButtons(boolean isPlaying) {
        // Even a playing service shows the play button when it plays another playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded so refreshControls can tell whether a real title is already
        // shown.
        statusText = title;
        trackTitleView.setText(title);
    }

    private void showToast(String text) {
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only while bound, with a playlist, and the service's list passes isSameSource;
        // every control and both receivers check this before acting on the service.
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    private void notifyListChanged() {
        // Nothing to redraw before refreshList has set the adapter.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void sendToService(String action) {
        // Commands go through startService with the action string, so the service receives them as
        // start commands rather than through the binder.
        startService(new Intent(action, null, this, AudioService.class));
    }

    // Load Playlist

    private void loadPlaylist(long timeToLive) {
        // timeToLive is sent as the maximum age of the saved file; onCreate passes one day.
        Intent loadIntent = new Intent(Audio574452_PlaylistManager.ACTION_LOAD, null, this,
                Audio574452_PlaylistManager.class);
        loadIntent.putExtra(Audio574452_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra(Audio574452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, timeToLive);
        startService(loadIntent);
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio574452/playlist_1014433_781143_574452";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The expander takes the stored modes, so a freshly built list matches the indicators.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The owner class name is set on every built list, whether it is expanded by the manager
        // or built directly in onCreate.
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void expandPlaylist() {
        // The manager fills in the shell playlist registered here from the resource arrays.
        Audio574452_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent expandIntent = new Intent(Audio574452_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio574452_PlaylistManager.class);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio574452_track_files);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio574452_track_titles);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio574452_track_descriptions);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio574452_track_types);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expandIntent.putExtra(Audio574452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        // Starts the refresh spinner now, or marks it to start once the menu exists.
        updateRefreshMenu();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(Audio574452_PlaylistManager.ACTION_SAVE, null, this,
                Audio574452_PlaylistManager.class);
        saveIntent.putExtra(Audio574452_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves whatever is in its static current slot, so the shown playlist is
        // placed there before the intent is sent.
        Audio574452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // A list from the same source replaces the service's one, keeping its current track.
    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        // Identical lists go straight to setPlaylist. A list from another source is refused and
        // the service keeps its own.
        if (oldPlaylist != null && !oldPlaylist.isIdentical(newPlaylist)) {
            if (!oldPlaylist.isSameSource(newPlaylist)) {
                return;
            }
            AudioItem currentItem = audioService.getCurrentItem();
            // The new list is moved to the track the service is on, matched by url. For example,
            // if the playing url is at index 4 of the reloaded list, the current index becomes 4.
            // A url that is not found gives -1, which isValidIndex rejects, so the index stays as
            // it was.
            int currentIndex = (currentItem != null) ? newPlaylist.indexOf(currentItem.url) : -1;
            if (newPlaylist.isValidIndex(currentIndex)) {
                newPlaylist.setCurrentIndex(currentIndex);
            }
            // The new list also takes over the service's player state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    private void refreshList() {
        // The adapter is created once, bound to this activity as its click and context-menu
        // listener; later lists are swapped into it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio574452));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private void playTrack(int position) {
        // A position out of range, or a missing playlist, does nothing at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        playlist.setCurrentIndex(position);
        // Without a bound service only the local current index moves, and the controls are not
        // refreshed.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Auto-play on load is turned off; playback starts through the play action sent below,
            // with the row as TRACK_INDEX.
            audioService.setPlayOnLoad(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(EXTRA + "TRACK_INDEX", position));
            refreshControls();
        }
    }

    // The spinner of the refresh item runs until the expansion ends.
    private void updateRefreshMenu() {
        // The request is remembered when the menu is not created yet, and onCreateOptionsMenu
        // replays it.
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshMenu() {
        // The remembered request is cleared too, so a menu created later does not start the
        // spinner.
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    // Share: "<title> <url>" (the url only when it is not an asset), or the app name.
    private void share(AudioItem item) {
        // Worked cases: title "A" with a shareable url u gives "A u"; a null or empty title gives
        // "u"; no title and no shareable url gives the app name. The result is formatted into the
        // listening_to string.
        String text = (item != null && item.title != null) ? item.title : "";
        if (item != null && item.hasShareableSource()) {
            text = (text.length() > 0) ? text + " " + item.url : item.url;
        }
        if (text.length() == 0) {
            text = AppInfo.getAppName(this, AppInfo.getAccentColor(this));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(shareIntent);
    }

    // Track info (the helper classes call these on the main thread)

    // Shows the stream status fetched by RemoteTrackInfoLoader.
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Dialog 3 and the task are ended first, then the fields are filled and dialog 2 is
        // rebuilt, in the same order the ready listener uses.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearRunningTask();
        String newLine = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // empty() is compared by reference. An empty result leaves trackInfoShoutcast blank, so
        // setSection hides that section.
        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getTitle().length() > 0) {
                // With a stream title, for example item "Radio" and stream title "Song", the title
                // becomes "Radio", a blank line, then "Song".
                trackInfoTitle = item.title + newLine + newLine + info.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; the listener, peak,
            // max and bitrate lines follow, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        // The flag must be true before showDialog, or onPrepareDialog leaves the new view
        // unfilled.
        showingTrackInfo = true;
        dropTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    // Clears the running task once its result is in.
    void clearRunningTask() {
        // Dropping pendingItem here means a later recreation of dialog 3 finds nothing and closes
        // it.
        currentTask = null;
        pendingItem = null;
    }

    // The fields are set; onPrepareDialog builds the message from them, from the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Drops the previous dialog, so showDialog prepares it again.
    void dropTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void startTrackInfo(final AudioItem item) {
        // There are three lookup paths. Live streams ask RemoteTrackInfoLoader for the status
        // page, assets read metadata from an asset descriptor, and other items have their url read
        // as a file. Each path stores its task in currentTask, so cancelling dialog 3 can stop it.
        if (item.dataSource.isLive()) {
            // A null url, or the url that failed last time, skips the request and shows the item
            // with an empty status.
            if (item.url != null && !item.url.equals(lastFailedUrl)) {
                RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(new AudioItemLoadCallback(this, item));
                currentTask = loader;
                loader.execute(item.url);
            } else {
                // Known bad or missing url: nothing to ask. Posted, as dialog 3 is still being shown.
                handler.post(() -> showTrackInfo(item, ShoutcastInfo.empty()));
            }
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogCallback(this, item));
            currentTask = task;
            try {
                // A lookup restored before the playlist is loaded has no folder: the open fails.
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and url "a.mp3" open "music/a.mp3"; without a folder
                // the url alone is opened.
                task.execute(getAssets().openFd(folder != null ? folder + "/" + item.url : item.url));
            } catch (IOException e) {
                // The task was never executed, so currentTask is cleared before the dialog
                // runnable is posted for item.
                currentTask = null;
                handler.post(new TrackInfoDialogRunnable(this, item));
            }
        } else {
            FileMetadataTask task = new FileMetadataTask(new TrackInfoDialogCallback(this, item));
            currentTask = task;
            task.execute(item.url);
        }
    }

    // Shows a heading, line and text of dialog 2 only when the text is not empty.
    private void setSection(int headingId, int lineId, int textId, String info) {
        // Null and empty text both hide all three views of the section; any other text shows them.
        int visibility = (info != null && info.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(info);
        text.setVisibility(visibility);
    }

    // Lifecycle

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.ParentChecker().canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574452_activity_title);

        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        // The two mode indicators are clickable too; onClick cycles their modes.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of the list itself when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (state != null) {
            // A restored dialog 2 or 3 shows the same track again.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastFailedUrl = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            // The array is read by position: title, artist, album, year, shoutcast, then
            // description.
            String[] info = state.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
        }

        // An expandable list arrives later through the manager's broadcast; any other list is
        // built synchronously from the four arrays and shown at once.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio574452_track_types,
                R.array.Audio574452_track_files);
        if (playlistExpandable) {
            // The manager's broadcast delivers the playlist; a running load or expansion is not
            // started twice.
            if (!Audio574452_PlaylistManager.isLoadingOrExpanding(this)) {
                // A saved copy up to one day old may be reused; an older or missing one leads to
                // NOT_LOADED and an expansion.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            } else if (Audio574452_PlaylistManager.isExpanding(this)) {
                // A running expansion only needs the spinner; its EXPANDED broadcast will bring
                // the list.
                updateRefreshMenu();
            }
        } else {
            playlist = newExpander().addTracks(this, R.array.Audio574452_track_files,
                    R.array.Audio574452_track_titles, R.array.Audio574452_track_descriptions,
                    R.array.Audio574452_track_types).build();
            refreshList();
        }

        // The volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyThemeColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player is bound, not started, with player type 0 in the binding intent.
        Intent playIntent = new Intent("com.gartano.mp3.koplo.audio.action.START", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // onServiceConnected arrives later, so the refreshControls call at the end of onStart runs
        // with audioService still null and shows the idle state.
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // New receiver objects are made on every start and unregistered in onStop, so each pair is
        // registered only once.
        audioServiceReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter(BROADCAST + "STATE_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR"));
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter(
                Audio574452_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio574452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio574452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio574452_PlaylistManager.BROADCAST_ERROR));
        refreshControls();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every action shares the one filter, which also carries the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when the list is expandable and loaded, and only while the manager is neither
        // saving nor expanding, so no second save starts while the manager is still writing the
        // file.
        if (playlistExpandable && playlist != null && !Audio574452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Both service fields are cleared by hand, because unbinding does not call
        // onServiceDisconnected.
        unbindService(playerConnection);
        unbindService(cacheConnection);
        audioService = null;
        audioCacheService = null;
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        seekBar.removeCallbacks(progressUpdater);
        // The spinner is collapsed; the next onCreate shows it again through isExpanding if the
        // expansion is still running.
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled, and both the task and the pending item are cleared
        // before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        clearRunningTask();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pendingItem is saved as null; a restored dialog 3 then finds nothing to look up
        // and closes itself.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    // The controls take the tint of the toolbar theme; inactive modes a faded one.
    private void applyThemeColors() {
        // 0 means the theme sets no toolbar theme, so the default colors stay.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemeStyle(this, themeId);
            activeColor = ThemeUtils.getToolbarTint(toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveTint(toolbarTheme, activeColor);
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop}) {
            ((ImageView) findViewById(id)).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        // The mode indicators are redrawn with the new colors.
        updateModeIndicators();
    }

    // Controls and menus

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Until the player is bound, every tap on a control is ignored.
        if (audioService == null) {
            return;
        }
        if (id == R.id.play) {
            if (playlist != null) {
                // Play hands this list to the service and plays its current index, so pressing
                // play while another playlist is playing switches the service to this one.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                        .putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            }
        } else if (id == R.id.pause) {
            sendToService(audioService.getPauseAction());
        } else if (id == R.id.stop) {
            sendToService(audioService.getStopAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves when it plays this playlist; otherwise only the local index moves.
            if (isPlayingCurrentPlaylist()) {
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // previous and advance move only the local index here; the service is not
                    // told.
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                notifyListChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored value, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then one track, then all tracks, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Only the user's drags seek, and only in this screen's playlist.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && isPlayingCurrentPlaylist()) {
            // The bar works in the same unit as getPosition, so the dragged progress is passed to
            // seekTo unchanged.
            audioService.seekTo(progress);
            currentTimeView.setText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The refresh item is kept only for expandable playlists.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu marks the stored mode as checked. ONE_TRACK maps to the single item and
        // ALL_TRACKS to the all item.
        checkSubMenuItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        checkSubMenuItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all);
        return super.onPrepareOptionsMenu(menu);
    }

    private void checkSubMenuItem(Menu menu, int subMenuId, int itemId) {
        SubMenu subMenu = menu.findItem(subMenuId).getSubMenu();
        // A menu item with no submenu is skipped.
        if (subMenu != null) {
            subMenu.findItem(itemId).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh always expands again from the resources, and the list is replaced once
                // EXPANDED arrives.
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices pass a null message, so unlike the indicator taps they show no
                // toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                // Scrolls only when the shown list is the one playing and has a current index;
                // otherwise a long toast says there is none.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The playing track, else the list's current item, else the app name.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    share(audioService.getCurrentItem());
                } else {
                    share(playlist != null ? playlist.getCurrentItem() : null);
                }
                return true;
            case R.id.stop:
                // Stop is sent whatever the service is playing, even another playlist.
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A row with no item gets only the default header and no actions.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            return;
        }
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        // Cache and playback groups, each only on the rows its handler acts on.
        CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.url) : CacheItem.empty();
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        // Download actions need the cache service and a downloadable, non-live item that is not
        // downloaded yet. A queued or running download offers only stop.
        if (audioCacheService != null && item.isDownloadable() && !item.dataSource.isLive() && !cacheItem.downloaded) {
            if (cacheItem.status == CacheItem.DownloadStatus.QUEUED
                    || cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING) {
                menu.add(CONTEXT_GROUP_DOWNLOAD_STOP, position, Menu.NONE, R.string.audio_context_menu_stop_download);
            } else {
                menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        // Pause replaces play only on the row the service is playing right now.
        if (current && audioService.isPlaying()) {
            menu.add(CONTEXT_GROUP_TRACK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else {
            menu.add(CONTEXT_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Stop and restart are offered only when that row is also the loaded track.
        if (current && audioService.hasTrack()) {
            menu.add(CONTEXT_GROUP_TRACK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_GROUP_REPEAT_TRACK, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        // Delete is offered for any downloaded item, including the one playing.
        if (cacheItem.downloaded) {
            menu.add(CONTEXT_GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position.
        int position = menuItem.getItemId();
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Recomputed at selection time, so pause, stop and seek do nothing on a row that is no
        // longer current since the menu opened.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        switch (menuItem.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                // onPrepareDialog of dialog 3 starts the lookup of pendingItem.
                pendingItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case CONTEXT_GROUP_SHARE:
                share(item);
                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    // createAutoPlayIntent reads playlist.id; playlist is not null here, because
                    // item came from it.
                    audioCacheService.startDownload(item.url, false, true, createAutoPlayIntent(position));
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(item.url);
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD_STOP:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(item.url);
                }
                break;
            case CONTEXT_GROUP_PLAY:
                playTrack(position);
                break;
            case CONTEXT_GROUP_TRACK_PAUSE:
                if (current) {
                    sendToService(audioService.getPauseAction());
                }
                break;
            case CONTEXT_GROUP_TRACK_STOP:
                if (current) {
                    sendToService(audioService.getStopAction());
                }
                break;
            case CONTEXT_GROUP_REPEAT_TRACK:
                // Restarts the current track and forgets the saved position.
                if (current) {
                    // The seek applies only to the current track, while the cache progress is set
                    // to 0 for any row.
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, 0);
                }
                break;
            case CONTEXT_GROUP_DELETE_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(item.url);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // Once the download is done the player loads this playlist (if it holds another) and plays the row.
    private PendingIntent createAutoPlayIntent(int position) {
        // The play intent carries the row, the playlist id and the manager's prefix, plus a second
        // PendingIntent that reloads the saved playlist file.
        Intent playIntent = new Intent("com.gartano.mp3.koplo.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio574452_PlaylistManager.getActionPrefix());
        Intent loadIntent = Audio574452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        return PendingIntent.getService(this, IdGenerator.next(), playIntent, 0);
    }

    // Dialogs 2 (track info) and 3 (getting track info)

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // setSection.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                        .setOnCancelListener(dialog -> showingTrackInfo = false)
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate spinner, since none of the lookups report progress to it.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(dialog -> {
                    // Cancelling stops the running lookup and forgets the pending item.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }
                    clearRunningTask();
                    // removeDialog also stops the Activity from restoring this dialog after
                    // recreation.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo holds; the fields come from the last lookup or from
        // the restored state.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            String title = trackInfoTitle;
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    title == null || title.length() == 0 ? getString(R.string.track_has_no_title) : title);
            setSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            setSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            setSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            setSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            setSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so it runs after the dialog lays out its text.
            scroll.post(() -> scroll.scrollTo(0, trackInfoScrollY));
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem == null) {
                // Nothing to look up (e.g. restored after the item was dropped).
                handler.post(() -> removeDialog(DIALOG_GETTING_TRACK_INFO));
            } else {
                // Every showDialog of dialog 3 starts a new lookup, including one restored after
                // recreation.
                startTrackInfo(pendingItem);
            }
        }
    }
}
