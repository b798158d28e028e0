package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio574446Test {
    private ScreenTestSupport s;
    private StubServer stub;
    private ActivityController<Audio574446> controller;
    private Audio574446 screen;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s = new ScreenTestSupport();
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
        controller = s.open(Audio574446.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574446.class));
        screen = controller.get();
        // Refresh re-expands the list; its shell takes the host of R.string.stream_host, here this test's server.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Audio574446_PlaylistManager.getCurrentPlaylist().baseUrl = "http://127.0.0.1:" + stub.getPort();
        s.pump();
    }

    @After
    public void tearDown() {
        stub.stop();
        s.destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(position).itemView;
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

    /** Runs posted work until done (loaders and tasks answer from worker threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog awaitTrackInfo() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(7, list().getAdapter().getItemCount());
        row(0).performClick();
        s.pump();
        AudioService service = s.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Classic One", text(R.id.track_title));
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
        assertEquals("Classic Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Classic One", text(R.id.track_title));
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

        Audio574446 next = s.open(Audio574446.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574446.class)).get();
        Playlist loaded = ReflectionHelpers.getField(next, "playlist");
        assertNotSame(playlist, loaded);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
    }

    @Test
    public void shareFromMenuAndRow() {
        row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Classic One", sent.getStringExtra(Intent.EXTRA_TEXT));

        select(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote Song " + item(2).url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowDownloadsPlaysFromCacheAndDeletes() throws Exception {
        AudioCacheService cache = s.service(AudioCacheService.class);
        String url = item(2).url;
        select(2, R.string.audio_context_menu_download);
        assertTrue(new File(cache.getPath(url)).delete());
        // Back on the screen, the cache-state task clears the mark of a file gone from disk.
        controller.pause().stop().restart().start().resume();
        s.pump();
        await(() -> !cache.getItem(url).downloaded);
        select(2, R.string.audio_context_menu_download);
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        select(2, R.string.audio_context_menu_play);
        MediaPlayer player = ReflectionHelpers.getField(s.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        select(2, R.string.audio_context_menu_delete_download);
        await(() -> !file.exists());
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574446/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        select(0, R.string.audio_context_menu_track_info);
        assertEquals("Koplo Band", dialogText(awaitTrackInfo(), R.id.artist_text));
        row(6);
        int top = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);

        controller.recreate();
        screen = controller.get();
        s.pump();
        assertEquals(top, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog restored = awaitTrackInfo();
        assertEquals("Classic One", dialogText(restored, R.id.title_text));
        assertEquals("Koplo Band", dialogText(restored, R.id.artist_text));
    }

    @Test
    public void liveTrackInfoShowsStationOrTitleAndSkipsBadHosts() throws Exception {
        select(3, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfo();
        String station = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(station.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(station.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        dialog.dismiss();

        // A stream host with no status page: the title alone, and that url is not asked again.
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
            item(3).url = host + "/live";
            for (int attempt = 0; attempt < 2; attempt++) {
                select(3, R.string.audio_context_menu_track_info);
                dialog = awaitTrackInfo();
                assertEquals("Koplo Live", dialogText(dialog, R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            assertEquals(1, requests.get());

            // Cancelling the progress dialog cancels the running lookup.
            hold.set(true);
            item(3).url = host + "/other";
            select(3, R.string.audio_context_menu_track_info);
            TrackInfoTask task = ReflectionHelpers.getField(screen, "infoTask");
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
        } finally {
            release.countDown();
            bare.stop(0);
        }
    }
}
