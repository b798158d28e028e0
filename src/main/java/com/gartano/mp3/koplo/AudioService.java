/*
 * Runs one MediaPlayer at a time for a playlist, driven by started intents whose action picks
 * play, pause, stop, previous or next, and by MediaPlayer callbacks on the main thread. startTrack
 * builds a new player for the playlist's current item and prepares it asynchronously; onPrepared
 * starts it, onCompletion advances, and onError or a setup exception goes to fail, which may skip
 * ahead. setState is the one place that changes the state: it mirrors it onto the playlist, moves
 * the service in and out of the foreground and broadcasts the change. Playlists can also arrive
 * later from the managers through the static hooks, which reach the running instance on the main
 * looper.
 */
package com.gartano.mp3.koplo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a screen's playlist. Screens bind with the START action and control it with started
 * intents (getPlayAction() etc.); it reports through local broadcasts (category DEFAULT) under
 * com.gartano.mp3.koplo.broadcast.*. Positions and durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is also the state before anything
     * plays.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, for example ACTION plus
     * PLAY for a play request.
     */
    private static final String ACTION = "com.gartano.mp3.koplo.audio.action.";
    private static final String BROADCAST = "com.gartano.mp3.koplo.broadcast.";
    private static final String EXTRA = "com.gartano.mp3.koplo.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /** The cache file the screens select in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the static hooks the playlist managers call. */
    private static AudioService instance;

    /**
     * Tracks that failed in a row (zeroed when one plays, and by the screens on every hand-over
     * and control). A failing track reached by finishing the one before is skipped until every
     * track has failed once.
     */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * The last PLAYER_TYPE any start intent carried; kept when an intent leaves it out, and sent
     * in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * True when onCompletion or fail started the current track; only then may fail skip to the
     * next one.
     */
    private boolean advancing;
    /** A play request waits for the playlist manager to load pendingPlaylistId. */
    private boolean playOnLoad;
    /**
     * The list a waiting play request wants; pendingTrack is its index, -1 meaning the list's
     * current track.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    /**
     * At most one waiting receiver: a new load request unregisters the old one, and onDestroy
     * unregisters any left over.
     */
    private BroadcastReceiver loadReceiver;

    /** The manager loaded a playlist: the service takes it if it holds or waits for that list. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager expanded a playlist: the service takes the expanded list on the same terms. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Called on the managers' worker threads.
    private static void handOver(final Playlist loaded) {
        // Posting to the main looper runs the hand-over on the same thread as the intents and
        // player callbacks, so it never interleaves with them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs; a service destroyed in the meantime has cleared it, and
                // the list is then dropped.
                AudioService service = instance;
                if (service == null || loaded == null || loaded.size() == 0) {
                    return;
                }
                // A waiting play request for this id takes the list outright; its receiver plays
                // pendingTrack only once the list is installed here.
                if (service.playOnLoad && TextUtils.equals(loaded.id, service.pendingPlaylistId)) {
                    service.playlist = loaded;
                } else if (loaded.isSameSource(service.playlist) && loaded != service.playlist) {
                    // The current track stays current in the new list.
                    if (service.currentItem != null) {
                        // Looks the item up by full identity first, then by url alone, so a track
                        // whose title differs in the new list is still found.
                        int index = loaded.indexOf(service.currentItem);
                        loaded.setCurrentIndex(index != -1 ? index : loaded.indexOf(service.currentItem.url));
                    }
                    // The new list takes over the player state, since setState writes only to the
                    // list held at that moment.
                    loaded.playerState = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks; onDestroy clears it only if it still points here.
        instance = this;
        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Taken before dispatch so the broadcasts this request causes carry the new type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Goes through the manager only when the request names a list and a load intent and
            // the held list is missing or has another id; otherwise the held list plays at index
            // and any waiting load no longer plays.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent, index);
            } else {
                playOnLoad = false;
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // Pauses only from Playing; during Preparing the request is ignored and the track
            // still starts once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            // The playlist moves its own index and reports whether a track is there;
            // startTrack(false) marks a manual change, so a failure then stops instead of
            // skipping.
            if (playlist != null && playlist.previous()) {
                startTrack(false);
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(false);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also unregisters a still-waiting load receiver so its callback cannot run on a destroyed
        // service.
        releasePlayer();
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the screen's playlist manager to load the list, then plays the track once the manager
     * broadcasts PLAYLIST_LOADED (the list itself arrives through onPlaylistLoaded).
     */
    private void loadAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, int index) {
        // Set before the load is sent, so a hand-over arriving at any later time is taken as the
        // list being waited for.
        playOnLoad = true;
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the receiver removes itself on the first PLAYLIST_LOADED from that
                // manager, whether or not it then plays.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                loadReceiver = null;
                // Plays only if setPlayOnLoad(false) has not cancelled the request and handOver
                // has already installed the list with the wanted id.
                if (playOnLoad && playlist != null && TextUtils.equals(playlist.id, pendingPlaylistId)) {
                    playOnLoad = false;
                    play(pendingTrack);
                }
            }
        };
        // The manager's prefix plus a fixed suffix; example: prefix "p." listens for
        // "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the request and reports it as an error.
            playOnLoad = false;
            sendError(e.toString());
        }
    }

    /** Resumes the paused track, or starts track index (-1 = the current one, else the first). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: current index 3 plays track 3; a current index below 0 plays track 0.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes without preparing again only when paused on that index with the same item still
        // there, so a replaced list restarts the track.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack(false);
        }
    }

    /**
     * Starts the playlist's current item from an asset in the playlist folder, the file
     * AudioCacheService downloaded, or else its url (prepared asynchronously in every case).
     */
    private void startTrack(boolean automatic) {
        // The old player is released first, so at most one exists; currentItem is cleared by that
        // and reloaded from the list.
        releasePlayer();
        advancing = automatic;
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear TRACK_CHANGED and Preparing before preparation starts.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (currentItem.isAsset()) {
                // Assets resolve inside the playlist folder; example: folder "songs" and url
                // "a.mp3" open "songs/a.mp3", and no folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? currentItem.url : playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource lets the caller close the descriptor once it returns.
                fd.close();
            } else if (cache != null && cache.isDownloaded(currentItem.url)) {
                // A finished download plays from its local file instead of the network, looked up
                // with the track's url as key.
                player.setDataSource(cache.getPath(currentItem.url));
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures, such as a missing asset or a bad url, take the same path as player
            // errors.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A successful start ends any run of failures.
        errorCount = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides whether another track follows; when it reports none, playback stops
        // and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // Built before releasePlayer clears currentItem, so the message names the track that
        // failed.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        releasePlayer();
        // Skips only for tracks started automatically, counting each failure; example with 3
        // tracks failing in a row: counts 1 and 2 skip, count 3 stops.
        if (advancing && playlist != null && ++errorCount < playlist.size() && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            sendError(message);
            // startTrack(true) keeps advancing set, so the next failure may skip again.
            startTrack(true);
            return;
        }
        setState(State.Stopped);
        sendError(message);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        // stopSelf ends the started state; the service keeps running while screens stay bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem follows the player, so getNowPlayingText reports no track once the player is
        // released.
        currentItem = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored onto the current list; handOver copies it to a list that replaces this one.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            // Foreground only while playing: pausing leaves the foreground but keeps the
            // notification, and stopping removes it too.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** Tapping it reopens the screen that owns the playlist (its class name is the playlist id). */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the activity's class name, with fromNotification set true.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
            // exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so only filters that list that category receive
        // it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player; the track keeps playing even if the new list
     * lacks it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a play request still waiting for its playlist to load. */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A prepared track is playing or paused. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * Live streams report -1 for position and duration and ignore seeks.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.dataSource.isLive();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title (its url when untitled), or R.string.no_track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    public int getPosition() {
        // Only while Playing or Paused, when the player is prepared; Preparing answers -1.
        return hasTrack() && !isStreaming() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack() && !isStreaming()) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position straight away, before the seek
            // completes.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat reads OFF and shuffle reads SEQUENTIAL, and setting repeat does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
