/*
 * Robolectric tests of the Audio574450 screen through the ScreenTestSupport rule and stub server:
 * playback and controls, modes, sharing, track info for an asset and a live stream, and the
 * download cycle. setUp maps asset descriptors to "asset@offset" keys, opens the screen and
 * refreshes it, then asserts that the refresh menu item is expanded while loading before pumping.
 * The list test then checks that the item has collapsed, so the pair shows the refresh indicator
 * following the load.
 */
package com.gartano.mp3.koplo;

import static com.gartano.mp3.koplo.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio574450Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private Audio574450 screen;

    @Before
    public void setUp() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s.startStub();
        screen = s.open(Audio574450.class).get();
        s.refresh();
        // While the refresh is in progress, before the pump, the refresh item's action view is
        // expanded.
        assertTrue(refreshItem().isActionViewExpanded());
        s.pump();
    }

    /**
     * Reads the refresh item from the options menu the shadow captured.
     */
    private MenuItem refreshItem() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(6, s.list().getAdapter().getItemCount());
        // Once the load has been pumped, the refresh item collapses again.
        assertFalse(refreshItem().isActionViewExpanded());
        s.play("Mix One");
        s.controls("Mix One", "Mix Two");
        s.rowPlaybackActions(1, "Mix Two");
    }

    @Test
    public void modesToggleAndCarryToTheNextScreen() {
        s.modesToggleAndPersist();
    }

    @Test
    public void shareFromMenuAndRow() {
        s.row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mix One",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        s.select(2, SHARE);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the remote row's title plus the stub host and the path
        // "/music/song2.ogg".
        assertEquals("Listening to Remote Mix " + s.host() + "/music/song2.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574450/track1.ogg");
        // The artist tag is keyed by the asset's start offset, matching the transform set in
        // setUp.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        Dialog dialog = s.trackInfo(0);
        assertEquals("Mix One", text(dialog, R.id.title_text));
        assertEquals("Koplo Band", text(dialog, R.id.artist_text));
        dialog.dismiss();

        // Row 3 is the live stream, whose title ends with the station name and whose status reads
        // online.
        dialog = s.trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith("Koplo Live"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        s.badStatusPageToastsOnce(3);
    }

    @Test
    public void rowDownloadsPlaysFromCacheAndDeletes() {
        s.downloadPlayAndDelete(2);
    }
}
