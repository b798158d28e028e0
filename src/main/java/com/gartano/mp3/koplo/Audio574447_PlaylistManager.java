package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is also
 * handled in onStartCommand on the main thread, because a queued intent would only be reached
 * after the running job ends.
 */
public class Audio574447_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix prepended to all actions of
	 * {@link Audio574447_PlaylistManager} plus a trailing dot.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Ends with a dot. setStatus and readStatus drop that dot to name the status preferences file.
	 */
	private static final String ACTION_PREFIX =
			"com.gartano.mp3.koplo.Audio574447.PlaylistManager.";

	/** Load playlist from the file name supplied by the
	 * com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME extra.
	 * A max age in milliseconds may also be supplied in the
	 * com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * extra; {@link Audio574447_PlaylistManager#createLoadIntent} sets it to 0,
	 * which skips the age check.
	 * After successfully loading the Playlist, this service sets the current
	 * playlist reference to the loaded Playlist and sends a
	 * com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_LOADED broadcast
	 * with the Playlist ID and the file name as extras. If the Playlist could not
	 * be loaded a PLAYLIST_NOT_LOADED broadcast with the status and the file name
	 * is sent instead. A missing file name or a cancelled load sends an
	 * error broadcast.
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/** File name of the playlist to be loaded or saved. */
	public static final String EXTRA_FILENAME =
			"com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME";

	/** Maximum age in milliseconds a playlist file can be to be considered valid.
	 * Default is 1000 * 60 * 60 * 24. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Expand the current Playlist with the string array resources given
	 * by the FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
	 * TRACK_TYPES_RES_ID extras. If the boolean extra
	 * com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 * is set, the expanded Playlist is saved afterwards under the name
	 * given by the file name extra.
	 * On success the expanded Playlist becomes the current playlist and
	 * com.gartano.mp3.koplo.Audio574447.PlaylistManager.broadcast.PLAYLIST_EXPANDED
	 * is sent with the Playlist ID extra set. On cancellation or error an
	 * error broadcast with the status is sent.
	 * */
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
			"com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	
	/** Cancels loading or expanding if the service is currently loading or expanding.
	 * The status of ACTION_LOAD or ACTION_EXPAND will then be set to CANCELLED_LOADING or
	 * CANCELLED_EXPANDING. */
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	/** Saves the current Playlist to the file name
	 * supplied by the EXTRA_FILENAME extra. If saved successfully
	 * the status will be set as SAVED and if there's an error saving
	 * the status will be set as ERROR_SAVING. */
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	/** Indicates a broadcast notification that the playlist was loaded successfully and is
	 * available with the extras for ID EXTRA_PLAYLIST_ID and EXTRA_FILENAME. */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Indicates a broadcast notification that the playlist was saved successfully and is
	 * available with the extra for the file EXTRA_FILENAME. */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Indicates a broadcast notification that the playlist was not loaded successfully and is
	 * available with the extras for the file EXTRA_FILENAME and the status EXTRA_STATUS. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Indicates a broadcast notification that there was an error and is
	 * available along with the extras EXTRA_STATUS, EXTRA_FILENAME
	 * and EXTRA_PLAYLIST_ID. */
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS =
			"com.gartano.mp3.koplo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.gartano.mp3.koplo.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Create an intent that loads the given file without an age check. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio574447_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Must be a long: a Bundle returns the one-day default when an int is stored under a long
		// key. 0 fails the maxAge > 0 test in loadPlaylist, so no age check is done.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing clears this flag, so it stays set for the rest of this service instance.
				cancelled = true;
				// Mark the running loader and expander as cancelled.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If the service is shut down, cancel a running loader
	 * and a running expander.
	 */
	@Override
	public void onDestroy() {
		// Don't let a save be cancelled even if the service is
		// completely destroyed
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is; only a save is spared.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	public Audio574447_PlaylistManager() {
		super("Audio574447_PlaylistManager");
	}

	/** Set the status of internal requests to a SharedPreference. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so readStatus in another component sees the new value at
		// once. The status also stays stored after the process ends.
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.lastIndexOf('.')).toString(), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** Read the set load status in a SharedPreference. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.lastIndexOf('.')).toString(), Context.MODE_PRIVATE);
		if (sp != null) {
			// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Set the playlist as currentPlaylist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Save the given playlist with the given file name. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null file name or an empty file name all end below with ERROR_SAVING
		// and an error broadcast.
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// This replaces the loader field, so a CANCEL during a save targets the save
					// loader. onDestroy spares it while the status is SAVING.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						try {
							loader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
						catch (IOException e) {
							e.printStackTrace();
							setStatus(PlaylistStatus.ERROR_SAVING);
							broadcastError(filename, null);
						}
						// Returning here keeps the failure path below from running after a success
						// or after an IOException.
						return;
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A CANCEL can arrive while loading, so the flag and the loader state are both
					// checked before any result is used.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The broadcast carries whatever status loadPlaylist left, for example STALE
					// or NOT_FOUND.
					if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
					else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a later change to the static field can't affect this expansion.
				final Playlist aPlaylist = currentPlaylist;
				if (aPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String filename;
				// The four resource IDs default to 0, and getStringArray throws
				// Resources.NotFoundException for ID 0, so all four extras are needed.
				int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean doSave;
				// An empty file name turns saving off. A null name with the flag set still reaches
				// savePlaylist, which reports ERROR_SAVING.
				if ("".equals(filename))
					doSave = false;
				else
					doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null; // Set this to what's returned from the expander.
				// A CANCEL that arrived before this intent started is caught here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, aPlaylist.id);
					return;
				}
				else {
					if (aPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(fileResID);
								final String[] titles = resources.getStringArray(titleResID);
								final String[] descriptions = resources.getStringArray(descResID);
								final String[] types = resources.getStringArray(typeResID);
								// The expander takes its metadata from the current playlist, so
								// the expanded playlist keeps it.
								expander.folder = aPlaylist.folder;
								expander.baseUrl = aPlaylist.baseUrl;
								expander.repeatMode = aPlaylist.repeatMode;
								expander.shuffleMode = aPlaylist.shuffleMode;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				// A CANCEL during expand() is checked before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, aPlaylist.id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers see the expanded playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving happens after the EXPANDED broadcast. The status then moves through
					// SAVING to SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, aPlaylist.id);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A missing file name ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				return;
			}
			else
				return;
		}
	}
		
	
	/**
	 * All three checks read the stored status, not the field. EXPANDING counts as loading here and
	 * as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load. Age = now − loader.timestamp; e.g. now 5,000 and
				// timestamp 4,000 give 1,000 ms. A timestamp in the future gives a negative age,
				// which is rejected.
				long longPlaylistTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null on cancel or failure without touching the status.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				longPlaylistTime = longPlaylistTime - loader.timestamp;
				if (maxAge > 0) {
					// Reject the playlist if its age is negative or above
					// maxAge. A maxAge of 0 skips this check.
					if ((longPlaylistTime < 0) || (longPlaylistTime > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// Must stay above the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the status field as it is now, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(i);
	}
	
}
