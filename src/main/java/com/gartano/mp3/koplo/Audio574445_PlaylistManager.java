/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from four string-array resources named in the
 * intent, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * the instance field and in private SharedPreferences, so the static helpers can check progress
 * from any ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE intents use. CANCEL is caught in
 * onStartCommand on the main thread, which sets a flag and cancels the running loader or expander
 * so the worker's checks can stop.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.gartano.mp3.koplo.Playlist.PlaylistExpander;
import com.gartano.mp3.koplo.Playlist.PlaylistLoader;
import com.gartano.mp3.koplo.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574445_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Shared across service instances: LOAD and EXPAND replace it, while EXPAND and SAVE read it,
	 * so EXPAND or SAVE without an earlier load finds null.
	 */
	private static Playlist currentPlaylist;
	// Last status of this instance; it is also stored in SharedPreferences
	// for readStatus().
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio574445_PlaylistManager() {
		super("Audio574445_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted;
	 * an intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.LOAD", null, context,
				Audio574445_PlaylistManager.class);
		intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is stale (STALE), missing
	 * (NOT_FOUND) or unreadable (ERROR_LOADING). Example: maxAgeMillisecs 86400000 and a loader
	 * timestamp two days old give age 172800000, which is over the limit, so the result is STALE.
	 * A timestamp in the future gives a negative age, which is also STALE. On success the status
	 * is FRESH and AudioService gets the playlist before any broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist;

		playlist = null;
		PlaylistStatus playlistStatus = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while load() runs.
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				final long timestamp = System.currentTimeMillis();
				loader.load(Audio574445_PlaylistManager.this, filename);
				// This return saves no status, so it stays LOADING; onHandleIntent then checks
				// loader.isCancelled() to tell a cancel apart from a failure.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// A maxAgeMillisecs of 0 or less skips the age check.
				final long age = timestamp - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					playlistStatus = PlaylistStatus.STALE;
					saveStatus(playlistStatus);
					return null;
				}
				playlist = loader.getPlaylist(Audio574445_PlaylistManager.this);
				playlistStatus = PlaylistStatus.FRESH;
				saveStatus(playlistStatus);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
				saveStatus(playlistStatus);
			} catch (final IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
				saveStatus(playlistStatus);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. The stored string must be an enum constant
	 * name, as saveStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.gartano.mp3.koplo.Audio574445.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.gartano.mp3.koplo.Audio574445.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio574445_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast. On success the status goes SAVING, then SAVED, then a PLAYLIST_SAVED
	 * broadcast carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorSaving = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio574445_PlaylistManager.this, filename);
					saveStatus(PlaylistStatus.SAVED);
					// Broadcast saved event.
					final Intent intent = new Intent();
					intent.setAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		} else
			errorSaving = true;
		if (errorSaving) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value. The
	 * field copy is what the STATUS extra of the error and not-loaded broadcasts reports.
	 */
	private void saveStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				"com.gartano.mp3.koplo.Audio574445.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the last saved status, so each caller saves its error status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Otherwise a pending or running loader is
		// marked CANCELLED, and a live expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.gartano.mp3.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled load returns null from loadPlaylist, so this check must come
					// before the null test; without it a cancel would be broadcast as
					// PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancelled: only broadcast the error status.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast loaded event.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so receivers
							// that call getCurrentPlaylist() see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast not-loaded event.
						final Intent broadcastIntent = new Intent();
						// The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported a failure.
						broadcastIntent.setAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without trying a
					// load.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// EXPAND works on the playlist from an earlier LOAD or EXPAND; with none it ends
				// in ERROR_EXPANDING with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, since all four are
					// read with getStringArray below.
					final int filesResId = intent.getIntExtra(
							"com.gartano.mp3.koplo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.gartano.mp3.koplo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.gartano.mp3.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.gartano.mp3.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.gartano.mp3.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = Audio574445_PlaylistManager.this
								.getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL can reach it during expand(). The
							// folder, base URL, repeat mode and shuffle mode are copied from the
							// source playlist.
							expander = new PlaylistExpander(
									playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.baseUrl = playlist.baseUrl;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								result = expander
										.expand(
												files,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// Checked before result, because a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than as an error.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// On success the status goes EXPANDED, and then SAVING and SAVED (or
					// ERROR_SAVING) when saving was asked for.
					if (result != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded result. currentPlaylist is replaced by it just
						// below.
						AudioService.onPlaylistExpanded(result);
						// Broadcast expanded event.
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.gartano.mp3.koplo.Audio574445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.gartano.mp3.koplo.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save after expanding.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles
				// a null playlist or filename.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.gartano.mp3.koplo.PlaylistManager.extra.FILENAME"));
			} else if ("com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.CANCEL".equals(action))
				; // Handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy. The intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null
				&& "com.gartano.mp3.koplo.Audio574445.PlaylistManager.action.CANCEL".equals(
						intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
