/*
 * Loads, expands and saves playlists in the background, one request at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Every step records a status
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through readStatus and the static helpers without holding the service. Playlists never travel in
 * broadcast extras: the loaded or expanded playlist is stored in the static currentPlaylist field,
 * and receivers fetch it with getCurrentPlaylist once the broadcast arrives. CANCEL is acted on in
 * onStartCommand on the main thread, because queued intents reach onHandleIntent only after the
 * current one returns. EXPAND and SAVE both work on whatever currentPlaylist holds from an earlier
 * LOAD, EXPAND or setCurrentPlaylist call.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1593480629_0178b86bf5_PlaylistManager extends IntentService {

    /**
     * Every request action and every broadcast action in this class begins with this prefix, so
     * callers can use it to recognise any of them.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    // Incoming requests
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.";
    /**
     * onHandleIntent dispatches each of these request actions, except CANCEL, which takes effect
     * in onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME";
    /**
     * Largest accepted age of a loaded file in milliseconds. Zero or a negative value turns off
     * the staleness check in loadPlaylist, and a LOAD intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources whose entries are read and passed together to the expander. If
     * an extra is missing, its id reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used only by EXPAND. An empty filename turns it off, while a null filename still reaches
     * savePlaylist, which then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Outgoing broadcasts
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name(), so a receiver turns it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS";

    // Shared preferences file holding the last status
    private static final String PREFS_NAME = "com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager";
    
    // PlaylistManager state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or the saver for the request in progress. It is volatile because
     * onStartCommand and onDestroy set its state from the main thread while the worker thread uses
     * it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expander of the latest EXPAND request, reachable from the main thread so that it
     * can be cancelled part-way through.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the handoff outlives each service instance; the LOADED and EXPANDED broadcasts
     * announce a playlist that is read from here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Reads the status that setStatus last persisted and returns UNKNOWN when nothing has been
     * stored yet. Because it reads preferences, it still answers after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                currentStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return currentStatus;
    }
    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audioplayer_1593480629_0178b86bf5_PlaylistManager() {
        super("Audioplayer_1593480629_0178b86bf5_PlaylistManager");
    }

    /**
     * Max age is set to 0 here, so a playlist loaded through this intent is never rejected as
     * STALE. LOAD intents built without this method fall back to the one-day default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593480629_0178b86bf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager ;

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent through this manager stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistFile holds the saver created by savePlaylist and is left
        // untouched. In every other status, a loader that is still running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Stop the playlistFile if it's not null and it's currently busy
            if (
                    playlistFile != null
                    && (playlistFile.isRunning() || playlistFile.isPending())
                )
            {
                // Tell the loader to cancel
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {

                // Status is persisted before the work starts, so readStatus and isLoadingOrExpanding
                // report LOADING while this handler runs.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, that is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
                // A null or empty filename fails before any file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    sendErrorBroadcast(filename, null);
                } else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null unless the result is FRESH.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation wins over a loaded result. An expander left cancelled by an
                    // earlier EXPAND on this instance also makes this load count as cancelled.
                    if (
                            cancelled
                    || ( playlistFile != null && playlistFile.isCancelled() )
                    || ( expander != null && expander.isCancelled() )
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // On this path the status stays FRESH, as set inside loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The playlist itself is handed over through the static field
                        currentPlaylist = playlist;
                        
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // The status extra lets receivers tell STALE apart from NOT_FOUND or
                        // ERROR_LOADING. For example, a file written two days ago, loaded with the
                        // one-day default, arrives here as STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist;

                // Expansion needs a playlist already placed in the static field by a LOAD or by
                // setCurrentPlaylist.
                playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                    return;
                }

                // The id is captured now so that the error broadcasts below can name the playlist
                // even when expansion produces nothing.
                final String playlistId = playlist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                
                // A CANCEL that arrived earlier stops the request before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander is built for each request and kept in the field so that
                        // CANCEL or onDestroy can stop it. It copies the source playlist's
                        // metadata so the built playlist keeps it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            expander.receiverClassName = playlist.receiverClassName;
                            
                            // The expand call followed by build creates a new playlist and leaves
                            // the source unchanged in currentPlaylist until the success branch
                            // below replaces it.
                            expanded = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build()
                                    ;
                        }
                    }
                }

                // A cancel from the main thread may land during expand, so cancellation is checked
                // before the result and takes precedence over it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    sendErrorBroadcast(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    {
                        // AudioService is handed the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                    }

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist itself is handed over through the static field
                    currentPlaylist = expanded;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    localBroadcastManager.sendBroadcast(broadcast);

                    // The save runs on the same worker thread right after the EXPANDED broadcast,
                    // so the status moves on to SAVING and then SAVED or ERROR_SAVING, and a SAVED
                    // or ERROR broadcast follows.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, whether it came from a
                // load, an expansion or setCurrentPlaylist.
                setStatus( PlaylistStatus.SAVING);

                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));    
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
            
        }
    }

    /**
     * Runs on the main thread before super queues the intent, which is the only way a CANCEL can
     * reach the loader or expander while onHandleIntent is busy. The CANCEL intent is still queued
     * afterwards, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Checks staleness as follows: with maxAgeMillis > 0, a file is STALE if its age is negative
     * or above the limit. For example, a limit of 86,400,000 and a timestamp 90,000,000 ms old
     * gives STALE and a null return. A load that was cancelled but did not fail leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader is stored in the field before loading starts, so a CANCEL that arrives
        // during load can mark it.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(Audioplayer_1593480629_0178b86bf5_PlaylistManager.this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Nothing loaded
                    if (playlistFile.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)
                            ) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this path returns a playlist. AudioService hears about it before
                        // onHandleIntent sends the LOADED broadcast.
                        playlist = playlistFile.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it replaces playlistFile with a saver that wraps the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);

            sendErrorBroadcast(filename, null);
            
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audioplayer_1593480629_0178b86bf5_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The status always travels with the broadcast, but the filename and playlist id are added
     * only when non-null, so receivers must allow for either one to be missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the field first and then persists the value. commit writes synchronously, so readStatus
     * sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                prefsEd.commit();
            }
        }
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they answer without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status=readStatus(context); return   status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status=readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1593480629_0178b86bf5_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1593480629_0178b86bf5_PlaylistManager.currentPlaylist;
    }
}
