/*
 * Robolectric tests of the Audio574449 screen through the ScreenTestSupport rule: playback and
 * controls, modes, row actions, cache sync, asset and live track info, and release of the player
 * binding. setUp starts the stub server, opens the screen and calls pointAtStub rather than the
 * refresh-and-pump used for the other screens. No descriptor transform is set up front; the
 * asset-info test installs one that maps every asset to one key. The task field read by reflection
 * here is named currentTask.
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio574449Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private ActivityController<Audio574449> controller;
    private Audio574449 screen;

    @Before
    public void setUp() throws Exception {
        s.startStub();
        controller = s.open(Audio574449.class);
        screen = controller.get();
        // This screen is pointed at the stub instead of being refreshed, so the list is available
        // without an explicit pump.
        s.pointAtStub();
    }

    @Test
    public void listPlaysAndControlsFollow() {
        assertEquals(4, s.list().getAdapter().getItemCount());
        // Row 2 is the remote track, titled "Hits Remote"; rows 0 and 3 are the asset and the live
        // stream.
        assertEquals("Hits Remote", text(s.row(2), R.id.row_title));
        s.play("Hits One");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Hits One",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        s.controls("Hits One", "Hits Two");
        s.rowPlaybackActions(1, "Hits Two");
    }

    @Test
    public void shuffleAndRepeatToggleFromButtonsAndMenuAndPersist() {
        s.modesToggleAndPersist();
    }

    @Test
    public void rowActionsShareDownloadPlayFromCacheAndDelete() {
        s.select(2, SHARE);
        assertEquals("Listening to Hits Remote " + s.item(2).url,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Only a remote file offers download: the asset at row 0 and the stream at row 3 have
        // none, and row 2 has no delete before it is cached.
        assertNull(s.action(0, DOWNLOAD));
        assertNull(s.action(3, DOWNLOAD));
        assertNull(s.action(2, DELETE));
        s.downloadPlayAndDelete(2);
    }

    @Test
    public void cacheSyncOnStartKeepsIntactDownloadsAndUnflagsMissingFiles() {
        s.restartScansTheCache(2, "cacheSyncTask");
    }

    @Test
    public void assetTrackInfoShowsTagsAndSurvivesRotation() {
        // Every asset descriptor maps to the single key "asset", so the tags apply whatever the
        // asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = s.trackInfo(0);
        assertEquals("Hits One", text(dialog, R.id.title_text));
        assertEquals("Via", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));

        controller.recreate();
        s.pump();
        // After recreate, the artist comes back in the restored dialog, not just the title.
        assertEquals("Via", text(awaitTrackInfo(), R.id.artist_text));
        s.trackInfosShowTheirRows(3, 2);
    }

    @Test
    public void assetLookupSurvivesRecreationWhileTheManagerIsBusy() {
        s.recreateDuringAnAssetLookupWhileTheManagerIsBusy();
        // Here the busy-manager recreate still ends in a dialog titled "Hits One", not in a
        // failure toast.
        assertEquals("Hits One", text(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void playerBindingIsReleasedOnStopAfterADisconnect() {
        s.playerBindingIsReleasedOnStopAfterADisconnect("playerConnection");
    }

    @Test
    public void liveTrackInfoShowsStationOrToastsAndSkipsBadHostsAndCancels() throws Exception {
        Dialog dialog = s.trackInfo(3);
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.title_text).endsWith("Koplo Live"));
        // The live dialog is cancelled rather than dismissed before the bad-host check.
        dialog.cancel();
        s.badStatusPageToastsOnce(3);

        // Cancelling the progress dialog cancels the running lookup.
        try (BareHost bare = new BareHost()) {
            bare.hold.set(true);
            s.item(3).url = bare.url("/other");
            s.select(3, TRACK_INFO);
            TrackInfoTask task = ReflectionHelpers.getField(screen, "currentTask");
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
        }
    }
}
