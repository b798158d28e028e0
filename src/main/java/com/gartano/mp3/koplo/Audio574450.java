/*
 * Playlist screen for one fixed track list with play, pause, seek, shuffle and repeat controls.
 * onCreate asks Audio574450_PlaylistManager to load the saved list; when that fails, the receiver
 * asks for an expansion from the R.array resources, and both results come back as local broadcasts
 * that adoptManagerPlaylist shows. onStart binds AudioService and AudioCacheService and registers
 * both receivers, and onStop saves the list and undoes all of this, so the service fields are null
 * outside that window. isPlayingCurrentPlaylist() decides whether the service is playing this
 * list, and that gates seeking, the transport buttons and the player broadcasts. Track info uses
 * two managed dialogs: showing dialog 3 makes onPrepareDialog start a lookup for pendingItem, and
 * the helper classes fill the trackInfo fields and open dialog 2.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen with music controls. It binds to the player and cache services, follows their
 * broadcasts, and loads or expands its playlist through Audio574450_PlaylistManager.
 */
public class Audio574450 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The manager's action and broadcast names are built from this prefix, and the receivers match
     * only strings that start with it.
     */
    private static final String MANAGER = Audio574450_PlaylistManager.getActionPrefix();
    private static final String MANAGER_EXTRA = "com.gartano.mp3.koplo.PlaylistManager.extra.";
    /**
     * BROADCAST and EXTRA prefix the player service's broadcast actions and intent extras that
     * AudioServiceReceiver matches and reads.
     */
    private static final String BROADCAST = "com.gartano.mp3.koplo.broadcast.";
    private static final String EXTRA = "com.gartano.mp3.koplo.extra.";
    /**
     * The manager loads and saves this screen's list under this file name; the load intent built
     * in downloadAndPlay uses the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio574450_playlist.json";

    // Context menu groups; the menu item id carries the row position.
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * Each group value must stay distinct, because onContextItemSelected picks the action by group
     * alone.
     */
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
     * Ids for the managed dialogs used with showDialog and removeDialog; they are package-visible
     * so the helper classes can name them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static and stateless, so every instance shares it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Keeps the controls in step with the player service while it holds this screen's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list are ignored, so these controls never show a
            // foreign track.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // refreshControls reads the new state from the service.
                refreshControls();
                notifyRows();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing extra reads as 0, which moves the bar to the start.
                int seekPosition = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setText(R.id.time_current, TimeFormatter.format(seekPosition));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // Empty means "No track".
                setText(R.id.track_title, nowPlaying == null || nowPlaying.length() == 0 ?
                        getString(R.string.no_track) : nowPlaying);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    } // AudioServiceReceiver

    // Takes in playlists loaded or expanded by the manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Answers the LOAD request made in onCreate when a saved list was found.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                adoptManagerPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or stale saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                adoptManagerPlaylist();
                // The refresh progress started by updateRefreshMenu stops once the expansion has
                // delivered its list.
                hideRefreshMenu();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; only ERROR_EXPANDING stops the progress, and other errors leave it
                // running.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshMenu();
                }
            }
        }
    } // PlaylistManagerReceiver

    /**
     * Null until the manager delivers a list, so it is checked before use.
     */
    private Playlist playlist;

    // Refresh item, kept only for an expandable playlist; progressWhenReady waits for it.
    private boolean needRefreshAction;
    /**
     * Set when an expansion starts before the menu exists; onCreateOptionsMenu then shows the
     * progress.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    private Toast toast;
    /**
     * Colours for the mode icons until onToolbarSwatchReady replaces them with colours from the
     * toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0x80FFFFFF;

    // Track information dialog, filled by the helper classes below.
    int trackInfoScrollY;
    /**
     * The helpers write these fields and onPrepareDialog copies them into dialog 2's views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2's views are filled only while this is true; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    // Stream url whose status page failed; written by the remote lookup callback.
    volatile String lastErrorPage;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog; it stays null until dialog 2 is
     * first created.
     */
    private View trackInfoView;
    /**
     * The item chosen in the context menu; it is read when dialog 3 is prepared and cleared by
     * unregisterTrackInfoListener.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    private TrackInfoTask trackInfoTask;

    /**
     * Main-thread handler for dialog changes that must wait until the current dialog call returns.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference gives the service object itself, so calls go to it
            // directly in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The service's list from the same source is adopted, so the rows show its order and
            // current track.
            if (playlist != null && playlist.isSameSource(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
                // Resets errorCount and turns play-on-load off for the adopted list, as playTrack
                // does.
                audioService.errorCount = 0;
                audioService.setPlayOnLoad(false);
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            // Runs in every case, so the buttons match the service's state as soon as the bind
            // completes.
            refreshControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly; onStop clears the field itself
            // after unbinding.
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio574450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    // Moves the seek bar once a second while playing.
    private final Runnable progressUpdater = () -> {
        // Stops rescheduling itself once playback pauses or another list takes over;
        // refreshControls starts it again.
        if (isPlayingCurrentPlaylist() && audioService.isPlaying()) {
            int position = audioService.getPosition();
            // A negative position is clamped to 0 on the bar, but the time text still formats the
            // raw value.
            seekBar.setProgress(Math.max(position, 0));
            setText(R.id.time_current, TimeFormatter.format(position));
            // Reposted on the seek bar's own queue every 1000 ms, so removeCallbacks on the bar in
            // onStop cancels it.
            seekBar.postDelayed(this.progressUpdater, 1000L);
        }
    };

    // Lifecycle
    //------------------------------------------------------------

    @Override
    public void onCreate(Bundle state) {
        // super.onCreate sets the layout and the toolbar, so views can be looked up from here on.
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574450_activity_title);

        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        // Runs after the stub above is inflated, because findViewById returns null for views not
        // yet in the hierarchy.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this playlist.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size means changes to the adapter do not make the RecyclerView re-measure
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Rows use R.layout.audio_list_row_audio574450; the adapter receives its list later
        // through setPlaylist.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null,
                R.layout.audio_list_row_audio574450));

        // The playlist always comes through the manager: a saved one at most a day old, else an
        // expansion of the resource arrays. A running job's broadcast delivers it.
        needRefreshAction = Playlist.isExpandable(this, R.array.Audio574450_track_types,
                R.array.Audio574450_track_files);
        // If an expansion is already running, only its progress is shown and its PLAYLIST_EXPANDED
        // broadcast delivers the list; a running load is also left alone, so no second job starts.
        if (Audio574450_PlaylistManager.isExpanding(this)) {
            updateRefreshMenu();
        } else if (!Audio574450_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this,
                    Audio574450_PlaylistManager.class);
            loadIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            // The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
            // registered in onStart.
            startService(loadIntent);
        }

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent startIntent = new Intent("com.gartano.mp3.koplo.audio.action.START", null,
                this, AudioService.class);
        startIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
        // onServiceConnected runs.
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // The default category is added to both filters.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

        // Usually runs before the bind completes, so it shows the idle state until the connection
        // calls it again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is saving or expanding it.
        if (playlist != null && !Audio574450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinding does not call onServiceDisconnected, so the service fields are cleared by
        // hand.
        unbindService(playerConnection);
        unbindService(cacheConnection);
        audioService = null;
        audioCacheService = null;
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Stops the once-a-second updater, so it does not run while the screen is hidden.
        seekBar.removeCallbacks(progressUpdater);
        // Collapses the refresh progress; broadcasts from a running expansion are not received
        // again until onStart registers the receiver.
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Stops a lookup that is still running when the screen goes away.
            trackInfoTask.cancel(true);
        }
        unregisterTrackInfoListener();
        audioService = null;
        super.onDestroy();
    }

    // Playlist
    //------------------------------------------------------------

    private void expandPlaylist() {
        // The manager fills in this shell from the resource arrays.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio574450/playlist_1014433_781143_574450";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Records which screen owns the list, by class name.
        builder.ownerClassName = getClass().getName();
        Audio574450_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null,
                getApplicationContext(), Audio574450_PlaylistManager.class);
        expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio574450_track_files);
        expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio574450_track_titles);
        expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID",
                R.array.Audio574450_track_descriptions);
        expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574450_track_types);
        expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager also saves the expanded list under PLAYLIST_FILENAME, so the next onCreate
        // can load it instead of expanding.
        expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh progress now, or records it for onCreateOptionsMenu if the menu does
        // not exist yet.
        updateRefreshMenu();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(MANAGER + "action.SAVE", null, this,
                Audio574450_PlaylistManager.class);
        saveIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist registered with it.
        Audio574450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the manager's playlist with the stored modes. A service without a playlist, or with
     * one from this source, takes it, keeping its current track.
     */
    private void adoptManagerPlaylist() {
        Playlist newPlaylist = Audio574450_PlaylistManager.getCurrentPlaylist();
        // With no list registered at the manager, the current list stays in place.
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        // The modes come from the shared preferences and replace whatever the delivered list
        // carried.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // A service that holds another screen's list keeps it; this list is then shown but not
        // handed to the service.
        if (audioService != null && (servicePlaylist == null || playlist.isSameSource(servicePlaylist))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                int index = playlist.indexOf(currentItem);
                // The service's current item is matched by item first and then by url; if both
                // miss, -1 is passed on as the index.
                playlist.setCurrentIndex(index != -1 ? index : playlist.indexOf(currentItem.url));
            }
            // The list takes over the service's player state before the service is given the list.
            playlist.playerState = audioService.getState();
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        refreshControls();
    }

    private void notifyRows() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the list are present and the service's list comes
        // from the same source as this one.
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        // An index outside the list, a missing list or an unbound service makes this do nothing.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        playlist.setCurrentIndex(position);
        // The service gets this list before the play intent, so TRACK_INDEX refers to the same
        // order.
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setPlayOnLoad(false);
        // The play action string comes from the service, and the index travels in the TRACK_INDEX
        // extra.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        startService(playIntent);
        refreshControls();
    }

    private void startPlayerAction(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    // Shuffle and repeat, stored in the preferences all audio screens share
    //------------------------------------------------------------

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gartano.mp3.koplo.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
        // a missing key falls back to OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode is stored under PLAYLIST_MODE and falls back to SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // updateModeIndicators reads the mode back from the preferences, so this write has to come
        // first.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(mode == Playlist.RepeatMode.OFF ? R.string.repeat_is_off :
                mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song :
                R.string.repeating_all_songs);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode) {
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                // Only a switch to SHUFFLE reorders the list; a switch back to SEQUENTIAL changes
                // nothing but the mode field.
                playlist.shuffle();
            }
        }
        // The service's copy is shuffled unless it already has our order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When hasSameOrder reports that the service's list already matches this one, it is
            // not shuffled again, which keeps both in the same order.
            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIndicators();
        showToast(shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
    }

    // ONE_TRACK has its own repeat icon; an active mode is drawn in the active colour.
    private void updateModeIndicators() {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffleView.setImageResource(R.drawable.ic_shuffle_black_24dp);
        shuffleView.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor :
                inactiveColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        repeatView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                PorterDuff.Mode.SRC_IN);
    }

    // Music controls
    //------------------------------------------------------------

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // Plays the current row, or row 0 when the current index is -1.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause && audioService != null) {
            startPlayerAction(audioService.getPauseAction());
        } else if (id == R.id.stop && audioService != null) {
            startPlayerAction(audioService.getStopAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves when it plays this playlist; otherwise only the current row.
            if (isPlayingCurrentPlaylist()) {
                startPlayerAction(id == R.id.prev ? audioService.getPreviousAction() :
                        audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    // The list's current row moves without starting playback.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                // Rows are redrawn to show the new current row.
                notifyRows();
            } else {
                // Reached only when no list has been delivered yet.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE.
            setShuffleMode(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.indicator_repeat) {
            // OFF, one track, all tracks, OFF.
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            // The modulo wraps the last constant back to ordinal 0.
            setRepeatMode(modes[(getRepeatMode().ordinal() + 1) % modes.length]);
        }
    }

    @Override
    public final void onItemClick(int position) {
        playTrack(position);
    }

    private void refreshControls() {
        boolean ours = isPlayingCurrentPlaylist();
        // ours is tested first, because audioService may be null when it is false.
        boolean playing = ours && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // The seek bar is disabled while no list or another screen's list is playing.
        seekBar.setEnabled(ours);
        if (ours && audioService.hasTrack()) {
            setText(R.id.track_title, audioService.getNowPlayingText());
            // -1 (a stream) shows 0:00.
            int duration = audioService.getDuration();
            int position = audioService.getPosition();
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            setText(R.id.time_current, TimeFormatter.format(position));
            setText(R.id.time_total, TimeFormatter.format(duration));
            seekBar.removeCallbacks(progressUpdater);
            // The updater is removed before it is reposted, so repeated refreshes never queue more
            // than one.
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            // While the service prepares a track from this list, the title set earlier stays;
            // otherwise it resets to the no-track text.
            if (!ours || !audioService.isPreparing()) {
                setText(R.id.track_title, getString(R.string.no_track));
            }
        }
        updateModeIndicators();
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    // One Toast is reused, so quick messages replace each other.
    private void showToast(int message) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int defaultTint) {
        // -1 leaves the controls' background as the layout set it.
        if (toolbarBackgroundColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(toolbarBackgroundColor);
        }
        // -1: the tint comes from the toolbar theme, faded for inactive modes.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar_theme attribute (id 0), the current colours stay.
        if (themeId != 0) {
            Context themed = ThemeUtils.getThemeStyle(this, themeId);
            activeColor = defaultTint != -1 ? defaultTint : ThemeUtils.getToolbarTint(themed);
            // The inactive tint is derived from the active one.
            inactiveColor = ThemeUtils.getInactiveTint(themed, activeColor);
        }
        // The icons are redrawn with the new colours.
        updateModeIndicators();
    }

    // Options menu
    //------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // Only an expandable playlist keeps the refresh item, which shows the progress.
        if (needRefreshAction) {
            // Kept so that updateRefreshMenu and hideRefreshMenu can expand or collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed shows its progress now.
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        // The base overload decides the return value.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked entries are set to match the stored modes.
        checkSubMenuItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        checkSubMenuItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private void checkSubMenuItem(Menu menu, int subMenuId, int itemId) {
        // Both the submenu id and the item id are expected to exist in the inflated menu.
        SubMenu subMenu = menu.findItem(subMenuId).getSubMenu();
        subMenu.findItem(itemId).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh expands from the resource arrays again, even when a saved list was
                // loaded.
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the row without touching playback.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The service's track when one is loaded, else our current row, else the app.
                share(isPlayingCurrentPlaylist() && audioService.hasTrack() ? audioService.getCurrentItem() :
                        playlist != null ? playlist.getCurrentItem() : null);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startPlayerAction(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateRefreshMenu() {
        // Without the menu item, the request is kept in progressWhenReady for onCreateOptionsMenu.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshMenu() {
        // Clearing the flag also drops a request that was still waiting for the menu.
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    // Sends "Listening to Title url", or the app name without a track.
    private void share(AudioItem item) {
        // A null title counts as empty, so for example an item with no title but a shareable
        // source sends its url alone.
        String text = item != null && item.title != null ? item.title : "";
        if (item != null && item.hasShareableSource()) {
            text = text.length() > 0 ? text + " " + item.url : item.url;
        }
        if (text.length() == 0) {
            text = AppInfo.getAppName(this, AppInfo.getAccentColor(this));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The chosen text is placed into the listening_to format string.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(shareIntent);
    }

    // Row context menu
    //------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position is the row index; a row with no item gets no menu.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

        // Cache and playback entries, each only on the rows its action applies to.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
        // A row counts as current only if the service is playing this list and the row is its
        // current index.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        // Download entries need the cache service to be bound; a queued or running download offers
        // only Stop.
        if (item.isDownloadable() && !cacheItem.downloaded && audioCacheService != null) {
            if (cacheItem.status == CacheItem.DownloadStatus.QUEUED ||
                    cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING) {
                menu.add(CONTEXT_GROUP_DOWNLOAD_STOP, position, Menu.NONE, R.string.audio_context_menu_stop_download);
            } else {
                menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        // Pause is offered only for the row that is playing; every other row, and a paused current
        // row, get Play.
        if (current && audioService.isPlaying()) {
            menu.add(CONTEXT_GROUP_TRACK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else {
            menu.add(CONTEXT_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (current && audioService.hasTrack()) {
            menu.add(CONTEXT_GROUP_TRACK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_GROUP_REPEAT_TRACK, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        // Delete appears only when the cache reports a downloaded copy.
        if (cacheItem.downloaded) {
            menu.add(CONTEXT_GROUP_DELETE_DOWNLOAD, position, Menu.NONE,
                    R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position set in onCreateItemContextMenu, and the group picks
        // the action.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            // A position with no item goes to the default handling.
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                // onPrepareDialog starts the lookup for pendingItem.
                pendingItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            case CONTEXT_GROUP_SHARE:
                share(item);
                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                downloadAndPlay(item, position);
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                audioCacheService.enqueueDownload(item.url);
                break;
            case CONTEXT_GROUP_DOWNLOAD_STOP:
                audioCacheService.cancelDownload(item.url);
                break;
            case CONTEXT_GROUP_PLAY:
                playTrack(position);
                break;
            case CONTEXT_GROUP_TRACK_PAUSE:
                startPlayerAction(audioService.getPauseAction());
                break;
            case CONTEXT_GROUP_TRACK_STOP:
                startPlayerAction(audioService.getStopAction());
                break;
            case CONTEXT_GROUP_REPEAT_TRACK:
                // The current track starts over, and its saved position is reset.
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, 0);
                }
                break;
            case CONTEXT_GROUP_DELETE_DOWNLOAD:
                // Rows are redrawn so the deleted download no longer shows.
                audioCacheService.deleteCache(item.url);
                notifyRows();
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Downloads the item, then plays it through a PendingIntent that lets the service load this
     * playlist first if it holds another one by then.
     */
    private void downloadAndPlay(AudioItem item, int position) {
        // The play intent is not sent now; it is wrapped in a PendingIntent that the cache service
        // fires later.
        Intent playIntent = new Intent("com.gartano.mp3.koplo.audio.action.PLAY", null, this,
                AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // The playlist id and the manager prefix tell the service which list TRACK_INDEX refers
        // to.
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio574450_PlaylistManager.getActionPrefix());
        playIntent.putExtra(EXTRA + "TITLE", item.title);
        Intent loadIntent = Audio574450_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        // A new request code from IdGenerator.next() keeps this PendingIntent from matching an
        // earlier one built from an equal intent.
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        audioCacheService.startDownload(item.url, false, true,
                PendingIntent.getService(this, IdGenerator.next(), playIntent, 0));
    }

    // Track info: dialog 3 runs the lookup, dialog 2 shows the result. The helper classes
    // Audio574450TrackInfoLoadCallback, Audio574450TrackInfoReadyListener, TrackInfoFallbackRunnable
    // and Audio574450TrackInfoErrorRunnable call the members below on the main thread.
    //------------------------------------------------------------

    // Clears the running lookup and its item.
    void unregisterTrackInfoListener() {
        // Only the references are dropped; cancelling the task is left to the callers.
        trackInfoTask = null;
        pendingItem = null;
    }

    // New text starts at the top; onPrepareDialog fills the views.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Drops the previous dialog 2, so showDialog builds and prepares it again.
    void dropTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Shows a live stream's status in dialog 2; ShoutcastInfo.empty() or null shows none.
    void showIcyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is over once this runs, so its references are dropped first.
        unregisterTrackInfoListener();
        // Posted, since this also runs while dialog 3 is being prepared.
        handler.post(() -> {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            // Compared with the shared empty() instance by identity; any other instance builds the
            // status text.
            if (info != null && info != ShoutcastInfo.empty()) {
                String newLine = System.getProperty("line.separator");
                if (info.getTitle().length() > 0) {
                    // For example, item title "Radio" with stream title "Song" becomes "Radio",
                    // two line breaks, then "Song".
                    trackInfoTitle = item.title + newLine + newLine + info.getTitle();
                }
                // Any non-zero status counts as online.
                trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            resetTrackInfoScroll();
            showingTrackInfo = true;
            // Removing dialog 2 first makes showDialog create it again, so it is prepared with the
            // new fields.
            dropTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Inflated with no parent, and this one view serves the dialog until the dialog is
            // removed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both the OK button and cancelling clear showingTrackInfo, so a later prepare leaves
            // the views alone.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup.
            progressDialog.setOnCancelListener(dialog -> {
                // Cancelling also clears pendingItem through unregisterTrackInfoListener.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                unregisterTrackInfoListener();
                // Removed rather than only dismissed, so the next show creates the dialog again.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are refilled only while showingTrackInfo is set.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            String title = trackInfoTitle;
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    title == null || title.length() == 0 ? getString(R.string.track_has_no_title) : title);
            // A section shows only when its text is set.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            // Restores trackInfoScrollY, which the helpers set to 0 for new text.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local for the lambdas below.
            final AudioItem item = pendingItem;
            // When there is no item, the removal is posted because dialog 3 is still being shown
            // while it is prepared.
            if (item == null) {
                // Nothing to look up.
                handler.post(() -> removeDialog(DIALOG_GETTING_TRACK_INFO));
            } else if (item.dataSource.isLive()) {
                // A url whose status page failed before shows the dialog without stream info.
                if (!item.url.equals(lastErrorPage)) {
                    // Kept in trackInfoTask so that cancelling dialog 3 or onDestroy can stop it.
                    RemoteTrackInfoLoader loader =
                            new RemoteTrackInfoLoader(new Audio574450TrackInfoLoadCallback(this, item));
                    trackInfoTask = loader;
                    loader.execute(item.url);
                } else {
                    // showIcyTrackInfo posts its work, so dialog 3 finishes showing before it is
                    // removed.
                    showIcyTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new Audio574450TrackInfoReadyListener(this, item));
                trackInfoTask = task;
                try {
                    // Assets are opened under the list's folder, for example folder "a" and url
                    // "b.mp3" give "a/b.mp3"; AssetMetadataTask closes the descriptor.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                } catch (IOException e) {
                    // The dialog still opens, with the item's own title and description.
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                }
            } else {
                // An item that is neither live nor an asset is read by its url as a file.
                FileMetadataTask task = new FileMetadataTask(new Audio574450TrackInfoReadyListener(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    // AndromoActivity
    //------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string array resource, and only its first entry is used.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The theme family passed here does not change the result.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
