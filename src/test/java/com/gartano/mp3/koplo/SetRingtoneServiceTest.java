/*
 * Drives SetRingtoneService under Robolectric with an asset-sourced AudioItem and checks the
 * result through three things: the local broadcast the service sends, the media store and the
 * system sound settings. Each test calls setSound once. setSound registers a collector for the two
 * result actions, runs the service's intent handling on the test thread, then drains the main
 * looper so the broadcast has arrived before the assertions read broadcasts.
 */
package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio574445";
    private static final String ASSET = "track1.ogg";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that setSound registers; JUnit makes a new test instance for each
     * test, so the list starts empty and setSound's size check of one holds.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Sends the intent a screen's context menu sends and returns the service's broadcast. */
    private Intent setSound(String url, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter must list every category an intent carries, so adding DEFAULT lets a result
        // broadcast that carries this category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM,
                new AudioItem(url, "Song", "", AudioItem.SourceType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread and has finished when this call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, which Robolectric's
        // paused looper runs only when idled; without this, broadcasts would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result must arrive: no broadcast, or both a success and an error, fails
        // here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** The alarm and notification types take this same path with other values (Audio574447Test sets an alarm). */
    @Test
    public void ringtoneCopiesAssetAndMakesItTheDefaultRingtone() throws Exception {
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(ASSET, RingtoneManager.TYPE_RINGTONE).getAction());

        // The default is a media-store entry marked as ringtone, whose file is the asset copied into the shared
        // ringtones folder (the media store may make the file name unique).
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The three requested columns are read below by index 0, 1 and 2 in this order.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        File file = new File(cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals("Song", cursor.getString(2));
        cursor.close();
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
        // Equal sizes show the whole asset was copied, taking available() on the asset stream as
        // its full length.
        assertEquals(context.getAssets().open(FOLDER + "/" + ASSET).available(), file.length());
        // Setting the ringtone must not write the alarm sound, which stays null in the fresh test
        // environment.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void unreadableTrackGivesErrorAndChangesNothing() {
        // No such asset exists in the folder, so opening it fails and the service must report
        // ERROR.
        Intent result = setSound("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // No media-store row is left behind, so a failed copy is never registered.
        assertEquals(0, cursor.getCount());
        // The notification sound, the type that was requested, stays unwritten.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
