/*
 * Robolectric tests that drive the Audio574446 screen through the ScreenTestSupport rule against
 * its stub server. They cover list playback and controls, shuffle and repeat modes, sharing, cache
 * download, track info dialogs for assets and live streams, and release of the player binding.
 * Before each test, setUp opens the screen and refreshes and pumps it, so every test starts from a
 * loaded list. Most checks are shared rule helpers, so each test reads as a short sequence of
 * screen actions with this screen's titles, row numbers and field names.
 */
package com.gartano.mp3.koplo;

import static com.gartano.mp3.koplo.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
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

@RunWith(RobolectricTestRunner.class)
public class Audio574446Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private ActivityController<Audio574446> controller;
    private Audio574446 screen;

    @Before
    public void setUp() throws Exception {
        // Asset descriptors become data sources keyed "asset@" plus their start offset, the same
        // key the metadata test registers; without this the retriever shadow would find no tags
        // for an asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s.startStub();
        controller = s.open(Audio574446.class);
        screen = controller.get();
        // The list is refreshed and pumped here, so tests can read rows without loading them
        // first.
        s.refresh();
        s.pump();
    }

    /**
     * Used to prove that the scroll position survives recreation: the first fully visible row is
     * compared before and after.
     */
    private int firstVisibleRow() {
        return ((LinearLayoutManager) s.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(7, s.list().getAdapter().getItemCount());
        s.play("Classic One");
        s.controls("Classic One", "Classic Two");
        s.rowPlaybackActions(1, "Classic Two");
    }

    @Test
    public void shuffleAndRepeatToggleAndPersistToTheNextScreen() {
        // The next screen loads its list from the saved file.
        assertNotSame(playlist(screen), s.modesToggleAndPersist());
    }

    @Test
    public void shareFromMenuAndRow() {
        // Clicking row 0 makes "Classic One" the current track, which the menu share then names.
        s.row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Classic One", sent.getStringExtra(Intent.EXTRA_TEXT));

        s.select(2, SHARE);
        sent = shadowOf(screen).getNextStartedActivity();
        // For a remote row, the row share appends the row's url to the title.
        assertEquals("Listening to Remote Song " + s.item(2).url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowDownloadsPlaysFromCacheAndDeletes() {
        s.restartScansTheCache(2, "cacheTask");
        s.downloadPlayAndDelete(2);
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        // The descriptor is opened only to learn the asset's start offset, then closed; the offset
        // builds the same "asset@offset" key that the setUp transform yields when the screen reads
        // this asset.
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574446/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        assertEquals("Koplo Band", text(s.trackInfo(0), R.id.artist_text));
        // Moving to row 6 scrolls the list, and top > 0 confirms it, so a restored top of 0 after
        // recreate would fail.
        s.row(6);
        int top = firstVisibleRow();
        assertTrue(top > 0);

        controller.recreate();
        s.pump();
        assertEquals(top, firstVisibleRow());
        // The dialog open before recreate must come back with the same title and artist.
        Dialog restored = awaitTrackInfo();
        assertEquals("Classic One", text(restored, R.id.title_text));
        assertEquals("Koplo Band", text(restored, R.id.artist_text));
        s.trackInfosShowTheirRows(3, 2);
    }

    @Test
    public void assetLookupSurvivesRecreationWhileTheManagerIsBusy() {
        s.recreateDuringAnAssetLookupWhileTheManagerIsBusy();
        // Here the busy-manager recreate ends in the unable-to-get-track-info toast, which the
        // test waits for.
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playerBindingIsReleasedOnStopAfterADisconnect() {
        s.playerBindingIsReleasedOnStopAfterADisconnect("playerConnection");
    }

    @Test
    public void liveTrackInfoShowsStationOrTitleAndSkipsBadHosts() throws Exception {
        // Row 3 is the live stream; its status text starts with the online string and carries the
        // max-listeners line for 100.
        Dialog dialog = s.trackInfo(3);
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 100)));
        dialog.dismiss();

        // A stream host with no status page: the title alone, and that url is not asked again.
        try (BareHost bare = new BareHost()) {
            // Row 3 is pointed at a host with no status page, so only the title can be shown.
            s.item(3).url = bare.url("/live");
            for (int attempt = 0; attempt < 2; attempt++) {
                dialog = s.trackInfo(3);
                assertEquals("Koplo Live", text(dialog, R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            // Two lookups of the same url made only one request, so the second answer came from a
            // record of the failed host.
            assertEquals(1, bare.requests.get());

            // Cancelling the progress dialog cancels the running lookup.
            bare.hold.set(true);
            s.item(3).url = bare.url("/other");
            s.select(3, TRACK_INFO);
            // The task is read by reflection before the cancel, so it can be checked after the
            // screen lets it go.
            TrackInfoTask task = ReflectionHelpers.getField(screen, "infoTask");
            ShadowDialog.getLatestDialog().cancel();
            // Idling the main looper runs the dialog's cancel listener, which is what cancels the
            // task.
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
        }
    }
}
