/*
 * Robolectric tests of the Audio574445 screen. Each test gets a fresh activity through an
 * ActivityController in setUp, and tearDown ends it with pause, stop and destroy in lifecycle
 * order. Besides shared scenarios, the tests check the list, the share texts, the row actions
 * offered per item, and the track-info dialog for asset and live items. They read the screen's
 * pendingTask, lastFailedUrl and showingTrackInfo fields directly.
 */
package com.gartano.mp3.koplo;

import static com.gartano.mp3.koplo.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio574445Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private ActivityController<Audio574445> controller;
    private Audio574445 screen;

    @Before
    public void setUp() throws Exception {
        s.startStub();
        controller = s.open(Audio574445.class);
        screen = controller.get();
        s.pointAtStub();
    }

    @After
    public void tearDown() {
        // Destroying the activity lets it cancel a lookup that is still running, and the calls
        // keep to the lifecycle order.
        controller.pause().stop().destroy();
    }

    @Test
    public void listPlaysAndControlsFollow() {
        assertEquals(4, s.list().getAdapter().getItemCount());
        assertEquals("Koplo Remote", text(s.row(2), R.id.row_title));
        s.play("Koplo Pembuka");
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share action from the menu names only the current track's title.
        assertEquals("Listening to Koplo Pembuka",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        s.controls("Koplo Pembuka", "Koplo Penutup");
        s.rowPlaybackActions(1, "Koplo Penutup");
    }

    @Test
    public void shuffleAndRepeatToggleFromButtonsAndMenuAndPersist() {
        s.modesToggleAndPersist();
    }

    @Test
    public void rowActionsShareDownloadPlayFromCacheAndDelete() {
        s.select(2, SHARE);
        // Sharing a row names both its title and its url.
        assertEquals("Listening to Koplo Remote " + s.item(2).url,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Rows 0 and 3 offer no download, and row 2 offers no delete at this point.
        assertNull(s.action(0, DOWNLOAD));
        assertNull(s.action(3, DOWNLOAD));
        assertNull(s.action(2, DELETE));
        s.downloadPlayAndDelete(2);
        s.restartScansTheCache(2, "currentTask");
    }

    @Test
    public void assetTrackInfoShowsTagsAndSurvivesRotation() {
        // Every file descriptor maps to the key "asset", so the metadata added under that key is
        // what the asset lookup reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = s.trackInfo(0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Via", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("Opening tune", text(dialog, R.id.description_text));

        // After recreation the dialog is shown again with the same tags, so the shown state
        // outlives the activity.
        controller.recreate();
        s.pump();
        assertEquals("Via", text(awaitTrackInfo(), R.id.artist_text));
        s.trackInfosShowTheirRows(3, 2);
    }

    @Test
    public void assetLookupSurvivesRecreationWhileTheManagerIsBusy() {
        s.recreateDuringAnAssetLookupWhileTheManagerIsBusy();
        assertEquals("Koplo Pembuka", text(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void playerBindingIsReleasedOnStopAfterADisconnect() {
        s.playerBindingIsReleasedOnStopAfterADisconnect("playerConnection");
    }

    @Test
    public void liveTrackInfoShowsStationOrTitleOnlyAndCancels() throws Exception {
        Dialog dialog = s.trackInfo(3);
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Max listeners: 100"));
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        // A host with no status page: the first lookup hangs until released, then gives 404.
        try (BareHost bare = new BareHost()) {
            // Held, so the lookup below is still running when its dialog is cancelled.
            bare.hold.set(true);
            String url = bare.url("/live");
            s.item(3).url = url;
            s.select(3, TRACK_INFO);
            // Taken before the cancel, which clears pendingTask, so the cancelled task can still
            // be checked.
            TrackInfoTask task = screen.pendingTask;
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTask);
            bare.release();

            dialog = s.trackInfo(3);
            // The 404 leads to error code -1, which RemoteHttpCallback stores in lastFailedUrl;
            // the dialog then shows the title with empty station info.
            assertEquals(url, screen.lastFailedUrl);
            assertEquals("", text(dialog, R.id.shoutcast_text));
            assertEquals("Koplo Live", text(dialog, R.id.title_text));
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            // Cancelling the dialog keeps the failed url.
            assertEquals(url, screen.lastFailedUrl);
            assertTrue(screen.onContextItemSelected(s.action(3, TRACK_INFO)));
            // With the url recorded as failed, no lookup is started, yet the dialog still appears.
            assertNull(screen.pendingTask);
            s.pump();
            assertTrue(screen.showingTrackInfo);
        }
    }
}
