/*
 * Robolectric tests that run the Audio574447 screen through the ScreenTestSupport rule and its
 * stub server. They check list playback and controls, persisted modes, sharing, download-and-play
 * from the cache, track info dialogs, release of the player binding, and setting an alarm sound.
 * Before each test, setUp maps asset descriptors to "asset@offset" keys, opens the screen,
 * refreshes and pumps it. Unlike the other screens, the cache and alarm paths are spelled out here
 * step by step rather than through shared helpers, and several screen fields are read by
 * reflection under this screen's own names.
 */
package com.gartano.mp3.koplo;

import static com.gartano.mp3.koplo.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio574447Test {
    @Rule
    public final ScreenTestSupport s = new ScreenTestSupport();
    private ActivityController<Audio574447> controller;
    private Audio574447 screen;

    @Before
    public void setUp() throws Exception {
        // Asset descriptors map to "asset@" plus their offset, the key under which the artist tag
        // is registered later.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        s.startStub();
        controller = s.open(Audio574447.class);
        screen = controller.get();
        s.refresh();
        s.pump();
    }

    @Test
    public void listPlaysAndFollowsTheControls() {
        assertEquals(5, s.list().getAdapter().getItemCount());
        // This screen has five rows, with the remote song at index 3 and the remote row shared
        // below at index 1.
        assertEquals("Remote Song One", s.item(3).title);
        s.play("Dangdut One");
        s.controls("Dangdut One", "Remote Song");
        s.rowPlaybackActions(1, "Remote Song");
    }

    @Test
    public void shuffleAndRepeatToggleAndPersistToTheNextScreen() {
        // The next screen loads its list from the saved file.
        assertNotSame(playlist(screen), s.modesToggleAndPersist());
    }

    @Test
    public void shareFromMenuAndRow() {
        s.row(0).performClick();
        s.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Dangdut One", sent.getStringExtra(Intent.EXTRA_TEXT));

        s.select(1, SHARE);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote Song " + s.item(1).url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowDownloadsAndPlaysFromCacheThenDeletes() {
        // One context action both downloads row 1 into the cache and starts playing it.
        s.select(1, R.string.audio_context_menu_download_and_play);
        AudioCacheService cache = s.service(AudioCacheService.class);
        String url = s.item(1).url;
        // The cache service names the local path for the url; the file must exist once the action
        // returns.
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        // The player's data source is the cached file's path, not the url, which proves playback
        // comes from the cache.
        MediaPlayer player = ReflectionHelpers.getField(s.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());

        // Playback is stopped before the delete, so the file is not in use when it is removed.
        s.select(1, STOP);
        s.select(1, DELETE);
        // The delete finishes asynchronously, so the test waits for the item to lose its
        // downloaded flag before checking the file.
        await(() -> !cache.getItem(url).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        AssetFileDescriptor fd = s.app.getAssets().openFd("Audio574447/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
        fd.close();
        assertEquals("Koplo Band", text(s.trackInfo(0), R.id.artist_text));

        controller.recreate();
        s.pump();
        Dialog restored = awaitTrackInfo();
        assertEquals("Dangdut One", text(restored, R.id.title_text));
        assertEquals("Koplo Band", text(restored, R.id.artist_text));
        // The list still has five rows after recreate, so it was not lost or loaded twice.
        assertEquals(5, s.list().getAdapter().getItemCount());
        s.trackInfosShowTheirRows(2, 1);
    }

    @Test
    public void playerBindingIsReleasedOnStopAfterADisconnect() {
        s.playerBindingIsReleasedOnStopAfterADisconnect("serviceConnection");
    }

    @Test
    public void liveTrackInfoShowsStationOrToastAndSkipsBadHosts() throws Exception {
        Dialog dialog = s.trackInfo(2);
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // This screen shows a fixed "Listeners: " label for the live stream rather than the
        // max-listeners string.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: "));
        dialog.dismiss();
        // The bad-host case here ends in a toast shown once, not in a title-only dialog.
        s.badStatusPageToastsOnce(2);

        // Cancelling the progress dialog cancels the running lookup.
        try (BareHost bare = new BareHost()) {
            bare.hold.set(true);
            s.item(2).url = bare.url("/other");
            s.select(2, TRACK_INFO);
            TrackInfoTask task = ReflectionHelpers.getField(screen, "infoTask");
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            // After the cancel, the screen also clears its task field, so no stale task is left
            // behind.
            assertNull(ReflectionHelpers.getField(screen, "infoTask"));
        }
    }

    @Test
    public void rowSetsAlarmSoundButRefusesALiveStream() {
        // The permission is granted first, since setting the alarm sound is checked only with
        // WRITE_EXTERNAL_STORAGE granted.
        shadowOf(s.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.select(0, R.string.audio_context_menu_alarm_sound);
        // A non-null default alarm uri shows that row 0 was set as the alarm sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));

        // Row 2 is a live stream, so the same action is refused with a toast that names the alarm
        // sound.
        s.select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
