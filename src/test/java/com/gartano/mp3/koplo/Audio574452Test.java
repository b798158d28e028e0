/*
 * Robolectric tests of Audio574452, whose list expands a PLS playlist from the stub server into
 * its own rows. They check playback and controls, persisted modes and their preference keys,
 * refresh and its saved status, sharing with and without a track, track info, and the download
 * cycle. setUp starts the stub, opens the screen, refreshes it and pumps it. The modes test moves
 * to the next screen with s.screen() and continues there, so later steps in that test act on the
 * new activity.
 */
package com.gartano.mp3.koplo;

import static com.gartano.mp3.koplo.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Audio574452 opened from the launcher, its list expanded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio574452Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private Audio574452 screen;

    @Before
    public void setUp() throws Exception {
        s.startStub();
        screen = s.open(Audio574452.class).get();
        s.refresh();
        s.pump();
    }

    /**
     * Returns the text extra of the next started activity, the share intent.
     */
    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsExpandedPlaylistAndPlaysWithControls() {
        // Two assets, the remote file, the stream and the two tracks of the PLS playlist.
        assertEquals(6, s.list().getAdapter().getItemCount());
        s.play("Remix One");
        // Once a track plays, the pause button is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        s.controls("Remix One", "Remix Two");
        // After the controls run, the title shows the no-track string.
        assertEquals(screen.getString(R.string.no_track), s.text(R.id.track_title));
        s.rowPlaybackActions(1, "Remix Two");
    }

    @Test
    public void modesPersistRefreshExpandsAgainAndShares() {
        s.modesToggleAndPersist();
        // Modes are stored in the "com.gartano.mp3.koplo.AudioActivity" preferences as enum names,
        // and the service takes on the same repeat mode.
        SharedPreferences preferences = screen.getSharedPreferences("com.gartano.mp3.koplo.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.service(AudioService.class).getRepeatMode());

        // The rest of the test uses the screen that modesToggleAndPersist left open.
        screen = (Audio574452) s.screen();
        // The refresh item is taken from the toolbar menu, and its action view stays expanded
        // until the load is pumped.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        s.refresh();
        assertTrue(refresh.isActionViewExpanded());
        s.pump();
        assertFalse(refresh.isActionViewExpanded());
        // After the reload, the playlist manager reports SAVED for this screen.
        assertEquals(PlaylistStatus.SAVED, Audio574452_PlaylistManager.getStatus(screen));

        // With no track selected, the menu share names the app instead of a track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, AppInfo.getAppName(screen, AppInfo.getAccentColor(screen))),
                sharedText());
        s.select(2, SHARE);
        assertEquals("Listening to Remote Remix " + s.host() + "/music/song2.ogg", sharedText());
    }

    @Test
    public void tracksInfoOfAssetAndLiveStream() throws Exception {
        Dialog dialog = s.trackInfo(0);
        assertEquals("Remix One", text(dialog, R.id.title_text));
        // The asset row shows its description text in the dialog.
        assertEquals("Asset track", text(dialog, R.id.description_text));

        dialog = s.trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith("Koplo Live"));
        // The live stream's status includes the bitrate line for 16.
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 16)));

        s.badStatusPageToastsOnce(3);
    }

    @Test
    public void downloadsPlaysFromCacheAndDeletesARemoteFile() {
        s.downloadPlayAndDelete(2);
    }
}
