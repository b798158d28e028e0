/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each outcome goes out as a local broadcast, and a status value is persisted to
 * shared preferences so other components can query it through the static readers without holding
 * the service. A LOAD reads a file through a loader and, on success, installs the result as the
 * static current playlist. An EXPAND rebuilds that current playlist from four string-array
 * resources, replaces it, and can then save it. A CANCEL is acted on in onStartCommand on the main
 * thread, setting flags that the worker checks after loading or expanding.
 */
package com.gartano.mp3.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574449_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot, which readStatus and setStatus strip to form the preferences file name. The
	 * extras use a different prefix without the class segment, so extra keys never share a prefix
	 * with action names.
	 */
	private static final String ACTION_PREFIX="com.gartano.mp3.koplo.Audio574449.PlaylistManager.";
	private static final String EXTRA_PREFIX="com.gartano.mp3.koplo.PlaylistManager.";
	// Actions
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	// Broadcasts
	private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist. Only
	 * a successful LOAD or EXPAND, or an outside call to setCurrentPlaylist, changes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status that broadcastError and the not-loaded broadcast report. Other
	 * components see only the persisted copy, through readStatus.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	public Audio574449_PlaylistManager()
	{
		super("Audio574449_PlaylistManager");
	}


	/**
	 * Puts a max age of 0, which turns off the age check in loadPlaylist. The one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Loads a playlist
	 * @param filename the file to load
	 * @param maxAgeMillis if greater than zero, this is the maximum time allowed since the timestamp on the file
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null on every path except a successful read. If the loader is cancelled or has
		// failed, status is left unchanged, which is LOADING when called from onHandleIntent().
		Playlist playlist=null;
		loader = new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// Taken before the load, so time spent reading the file does not count toward the
				// file's age.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader is cancelled or has failed, return without reading
				if(loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}
				
				// If the file is too old, return null
				long timestamp=loader.timestamp;
				long age=now-timestamp;
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// 90000000 exceeds the limit, giving STALE and null. A timestamp in the future
				// gives a negative age and is also stale.
				if( (maxAgeMillis>0)  && (age<0 || age>maxAgeMillis)  )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist=loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Saves a playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if(playlist!=null  &&  filename!=null  &&  !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader. While status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent=new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					return;
				}
				catch(IOException e)
				{
					// After an IOException, execution leaves the if and reaches the ERROR_SAVING
					// status and error broadcast below.
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Gets the status of the playlist manager, as stored in the shared preferences
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is ACTION_PREFIX without its trailing dot, the same name setStatus writes
		// to.
		SharedPreferences sp=context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if(sp!=null)
		{
			if(sp.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name. Only setStatus in this class writes the key, and it writes
				// enum names.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	/**
	 * Sets the status of the PlaylistManager and stores it in the shared preferences
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		SharedPreferences sp=getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if(sp!=null)
		{
			SharedPreferences.Editor editor=sp.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}		
	}

	
	/**
	 * Broadcasts an error with the current status
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent=new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever setStatus stored last, so every caller sets the failure status before
		// calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	
	/**
	 * Gets the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the instance field, so it works from any context,
		// even when no service instance exists.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding().
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Cancel loading unless we are in the middle of saving
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander!=null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			
			// Start loading
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86400000 ms) only when the intent carries no max-age
				// extra.
				final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Null here covers stale, not found and I/O errors. It also covers a loader that
				// was cancelled or failed, and in that case the status is still LOADING.
				final Playlist playlist=loadPlaylist(filename, maxAgeMillis);

				// loader.isCancelled() being true after loadPlaylist() returns means the load did not
				// finish; this is treated the same as a cancel.
				boolean stop=cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled());
				if(stop)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist!=null)
				{
					if(playlist!=null)
					{
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast that the playlist couldn't be loaded
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
					// the loader failed without an exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			}
			
			// Expand the playlist
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static current playlist, so a LOAD must have succeeded
				// first, or setCurrentPlaylist must have been called.
				final Playlist playlist=getCurrentPlaylist();
				
				if(playlist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId=playlist.id;
				Playlist expandedPlaylist=null;
				// Each id defaults to 0. Resources.getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers need to supply
				// all four.
				int filesResId=intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
				int titlesResId=intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId=intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId=intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename=intent.getStringExtra(EXTRA_FILENAME);	// the filename to save to, if required
				// An empty filename disables saving. A null filename keeps the extra's value, and
				// savePlaylist then rejects the null with ERROR_SAVING.
				boolean saveAfter="".equals(filename)?false:intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
			
				// The service might have been cancelled before expanding started
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Expand the playlist
				else if(playlist!=null)
				{
					Resources res=getResources();
					if(res!=null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander!=null)
						{
							String[] files=res.getStringArray(filesResId);
							String[] titles=res.getStringArray(titlesResId);
							String[] descriptions=res.getStringArray(descriptionsResId);
							String[] trackTypes=res.getStringArray(trackTypesResId);
		
							// Set some extra info in the expander
							expander.folder=playlist.folder;
							expander.baseUrl=playlist.baseUrl;
							expander.repeatMode=playlist.repeatMode;
							expander.shuffleMode=playlist.shuffleMode;
							
							Playlist tempPlaylist=expander.expand(files, titles, descriptions, trackTypes).build();
							if(tempPlaylist!=null)
							{
								expandedPlaylist=tempPlaylist;
							}
						}
					}
				}
				
				// Check if we need to stop after expanding
				if(expander!=null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expandedPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist!=null)
					{
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the expanded one.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if(saveAfter)
					{
						savePlaylist(expandedPlaylist, filename);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			// Save the current playlist
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. A null current playlist or a missing
				// filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// Cancel
			else if(ACTION_CANCEL.equals(action))
			{
				// (Handled in onStartCommand())
			}
			
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Nothing in this class sets it back to false, so any later LOAD or EXPAND handled
				// by this instance also ends as cancelled.
				cancelled=true;
				if(loader!=null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
