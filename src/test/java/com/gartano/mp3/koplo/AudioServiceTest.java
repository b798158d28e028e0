package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.gartano.mp3.koplo.";
    private static final String SCREEN = P + "Audio574445";
    private static final String FOLDER = "Audio574445";

    private final List<String> events = new ArrayList<>();
    private Application app;
    private ShadowMediaPlayer lastPlayer;
    private String[] tracks;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service hands MediaPlayer the asset's descriptor; sources are told apart by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tracks = app.getAssets().list(FOLDER);
        for (int i = 0; i < 2; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + tracks[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(61000 + i, 0));
            fd.close();
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String extra = intent.getStringExtra(P + "extra." + (action.equals("ERROR") ? "ERROR_MESSAGE" : "STATE"));
                events.add(extra == null ? action : action + ":" + extra);
            }
        }, filter);
    }

    private Playlist playlist(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(SCREEN, FOLDER + "/playlist_test")
                .expand(files, new String[] {"First", "Second"}, new String[0], types).build();
    }

    /** Binds as a screen does (START), hands over the playlist and returns the service. */
    private AudioService bind(Playlist playlist) {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        AudioService service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, start)
                .create().get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        service.errorCount = 0;
        service.setPlayOnLoad(false);
        return service;
    }

    private void send(AudioService service, String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (track != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsAndStopsAfterTheLastTrack() {
        AudioService service = bind(playlist(tracks[0], tracks[1]));
        send(service, service.getPlayAction(), 0);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertEquals("First", service.getNowPlayingText());
        assertEquals(61000, service.getDuration());
        // The foreground notification reopens the screen that owns the playlist.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        events.clear();
        send(service, service.getPauseAction(), -2);
        assertEquals("[STATE_CHANGED:Paused]", events.toString());

        events.clear();
        send(service, service.getNextAction(), -2);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertEquals("Second", service.getNowPlayingText());
        assertEquals(61001, service.getDuration());

        events.clear();
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[STATE_CHANGED:Stopped]", events.toString());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void repeatOneTrackReplaysTheTrackThatFinished() {
        AudioService service = bind(playlist(tracks[0], tracks[1]));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        events.clear();
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertEquals("Second", service.getNowPlayingText());
    }

    @Test
    public void missingSourceSendsAnError() {
        AudioService service = bind(playlist("missing.mp3"));
        send(service, service.getPlayAction(), -1);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Stopped, ERROR:"
                + app.getString(R.string.error_playing_track, "First") + "]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackFailingAfterOneThatFinishedIsSkipped() {
        AudioService service = bind(playlist(tracks[0], "missing.mp3", tracks[1]));
        send(service, service.getPlayAction(), 0);
        events.clear();
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, ERROR:" + app.getString(R.string.error_playing_track, "Second")
                + ", TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertEquals(tracks[1], service.getNowPlayingText());
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerLoadsIt() {
        AudioService service = bind(null);
        Intent load = new Intent(P + "Audio574445.PlaylistManager.action.LOAD", null, app, Audio574445_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio574445.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(load.getAction(), sent.getAction());

        // The manager hands the loaded list to the service, then broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist(tracks[0], tracks[1]));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio574445.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Second", service.getNowPlayingText());
    }
}
