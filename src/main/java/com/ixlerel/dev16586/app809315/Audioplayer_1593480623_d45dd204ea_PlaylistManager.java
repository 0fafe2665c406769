/*
 * Background worker that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome to the app through local broadcasts.
 * Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expansion and saving then read. Each status change
 * goes through setStatus, which also writes the status to shared preferences, so the static is*
 * helpers can query it without a service instance. An ACTION_CANCEL intent is acted on at once in
 * onStartCommand on the main thread, which signals the running job through volatile fields.
 */
package com.ixlerel.dev16586.app809315;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593480623_d45dd204ea_PlaylistManager extends IntentService
{
	/**
	 * Sends broadcasts only within this app's process; it is set in onCreate, so it is ready
	 * before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by all callers through the static accessors; it is replaced on each successful load
	 * or expansion and read by expansion and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Current file loader or writer; each load and save replaces it, so cancel and onDestroy reach
	 * whichever job is active.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1593480623_d45dd204ea_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1593480623_d45dd204ea_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when no save is in progress, so a save already under way
		// runs on; running or pending loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())))
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Reads the status persisted by putStatus, so it works from any context even when the service
	 * is not running, and returns UNKNOWN when nothing has been stored yet. The stored string must
	 * name a PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
			return status;
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check, so a saved copy is accepted whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1593480623_d45dd204ea_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before any work is done, so isLoadingOrExpanding reports the job
			// while it runs.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// An empty or missing filename fails at once with ERROR_LOADING; broadcastError leaves
			// out the filename extra when it is null.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over any result: the flag, a cancelled loader, or a cancelled
				// expander left from an earlier request in this instance each turn the outcome
				// into CANCELLED_LOADING.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					Intent succIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
					succIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see it.
					currentPlaylist = playlist;
					succIntent.putExtra(EXTRA_FILENAME, filename);
					succIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(succIntent);
				}
				else
				{
					// A null result without cancellation carries the status loadPlaylist chose,
					// such as NOT_FOUND, STALE or ERROR_LOADING, in EXTRA_STATUS.
					Intent errIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
					errIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errIntent.putExtra(EXTRA_STATUS, status.name());
					errIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(errIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local, so a later change to the static field cannot alter which
			// playlist this job expands.
			Playlist tmpPlaylist = currentPlaylist;
			if (tmpPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String playlistToExpandId = tmpPlaylist.id;
				// The four string-array resource ids default to 0 when absent, and all four are
				// looked up below, so callers must supply each one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the flag and a non-empty name. A missing filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) == false &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				// A cancel that arrived before this job started stops it here with
				// CANCELLED_EXPANDING, before any resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylist.id);
					return;
				}
				else if (tmpPlaylist != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						// The expander starts from the current playlist's id and title, and the
						// fields copied below carry its other metadata into the expanded playlist.
						playlistExpander = new Playlist.PlaylistExpander(tmpPlaylist.id,
								tmpPlaylist.title);
						if (playlistExpander != null)
						{
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = tmpPlaylist.description;
							expander.author = tmpPlaylist.author;
							expander.artwork = tmpPlaylist.artwork;
							expander.copyright = tmpPlaylist.copyright;
							expander.receiverClassName = tmpPlaylist.receiverClassName;
							// The four arrays go to expand together and are built into a new
							// Playlist; a cancel during expand is checked after this block.
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expanding because ACTION_CANCEL can call cancel() on this expander
				// while expand runs on the worker thread.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
				else
				{
					if (newPlaylist != null)
					{
						// Order on success: status, AudioService notice, new current playlist,
						// broadcast, then the optional save. The EXPANDED broadcast therefore goes
						// out before any save finishes.
						setStatus(PlaylistStatus.EXPANDED);
						// Given the new playlist, which the service takes if it holds this one.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent succIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
						succIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						succIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(succIntent);
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at this moment; savePlaylist reports ERROR_SAVING
			// if there is none or the filename is missing or empty.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread as the intent arrives, before it is queued, so a cancel
				// reaches a job already running on the worker thread instead of waiting behind it.
				// After the flag and both helpers are signalled, stopSelf ends the service; the
				// intent is still passed on to onHandleIntent, which ignores it.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status. Example with maxAge
	 * 86400000: a file stamped 90000000 ms before now gives an age of 90000000, which is more than
	 * maxAge, so the result is STALE and null. A timestamp later than now gives a negative age and
	 * is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without a status change; onHandleIntent then sees
				// the cancelled loader and reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return null;
				long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent makes it current
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer replaces any loader in playlistLoader; while status is SAVING, onDestroy
		// leaves it running.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. broadcastError reads the field,
	 * so setStatus must come before each error broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, and adds the filename and playlist id
	 * only when they are non-null; EXTRA_STATUS tells receivers which job failed and how.
	 */
	private void broadcastError(String filename, String playlistToExpandId)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistToExpandId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpandId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	public static String getPrefix()
	{
		return "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.";
	}

	/**
	 * Action and broadcast names share this prefix; the extras use a separate namespace without
	 * it.
	 */
	private static final String PREFIX = getPrefix();
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
