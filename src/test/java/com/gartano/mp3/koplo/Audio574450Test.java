package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gartano.mp3.koplo.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio574450Test {
    private ScreenTestSupport s;
    private StubServer stub;
    private Audio574450 screen;
    private volatile int requests;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s = new ScreenTestSupport();
        stub = new StubServer(new File("stubs/data"), 0);
        stub.start();
        screen = open();
        // Refresh re-expands the list; its shell gets this test's server as the host.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        Audio574450_PlaylistManager.getCurrentPlaylist().baseUrl = "http://127.0.0.1:" + stub.getPort();
        s.pump();
    }

    @After
    public void tearDown() {
        stub.stop();
        s.destroy();
    }

    private Audio574450 open() {
        return s.open(Audio574450.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574450.class)).get();
    }

    private MenuItem refreshItem() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 4000);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        s.pump();
    }

    /** Long-presses a row and picks the entry with that label. */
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

    private Dialog trackInfo(int position) throws InterruptedException {
        select(position, R.string.audio_context_menu_track_info);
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
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(6, list().getAdapter().getItemCount());
        assertFalse(refreshItem().isActionViewExpanded());
        row(0).performClick();
        s.pump();
        AudioService service = s.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Mix One", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Mix Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Mix One", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void modesToggleAndCarryToTheNextScreen() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Playlist next = ReflectionHelpers.getField(open(), "playlist");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.shuffleMode);
    }

    @Test
    public void shareFromMenuAndRow() {
        row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mix One",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Mix http://127.0.0.1:" + stub.getPort() + "/music/song2.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574450/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        Dialog dialog = trackInfo(0);
        assertEquals("Mix One", dialogText(dialog, R.id.title_text));
        assertEquals("Koplo Band", dialogText(dialog, R.id.artist_text));
        dialog.dismiss();

        dialog = trackInfo(3);
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("Koplo Live"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        // A stream without a status page: an error toast, then that url is not asked again.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            requests++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            AudioItem live = ((PlaylistAdapter) list().getAdapter()).getItem(3);
            live.url = "http://127.0.0.1:" + bare.getAddress().getPort() + "/live";
            select(3, R.string.audio_context_menu_track_info);
            for (int i = 0; i < 500 && screen.lastErrorPage == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            dialog = trackInfo(3);
            assertEquals("Koplo Live", dialogText(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, requests);
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void rowDownloadsAndDeletes() throws Exception {
        select(2, R.string.audio_context_menu_download);
        String url = "http://127.0.0.1:" + stub.getPort() + "/music/song2.ogg";
        File file = new File(s.service(AudioCacheService.class).getPath(url));
        assertTrue(file.exists());

        select(2, R.string.audio_context_menu_delete_download);
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
    }
}
