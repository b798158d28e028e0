package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio574445Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private StubServer stub;
    private ActivityController<Audio574445> controller;
    private Audio574445 screen;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
        controller = support.open(Audio574445.class, 0);
        screen = controller.get();
        // The remote rows go to this test's stub server instead of the stream_host setting.
        Playlist playlist = playlist(screen);
        for (int i = 0; i < playlist.size(); i++) {
            playlist.getItem(i).url = playlist.getItem(i).url.replace("http://127.0.0.1:8765", "http://127.0.0.1:" + stub.getPort());
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        support.destroy();
        stub.stop();
        DataSource.reset();
    }

    private static Playlist playlist(Audio574445 screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's context-menu item of that group, built through the row as a long press does; null if absent. */
    private MenuItem action(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        assertTrue(screen.onContextItemSelected(action(position, group)));
        support.pump();
    }

    private Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listPlaysAndControlsFollow() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Koplo Remote", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        support.pump();
        AudioService service = support.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Koplo Pembuka", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 3000 && service.getPosition() < 3500);
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Koplo Pembuka",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        tap(R.id.next);
        assertEquals("Koplo Penutup", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Koplo Pembuka", text(R.id.track_title));
        tap(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void rowPlaybackActionsOnlyOnTheRowsTheyActOn() {
        select(1, 14);
        AudioService service = support.service(AudioService.class);
        assertEquals("Koplo Penutup", service.getNowPlayingText());
        assertNull(action(0, 16));
        assertNull(action(1, 14));
        select(1, 16);
        assertEquals(AudioService.State.Paused, service.getState());
        assertNull(action(1, 16));
        select(1, 15);
        assertEquals(AudioService.State.Playing, service.getState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        select(1, 18);
        assertTrue(service.getPosition() < 1000);
        select(1, 17);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(action(1, 17));
    }

    @Test
    public void shuffleAndRepeatToggleFromButtonsAndMenuAndPersist() {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(screen).shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(screen).shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Playlist next = playlist(support.open(Audio574445.class, 0).get());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.repeatMode);
    }

    @Test
    public void rowActionsShareDownloadPlayFromCacheAndDelete() throws Exception {
        String url = playlist(screen).getItem(2).url;
        select(2, 4);
        assertEquals("Listening to Koplo Remote " + url,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertNull(action(0, 12));
        assertNull(action(3, 12));
        assertNull(action(2, 19));

        select(2, 12);
        AudioCacheService cache = support.service(AudioCacheService.class);
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        assertNull(action(2, 12));

        select(2, 14);
        MediaPlayer player = ReflectionHelpers.getField(support.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        select(2, 19);
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);

        // A cached file removed behind the cache's back is unmarked by the scan of the next start.
        select(2, 12);
        assertTrue(new File(cache.getPath(url)).delete());
        controller.pause().stop().restart().resume();
        support.pump();
        for (int i = 0; i < 500 && cache.getItem(url).downloaded; i++) {
            Thread.sleep(10);
        }
        assertFalse(cache.getItem(url).downloaded);
        assertNotNull(action(2, 12));
    }

    @Test
    public void assetTrackInfoShowsTagsAndSurvivesRotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        select(0, 6);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Via", dialogText(dialog, R.id.artist_text));
        assertEquals("2019", dialogText(dialog, R.id.year_text));
        assertEquals("Opening tune", dialogText(dialog, R.id.description_text));

        controller.recreate();
        support.pump();
        screen = controller.get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Via", dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void liveTrackInfoShowsStationOrTitleOnlyAndCancels() throws Exception {
        select(3, 6);
        Dialog dialog = awaitTrackInfo();
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Max listeners: 100"));
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        // A host with no status page: the first lookup hangs until released, then gives 404.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            String url = "http://127.0.0.1:" + bare.getAddress().getPort() + "/live";
            playlist(screen).getItem(3).url = url;
            assertTrue(screen.onContextItemSelected(action(3, 6)));
            TrackInfoTask task = screen.pendingTask;
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTask);
            release.countDown();

            select(3, 6);
            dialog = awaitTrackInfo();
            assertEquals(url, screen.lastBadHtml);
            // Robolectric prepares a reused managed dialog only once, so the fields behind it are read.
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals("Koplo Live", screen.trackInfoTitle);
            dialog.cancel();
            ShadowLooper.idleMainLooper();
            assertEquals(url, screen.lastBadHtml);
            assertTrue(screen.onContextItemSelected(action(3, 6)));
            assertNull(screen.pendingTask);
            support.pump();
            assertTrue(screen.showingTrackInfo);
        } finally {
            release.countDown();
            bare.stop(0);
        }
    }
}
