/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can query progress through readStatus and
 * its helpers. A load stores its playlist in the static currentPlaylist. Expand and save both read
 * that playlist, so they depend on a prior successful load or a call to setCurrentPlaylist. Cancel
 * requests are handled on the main thread in onStartCommand, which sets flags the worker checks
 * between steps.
 */
package com.ixlerel.dev16586.app809315;

import static com.ixlerel.dev16586.app809315.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593480627_e22e62fafa_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for the request and broadcast action names; it is also the source of
     * PREFS_NAME.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev16586.app809315.PlaylistManager.";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Drops the trailing dot, so the preferences file is named after the prefix without it.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set to true by a cancel request on the main thread and read by the worker thread; volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark an in-progress load
     * as cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; it is the input for both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored into shared preferences by setStatus; the broadcasts read this field to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Audioplayer_1593480627_e22e62fafa_PlaylistManager()
    {
        super("Audioplayer_1593480627_e22e62fafa_PlaylistManager");
    }

    /**
     * The current status name is sent so receivers can tell why the request failed; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persisting the status, not just holding it in memory, is what lets the static readStatus see
     * it from other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written; otherwise it maps the stored name back
     * to the enum constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREF_STATUS))
        {
            final String status = sp.getString(PREF_STATUS, UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * fresh enough; every other path returns null and leaves the reason in status, except a
     * cancelled load, which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    final long fileAge = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less disables the check, and a negative age counts
                    // as stale. For example, with the one-day default of 86400000 ms, a file
                    // written 90000000 ms ago ends up STALE and null is returned.
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
                    {
                        result = playlistFile.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist before the status broadcast is
                        // sent by onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(STALE);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age. Without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent buildLoadIntent(final Context context, final String fileName)
    {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1593480627_e22e62fafa_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is obtained here, before any intent is handled, because every
        // result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running so the file is not cut short; only a running or
        // pending load is marked cancelled.
        if (status != SAVING)
        {
            if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect even while
     * the worker is busy with an earlier request. The cancel intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the file may be at most one day old (86400000 ms).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((fileName != null) && (!"".equals(fileName)))
                {
                    final Playlist result = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel counts whether it came through the service flag, the loader, or an
                    // expander left from an earlier request.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        // status still holds the reason set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING), and it is sent so receivers can tell these cases apart.
                        if (result == null)
                        {
                            final Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(reply);
                        }
                        else
                            if (result != null)
                            {
                                final Intent reply = new Intent();
                                reply.setAction(ACTION_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist on receipt gets this playlist. The
                                // broadcast itself carries only the id.
                                currentPlaylist = result;
                                reply.putExtra(EXTRA_FILENAME, fileName);
                                reply.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                    }
                }
                else
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else
                if (ACTION_EXPAND.equals(action))
                {
                    setStatus(EXPANDING);
                    // currentPlaylist is read once into a local, so the id used in later
                    // broadcasts matches the playlist that was expanded.
                    final Playlist basePlaylist = currentPlaylist;

                    if (basePlaylist != null)
                    {
                        Playlist expandedPlaylist = null;
                        final Resources resources = getResources();
                        // Each resource id defaults to 0 when its extra is absent.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename counts as not empty here; savePlaylist then rejects
                        // the null name and reports ERROR_SAVING.
                        final boolean fileNameNotEmpty = !"".equals(fileName);
                        final boolean saveAfterExpanding = fileNameNotEmpty && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // A cancel that arrived before expansion began ends the request early,
                        // without building anything.
                        if (cancelled)
                        {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                            return;
                        }
                        else
                            if ((basePlaylist != null) && (resources != null))
                            {
                                // The expanded playlist keeps the base playlist's id and title,
                                // and the lines below copy the rest of its metadata across.
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (playlistExpander != null)
                                {
                                    final String[] items = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.author = basePlaylist.author;
                                    playlistExpander.artwork = basePlaylist.artwork;
                                    playlistExpander.category = basePlaylist.category;
                                    playlistExpander.receiverClassName = basePlaylist.receiverClassName;
                                    // The four arrays are passed in order: files, titles,
                                    // descriptions, track types.
                                    expandedPlaylist = playlistExpander.expand(items, titles, descriptions, trackTypes).build();
                                }
                            }

                        // The expander can be cancelled from onStartCommand or onDestroy while
                        // expand runs, so its state is checked before the result is used.
                        if ((playlistExpander != null) && playlistExpander.isCancelled())
                        {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        }
                        else
                            if (expandedPlaylist != null)
                            {
                                setStatus(EXPANDED);
                                // The audio service gets the expanded playlist.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null)
                                {
                                    final Intent reply = new Intent();
                                    reply.setAction(ACTION_PLAYLIST_EXPANDED);
                                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the current one, so a later
                                    // save request writes the expanded version.
                                    currentPlaylist = expandedPlaylist;
                                    reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(reply);
                                }

                                // The save runs on the same worker thread. It moves the status on
                                // to SAVING and then to SAVED or ERROR_SAVING, and sends its own
                                // broadcast.
                                if (saveAfterExpanding)
                                {
                                    savePlaylist(expandedPlaylist, fileName);
                                }
                            }
                            else
                            {
                                setStatus(ERROR_EXPANDING);
                                broadcastError(null, basePlaylist.id);
                            }
                    }
                    else
                    {
                        // No current playlist to expand, so there is no id to report.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action))
                    {
                        // Setting SAVING here also keeps onDestroy from cancelling the file write.
                        setStatus(SAVING);
                        // Saves whatever currentPlaylist holds at this point, which may be the
                        // loaded or the expanded playlist.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else
                        if (ACTION_CANCEL.equals(action))
                        {
                            // cancelling is handled in onStartCommand
                        }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist used by later expand and save requests without loading it
     * from a file.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audioplayer_1593480627_e22e62fafa_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Success sends the SAVED broadcast and returns early. A null playlist, a null or empty
     * filename, or an IOException during the write all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, fileName);
                    setStatus(SAVED);
                    broadcastSaved(fileName);
                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
