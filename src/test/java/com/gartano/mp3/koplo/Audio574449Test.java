package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio574449Test {
    private final ScreenTestSupport s = new ScreenTestSupport();
    private StubServer stub;
    private ActivityController<Audio574449> controller;
    private Audio574449 screen;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
        controller = open();
        screen = controller.get();
        // The remote rows go to this test's stub server instead of the stream_host setting.
        Playlist playlist = playlist(screen);
        for (int i = 0; i < playlist.size(); i++) {
            playlist.getItem(i).url = playlist.getItem(i).url.replace("http://127.0.0.1:8765", "http://127.0.0.1:" + stub.getPort());
        }
    }

    @After
    public void tearDown() {
        s.destroy();
        stub.stop();
        DataSource.reset();
    }

    private ActivityController<Audio574449> open() {
        return s.open(Audio574449.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574449.class));
    }

    private static Playlist playlist(Audio574449 screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        s.pump();
    }

    /** The row's context-menu entry of that group, or null when the screen does not offer it. */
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
        s.pump();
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

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listPlaysAndControlsFollow() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Hits Remote", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        s.pump();
        AudioService service = s.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Hits One", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, service.getPosition());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Hits One",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals("Hits Two", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Hits One", text(R.id.track_title));
        tap(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void rowPlaybackActionsOnlyOnTheRowsTheyActOn() {
        AudioService service = s.service(AudioService.class);
        select(1, 14);
        assertEquals("Hits Two", service.getNowPlayingText());
        assertNull(action(0, 16));
        assertNull(action(0, 17));
        assertNull(action(1, 14));
        select(1, 16);
        assertTrue(service.isPaused());
        select(1, 15);
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        select(1, 18);
        assertTrue(service.getPosition() < 1000);
        select(1, 17);
        assertTrue(service.isStopped());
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

        Playlist next = playlist(open().get());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.repeatMode);
    }

    @Test
    public void rowActionsShareDownloadPlayFromCacheAndDelete() throws Exception {
        String url = playlist(screen).getItem(2).url;
        select(2, 4);
        assertEquals("Listening to Hits Remote " + url,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertNull(action(0, 12));
        assertNull(action(3, 12));
        assertNull(action(2, 19));

        select(2, 12);
        AudioCacheService cache = s.service(AudioCacheService.class);
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        assertNull(action(2, 12));

        select(2, 14);
        MediaPlayer player = ReflectionHelpers.getField(s.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        select(2, 19);
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
    }

    /** Stops and starts the screen and waits for the cache sync its start runs. */
    private void restartAndSync() throws InterruptedException {
        controller.pause().stop().restart().resume();
        s.pump();
        android.os.AsyncTask task = ReflectionHelpers.getField(screen, "cacheSyncTask");
        for (int i = 0; i < 500 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void cacheSyncOnStartKeepsIntactDownloadsAndUnflagsMissingFiles() throws Exception {
        String url = playlist(screen).getItem(2).url;
        select(2, 12);
        AudioCacheService cache = s.service(AudioCacheService.class);
        restartAndSync();
        assertTrue(cache.getItem(url).downloaded);

        assertTrue(new File(cache.getPath(url)).delete());
        restartAndSync();
        assertFalse(cache.getItem(url).downloaded);
        assertTrue(action(2, 12) != null);
    }

    @Test
    public void assetTrackInfoShowsTagsAndSurvivesRotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        select(0, 6);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Hits One", dialogText(dialog, R.id.title_text));
        assertEquals("Via", dialogText(dialog, R.id.artist_text));
        assertEquals("2019", dialogText(dialog, R.id.year_text));

        controller.recreate();
        s.pump();
        screen = controller.get();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Via", dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void liveTrackInfoShowsStationOrToastsAndSkipsBadHostsAndCancels() throws Exception {
        select(3, 6);
        Dialog dialog = awaitTrackInfo();
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Koplo Live"));
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it (Android does on every showDialog).
        screen.removeDialog(2);

        // A host with no status page: a toast, and that url is not asked again (title-only dialog).
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            if (requests.incrementAndGet() > 1) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            String host = "http://127.0.0.1:" + bare.getAddress().getPort();
            playlist(screen).getItem(3).url = host + "/live";
            select(3, 6);
            for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            select(3, 6);
            dialog = awaitTrackInfo();
            assertEquals("Hits Live", dialogText(dialog, R.id.title_text));
            assertEquals("", dialogText(dialog, R.id.shoutcast_text));
            dialog.cancel();
            assertEquals(1, requests.get());

            // Cancelling the progress dialog cancels the running lookup.
            playlist(screen).getItem(3).url = host + "/other";
            select(3, 6);
            TrackInfoTask task = ReflectionHelpers.getField(screen, "currentTask");
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
        } finally {
            release.countDown();
            bare.stop(0);
        }
    }
}
