/*
 * Shows one audio playlist as a list with transport controls, and drives playback and download
 * caching through two bound services: AudioService for the player and AudioCacheService for
 * downloads. The playlist is either built at once from resource arrays, or loaded, expanded and
 * saved through the PlaylistManager service, whose replies arrive as local broadcasts that replace
 * the playlist field, push it to the player service and redraw the list. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, cancels the cache
 * sync task, unbinds and unregisters, so the two must stay paired. Context menu group ids route
 * per-track actions, and setting a track as a system sound passes through write-settings and
 * storage permission steps that keep pendingType and pendingIndex. Track details load in
 * background tasks behind dialog 3 before dialog 2 shows them.
 */
package com.ixlerel.dev16586.app809315;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, and refreshList passes it as both. Playback commands
 * go to the player service as started-service intents built from the action names the bound
 * service reports, while position, state and playlist are read from the bound instance directly.
 */
public class Audioplayer_1593480629_0178b86bf5 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * -1 means not resolved yet, and onCreate then reads it from AccentColors. The share paths use
     * its label as the text when no track text is available.
     */
    int accentColor = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, matching
     * context-menu groups 1 to 3. -1 means nothing is pending, and pendingIndex is set and cleared
     * together with it.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track the pending sound request is for; onActivityResult resumes
     * the request only when neither this nor pendingType is -1.
     */
    private int pendingIndex = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and then reused, so showToastText replaces its text for each new
     * message.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for an enabled shuffle or repeat indicator; applyColors replaces
     * it with the theme text colour or the toolbar swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for disabled shuffle and repeat indicators. applyColors derives it from activeColor,
     * and it equals activeColor when the toolbar theme can't be resolved.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop. onStart skips binding while
     * either flag is set, and onStop unbinds when either is set, since a binding that was
     * requested but has not connected yet still has to be released.
     */
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu. onCreateContextMenu adds the ringtone, notification,
     * alarm and share entries only when the matching flag is set, and onContextItemSelected checks
     * the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run that finds
     * the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there; the
     * track-info callbacks use it for every dialog change.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first finds both the playlist and the service ready plays
     * it and resets it to -1, so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is meant to be on screen; it is saved and restored so that
     * onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details text. onSaveInstanceState takes it from the dialog's scroll
     * view, and it is reapplied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by dialog 2, written by the loader callbacks or showTrackInfo and saved
     * under matching bundle keys; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose info lookup produced a null result; isNewShoutcastUrl
     * compares against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), cleared when a result
     * or a cancel arrives, and saved as a Parcelable so a recreated screen knows a lookup was in
     * progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running details task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Whether the resource arrays describe a playlist that needs expanding. When true, the
     * playlist goes through PlaylistManager and onStop saves it to file.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts the animation at that point.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item, or null when the menu has not been built or has had the refresh item
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Asks to play track 0 once the playlist and the service are both ready. onCreate resets it,
     * and the same places that consume autoPlayTrack clear it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced by the player service's own instance when
     * both describe the same list, or by the PlaylistManager's result after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Bound player service: null until connected and after onDestroy. A disconnect does not clear
     * it, so most uses check for null or call isCurrentPlaylistPlaying first.
     */
    private AudioService audioService;
    /**
     * Receivers are non-null exactly while registered, between onStart and onStop, and the null
     * checks in both methods keep registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up again on each updateSeekBar call and set to null in onStop, which also ends the
     * progressUpdater loop because that loop stops on a null bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared against the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Current cache reconciliation task, replaced on each startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Bound cache service, set on connect; many menu actions start the service with an intent
     * instead when this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    /**
     * Background colour from the toolbar swatch, applied to the music controls.
     */
    private int toolbarColor;

    /**
     * Connection to the player service. On connect it reconciles this screen's playlist with the
     * one the service already holds, then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef. The checks below tolerate a
            // null result, although serviceBound is still set.
            Audioplayer_1593480629_0178b86bf5.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audioplayer_1593480629_0178b86bf5.this.serviceBound = true;
            // Refreshes the controls now that position and state can be read from the service.
            Audioplayer_1593480629_0178b86bf5.this.updateSeekBar();
            // When a paused service still holds this list, the blink timer starts on the elapsed
            // time.
            if (Audioplayer_1593480629_0178b86bf5.this.audioService != null && Audioplayer_1593480629_0178b86bf5.this.isCurrentPlaylistPlaying() && Audioplayer_1593480629_0178b86bf5.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audioplayer_1593480629_0178b86bf5.this.blinkTimer != null) {
                    Audioplayer_1593480629_0178b86bf5.this.blinkTimer.start();
                }
            }
            if (Audioplayer_1593480629_0178b86bf5.this.playlist != null && Audioplayer_1593480629_0178b86bf5.this.audioService != null) {
                // There are three cases. If the service holds the same non-empty list, this screen
                // adopts the service's instance so both share one current index. If the service
                // holds nothing or an empty list, it is given this one. If it holds a different
                // non-empty list, that list is left untouched.
                Playlist svcPl = Audioplayer_1593480629_0178b86bf5.this.audioService.getPlaylist();
                if (svcPl != null && svcPl.size() != 0) {
                    if (Audioplayer_1593480629_0178b86bf5.this.playlist.isSameAs(svcPl)) {
                        Audioplayer_1593480629_0178b86bf5.this.playlist = svcPl;
                        // timedPause is zeroed and auto-resume turned off whenever this screen
                        // attaches its list to the service; playTrack and the context actions do
                        // the same.
                        Audioplayer_1593480629_0178b86bf5.this.audioService.timedPause = 0;
                        Audioplayer_1593480629_0178b86bf5.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audioplayer_1593480629_0178b86bf5.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                } else {
                    Audioplayer_1593480629_0178b86bf5.this.audioService.setPlaylist(Audioplayer_1593480629_0178b86bf5.this.playlist);
                    Audioplayer_1593480629_0178b86bf5.this.audioService.timedPause = 0;
                    Audioplayer_1593480629_0178b86bf5.this.audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayPending, and both are consumed here
                // so a later reconnect doesn't replay. playTrack may hand this list to the service
                // even when a different list was left alone above.
                if (Audioplayer_1593480629_0178b86bf5.this.autoPlayTrack >= 0) {
                    Audioplayer_1593480629_0178b86bf5.this.playTrack(Audioplayer_1593480629_0178b86bf5.this.autoPlayTrack);
                    Audioplayer_1593480629_0178b86bf5.this.autoPlayTrack = -1;
                    Audioplayer_1593480629_0178b86bf5.this.autoPlayPending = false;
                } else if (Audioplayer_1593480629_0178b86bf5.this.autoPlayPending) {
                    Audioplayer_1593480629_0178b86bf5.this.playTrack(0);
                    Audioplayer_1593480629_0178b86bf5.this.autoPlayPending = false;
                }
            }
            // The shuffle and repeat icons can change here because getShuffleMode and
            // getRepeatMode may fall back to the service's values.
            Audioplayer_1593480629_0178b86bf5.this.updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1593480629_0178b86bf5.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once bound, it consolidates the cache records and starts
     * the first reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audioplayer_1593480629_0178b86bf5.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audioplayer_1593480629_0178b86bf5.this.cacheBound = true;
            // Points the service at the shared "audio_cache.dat" file and calls mergeAndDelete
            // with this screen's own cache file name, both before the sync task reads any record.
            Audioplayer_1593480629_0178b86bf5.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Audioplayer_1593480629_0178b86bf5.this.audioCacheService.mergeAndDelete("Audioplayer_1593480629_0178b86bf5_cache.dat");
            // CacheSyncTask does nothing while audioCacheService is null, so the first useful pass
            // starts here.
            Audioplayer_1593480629_0178b86bf5.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1593480629_0178b86bf5.this.cacheBound = false;
            Audioplayer_1593480629_0178b86bf5.this.cacheApi = null;
        }
    };

    /**
     * Each run toggles the elapsed-time view. When the view has not been found yet, blinkVisible
     * is left unchanged too.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1593480629_0178b86bf5.this.currentTimeView != null) {
                Audioplayer_1593480629_0178b86bf5.this.currentTimeView.setVisibility(Audioplayer_1593480629_0178b86bf5.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audioplayer_1593480629_0178b86bf5.this.blinkVisible = !Audioplayer_1593480629_0178b86bf5.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position. It reposts itself only while the
     * service reports playing, so a pause or stop ends the loop and updateSeekBar starts it again.
     * A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1593480629_0178b86bf5.this.audioService != null && Audioplayer_1593480629_0178b86bf5.this.seekBar != null) {
                int pos = Audioplayer_1593480629_0178b86bf5.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Audioplayer_1593480629_0178b86bf5.this.seekBar.setProgress(pos);
                    Audioplayer_1593480629_0178b86bf5.this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    Audioplayer_1593480629_0178b86bf5.this.seekBar.setProgress(pos);
                    Audioplayer_1593480629_0178b86bf5.this.setCurrentTime("0:00");
                }
                if (Audioplayer_1593480629_0178b86bf5.this.audioService.isPlaying()) {
                    // After onStop nulls seekBar, the next run stops at the null check and doesn't
                    // repost.
                    Audioplayer_1593480629_0178b86bf5.this.seekBar.postDelayed(Audioplayer_1593480629_0178b86bf5.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that walks the playlist and brings each cache record in line with the files
     * on disk and the player's state, returning whether any record changed. The activity field
     * must be set before execute, as startCacheSync does, and the pass reads the activity's fields
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1593480629_0178b86bf5 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheItemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once per pass. isWifi decides whether a downloaded
                // file counts as present, and isOnline decides whether queued items start
                // downloading.
                boolean isWifi = NetworkUtils.canRetrieve();
                boolean isOnline = NetworkUtils.canQueue();
                // With a player service, the pass also copies the playing item's state into its
                // record and clears stale play states; without one, it only checks downloaded
                // files.
                if (activity.audioService != null) {
                    // A selected item exists only when this screen's list is the service's list;
                    // otherwise rows are compared with AudioItem.empty().
                    boolean isSelectedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = isSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled for every item, so startCacheSync and onStop can
                    // cut a running pass short.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean sameAsSelected = item.isSameAs(selectedItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record with the downloaded flag set keeps it only if isWifi is
                                // true and the file is still on disk. For example, a record
                                // flagged as downloaded whose file was removed has its flag
                                // cleared, and that counts as a change.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheItemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag: the flag is restored
                                    // when the file is present and isWifi is true; otherwise the
                                    // status drops back to NONE. Either way it counts as a change.
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    cacheItemsChanged = true;
                                }
                                // The status is read from the record fetched above, not from the
                                // updates just made through the service.
                                CacheItem.ItemStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only when online, and only for
                                // remote tracks that are not live streams.
                                if (isOnline && cacheStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.ItemStatus.PLAYING || cacheStatus == CacheItem.ItemStatus.STREAMING) && (!isSelectedPlaylist || !sameAsSelected)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    cacheItemsChanged = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other player state the row is
                            // skipped without counting a change.
                            if (isSelectedPlaylist && sameAsSelected) {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                cacheItemsChanged = true;
                            }
                        }
                    }
                } else {
                    // The same downloaded-file checks as above; each continue skips the change
                    // count when the record already agrees.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                cacheItemsChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return cacheItemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass, and redraws the list only for a pass that
         * finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean cacheItemsChanged = (Boolean) obj;
            if (!isCancelled() && cacheItemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "listening to" text for a track: the title, with any non-empty artist, album and year
     * in parentheses separated by commas, plus the URL when shouldShareUrl allows. Without a
     * title, the URL alone is used. For example, title "Intro" and artist "Band" with an empty
     * album and year give "Intro (Band)".
     */
    private String getNowPlayingText(AudioItem item) {
        String playerStatus = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                playerStatus = title;
                if (item.shouldShareUrl()) {
                    if (playerStatus.length() > 0) {
                        playerStatus = playerStatus + " ";
                    }
                    playerStatus = playerStatus + item.url;
                }
            } else {
                // With no title the URL is used as is; the URL-sharing rule does not apply on this
                // path.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    playerStatus = item.url;
                }
            }
        }
        // The text goes through the listening_to format even when item is null; the argument is
        // then an empty string.
        return getString(R.string.listening_to, new Object[]{playerStatus});
    }

    /**
     * Second permission step for setting a sound. The pending type and index are recorded first so
     * a permission callback can finish the work. When storage write access is already granted, it
     * acts at once and clears the pending pair.
     */
    private void setSoundWithPermission(int type, int pos) {
        pendingType = type;
        pendingIndex = pos;
        // A result other than PERMISSION_GRANTED means storage write permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog's positive button makes the request;
            // otherwise it is made directly. In both cases the result arrives in
            // onRequestPermissionsResult with the sound type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for permission and keeps the pending request.
                        // The negative button and any other button discard it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1593480629_0178b86bf5.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1593480629_0178b86bf5.this.pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                                Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
                                return;
                            default:
                                Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                                Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                        Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types 1 and 2 pass through unchanged. Type 3 becomes setAsSound type 4, which
        // getSoundTypeName names as the alarm sound. Any other type does nothing but still clears
        // the pending pair.
        switch (type) {
            case 1:
                setAsSound(pos, 1);
                break;
            case 2:
                setAsSound(pos, 2);
                break;
            case 3:
                setAsSound(pos, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load this screen's saved playlist file, passing how old
     * the saved copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.action.LOAD", null, this, Audioplayer_1593480629_0178b86bf5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480629_0178b86bf5_playlist.json");
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Yields "audio_event": "Audio" lowercased, plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1593480629_0178b86bf5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen that requestWriteSettings opened with request
     * code 50. If the permission is now granted and a request is still pending, it moves on to the
     * storage permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingIndex == -1)) {
                    setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next move the service only when it holds this list, and otherwise move
     * the local cursor. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play first hands this list to the service, then starts the play action at the list's
            // current index, or at 0 when there is no list.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.timedPause = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With this list in the service, the service changes tracks; otherwise only the
                // local current index moves, and the list is redrawn so the highlight follows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.ExpandTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
                // own toast text.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a per-track action from the context menu. The item id is the row position and the group
     * id is the action, both set in onCreateContextMenu; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track details: the item is remembered and dialog 3 is shown, and onPrepareDialog for
        // dialog 3 starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    this.gettingTrackInfo = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first. With it, they go straight to the
            // storage permission step; without it, the user is asked to grant it, and the request
            // resumes in onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Share builds plain text from the row's track, using the accent colour label when the
            // text is empty, and sends it through a plain ACTION_SEND intent.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            String playingText = getNowPlayingText(selectedItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, new Object[]{AccentColors.getLabel(this, this.accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PendingIntent for the player's PLAY action on this row is
            // built and sent with the download request as its autoplay intent. It carries the
            // playlist id, the manager prefix, the title, and a nested PendingIntent that reloads
            // the saved playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so with
                        // flags 0 it isn't matched to an earlier one that carries other extras.
                        int requestCode = IdGenerator.nextId();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev16586.app809315.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1593480629_0178b86bf5_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1593480629_0178b86bf5_PlaylistManager.newLoadIntent(this, "Audioplayer_1593480629_0178b86bf5_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound service takes the request directly; otherwise the cache
                            // service is started with the same data in extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for remote tracks that are not live streams, through the bound
            // service or a started-service intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.download(selectedItem.url);
                        }
                    }
                }
                break;
            // Cancel works only through the bound cache service; without it the action does
            // nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row; onCreateContextMenu offers 14 on the current row
            // and 15 on the others.
            case 14:
            case 15:
                playTrack(index);
                logEvent = true;
                break;
            // Pause and stop act only on the service's current row of this list, after clearing
            // timedPause and auto-resume.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.timedPause = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.timedPause = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind on the current row seeks the player to 0 and resets the cached resume
            // position. On any other row, only the cached position is reset, which needs the cache
            // service. The list is redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.timedPause = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUrl(index), 0);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getItemUrl(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, either through the bound cache service or by starting
            // it with a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intentDelete = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intentDelete.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", selectedItem.url);
                            startService(intentDelete);
                        } else {
                            this.audioCacheService.deleteItem(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the views and restores saved state, then picks how the playlist is obtained. It
     * either waits for a PlaylistManager job already running, asks the manager to load the saved
     * file for an expandable playlist, or builds the playlist at once from resource arrays. The
     * services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1593480629_0178b86bf5_activity_title);

        // Inflate the music controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; with NO_ID, the inflated view keeps the
        // id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows don't change the RecyclerView's own size, so adapter changes don't force it to be
        // measured again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getColor(this);
        }

        // True when a track-details dialog was showing, or a details lookup was in progress,
        // before recreation; it makes the load below pass a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key spelling must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A PlaylistManager job may already be running, for example after a rotation; then no new
        // load starts, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the result.
        // Expandability is worked out here only on a fresh start, since otherwise it was restored
        // from the bundle.
        if (Audioplayer_1593480629_0178b86bf5_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593480629_0178b86bf5_track_types, R.array.Audioplayer_1593480629_0178b86bf5_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a load does not.
            if (Audioplayer_1593480629_0178b86bf5_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593480629_0178b86bf5_track_types, R.array.Audioplayer_1593480629_0178b86bf5_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved copy may be up to 86,400,000 ms (24 hours) old; with track details
                // pending, the max age is 0.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that does not need expanding is built here from the track arrays
                // under the fixed handle, with the saved shuffle and repeat modes, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.handle = "Audioplayer_1593480629_0178b86bf5/playlist_3";
                builder.addTracks(this, R.array.Audioplayer_1593480629_0178b86bf5_track_files, R.array.Audioplayer_1593480629_0178b86bf5_track_titles, R.array.Audioplayer_1593480629_0178b86bf5_track_descriptions, R.array.Audioplayer_1593480629_0178b86bf5_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // receiverClassName records this activity's class name in the playlist.
                builder.receiverClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }

        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyColors use the theme colours; onToolbarSwatchReady repaints later with the
        // swatch colour.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track details from trackInfoView and clears
     * showingTrackInfo when dismissed with OK or cancelled. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1593480629_0178b86bf5.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1593480629_0178b86bf5.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1593480629_0178b86bf5.this.trackInfoLoader != null) {
                            Audioplayer_1593480629_0178b86bf5.this.trackInfoLoader.cancel(true);
                            Audioplayer_1593480629_0178b86bf5.this.trackInfoLoader = null;
                            Audioplayer_1593480629_0178b86bf5.this.gettingTrackInfo = null;
                            // removeDialog discards the managed instance, so a later showDialog(3)
                            // builds a fresh one.
                            Audioplayer_1593480629_0178b86bf5.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to their
     * flags, and starts a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // The menu item now exists, so the animation requested earlier can start.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any details lookup and drops the service reference before the activity goes away;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        // The blink timer would otherwise keep ticking on this screen's views.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions. Refresh saves the scroll position and expands the
     * playlist again; the mode items set shuffle or repeat; share composes text; stop sends the
     * stop action. The shuffle items report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String status = "";
                // Share text prefers the service's own now-playing text when the service is
                // prepared, ignoring the no_track placeholder, and appends the current item's URL
                // when shouldShareUrl allows.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String playerStatus = this.audioService.getNowPlayingText();
                    if (playerStatus != null && playerStatus.length() > 0
                            && !playerStatus.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, new Object[]{playerStatus});
                    }
                    AudioItem selectedItem = this.audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.shouldShareUrl()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + selectedItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the local list's current item is used, through
                    // getNowPlayingText.
                    status = getNowPlayingText(this.playlist.getCurrentItem());
                }
                // When nothing else produced text, the accent colour label fills it.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, new Object[]{AccentColors.getLabel(this, this.accentColor)});
                }
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", status);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list's scroll position and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialogs before each show. For dialog 2 it sets the title, or track_has_no_title
     * when the title is empty, and shows each of the artist, album, year, stream status and
     * description sections only when its text is non-empty. For dialog 3 it starts the background
     * lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text hide together; the album, year, stream and
                // description sections below follow the same rule.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is restored in a posted runnable, so the scroll view
                        // applies it after this fill-in completes, rather than immediately after
                        // setText.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audioplayer_1593480629_0178b86bf5.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll position is restored only on this path, when a description is
                        // shown.
                        return;
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by track kind. A live stream queries stream info unless its URL
            // failed last time; an asset is read from the app's assets; anything else goes to
            // RemoteTrackInfoTask with the URL. Each result ends by removing dialog 3 and showing
            // dialog 2.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewShoutcastUrl(audioItem.url)) {
                        this.gettingTrackInfo = audioItem;
                        ShoutcastInfoTask.Listener httpListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo result) {
                                Audioplayer_1593480629_0178b86bf5.this.showTrackInfo(audioItem, result);
                            }
                        };
                        ShoutcastInfoTask httpTask = new ShoutcastInfoTask(httpListener);
                        this.trackInfoLoader = httpTask;
                        httpTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // A stream whose last lookup failed gets the dialog at once, with empty stream
                    // info.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                // Shared by the asset and remote tasks. It clears the lookup state, stores the tag
                // values (using the playlist title when the tag title is empty), and posts the
                // dialog swap to the handler.
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoLoader = null;
                        Audioplayer_1593480629_0178b86bf5.this.gettingTrackInfo = null;
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoAlbum = album;
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoArtist = artist;
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoYear = year;
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoShoutcast = "";
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoDescription = audioItem.description;
                        if (Audioplayer_1593480629_0178b86bf5.this.handler != null) {
                            Audioplayer_1593480629_0178b86bf5.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1593480629_0178b86bf5.this.removeDialog(3);
                                    Audioplayer_1593480629_0178b86bf5.this.trackInfoScrollY = 0;
                                    Audioplayer_1593480629_0178b86bf5.this.showingTrackInfo = true;
                                    Audioplayer_1593480629_0178b86bf5.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoLoader = assetTask;
                    try {
                        String fileName = audioItem.url;
                        String folderName = this.playlist != null ? this.playlist.folder : "Audioplayer_1593480629_0178b86bf5/playlist_3";
                        // Assets live under the playlist's folder when one is set. For example,
                        // folder "music" and file "a.mp3" give "music/a.mp3". The folder is the
                        // playlist's handle, used before a recreated screen has its playlist back.
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor; the catch then shows the dialog with basic details only.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1593480629_0178b86bf5.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                this.trackInfoLoader = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }
            // When there is no track to look up, for example after a cancel cleared it, the
            // progress dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audioplayer_1593480629_0178b86bf5.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Before the menu shows, checks the submenu radio items that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                shuffleMenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode without its own case checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each of the three codes sets the sound only when the first result is granted; a denial
        // just drops the request.
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the sound types from
                // setSoundWithPermission, and 3 maps to setAsSound type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 4);
                }
                break;
            // Request codes that did not come from setSoundWithPermission go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * PlaylistManager status. EXPANDED expands it again, and SAVED reloads the saved file with a
     * 24-hour max age; other statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1593480629_0178b86bf5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the details state and the load flags under the keys onCreate reads back. The scroll
     * offset is read live from the dialog and saved only while the dialog is showing and its view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each only if not
     * already done, then refreshes the controls. The pairing with onStop relies on these guards.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both bindings sit under the player flags, so the cache service is bound only when the
        // player binding is new as well.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // The bind intent carries the START action and player type 0.
            Intent startIntent = new Intent("com.ixlerel.dev16586.app809315.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running.
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Without a connected service yet, this shows the idle state: a disabled bar, 0:00 and the
        // no_track title.
        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, and unregisters the receivers. It then drops
     * cached views so the next start finds them again, and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1593480629_0178b86bf5_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding that was requested but has not connected yet is released too.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Row taps play the tapped track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action, and its item
     * id is the row position, which onContextItemSelected reads back. The entries offered depend
     * on the feature flags, the track kind, which services are bound, and whether the row is the
     * service's current track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on a device with telephony.
            if (this.ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries appear only for remote tracks that are not live streams.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioItem != null && this.audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // The row counts as current only when the service holds this list and the row is this
            // list's current index.
            boolean current = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (current) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_play_track);
            }
            // Rewind needs either the current row or both services, since on other rows it only
            // resets the cached position.
            if (current || (this.audioService != null && this.audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (audioItem != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Called with the toolbar swatch colours. A colour of -1 means none, so the control background
     * stays as it is; a colorFiltered of -1 makes applyColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorFiltered) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(colorFiltered);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mode preferences live in a named file, separate from the activity-private preferences used
     * for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev16586.app809315.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String rm = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text isn't a RepeatMode name.
            return Playlist.RepeatMode.valueOf(rm);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sm = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(sm);
        } else {
            return null;
        }
    }

    /**
     * Reads the row saved by saveListPosition, or 0 when none was saved, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the list's player
     * state and current index, with a synchronous commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int currIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currIndex == -1) {
                currIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, whether or not it is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The saved preference comes first; the playlist, then the service, then OFF are used only if
     * getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * The same order as getRepeatMode: the saved preference, then the playlist, the service, and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * From API 23 (M), write-settings access is a per-app grant the user can change; before that
     * it comes with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cancels any running pass, so only the newest task changes records, then starts a new one
     * with this activity attached.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise checks
     * whether the service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the player service while keeping the service's
     * track position. If the service holds a different list, nothing is handed over; if it holds
     * none, the list is given as is.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist svcPl = this.audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.sync();
                // When the service's list doesn't match the screen's field but is the same list,
                // the service's current track is located in the new list. Its index is kept if it
                // still points at the service's current item; otherwise the new list is searched
                // by item, then by URL. For example, if service index 2 no longer holds the
                // current item and that item sits at 4 in the new list, the new list's current
                // index becomes 4.
                if (!svcPl.matches(this.playlist)) {
                    if (!svcPl.isSameAs(playlist)) {
                        return;
                    }
                    int index = svcPl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPl.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.timedPause = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows one of play and pause: pause only while playing and while the service holds this list,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. Without a
     * service, or with a different list, it resets everything to the idle state and returns.
     * Otherwise it sets the range and position when the service is prepared, schedules the
     * progress loop while playing, and installs the drag listener.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setCurrentTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            this.seekBar.setEnabled(true);
        }
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's text replaces the title only when no title is shown yet or the
            // no_track placeholder is shown.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int pos = this.audioService.getCurrentPosition();
            String current;
            if (pos != -1) {
                this.seekBar.setProgress(pos);
                current = TimeFormatter.format(pos);
            } else {
                this.seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTime(current);
            int dur = this.audioService.getDuration();
            if (dur != -1) {
                setCurrentTotalTime(TimeFormatter.format(dur));
            } else {
                setCurrentTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // A drag seeks the player only when the service holds this list, but the elapsed-time
        // label follows the drag in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audioplayer_1593480629_0178b86bf5.this.audioService != null) {
                    if (Audioplayer_1593480629_0178b86bf5.this.isCurrentPlaylistPlaying()) {
                        Audioplayer_1593480629_0178b86bf5.this.audioService.seekTo(progress);
                    }
                    Audioplayer_1593480629_0178b86bf5.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * True for a non-null URL that isn't the one recorded as failing.
     */
    private boolean isNewShoutcastUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * dismissal without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener btnListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, btnListener).setNegativeButton(android.R.string.cancel, btnListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * started, so the service has a list to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.action.SAVE", null, this, Audioplayer_1593480629_0178b86bf5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480629_0178b86bf5_playlist.json");
        Audioplayer_1593480629_0178b86bf5_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setCurrentTime(String current) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(current);
        }
    }

    private void setCurrentTotalTime(String total) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(total);
        }
    }

    /**
     * statusText is recorded even when the title view is absent, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion. An empty playlist shell with the fixed handle and the current
     * modes becomes the manager's current playlist, and the EXPAND intent names the resource
     * arrays to fill it from and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1593480629_0178b86bf5_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.handle = "Audioplayer_1593480629_0178b86bf5/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.receiverClassName = getClass().getName();
        Audioplayer_1593480629_0178b86bf5_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1593480629_0178b86bf5_track_files);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1593480629_0178b86bf5_track_titles);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593480629_0178b86bf5_track_descriptions);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1593480629_0178b86bf5_track_types);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480629_0178b86bf5_playlist.json");
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible; it does nothing while the time
     * view hasn't been found.
     */
    private void startBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress view on the refresh item when the item exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            start = false;
        } else {
            start = true;
        }
        this.startProgressWhenReady = start;
    }

    /**
     * Clears the progress view and any pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist. It creates the adapter the first time or swaps the list into the
     * existing one, restores the scroll position, starts a cache pass, and then handles a pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1593480629_0178b86bf5));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            boolean playing;
            if (this.autoPlayTrack >= 0) {
                playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play goes ahead only when the service is stopped, or paused on a different
                // list. For example, with the service paused on another list and autoPlayTrack 3,
                // track 3 plays; paused on this list, nothing happens. The request is consumed
                // either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Sets the shuffle mode on both lists, reshuffling when it is switched on, then refreshes the
     * icon, saves the mode, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPl;
        if (this.audioService != null) {
            svcPl = this.audioService.getPlaylist();
        } else {
            svcPl = null;
        }
        if (svcPl != null) {
            svcPl.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or when
            // hasSameOrder against the local list returns false.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPl.hasSameOrder(this.playlist))) {
                svcPl.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastText(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only applies the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the icon, stores the mode
     * in preferences, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastText(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. The other modes use the plain repeat drawable,
     * tinted active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * First permission step for setting a sound: records the pending pair and asks whether to open
     * the system write-settings screen for this package. OK opens it with request code 50; cancel,
     * other buttons and dismissal drop the request.
     */
    private void requestWriteSettings(int type, int pos) {
        this.pendingType = type;
        this.pendingIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                        Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.ixlerel.dev16586.app809315"));
                        Audioplayer_1593480629_0178b86bf5.this.startActivityForResult(i, 50);
                        return;
                    default:
                        Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                        Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1593480629_0178b86bf5.this.pendingType = -1;
                Audioplayer_1593480629_0178b86bf5.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToastText(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control tints and applies them. A colorFiltered of -1 takes the text colour of the
     * toolbar theme, and any other value is used as is. The inactive tint is the theme's secondary
     * colour for the active one. Shuffle and repeat are painted inactive here, and updateModeIcons
     * recolours them for their mode.
     */
    private void applyColors(int colorFiltered) {
        if (colorFiltered == -1) {
            int toolbarTheme = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ScreenUtils.getTextColor(ScreenUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = colorFiltered;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ScreenUtils.getSecondaryColor(ScreenUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Plays a row: moves the local current index, hands the list to the service, and starts the
     * play action for that index. The adapter's item must exist, and without a connected service
     * nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.timedPause = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up afresh on the next setTrackTitle.
            this.titleView = null;
            // Without a binding, it binds with the play intent and lets onServiceConnected refresh
            // the controls.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Asks SetRingtoneService to install a track as a system sound. It needs mounted external
     * storage, a playlist, a valid index and a track that is not a live stream, and type 1, the
     * ringtone, also needs telephony. Each failure shows a toast naming the reason.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem trackToSet = null;
                if (this.playlist.isValidIndex(position)) {
                    trackToSet = this.playlist.getItem(position);
                }
                if (trackToSet != null) {
                    if (trackToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_ITEM", trackToSet);
                        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Names setAsSound types: 4 alarm, 1 ringtone, 2 notification. Menu type 3 is not valid here
     * and throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        if (type == 4) {
            return getString(R.string.alarm_sound);
        }
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Shows dialog 2 for a stream, or for a track whose tags couldn't be read. The lookup state is
     * cleared at once, and the dialog swap is posted to the handler. With stream info, the title
     * gets the current song and a status block is built; without it, only the title and
     * description show.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.trackInfoLoader = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1593480629_0178b86bf5.this.removeDialog(3);
                    String shoutcastInfo;
                    // The object is compared by reference with the one ShoutcastInfo.empty()
                    // returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The current song follows the title after a blank line. For example,
                        // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoTitle = info.getCurrentSong().length() > 0 ? audioItem.title + lineSep + lineSep + info.getCurrentSong() : audioItem.title;
                        // The status lines are online or offline (by streamStatus), current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate, one
                        // per line.
                        shoutcastInfo = Audioplayer_1593480629_0178b86bf5.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audioplayer_1593480629_0178b86bf5.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSep + Audioplayer_1593480629_0178b86bf5.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSep + Audioplayer_1593480629_0178b86bf5.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSep + Audioplayer_1593480629_0178b86bf5.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audioplayer_1593480629_0178b86bf5.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoShoutcast = shoutcastInfo;
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoArtist = "";
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoAlbum = "";
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoYear = "";
                    // The tag fields are emptied so an earlier track's artist, album and year
                    // don't show.
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoDescription = audioItem.description;
                    Audioplayer_1593480629_0178b86bf5.this.trackInfoScrollY = 0;
                    Audioplayer_1593480629_0178b86bf5.this.showingTrackInfo = true;
                    Audioplayer_1593480629_0178b86bf5.this.showDialog(2);
                    // A lookup that gave no result records the address, so the next request
                    // for it skips the network.
                    if (info == null && Audioplayer_1593480629_0178b86bf5.this.isNewShoutcastUrl(audioItem.url)) {
                        Audioplayer_1593480629_0178b86bf5.this.lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces the screen's list with
     * the saved shuffle and repeat modes, is synced with the player service, and is redrawn. A
     * load failure starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. Since && binds tighter than ||, syncing is
                // off when there is no service, or when the service holds a non-null list that
                // isn't this screen's old list.
                if (Audioplayer_1593480629_0178b86bf5.this.audioService == null || Audioplayer_1593480629_0178b86bf5.this.audioService.getPlaylist() != null
                        && !Audioplayer_1593480629_0178b86bf5.this.audioService.getPlaylist().isSameAs(Audioplayer_1593480629_0178b86bf5.this.playlist)) {
                    syncService = false;
                }
                // The saved modes are read here and applied to the new list, so they override
                // whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = Audioplayer_1593480629_0178b86bf5.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1593480629_0178b86bf5.this.getShuffleMode();
                Playlist loaded = Audioplayer_1593480629_0178b86bf5_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audioplayer_1593480629_0178b86bf5.this.playlist = loaded;
                    Audioplayer_1593480629_0178b86bf5.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1593480629_0178b86bf5.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1593480629_0178b86bf5.this.syncServicePlaylist(Audioplayer_1593480629_0178b86bf5.this.playlist);
                    Audioplayer_1593480629_0178b86bf5.this.refreshList();
                    Audioplayer_1593480629_0178b86bf5.this.updateModeIcons();
                    // A freshly loaded list is written back through the manager.
                    Audioplayer_1593480629_0178b86bf5.this.savePlaylistToFile();
                    // Given the check above, syncService can be true only when a service is
                    // present.
                    if (syncService) {
                        Audioplayer_1593480629_0178b86bf5.this.audioService.setPlaylist(Audioplayer_1593480629_0178b86bf5.this.playlist);
                        Audioplayer_1593480629_0178b86bf5.this.audioService.timedPause = 0;
                    }
                    // The controls refresh for the new list, and a paused service on this list
                    // restarts the blink.
                    Audioplayer_1593480629_0178b86bf5.this.updateSeekBar();
                    if (Audioplayer_1593480629_0178b86bf5.this.audioService != null && Audioplayer_1593480629_0178b86bf5.this.isCurrentPlaylistPlaying()
                            && Audioplayer_1593480629_0178b86bf5.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (Audioplayer_1593480629_0178b86bf5.this.blinkTimer != null) {
                            Audioplayer_1593480629_0178b86bf5.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1593480629_0178b86bf5.this.expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audioplayer_1593480629_0178b86bf5.this.audioService == null || Audioplayer_1593480629_0178b86bf5.this.audioService.getPlaylist() != null
                        && !Audioplayer_1593480629_0178b86bf5.this.audioService.getPlaylist().isSameAs(Audioplayer_1593480629_0178b86bf5.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1593480629_0178b86bf5.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1593480629_0178b86bf5.this.getShuffleMode();
                Playlist expanded = Audioplayer_1593480629_0178b86bf5_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audioplayer_1593480629_0178b86bf5.this.playlist = expanded;
                    Audioplayer_1593480629_0178b86bf5.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1593480629_0178b86bf5.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1593480629_0178b86bf5.this.syncServicePlaylist(Audioplayer_1593480629_0178b86bf5.this.playlist);
                    Audioplayer_1593480629_0178b86bf5.this.refreshList();
                    Audioplayer_1593480629_0178b86bf5.this.updateModeIcons();
                    if (syncService) {
                        Audioplayer_1593480629_0178b86bf5.this.audioService.setPlaylist(Audioplayer_1593480629_0178b86bf5.this.playlist);
                        Audioplayer_1593480629_0178b86bf5.this.audioService.timedPause = 0;
                    }
                }
                // The animation stops even when no list was delivered.
                Audioplayer_1593480629_0178b86bf5.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts with a status extra act here; PlaylistStatus.valueOf throws on
            // an unknown name.
            if (!"com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev16586.app809315.Audioplayer_1593480629_0178b86bf5.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1593480629_0178b86bf5.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Status changes, finished downloads and deletions from the cache service all get the same
     * handling.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The item's new cache status is shown in the list.
            RecyclerView.Adapter adapter = Audioplayer_1593480629_0178b86bf5.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the controls; every broadcast is ignored unless the service
     * holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!Audioplayer_1593480629_0178b86bf5.this.isCurrentPlaylistPlaying()) {
                return;
            }
            // STATE_CHANGED carries the player state name, and valueOf throws if that name is
            // missing or unknown.
            if ("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, and resets the
                    // elapsed time to 0:00.
                    case Preparing:
                        if (Audioplayer_1593480629_0178b86bf5.this.audioService != null) {
                            Audioplayer_1593480629_0178b86bf5.this.setTrackTitle(Audioplayer_1593480629_0178b86bf5.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1593480629_0178b86bf5.this.updatePlayPauseButtons(true);
                        Audioplayer_1593480629_0178b86bf5.this.startBlinking();
                        if (Audioplayer_1593480629_0178b86bf5.this.seekBar != null) {
                            Audioplayer_1593480629_0178b86bf5.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1593480629_0178b86bf5.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and the buttons, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (Audioplayer_1593480629_0178b86bf5.this.seekBar == null) {
                            Audioplayer_1593480629_0178b86bf5.this.seekBar = (SeekBar) Audioplayer_1593480629_0178b86bf5.this.findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1593480629_0178b86bf5.this.seekBar != null) {
                            Audioplayer_1593480629_0178b86bf5.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1593480629_0178b86bf5.this.setCurrentTime("0:00");
                        Audioplayer_1593480629_0178b86bf5.this.updatePlayPauseButtons(false);
                        Audioplayer_1593480629_0178b86bf5.this.startBlinking();
                        if (Audioplayer_1593480629_0178b86bf5.this.statusText != null && !Audioplayer_1593480629_0178b86bf5.this.statusText.equals(Audioplayer_1593480629_0178b86bf5.this.getString(R.string.no_track))) {
                            Audioplayer_1593480629_0178b86bf5.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the bar, which restarts the progress loop.
                    case Playing:
                        Audioplayer_1593480629_0178b86bf5.this.updateSeekBar();
                        Audioplayer_1593480629_0178b86bf5.this.updatePlayPauseButtons(true);
                        Audioplayer_1593480629_0178b86bf5.this.startBlinking();
                        break;
                    // Paused shows the play button and starts the blink timer on the elapsed time.
                    case Paused:
                        Audioplayer_1593480629_0178b86bf5.this.updatePlayPauseButtons(false);
                        if (Audioplayer_1593480629_0178b86bf5.this.blinkTimer != null) {
                            Audioplayer_1593480629_0178b86bf5.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each recognised state, and the default case, ends in a list redraw so the row
                // indicators follow the player.
                RecyclerView.Adapter adapter = Audioplayer_1593480629_0178b86bf5.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the time label only when the bar exists.
            if ("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1593480629_0178b86bf5.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev16586.app809315.extra.SEEK_POSITION", 0);
                    Audioplayer_1593480629_0178b86bf5.this.seekBar.setProgress(pos);
                    Audioplayer_1593480629_0178b86bf5.this.setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            // Empty text becomes the no_track placeholder; non-empty text is blanked while the
            // service is stopped and a real title is shown.
            if ("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audioplayer_1593480629_0178b86bf5.this.audioService != null && Audioplayer_1593480629_0178b86bf5.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audioplayer_1593480629_0178b86bf5.this.statusText != null && !Audioplayer_1593480629_0178b86bf5.this.statusText.equals(Audioplayer_1593480629_0178b86bf5.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audioplayer_1593480629_0178b86bf5.this.getString(R.string.no_track);
                }
                Audioplayer_1593480629_0178b86bf5.this.setTrackTitle(text);
                return;
            }
            // An ERROR broadcast puts its message in the title line.
            if (!"com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev16586.app809315.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audioplayer_1593480629_0178b86bf5.this.setTrackTitle(error);
                }
            }
        }
    }

}
