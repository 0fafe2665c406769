/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist and keeps it in
 * the static currentPlaylist. A later expand builds a fuller playlist from four string-array
 * resources around it, replaces currentPlaylist and can save it, while a save writes
 * currentPlaylist to a file, so a load must come before either. Each step passes through
 * setStatus, which writes the status to a field and to shared preferences, where the static
 * helpers read it. Cancel requests are handled in onStartCommand on the main thread, by setting
 * flags that the worker checks after each long call returns.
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

public class Audioplayer_1593480625_b4403a4d5f_PlaylistManager extends IntentService
{
   /**
    * Set only by a cancel request on the main thread and read by the worker thread, hence
    * volatile; nothing shown clears it, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Last value passed to setStatus; onDestroy reads it to spare a save, and every error or
    * not-loaded broadcast sends its name.
    */
   private volatile PlaylistStatus status = UNKNOWN;
   /**
    * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
    * which is why both operation fields are volatile.
    */
   private volatile Playlist.PlaylistFile playlistLoader; // loader of playlist file
   private volatile Playlist.PlaylistExpander playlistExpander; // playlist expander
   private LocalBroadcastManager broadcastManager;

   /**
    * Shared-preferences file holding the status, so code holding any ContextWrapper can query it
    * through getStatus without reaching this service.
    */
   public static final String PREFERENCES_NAME = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager";
   private static final String PREFERENCES_KEY_STATUS = "STATUS";

   /**
    * Public so other components can build a cancel intent; it is acted on in onStartCommand, not
    * on the worker queue.
    */
   public static final String ACTION_CANCEL = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.action.CANCEL";
   private static final String ACTION_LOAD = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.action.SAVE";

   /**
    * Sent through LocalBroadcastManager, so only receivers registered in this app process get
    * them.
    */
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.broadcast.PLAYLIST_SAVED";

   private static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.broadcast.ERROR";

   /**
    * Extra keys use a shorter prefix than the action names, so getActionPrefix does not match
    * them.
    */
   private static final String EXTRA_FILENAME = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS";
   /**
    * Static so it survives between intents and service instances in the same process: a load sets
    * it, an expand reads and replaces it, a save reads it.
    */
   private static Playlist currentPlaylist; // current playlist being loaded/expanded

   public Audioplayer_1593480625_b4403a4d5f_PlaylistManager()
   {
      super("Audioplayer_1593480625_b4403a4d5f_PlaylistManager");
   }

