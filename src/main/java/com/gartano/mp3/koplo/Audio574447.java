/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, a seek bar, and a context menu for each row. It binds to AudioService for
 * playback and to AudioCacheService for downloads in onStart, and unbinds from both in onStop.
 * While started, it listens through LocalBroadcastManager to playback, ringtone and
 * playlist-manager broadcasts. The playlist is either built at once from string-array resources
 * or, when it is expandable, loaded or expanded by Audio574447_PlaylistManager; that result comes
 * back as a broadcast and is passed to the adapter and the playback service. Shuffle and repeat
 * modes persist in shared preferences, and CacheSyncTask checks download records against files on
 * disk and the current playback state.
 */
package com.gartano.mp3.koplo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartano.mp3.koplo.AudioService.State;
import com.gartano.mp3.koplo.CacheItem.DownloadStatus;
import com.gartano.mp3.koplo.Playlist.AdvanceMode;
import com.gartano.mp3.koplo.Playlist.ExpandMode;
import com.gartano.mp3.koplo.Playlist.ShuffleMode;
import com.gartano.mp3.koplo.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio574447 extends AndromoActivity    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener { 

    /**
     * Passed to the playlist manager for load, save and expand, and to createLoadIntent when a
     * download-and-play pending intent is built.
     */
    private static final String PLAYLIST_FILENAME = "Audio574447_playlist.json";
    /**
     * Loaded by the cache service through loadIfNotMissing as soon as the cache connection comes
     * up.
     */
    private static final String CACHE_FILENAME = "Audio574447_cache.dat";
    /**
     * Key in the shared app preferences file (getAppPreferences) that holds a ShuffleMode name;
     * its text differs from the constant's name, so both must stay as they are for stored values
     * to be found.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Holds a RepeatMode name in the same app preferences file; getSavedRepeatMode falls back to
     * OFF when the key is absent.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The keys from here to PREF_PLAYER_STATE go into the activity's own preferences through
     * savePlaybackState; refreshPlaylistAdapter reads the list index back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads the same keys back, so each key must
     * match on both sides.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Stores lastFailedUrl, the live-stream URL whose status lookup last failed.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Stores pendingTrackItem as a Parcelable; onCreate treats its presence as a track-info lookup
     * still in progress.
     */
    private static final String STATE_GETTING_TRACK_INFO_FOR = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Stores startProgressWhenReady, so a refresh indicator requested before the menu existed is
     * still shown after recreation.
     */
    private static final String STATE_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refills it before every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone action.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Context menu groups; the ringtone groups double as permission request codes
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    /**
     * The remaining groups identify context-menu actions; onContextItemSelected switches on the
     * group id and reads the row index from the item id.
     */
    private static final int GROUP_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int GROUP_CONTEXT_MENU_CACHE = 11;
    private static final int GROUP_CONTEXT_MENU_QUEUE_CACHE = 12;
    private static final int GROUP_CONTEXT_MENU_STOP_CACHE = 13;
    private static final int GROUP_CONTEXT_MENU_EXPAND = 14;
    private static final int GROUP_CONTEXT_MENU_PLAY = 15;
    private static final int GROUP_CONTEXT_MENU_PAUSE = 16;
    private static final int GROUP_CONTEXT_MENU_STOP = 17;
    private static final int GROUP_CONTEXT_MENU_RESUME_AT_START = 18;
    private static final int GROUP_CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Set once in onCreate from AppInfo.getAccentColor while it is still -1.
     */
    int accentSeed = -1; // For share message only

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the style name "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found. It is
     * saved across recreation and compared with the no_track placeholder to decide whether a newer
     * title may replace it.
     */
    private String statusText;
    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item once it has been found.
     */
    private boolean startProgressWhenReady;

    /**
     * Colour from the toolbar swatch; applyToolbarColor paints the music controls bar with it.
     */
    private int toolbarColor;

    /**
     * A swatch of -1 means none was produced, so the bar keeps its colour; the seed still goes to
     * applyThemeColors, where -1 selects the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int seed) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            applyToolbarColor();
        }

        applyThemeColors(seed);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        loadAd();
    }

    private void loadAd() {
        // The ad goes into the contentAdLayout container of audio_main; onCreate makes the same
        // call on its first pass.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event" as the analytics event name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the parent chain is set in
        // resources rather than in this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent screen can be reached for the "material"
        // style.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * All four menu flags start true and no code in this class changes them. Each one both decides
     * whether onCreateItemContextMenu adds its entry and gates the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareItemVisible = true;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both have the same source, and the load and expand broadcasts replace it with the
     * manager's playlist.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. onCreate resets
     * it to false, and onServiceConnected and refreshPlaylistAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;

    /**
     * Found lazily; playTrackAt and onStop set it to null so the next setTrackTitle looks the view
     * up again.
     */
    private TextView trackTitleView;
    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * A single toast is reused, so rapid shuffle or repeat changes replace the text on screen
     * instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Root view of the track-info dialog. onCreateDialog inflates a new one each time the dialog
     * is built, and onPrepareDialog fills in its fields.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved from the view in onSaveInstanceState, reset to
     * 0 for each new lookup, and applied again after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Each of these strings feeds one section of the info dialog; onPrepareDialog hides the whole
     * section when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running background lookup for track info. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set to null when a result is shown.
     */
    TrackInfoTask infoTask;

    // May be null
    volatile String lastFailedUrl;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blink tick. The null check is needed because currentTimeView is found
        // lazily and may not exist yet when blinking starts.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True while the info dialog is meant to be visible; OK or cancel clears it. It is saved, so
     * onPrepareDialog only fills the view after recreation if the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Set while a configuration change retains the instance; onPause clears it again.
     */
    private boolean retainingConfig;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * The refresh item from the options menu, or null before the menu exists or when the item was
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * Display rotation captured at the end of onCreate; -1 means it could not be read.
     */
    private int lastRotation = -1;

    /**
     * With seedColor -1 the active tint comes from the toolbar theme, if that attribute resolves;
     * otherwise activeTint keeps its current value. Any other seed is used as the active tint
     * directly.
     */
    private void applyThemeColors(int seedColor) {
        if (seedColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemeStyle(this, themeId);
                activeTint = ThemeUtils.getToolbarTint(themedContext);
            }
        }
        else {
            activeTint = seedColor;
        }
        // Starts equal to the active tint, so without a toolbar theme both tints match.
        inactiveTint = activeTint;

        // The inactive tint is derived from the active one through the toolbar theme; the theme is
        // resolved again here because the seeded branch above skipped it.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemeStyle(this, themeId);
            inactiveTint = ThemeUtils.getInactiveTint(themedContext, activeTint);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the tint; every view is
        // checked for null because the music controls come from a ViewStub that may not have
        // inflated.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators start in the inactive tint; updateShuffleIcon and
        // updateRepeatIcon recolour them once a mode is known.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the user returns from the system write-settings screen that
        // requestWriteSettingsPermission opened.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // API 23: ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                // If permission is now granted and an action is still pending, it goes on to the
                // storage permission step with the same action and row.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSetRingtone(
                        pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Refusing write settings drops the pending action, so a later permission result
                // cannot act on a stale row.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is in progress; onCreate uses its presence to shorten the
        // playlist load age.
        if (pendingTrackItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO_FOR, pendingTrackItem);

        outState.putString(STATE_LAST_BAD7_HTML, lastFailedUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing and is
        // also copied into the field, so a later prepare in this instance scrolls to the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These flags let onCreate restore the refresh-menu state and the expandable decision
        // without querying the playlist manager again.
        outState.putBoolean(STATE_PROGRESS_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Together they hold the action and the row across permission dialogs and the system settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Before API 23 no runtime grant exists for system settings, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // API 23: ACTION_MANAGE_WRITE_SETTINGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Records the action and row first, because the answer comes back later through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the system screen to this app's own entry.
                        intent.setData(Uri.parse("package:" +
                                "com.gartano.mp3.koplo"));
                        // The result comes back to onActivityResult under
                        // WRITE_SETTINGS_PERMISSION_REQUEST.
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    // Any button other than the positive one, including the negative, clears the
                    // pending action.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        // Dismissing with back or a touch outside also clears the pending action.
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step of the ringtone flow, reached once write settings are allowed. Without storage
     * permission it asks for it, passing the action constant as the request code, so
     * onRequestPermissionsResult knows which sound type to set. With permission it sets the sound
     * at once.
     */
    private void requestStoragePermissionAndSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog shows first; only its positive button makes the actual
                // permission request.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field when the button is tapped, not the parameter, so
                                // the request code is whatever is pending at that moment.
                                ActivityCompat.requestPermissions(Audio574447.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the action to a RingtoneManager type; any other code sets nothing but still
            // clears the pending state below.
            switch (requestCode) {
            case ACTION_SET_RINGTONE:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_SET_ALARM_SOUND:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Finished processing
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by the which argument it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dlg = builder.
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();

        dlg.show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // The framework calls this before each showDialog, so the info dialog is refilled from the
        // current fields every time, and the progress dialog starts a new lookup every time it is
        // shown.
        super.onPrepareDialog(id, dlg);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the view only while the dialog should be visible and a view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                // Each section's heading, divider line and text are shown together when its string
                // is non-empty and all set to GONE otherwise, so no empty heading is left behind;
                // the same pattern repeats for album, year, stream status and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has gone through
                            // layout; applied at once, scrollTo could be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        // Chooses the lookup by kind of item: a live stream uses RemoteTrackInfoLoader, an asset
        // uses AssetMetadataTask on a file descriptor, and anything else uses FileMetadataTask on
        // the URL. Each callback later ends in showTrackInfo or similar code on the activity.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem targetItem = pendingTrackItem;
            if (targetItem != null) {
                if (targetItem.dataSource.isLive()) {
                    // A live item whose URL matches the last failed lookup, or has no URL, skips
                    // the network request and shows an empty status section.
                    if (isNotLastFailedUrl(targetItem.url)) {
                        pendingTrackItem = targetItem;
                        RemoteTrackInfoLoader.LoadCallback callback =
                            new Audio574447TrackInfoLoadCallback(this, targetItem);

                        RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(callback);
                        infoTask = remoteLoader;
                        remoteLoader.execute(new String[] { targetItem.url });
                    }
                    else {
                        // Just show an empty one
                        showTrackInfo(targetItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = targetItem;

                    TrackInfoListener callback = new TrackInfoReadyListener(this, targetItem);

                    // Asset items are read from the APK through the asset manager instead of by
                    // URL.
                    if (targetItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        infoTask = assetMetadataTask;

                        try {
                            String filename = targetItem.url;
                            // The asset name is the playlist folder joined to the item's URL with
                            // "/": folder "songs" and URL "a.mp3" give "songs/a.mp3". A null or
                            // empty folder uses the URL alone.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetName;

                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + filename;
                            else
                                assetName = filename;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // Show what we know already and finish
                            e.printStackTrace();

                            // Clears the lookup state and posts ShowTrackInfoTask, so the dialog
                            // still opens with what the item already knows.
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, targetItem));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        infoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] { targetItem.url });
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later message instead of inside this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Result path for stream lookups. It clears the lookup state at once, then on the main thread
     * removes the progress dialog, fills the info fields from the item and the stream status, and
     * shows a freshly built info dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingTrackItem = null;

        final AudioItem trackItem = item;
        final ShoutcastInfo info = shoutcastInfo;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With no status or the empty status object, only the item title is shown and
                    // the stream section stays empty, so it is hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String NEWLINE = System.getProperty("line.separator");
                        String title = info.getTitle();

                        // Item title "Song" with stream title "Live" gives "Song", two line
                        // separators, then "Live"; an empty stream title leaves only "Song".
                        if (title.length() > 0)
                            trackInfoTitle = trackItem.title + NEWLINE + NEWLINE + info.getTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        // Any nonzero status is shown as online.
                        String status = getString(info.status != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each from a formatted string resource.
                        String shoutcast =
                                status +
                                NEWLINE +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                NEWLINE +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                NEWLINE +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                NEWLINE +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    // This path reads no tags, so artist, album and year are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    // The scroll offset is reset and the old dialog removed, so onCreateDialog
                    // inflates a new view and the dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    dismissPreviousTrackInfo();

                    showDialog(DIALOG_TRACK_INFO);
                    // Compares the URL with the last failed one; the result is not used here.
                    isNotLastFailedUrl(trackItem.url);
                }
            });
        }
    }

    /**
     * Clears the in-flight lookup state without showing a dialog.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void dismissPreviousTrackInfo() {
        // removeDialog discards the managed dialog, so the next showDialog runs onCreateDialog
        // again and gets a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The new view replaces the field, which onPrepareDialog and onSaveInstanceState read
            // from.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                // OK marks the dialog closed, so a later state save does not record it as open.
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            AlertDialog infoDlg = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, clickListener).
                setOnCancelListener(cancelListener).
                create();

            dlg = infoDlg;
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate, because none of the lookups report progress.
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);

            DialogInterface.OnCancelListener progressCancelListener =
                new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops only a running lookup; the task is interrupted, the state
                    // cleared and the dialog discarded so it is built again next time.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };

            progressDlg.setOnCancelListener(progressCancelListener);
            dlg = progressDlg;
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    /** True when the URL is not the one whose status page last failed. */
    private boolean isNotLastFailedUrl(String url) {
        // A null URL never differs, so a live item without a URL skips the remote lookup. With
        // lastFailedUrl null, every non-null URL differs.
        boolean result = false;

        if (url != null) {
            result = !url.equals(lastFailedUrl);
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // processed starts true and is set false for an id of -1 or an unknown group, which passes
        // the item on to the base class.
        boolean processed = true;
        boolean logEvent = false;
        // The item id holds the playlist row and the group id holds the action, as set in
        // onCreateItemContextMenu.
        int index = item.getItemId();
        int groupId = item.getGroupId();

        if (index != -1) {
            Intent intent;
            PendingIntent pendingPlayIntent;

            switch (groupId) {
            case GROUP_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        clickedItem.dataSource.isLive();

                        // The row is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = clickedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound type goes through the same two steps: write settings first, then storage
            // permission, both carrying the action and the row.
            case ACTION_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(ACTION_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                    }
                }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(ACTION_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case ACTION_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(ACTION_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case ACTION_SHARE:
                if (shareMenuEnabled) {
                    intent = null;

                    // The share text is built from the row's tags and URL; an empty result is
                    // replaced by a sentence with the app name.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String contentToShare = buildNowPlayingText(shareItem);

                            if (contentToShare.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentSeed);
                                contentToShare = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).
                                show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Expand and play both start playback of the row.
            case GROUP_CONTEXT_MENU_EXPAND:
            case GROUP_CONTEXT_MENU_PLAY:
                playTrackAt(index);
                logEvent = true;
                break;

            // Download and play: builds a pending intent that starts this row in AudioService and
            // gives it to the cache service, which can fire it when the download allows playback.
            // Only downloadable items that are not live streams qualify.
            case GROUP_CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null && cachedItem.isDownloadable() &&
                        !cachedItem.dataSource.isLive()) {

                        // IdGenerator supplies a fresh request code. PendingIntents whose intents
                        // differ only in extras are treated as the same, so a reused code could
                        // make an earlier pending intent with other extras be returned.
                        int playIntentActionId = IdGenerator.next();

                        Playlist targetPlaylist = playlist;
                        String title = cachedItem.title;
                        intent = new Intent(
                            "com.gartano.mp3.koplo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // The extras tell the service which row, which player type, which playlist
                        // and which manager prefix to use, so it can start the track without this
                        // activity.
                        intent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", index);
                        intent.putExtra("com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);

                        if (targetPlaylist != null) {
                            String targetPlaylistUniqueId = targetPlaylist.id;
                            intent.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_ID",
                                targetPlaylistUniqueId);
                        }

                        String managerActionPrefix = Audio574447_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_MANAGER_PREFIX",
                            managerActionPrefix);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.gartano.mp3.koplo.extra.TITLE", title);
                        }

                        // A pending load intent travels with the play intent, so the service can
                        // ask the playlist manager to load the saved playlist file if it needs it.
                        Intent loadIntent = Audio574447_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.gartano.mp3.koplo.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadIntent);

                        pendingPlayIntent = PendingIntent.getService(this,
                                playIntentActionId, intent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                String url = cachedItem.url;
                                boolean wifiOnly = false;
                                boolean autoPlay = true;

                                audioCacheService.startDownload(url, wifiOnly, autoPlay, pendingPlayIntent);
                            }
                            else {
                                intent = new Intent(
                                    "com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra(
                                    "com.gartano.mp3.koplo.extra.FROM_URI",
                                    cachedItem.url);

                                intent.putExtra(
                                    "com.gartano.mp3.koplo.extra.AUTOPLAY",
                                    true);

                                intent.putExtra(
                                    "com.gartano.mp3.koplo.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);

                                startService(intent);
                            }

                            // Analytics is marked only when a pending intent was created.
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_STOP_CACHE:
                // Stopping a download needs the bound service; without it the action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null) {
                        audioCacheService.cancelDownload(cachedItem.url);
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_QUEUE_CACHE:
                // Queues the download without autoplay; the unbound path sends a DOWNLOAD intent
                // with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null && cachedItem.isDownloadable() &&
                        !cachedItem.dataSource.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(cachedItem.url);
                        }
                        else {
                            intent = new Intent(
                                "com.gartano.mp3.koplo.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.gartano.mp3.koplo.extra.FROM_URI",
                                cachedItem.url);

                            intent.putExtra(
                                "com.gartano.mp3.koplo.extra.AUTOPLAY",
                                false);

                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(index);
                    if (cachedItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(cachedItem.url);
                        }
                        else {
                            intent = new Intent(
                                "com.gartano.mp3.koplo.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.gartano.mp3.koplo.extra.FROM_URI",
                                cachedItem.url);

                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row the service is playing from this playlist;
                // that check also ensures audioService is not null here.
                if (isPlaylistAdapterItemActive(index)) {
                    // The error count and play-on-load flag are reset before each command, as
                    // every playback path in this class does.
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);

                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case GROUP_CONTEXT_MENU_STOP:
                if (isPlaylistAdapterItemActive(index)) {
                    audioService.errorCount = 0;
                    audioService.setPlayOnLoad(false);

                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case GROUP_CONTEXT_MENU_RESUME_AT_START:
                // Restarts from the beginning: the active row also seeks to 0, and any row resets
                // its saved progress to 0 when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (isPlaylistAdapterItemActive(index)) {
                        audioService.errorCount = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    }

                    // Rows are redrawn only when something was reset, so progress shown in the
                    // list updates.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                processed = false;
                break;
            }
        }
        else {
            processed = false;
        }

        if (processed) {
            if (logEvent) {
                String id = getAnalyticsEventName();
                String name = getActivityTitleForAnalytics();
            }
        }
        else {
            // Items not handled here, including those with id -1, go to the base class.
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Builds the share text for one item. With a title, tags present are added in brackets: title
     * "T", artist "A", year "Y" give "T (A, Y)"; album "B" and year "Y" give "T (B, Y)"; no tags
     * give "T". A shareable source appends the URL after a space. Without a title the URL alone is
     * used. The result is always wrapped in the listening_to string, and a null item gives it an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String contentToShare = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumInfo;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    albumInfo = title + " (";

                    if (hasArtist) {
                        albumInfo += artist;

                        if (hasAlbum) {
                            albumInfo += ", " + album;
                        }

                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        albumInfo += album;

                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        albumInfo += year;
                    }

                    albumInfo += ")";
                }
                else {
                    albumInfo = title;
                }

                contentToShare = albumInfo;

                if (item.hasShareableSource()) {
                    if (contentToShare.length() > 0)
                        contentToShare += " ";

                    contentToShare += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    contentToShare = item.url;
            }
        }

        return getString(R.string.listening_to, contentToShare);
    }

    /**
     * These views are found lazily on first use, because the music controls are inflated from a
     * ViewStub and may be missing.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the saved state and the placeholder comparisons see
        // the text even when no view exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after unbinding in onStop; serviceBound tells whether the connection is live.
     */
    private AudioService audioService;
    /**
     * Cleared in onStop, so each check for null also means the cache service is not bound.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi serviceHolder;

    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set once a bind has been requested but before it connects, so onStart and playTrackAt do not
     * bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceStarted;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time, then schedules itself again on the seek bar every
     * second while the service is playing, which stops the loop once playback stops. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * True only when a service is known and its playlist has the same source as this activity's
     * playlist. Many UI updates check this so that playback of some other playlist is not shown
     * here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameSource(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean showingPlay) {
        // A request to show the pause button is honoured only when the service is playing this
        // playlist.
        boolean playing = showingPlay;

        if (playing)
            playing = isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist the bar is live and the progress loop restarts; otherwise every control
     * is reset to its idle state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing has been
                    // recorded, or the recorded text is the no_track placeholder, so a newer
                    // broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1, for example while the service has no length for the track
                    // yet, shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set again on every refresh. Only a user drag seeks, and only while the service
                // still plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled bar, zero times, placeholder title and no blinking, so nothing
            // stale remains from another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both tints keep this default until applyThemeColors replaces them.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * SHUFFLE only recolours the current drawable; SEQUENTIAL and any other mode also reset the
     * drawable to the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;

            case SHUFFLE:
                color = activeTint;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * with the active tint for every mode except OFF. The final setColorFilter replaces any filter
     * set inside the switch.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;

            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once the bind completes. It stores the service, refreshes the
        // UI, starts blinking if this playlist is paused, makes the service and the activity share
        // one playlist, then handles any pending autoplay and updates the mode icons.
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder keeps a reference to the service that get() returns.
            AudioService service = (AudioService)binder.serviceReference.get();

            audioService = service;
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == State.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist or an empty one receives this activity's
                    // playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setPlayOnLoad(false);
                    }
                    else {
                        // When both have the same source the activity takes over the service's
                        // instance, so the current index and the order are shared from then on,
                        // and the adapter is switched to it.
                        if (playlist.isSameSource(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setPlayOnLoad(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track index from the launch intent takes priority over the plain request
                    // to start at track 0; each is used only once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache data file, loads the named cache file if it is present, then starts a
        // reconciliation, which also needs a playlist to run.
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to AudioCacheService, cast the IBinder
            // and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)iBinder;
            AudioCacheService service = (AudioCacheService)binder.serviceReference.get();

            audioCacheService = service;
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing(CACHE_FILENAME);
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none; it is cleared as soon as it
     * has been acted on.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        String id = getAnalyticsEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to the row, then, if the adapter has that item and a service is
     * known, hands the service this playlist and starts its play action with the track index.
     * Without a service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gartano.mp3.koplo.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // When not yet bound, it binds with the same intent and returns; onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before their listeners are attached, state is
        // restored before the playlist source is chosen, and theme colours are applied last, after
        // every view exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574447_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id from its own layout, which applyToolbarColor looks up later.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentSeed == -1)
            accentSeed = AppInfo.getAccentColor(this);

        boolean loadedTrackInfo = false;

        // Restores the track-info fields and menu flags; a saved pending item marks a lookup that
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_FOR);
            loadedTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist source is chosen now;
        // otherwise its pending result will arrive as a broadcast.
        if (!Audio574447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574447_track_types,
                    R.array.Audio574447_track_files);

            // An expandable playlist is loaded from the saved file, and the refresh action is kept
            // in the menu.
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit passed to the manager is one day, or 0 when a track-info dialog
                // was open or being fetched.
                long timeLimit = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || loadedTrackInfo)
                    timeLimit = 0;

                startPlaylistLoad(timeLimit);
            }
            else {
                // A fixed playlist is built directly from the track resource arrays with the saved
                // modes, and the adapter is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio574447/playlist_1014433_781143_574447";

                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio574447_track_files,
                        R.array.Audio574447_track_titles,
                        R.array.Audio574447_track_descriptions,
                        R.array.Audio574447_track_types);

                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574447_track_types,
                        R.array.Audio574447_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh action is shown until the expanded
            // broadcast arrives.
            if (Audio574447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Pass -1 to take the tint from the toolbar theme on first pass
        applyThemeColors(-1);
    }

    private void applyToolbarColor() {
        // The cast assumes the inflated music controls root is a LinearLayout with this id.
        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        // The request code is the action constant used in requestStoragePermissionAndSetRingtone.
        // A granted first result sets the sound for the row stored in pendingItemIndex.
        switch (requestCode) {
        case ACTION_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case ACTION_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ACTION_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Finished processing
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Throws for any type other than the three RingtoneManager types; every call in this class
     * passes one of those.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and for a ringtone the device has telephony. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the type; each failed
     * check shows its own toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.dataSource.isLive()) {
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));

                        // Can only set not-streaming audio as a ringtone
                        Toast.makeText(this, message, Toast.LENGTH_LONG).
                            show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony has no ringtone to set
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).
                            show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.gartano.mp3.koplo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "com.gartano.mp3.koplo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                            "com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).
                show();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the playlist get no menu. Each entry's item id is the row index and its
        // group id is the action, which onContextItemSelected relies on.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_CONTEXT_MENU_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(ACTION_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(ACTION_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(ACTION_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(ACTION_SHARE, index, 0, R.string.audio_context_menu_share);

            // Cache and playback actions, each only for the rows its handler acts on.
            if (item != null) {
                // Without a bound cache service, CacheItem.empty() supplies the status for the
                // checks below.
                CacheItem cacheItem = audioCacheService != null ?
                    audioCacheService.getItem(item.url) : CacheItem.empty();
                boolean active = isPlaylistAdapterItemActive(index);

                if (item.isDownloadable() && !item.dataSource.isLive()) {
                    if (cacheItem.status == DownloadStatus.QUEUED ||
                        cacheItem.status == DownloadStatus.DOWNLOADING) {
                        menu.add(GROUP_CONTEXT_MENU_STOP_CACHE, index, 0,
                            R.string.audio_context_menu_stop_download);
                    }
                    else if (cacheItem.downloaded) {
                        menu.add(GROUP_CONTEXT_MENU_DELETE_CACHE, index, 0,
                            R.string.audio_context_menu_delete_download);
                    }
                    else {
                        menu.add(GROUP_CONTEXT_MENU_CACHE, index, 0,
                            R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_CONTEXT_MENU_QUEUE_CACHE, index, 0,
                            R.string.audio_context_menu_download);
                    }
                }

                // active is true only when audioService is not null, so these calls follow that
                // check.
                if (active && audioService.isPlaying())
                    menu.add(GROUP_CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                else
                    menu.add(GROUP_CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);

                if (active && audioService.hasTrack()) {
                    menu.add(GROUP_CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    menu.add(GROUP_CONTEXT_MENU_RESUME_AT_START, index, 0,
                        R.string.audio_context_menu_restart);
                }
            }
        }
    }

    private boolean hasPhoneService() {
        // Returns true when no TelephonyManager is available; only a reported phone type of NONE
        // gives false.
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * True only when the service plays this playlist's source and the row is the playlist's
     * current index.
     */
    private boolean isPlaylistAdapterItemActive(int index) {
        boolean active = false;

        if (audioService != null &&
            playlist != null &&
            playlist.isSameSource(audioService.getPlaylist()))
        {
            if (playlist.isCurrentIndex(index))
                active = true;
        }

        return active;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed when hidden.
        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If showRefreshAction was called
        // before the menu existed, it runs again now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's three-argument variant instead of the usual one-argument call.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry for each saved mode: SEQUENTIAL ticks off and any other shuffle
        // mode ticks on; ONE_TRACK ticks single, ALL_TRACKS ticks all, and any other mode ticks
        // off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                switch (getSavedRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise it sets the flag so
     * onCreateOptionsMenu can do it once the menu is built.
     */
    private void showRefreshAction() {
        boolean waitForMenu = true;

        if (refreshItem != null) {
            waitForMenu = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = waitForMenu;
    }

    /**
     * Collapses the refresh action and clears the flag, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            // The mode is applied, and handled stays false so the base class also sees the item.
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist; without one the item goes to the
                // base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text when it has a track, ignoring the no_track
            // placeholder, and adds the item URL when its source is shareable. Without a track it
            // uses this playlist's current item. An empty result becomes a sentence with the app
            // name.
            case R.id.share:
                String stringToShare = "";

                boolean tryService = false;
                if (audioService != null) {
                    if (audioService.hasTrack())
                        tryService = true;
                }

                if (tryService) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        String noTrackTitle = getString(R.string.no_track);

                        if (!title.equals(noTrackTitle)) {
                            stringToShare = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableSource()) {
                        if (stringToShare.length() > 0)
                            stringToShare += " ";

                        stringToShare += currentItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        stringToShare = buildNowPlayingText(current);
                    }
                }

                if (stringToShare.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentSeed);
                    stringToShare = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
                startActivity(intent);
                break;

            case R.id.refresh:
                // Saves the list position and the current track before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                String id = getAnalyticsEventName();
                String name = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop the service if it's running
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's player state and current index. commit writes synchronously, since this also
     * runs in onPause.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL when the key is absent; the playlist, then the
     * service, then SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as the shuffle mode, with OFF when the key is absent.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preferences file name, separate from the per-activity file used by
        // savePlaybackState.
        String fqn = "com.gartano.mp3.koplo.AudioActivity";
        return getSharedPreferences(fqn, MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist, shuffling it for SHUFFLE, then on the service's playlist.
     * The service's copy is shuffled again only when hasSameOrder does not match it to this
     * playlist, for example when both are the same instance after onServiceConnected. Then it
     * updates the icon, stores the mode and shows the message.
     */
    private void applyShuffleMode(ShuffleMode mode, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                if (mode == ShuffleMode.SHUFFLE) {
                    boolean dirty = true;

                    if (playlist != null) {
                        if (servicePlaylist.hasSameOrder(playlist)) {
                            dirty = false;
                        }
                    }

                    if (dirty)
                        servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * Sends the mode to the service and to this playlist, then updates the icon, stores the mode
     * and shows the message if one is given.
     */
    private void applyRepeatMode(RepeatMode mode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int index;

            Intent intent;
            int id = v.getId();

            // Play hands the service this playlist and starts the playlist's current index, or
            // index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    intent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());

                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    else
                        index = 0;

                    intent.putExtra(
                        "com.gartano.mp3.koplo.extra.TRACK_INDEX", index);

                    intent.putExtra(
                        "com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String analyticsId = getAnalyticsEventName();
                    String name = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null,
                        this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist. Otherwise
                // they only move this playlist's cursor and redraw the rows, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                        null,
                        this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                String successMessage;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode instead of
                // the icon.
                ShuffleMode currentMode = getSavedShuffleMode();

                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    successMessage = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(ShuffleMode.SHUFFLE, successMessage);
                }
                else {
                    successMessage = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(ShuffleMode.SEQUENTIAL, successMessage);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String successMessage;
                RepeatMode currentMode = getSavedRepeatMode();
                RepeatMode targetMode;

                // Cycles through the modes from the saved one: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (currentMode) {
                case OFF:
                    successMessage = getString(R.string.repeating_current_song);
                    targetMode = RepeatMode.ONE_TRACK;
                    applyRepeatMode(targetMode, successMessage);
                    break;

                case ONE_TRACK:
                    successMessage = getString(R.string.repeating_all_songs);
                    targetMode = RepeatMode.ALL_TRACKS;
                    applyRepeatMode(targetMode, successMessage);
                    break;

                case ALL_TRACKS:
                    successMessage = getString(R.string.repeat_is_off);
                    targetMode = RepeatMode.OFF;
                    applyRepeatMode(targetMode, successMessage);
                    break;
                }
            }
        }
    }

    /**
     * Hands the manager a new playlist for the configured path with the saved modes, then starts
     * an EXPAND with the track resource ids and the save file name. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, which hides the refresh action shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.gartano.mp3.koplo.Audio574447.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio574447_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio574447/playlist_1014433_781143_574447";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        // The playlist is passed through a static on the manager, not in the intent, so it must be
        // set before startService.
        Audio574447_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574447_track_files);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574447_track_titles);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574447_track_descriptions);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574447_track_types);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.gartano.mp3.koplo.Audio574447.PlaylistManager.action.SAVE",
            null,
            this,
            Audio574447_PlaylistManager.class);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The manager's static playlist is set first because the SAVE intent carries only the file
        // name.
        Audio574447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the saved playlist no older than maxAge milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent(
            "com.gartano.mp3.koplo.Audio574447.PlaylistManager.action.LOAD",
            null,
            this,
            Audio574447_PlaylistManager.class);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra(
            "com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created on first use and otherwise given the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener clickListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;

            int layoutId = R.layout.audio_list_row_audio574447;
            recyclerView.setAdapter(new PlaylistAdapter(
                this, clickListener, menuListener, playlist, layoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or row 0 when none is stored.
            int selectedIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(selectedIndex);
        }

        // The cache check needs the playlist set just above.
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSameSource(audioService.getPlaylist());

                // Autoplay runs only while the service is preparing, or is paused on another
                // playlist; a service already on this playlist keeps its state. Either way the
                // request is used up.
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // Whether or not we did this, it's not "pending"
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean alreadyPlaying = playlist.isSameSource(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background only expandable playlists are refreshed: an expanded
        // status triggers a new expansion, a saved status reloads with a one-day limit, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio574447_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The list position and current track are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        // Binds to the audio service with a START action, binds to the cache service, registers
        // the three local receivers, then refreshes the playback UI.
        super.onStart();

        // Read on every start; playback intents from this class still pass player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent(
                "com.gartano.mp3.koplo.audio.action.START",
                null,
                this,
                AudioService.class);

            intent.putExtra(
                "com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The flag takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio service changes
        if (audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; an action left out here
            // never reaches it.
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.broadcast.STATE_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.gartano.mp3.koplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening for ringtone status
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gartano.mp3.koplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start listening for play list changes
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio574447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync stops its loop at the next item and keeps onPostExecute from
        // redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from Service
        if (serviceBound || serviceStarted) {
            // Unbinds when connected or when a bind was only requested, so a pending bind is not
            // left open.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes them be looked up again after restart.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot show a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Updates the controls from playback broadcasts; every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.gartano.mp3.koplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                    "com.gartano.mp3.koplo.extra.STATE");

                int playerType = intent.getIntExtra(
                    "com.gartano.mp3.koplo.extra.PLAYER_TYPE", 0);

                State state = State.valueOf(stateString);

                // Preparing and Playing show the pause button and stop blinking, Paused shows play
                // and starts blinking, and Stopped resets the time and clears any title other than
                // the placeholder.
                switch (state) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null)
                        blinker.start();

                    break;

                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    if (statusText != null) {
                        String noTrackString = getString(R.string.no_track);

                        if (!statusText.equals(noTrackString)) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Rows are redrawn after any state change, so the playing-row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.gartano.mp3.koplo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.gartano.mp3.koplo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gartano.mp3.koplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                    "com.gartano.mp3.koplo.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; when the service is stopped, any other text
                // blanks the title unless the placeholder is already recorded.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == State.Stopped) {
                    if (statusText != null) {
                        String noTrackTitle = getString(R.string.no_track);

                        if (!statusText.equals(noTrackTitle)) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.gartano.mp3.koplo.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                    "com.gartano.mp3.koplo.extra.ERROR_MESSAGE");

                // Error messages from the service replace the title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    private void stopTimeBlink() {
        // Only runs once the time view is known; it leaves the view visible, so a stop during the
        // hidden half of a blink does not leave the time missing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gartano.mp3.koplo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over as it is. A service playlist
        // from another source returns early and is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Both callers assign the new playlist to the field before calling, so this checks
                // whether the service already holds that instance.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameSource(newPlaylist))
                        return;

                    // The service's selected index is kept while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URL.
                    int selectedIndex = servicePlaylist.getCurrentIndex();

                    if (selectedIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1)
                                selectedIndex = newPlaylist.indexOf(currentItem.url);
                        }
                        else {
                            selectedIndex = -1;
                        }
                    }

                    // Only set if we guessed correctly
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }

                // Copies the service's player state onto the new playlist before handing it over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Receives the playlist manager's results and makes the activity, the adapter and the service
     * all use the playlist it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is known and
                // its playlist is null or has the same source as the old playlist.
                boolean isPlaying = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameSource(playlist))
                            isPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio574447_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The manager's playlist replaces this one, taking the saved repeat and
                    // shuffle modes instead of its own.
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // When the service was on the old version of this playlist, it is switched to
                    // the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is built by expansion.
                expandPlaylist();
            }
            else if ("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, except that it does not save from
                // here; the expand request already asked the manager to save.
                boolean isPlaying = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameSource(playlist))
                            isPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio574447_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh action is hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            }
            else if ("com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                    "com.gartano.mp3.koplo.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only an expansion error hides the refresh action; load and save errors
                    // change nothing here.
                    PlaylistStatus current = PlaylistStatus.valueOf(status);

                    switch (current) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The row whose info is being fetched. It is set before showDialog, read in onPrepareDialog,
     * cleared when a result is shown or the lookup is cancelled, and saved across recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The last reconciliation task; startCacheSync replaces it only after it has finished, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /** Runs the reconciliation once the cache service is connected and a playlist is there. */
    private void startCacheSync() {
        // A new task starts only when none exists or the previous one has finished, so at most one
        // started here runs at a time.
        if (playlist != null && audioCacheService != null &&
            (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Compares the cache service's records with the files on disk and with the current playback
     * for every row, and reports whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio574447 owner;

        @Override
        protected void onCancelled() { }

        @Override
        protected Object doInBackground(Object... params) {
            boolean visualsChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // The integrity setting decides whether files are checked on disk; the
                // auto-download setting decides whether queued downloads are restarted.
                boolean confirmIntegrity = CacheSettings.isCacheEnabled();
                boolean restartQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean matches = owner.playlist.isSameSource(owner.audioService.getPlaylist());

                    // The current item stays empty unless the service plays this playlist, so no
                    // row counts as current in that case.
                    AudioItem currentItem = AudioItem.empty();

                    if (matches)
                        currentItem = owner.audioService.getCurrentItem();

                    int size = owner.playlist.size();
                    // The loop checks for cancellation before each row, so onStop can stop it part
                    // way through.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean current = item.isSameItem(currentItem);

                        // Only URLs the cache service tracks have records to check.
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            // We just verify the filename still exists
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;

                                if (confirmIntegrity && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File f = new File(
                                                owner.audioCacheService.getPath(url));

                                            if (f.exists())
                                                fileExists = true;
                                        }
                                    }
                                }

                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    visualsChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                boolean fileExists = false;

                                if (confirmIntegrity && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File f = new File(
                                                owner.audioCacheService.getPath(url));

                                            if (f.exists())
                                                fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists)
                                    owner.audioCacheService.setDownloaded(url, true);
                                else
                                    owner.audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);

                                visualsChanged = true;
                            }

                            // The status comes from the record read before the changes above.
                            DownloadStatus status = cacheItem.status;

                            if (restartQueued &&
                                status == DownloadStatus.QUEUED) {

                                // Restart queued remote downloads
                                boolean preparable = item.isDownloadable() && !item.dataSource.isLive();

                                // Queued downloads are requested again only for items that are
                                // downloadable and not live.
                                if (preparable)
                                    owner.audioCacheService.enqueueDownload(item.url);
                            }
                            else if (status == DownloadStatus.PLAYING ||
                                status == DownloadStatus.STREAMING) {

                                boolean isActivePlaying = matches && current;

                                if (!isActivePlaying) {
                                    owner.audioCacheService.setStatus(url, DownloadStatus.STOPPED);
                                    visualsChanged = true;
                                }
                            }
                        }

                        // The active row's status follows the service: streaming, playing or
                        // paused; any other state leaves the record as it is.
                        if (matches && current) {
                            DownloadStatus newStatus;

                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newStatus = DownloadStatus.STREAMING;
                                }
                                else {
                                    newStatus = DownloadStatus.PLAYING;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                newStatus = DownloadStatus.PAUSED;
                            }
                            else {
                                continue;
                            }

                            owner.audioCacheService.setStatus(url, newStatus);
                            visualsChanged = true;
                        }
                    }
                }
                else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;

                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            // We just verify the filename still exists
                            boolean fileExists = false;

                            if (cacheItem.downloaded) {
                                if (confirmIntegrity && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File f = new File(
                                                owner.audioCacheService.getPath(url));

                                            if (f.exists())
                                                fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists)
                                    continue;

                                owner.audioCacheService.setDownloaded(url, false);
                            }
                            else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                if (confirmIntegrity && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File f = new File(
                                                owner.audioCacheService.getPath(url));

                                            if (f.exists())
                                                fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists)
                                    owner.audioCacheService.setDownloaded(url, true);
                                else
                                    owner.audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                            }
                            else {
                                // No changes of any sort
                                continue;
                            }

                            visualsChanged = true;
                        }
                    }
                }
            }

            // Boxed, because the task's result type is Object.
            return new Boolean(visualsChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean visualsChanged = (Boolean)result;

            // Redraws all rows only when something changed and the task was not cancelled.
            if (!isCancelled() && visualsChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
