package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gartano.mp3.koplo.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio574447Test {
    private ScreenTestSupport s;
    private StubServer stub;
    private ActivityController<Audio574447> controller;
    private Audio574447 screen;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s = new ScreenTestSupport();
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
        controller = open();
        screen = controller.get();
        // Refresh re-expands the list; its shell takes the host of R.string.stream_host, here this test's server.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Audio574447_PlaylistManager.getCurrentPlaylist().baseUrl = "http://127.0.0.1:" + stub.getPort();
        s.pump();
    }

    @After
    public void tearDown() {
        stub.stop();
        s.destroy();
    }

    private ActivityController<Audio574447> open() {
        return s.open(Audio574447.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574447.class));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        s.pump();
    }

    /** Long-presses a row and picks the entry with that label from the menu the screen builds. */
    private void select(int position, int label) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
                screen.onContextItemSelected(menu.getItem(i));
                s.pump();
                return;
            }
        }
        fail("row " + position + " offers no " + screen.getString(label));
    }

    /** Waits for the track-info dialog (the loaders answer from worker threads). */
    private Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no track info dialog");
    }

    /** Closes dialog 2; Robolectric prepares a managed dialog only when it creates it, Android on every show. */
    private void close(Dialog dialog) {
        dialog.dismiss();
        screen.removeDialog(2);
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Remote Song One", item(3).title);
        row(0).performClick();
        s.pump();
        AudioService service = s.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Dangdut One", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        s.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Dangdut One", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersistToTheNextScreen() {
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        click(R.id.indicator_shuffle);

        Audio574447 next = open().get();
        Playlist loaded = ReflectionHelpers.getField(next, "playlist");
        assertNotSame(playlist, loaded);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void shareFromMenuAndRow() {
        row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Dangdut One", sent.getStringExtra(Intent.EXTRA_TEXT));

        select(1, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote Song " + item(1).url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowDownloadsAndPlaysFromCacheThenDeletes() throws Exception {
        select(1, R.string.audio_context_menu_download_and_play);
        File file = new File(s.service(AudioCacheService.class).getPath(item(1).url));
        assertTrue(file.exists());
        MediaPlayer player = ReflectionHelpers.getField(s.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        select(1, R.string.audio_context_menu_stop);
        select(1, R.string.audio_context_menu_delete_download);
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574447/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        select(0, R.string.audio_context_menu_track_info);
        assertEquals("Koplo Band", dialogText(awaitTrackInfo(), R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        s.pump();
        Dialog restored = awaitTrackInfo();
        assertEquals("Dangdut One", dialogText(restored, R.id.title_text));
        assertEquals("Koplo Band", dialogText(restored, R.id.artist_text));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void liveTrackInfoShowsStationOrToastAndSkipsBadHosts() throws Exception {
        select(2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Listeners: "));
        close(dialog);

        // A stream host with no status page: a toast first, then the title alone without asking again.
        final AtomicInteger requests = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean hold = new AtomicBoolean();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (hold.get()) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            String host = "http://127.0.0.1:" + bare.getAddress().getPort();
            item(2).url = host + "/live";
            select(2, R.string.audio_context_menu_track_info);
            for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            select(2, R.string.audio_context_menu_track_info);
            dialog = awaitTrackInfo();
            assertEquals("Koplo Live", dialogText(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            close(dialog);
            assertEquals(1, requests.get());

            // Cancelling the progress dialog cancels the running lookup.
            hold.set(true);
            item(2).url = host + "/other";
            select(2, R.string.audio_context_menu_track_info);
            TrackInfoTask task = ReflectionHelpers.getField(screen, "infoTask");
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            assertNull(ReflectionHelpers.getField(screen, "infoTask"));
        } finally {
            release.countDown();
            bare.stop(0);
        }
    }

    @Test
    public void rowSetsAlarmSoundButRefusesALiveStream() {
        shadowOf(s.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));

        select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