   /**
    * Max age 0 makes loadPlaylist accept a stored playlist of any age; an intent without this
    * extra would get the 86400000 ms (24 hour) default instead.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1593480625_b4403a4d5f_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast helper uses this manager, so it must be set before onHandleIntent runs,
      // which the service lifecycle ensures.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      if (status != SAVING) // do not cancel the file operation while saving
      {
         // The loader is cancelled by writing its state field directly; a loader that has already
         // finished is left alone.
         if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (playlistExpander != null)
      {
         if (playlistExpander.isPending() || playlistExpander.isRunning())
            playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      long maxAgeMillis;
      Resources res;

      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) // load playlist from storage, resulting playlist is not expanded
         {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename ends the request with ERROR_LOADING; for null the error
            // broadcast carries no filename extra.
            if (filename == null || "".equals(filename) )
            {
               setStatus(ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null unless the stored playlist was fresh.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is tested after the load returns because it arrives on another thread;
            // an expander left cancelled from an earlier expand in this instance also counts.
            if (cancelled ||
                  (playlistLoader != null && playlistLoader.isCancelled()) ||
                  (playlistExpander != null && playlistExpander.isCancelled()))
            {
               setStatus(CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only on a successful load, so a failed load
                     // leaves the previous playlist for expand and save.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // The status tells receivers why: for example with maxAgeMillis 86400000 and a
                  // file stored 172800000 ms before the request, loadPlaylist sets STALE and this
                  // broadcast carries "STALE".
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) // expand the playlist previously got from load request
         {
            setStatus(EXPANDING);
            boolean saveAfterExpanding;
            // Expansion works only on a playlist set by an earlier load or by setCurrentPlaylist;
            // without one it fails with ERROR_EXPANDING.
            Playlist original = currentPlaylist; // get playlist which is the original one
            if (original == null)
            {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // Callers must supply all four array IDs, since Resources.getStringArray throws
            // NotFoundException for an ID that does not exist, such as the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty filename; a null filename passes this
            // test, but savePlaylist then ends with ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The id is kept apart so the later error broadcasts can name the playlist.
            String playlistId = original.id;
            Playlist result = null;
            if (cancelled) {
               setStatus(CANCELLED_EXPANDING);
               broadcastError(null, original.id);
               return;
            }
            else if (original != null && (res = getResources()) != null)
            {
               // The expander gets the original's metadata so the built playlist keeps the title,
               // artwork and receiver class of the loaded one.
               playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
               if (playlistExpander != null)
               {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descrs = res.getStringArray(descrsResId);
                  String[] types = res.getStringArray(typesResId);
                  playlistExpander.title = original.title;
                  playlistExpander.subtitle = original.subtitle;
                  playlistExpander.description = original.description;
                  playlistExpander.artwork = original.artwork;
                  playlistExpander.receiverClassName = original.receiverClassName;
                  result = playlistExpander.expand(files, titles, descrs, types).build();
               }
            }
            // A cancel that arrived while expand ran is detected here, after the fact, and the
            // result is dropped.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
               setStatus(CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            if (result != null)
            {
               setStatus(EXPANDED);
               // The service is told about the expanded result, which also becomes
               // currentPlaylist.
               AudioService.onPlaylistExpanded(result);
               Intent broadcastIntent;
               if (result != null) {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replacing currentPlaylist lets a later ACTION_SAVE write the expanded playlist
                  // rather than the loaded one.
                  currentPlaylist = result;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               if (saveAfterExpanding) {
                  // Saving in the same request moves the status from EXPANDED through SAVING to
                  // SAVED or ERROR_SAVING.
                  savePlaylist(result, filename);
               }
            }
            else
            {
               setStatus(ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) // save expanded playlist (in memory) to storage
         {
            setStatus(SAVING);
            Playlist p = currentPlaylist; // get current Playlist (which has been expanded already)
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist rejects a null playlist or filename itself, so no check is needed here.
            this.savePlaylist(p, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // this action is actually handled by onStartCommand method
            // which directly cancels the playlist operation (load or expand)
            // here resides nothing to do
         }
      }
   }

   /**
    * Load playlist
    * @param filename name of file that contains the playlist
    * @param maxAgeMillis maximum accepted age of the stored playlist, 0 or less for no limit
    * @return Playlist object if loaded or null on failure (eg. not found)
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist p = null;
      // The new loader is kept in the field before loading so onStartCommand and onDestroy can
      // cancel it mid-load.
      if ((playlistLoader = new Playlist.PlaylistFile()) != null)
      {
         try
         {
            // Age is measured from when the request started, not from when the file finished
            // loading.
            final long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename); // load Playlist from storage
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               // For example a start time of 1000000 and a stored timestamp of 900000 give an age
               // of 100000 ms, accepted under a one-day limit; a timestamp later than the start
               // gives a negative age, rejected whenever a limit applies.
               final long playlistAge = startTime - playlistLoader.timestamp;
               if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
               {
                  p = playlistLoader.getPlaylist(this);
                  // FRESH replaces LOADING only on success; a cancelled load leaves the status as
                  // it was and returns null.
                  setStatus(FRESH);
                  // AudioService is told about the playlist before onHandleIntent sends the loaded
                  // broadcast.
                  AudioService.onPlaylistLoaded(p);
               }
               else
               {
                  // A stale playlist is not returned, so the caller sends the not-loaded
                  // broadcast.
                  setStatus(STALE);
               }
            }
            else if (playlistLoader.isFailed())
            {
               setStatus(ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay above the IOException one, since FileNotFoundException is a
            // subclass and would otherwise never reach its own branch.
            setStatus(NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
         }
      }
      return p;
   }

   /**
    * Saves expanded playlist already prepared in PlaylistManager
    * @param p Playlist object to save
    * @param filename file name of storage file
    */
   private void savePlaylist(Playlist p, String filename)
   {
      if (p == null || filename == null || "".equals(filename))
      {
         setStatus(ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      // The loader field is reused for saving, and this SAVING status is what makes onDestroy
      // leave the file write running.
      setStatus(SAVING);
      playlistLoader = new Playlist.PlaylistFile(p);
      if (playlistLoader == null)
         return;
      try
      {
         playlistLoader.save(this, filename);
         setStatus(SAVED);
         broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while the
    * worker is still busy; the cancel intent itself is still passed on and ignored by
    * onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent startIntent, int flags, int startId)
   {
      if (startIntent != null)
      {
         String action = startIntent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (playlistExpander != null)
               playlistExpander.cancel();
            stopSelf(); // stop service (IntentService)
         }
      }
      return super.onStartCommand(startIntent, flags, startId);
   }

   /**
    * Returns UNKNOWN when nothing was ever stored; valueOf round-trips because storeStatus only
    * ever writes a constant's name().
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus st = UNKNOWN;
      SharedPreferences shp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (shp != null)
      {
         if (shp.contains(PREFERENCES_KEY_STATUS))
         {
            String sst = shp.getString(PREFERENCES_KEY_STATUS, UNKNOWN.name());
            st = PlaylistStatus.valueOf(sst);
         }
      }
      return st;
   }

   /**
    * Put preference for PlaylistManager: status
    * @param key key preference key
    * @param status PlaylistStatus status value
    */
   private void storeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences shp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (shp != null)
      {
         SharedPreferences.Editor shpEditor = shp.edit();
         if (shpEditor != null)
         {
            shpEditor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call right after setStatus sees the new
            // value.
            shpEditor.commit();
         }
      }
   }

   /**
    * Both copies must change together: the field feeds broadcasts and onDestroy, the stored copy
    * feeds the static helpers.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      storeStatus(PREFERENCES_KEY_STATUS, status);
   }


   /**
    * Broadcast playlist saved
    * @param fileName name of file the playlist has been saved to
    */
   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The status extra is read from the field, so each caller calls setStatus before this; filename
    * and id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Matches the start of every action and broadcast name above, so receivers can filter by
    * prefix.
    */
   public static String getActionPrefix()
   {
      return "com.ixlerel.dev16586.app809315.Audioplayer_1593480625_b4403a4d5f.PlaylistManager.";
   }

   /**
    * Lets other code choose the playlist that the next expand or save will use.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the stored status, not the field, so they work from any component without
    * a running service.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == LOADING || status == EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == SAVING || status == EXPANDING;
   }
}
