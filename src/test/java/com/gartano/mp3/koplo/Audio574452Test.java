package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartano.mp3.koplo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio574452 opened from the launcher, with the stub server at R.string.stream_host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574452Test {
    private static final String HOST = "http://127.0.0.1:8765";
    private ScreenTestSupport support;
    private StubServer stub;
    private Audio574452 screen;

    @Before
    public void setUp() throws Exception {
        // The port of R.string.stream_host; another test run may hold it for a moment.
        for (int tries = 0; stub == null; tries++) {
            try {
                stub = new StubServer(new File("stubs/data"), 8765);
            } catch (BindException e) {
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        stub.start();
        support = new ScreenTestSupport();
        screen = support.open(Audio574452.class, Arrays.asList(MainActivity.SCREENS).indexOf(Audio574452.class)).get();
    }

    @After
    public void tearDown() {
        support.destroy();
        stub.stop();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        support.pump();
    }

    private void menu(MenuItem item) {
        screen.onOptionsItemSelected(item);
        support.pump();
    }

    private void row(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        support.pump();
    }

    /** The groups of the row's context menu. */
    private List<Integer> contextGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        screen.onCreateItemContextMenu(menu, position);
        return groups;
    }

    /** Runs the main looper until the background task is done, then returns the track info dialog. */
    private View trackInfo(int position) throws InterruptedException {
        row(6, position);
        for (int i = 0; i < 500 && screen.pendingItem != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsExpandedPlaylistAndPlaysWithControls() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Two assets, the remote file, the stream and the two tracks of the PLS playlist.
        assertEquals(6, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        support.pump();
        AudioService service = support.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Remix One", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Remix Two", text(screen.getWindow().getDecorView(), R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        support.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void modesPersistRefreshExpandsAgainAndShares() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        menu(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.gartano.mp3.koplo.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.gartano.mp3.koplo.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service(AudioService.class).getRepeatMode());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        support.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio574452_PlaylistManager.getStatus(screen));

        menu(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, AppInfo.getAppName(screen, AppInfo.getAccentColor(screen))),
                sharedText());
        row(4, 2);
        assertEquals("Listening to Remote Remix " + HOST + "/music/song2.ogg", sharedText());
    }

    @Test
    public void tracksInfoOfAssetAndLiveStream() throws InterruptedException {
        View dialog = trackInfo(0);
        assertEquals("Remix One", text(dialog, R.id.title_text));
        assertEquals("Asset track", text(dialog, R.id.description_text));

        dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith("Koplo Live"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 16)));

        // A stream whose status page failed before is not asked again.
        screen.lastFailedUrl = HOST + "/live";
        dialog = trackInfo(3);
        assertEquals("Koplo Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void downloadsAndDeletesARemoteFile() throws InterruptedException {
        String url = HOST + "/music/song2.ogg";
        assertTrue(contextGroups(2).contains(12));
        row(12, 2);
        AudioCacheService cache = support.service(AudioCacheService.class);
        assertTrue(cache.getItem(url).downloaded);
        assertTrue(new File(cache.getPath(url)).exists());
        assertTrue(contextGroups(2).contains(19));
        assertFalse(contextGroups(2).contains(12));

        row(19, 2);
        for (int i = 0; i < 500 && cache.getItem(url).downloaded; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(cache.getItem(url).downloaded);
    }
}
