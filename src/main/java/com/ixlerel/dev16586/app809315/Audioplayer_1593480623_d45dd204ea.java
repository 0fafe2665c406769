package com.ixlerel.dev16586.app809315;

import android.Manifest;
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

public class Audioplayer_1593480623_d45dd204ea extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateMenuListener {
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate. A recreated screen gets
   * back the track info dialog text and scroll, the pending track info item, the refresh spinner
   * flags and the status line.
   */
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Launch intent extra holding a track index to play once the player service is connected; -1,
   * the default, means no autoplay.
   */
  private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
  private static final String NOTIFICATION_LAUNCH_ACTION = "fromNotification";
  /**
   * Name of the playlist file. It is passed under PLAYLIST_FILENAME_EXTRA with every LOAD, SAVE
   * and EXPAND request to the playlist manager, and with the LOAD intent attached to
   * download-and-play.
   */
  private static final String PLAYLIST_FILENAME = "Audioplayer_1593480623_d45dd204ea_playlist.json";
  private static final String PLAYLIST_FILENAME_EXTRA =
      "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME";
  /**
   * Extra keys shared with the player and cache services: the track index to play, the player type
   * (always 0 from this screen) and the remote URL to download or delete.
   */
  private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev16586.app809315.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.ixlerel.dev16586.app809315.extra.FROM_URI";
  /**
   * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog
   * fetches metadata, then DIALOG_TRACK_INFO shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int WRITE_SETTINGS_RATIONALE_REQUEST_CODE = 50;
  /**
   * Permission request codes. Each one also selects the RingtoneManager type applied once storage
   * permission is granted, and pendingRequestCode holds one of them while a request is open.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

  /**
   * Context menu group ids. onContextItemSelected switches on the group, while the menu item id
   * carries the playlist position the menu was opened for.
   */
  private static final int RINGTONE_MENU_ITEM_GROUP = 1;
  private static final int NOTIFICATION_MENU_ITEM_GROUP = 2;
  private static final int ALARM_MENU_ITEM_GROUP = 3;
  private static final int SHARE_MENU_ITEM_GROUP = 4;
  private static final int TRACK_INFO_MENU_ITEM_GROUP = 6;
  private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP = 11;
  private static final int DOWNLOAD_MENU_ITEM_GROUP = 12;
  private static final int DOWNLOAD_CANCEL_MENU_ITEM_GROUP = 13;
  private static final int PLAY_MENU_ITEM_GROUP = 14;
  private static final int PLAY_TRACK_MENU_ITEM_GROUP = 15;
  private static final int PAUSE_MENU_ITEM_GROUP = 16;
  private static final int STOP_MENU_ITEM_GROUP = 17;
  private static final int REWIND_MENU_ITEM_GROUP = 18;
  private static final int DELETE_MENU_ITEM_GROUP = 19;

  /**
   * Text last given to setTrackTitle, kept even when the title view is missing. It is compared
   * with the no_track string to decide whether the now-playing text may replace it, and it is
   * saved across recreation.
   */
  private String statusText;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configChanging;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Whether the options menu keeps its refresh item; set to true when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * Refresh item found in onCreateOptionsMenu. It is null before the menu exists or when the
   * refresh item was removed, and in either case spinner requests are deferred through
   * startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set by startRefreshSpinner when no refresh item exists yet, so that onCreateOptionsMenu starts
   * the spinner once the item is created.
   */
  private boolean startProgressWhenReady;
  private boolean playlistExpandable;
  private boolean autoPlayFirstTrack;
  /**
   * Playlist shown in the list. It is replaced by the manager's playlist after a load or expand
   * broadcast, and by the player's own object when both are the same playlist, so changes made
   * here may also reach the service.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means the accent color has not been resolved yet; onCreate fills it from AccentColors, and
   * share texts use its label as a fallback.
   */
  int accentColor = -1;
  /**
   * Ringtone permission request waiting for a dialog, the settings screen or a permission result.
   * -1 in both fields means nothing is pending, and every completion or refusal resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Player service taken from the binder in playerConnection; null until the first connection and
   * again after onDestroy.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioCacheService cacheService;
  private AudioCacheApi cacheCallback;
  private boolean cacheBound;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Icon and text color for the player controls; applyThemeColors replaces this initial value with
   * one from the toolbar theme or the toolbar swatch.
   */
  private int normalColor = -536870913;
  /**
   * Color for the shuffle and repeat indicators in their inactive state, derived from normalColor
   * in applyThemeColors.
   */
  private int highlightColor = -536870913;
  private int toolbarColor;
  /**
   * playerBound is set once the service connects, while bindPending is set as soon as bindService
   * is called. Together they keep onStart and playTrack from binding twice, and they tell onStop
   * that unbindService is needed.
   */
  private boolean playerBound = false;
  private boolean bindPending = false;
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog. It is saved while the dialog shows, reapplied by
   * onPrepareDialog, and reset to 0 for each new lookup.
   */
  private int trackInfoScrollY;
  private String trackInfoTitle;
  private String trackInfoAlbum;
  private String trackInfoArtist;
  private String trackInfoYear;
  private String trackInfoShoutcast;
  private String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is saved to the bundle so that a recreated screen
   * reopens the track info flow, and it is cleared when the fetch finishes, fails or is cancelled.
   */
  private AudioItem pendingTrackInfoItem;
  /**
   * Running metadata lookup; cancelled when the progress dialog is cancelled or the screen is
   * destroyed.
   */
  private TrackInfoLoader trackInfoTask;
  /**
   * URL of the last live stream whose Shoutcast lookup returned null; isNewShoutcastUrl uses it to
   * skip a new lookup for that URL. It is written from a task listener callback and read from
   * dialog code, and it is declared volatile.
   */
  private volatile String lastBadHtml;
  private CacheSyncTask cacheSyncTask;
  /**
   * Feature switches read by onCreateContextMenu and onContextItemSelected, all starting enabled.
   * shareMenuShown decides whether the options menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;

  /**
   * True while the track info dialog is meant to be open. The dialog's OK button or cancel clears
   * it, and it is saved so that recreation restores the dialog.
   */
  boolean showingTrackInfo;

  private static boolean initialized = true;

  /**
   * Visibility flag toggled by the blink runnable on each tick; because it starts false, the first
   * tick hides the current time.
   */
  private boolean blinkVisible = false;
  /**
   * Handler bound to the thread that constructs the activity; used to post dialog changes from
   * track info callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at creation time.
   */
  private int lastRotation = -1;

  /**
   * Track index requested by the launch intent. It is consumed once, by refreshPlaylistView or by
   * the player connection, then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  @Override
  protected String getActivityTypeForAnalytics() {
    String analyticsName = "Audio";
    return analyticsName;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String analyticsName = getString(R.string.Audioplayer_1593480623_d45dd204ea_activity_title);
    return analyticsName;
  }

  /**
   * Sets audio_main as the layout; the music controls stub and the RecyclerView looked up in
   * onCreate come from it.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Asks the shared resolver whether the parent screen is reachable, passing a theme name.
   */
  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  /**
   * Parent class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Builds the views, restores saved state and obtains the playlist. Binding to the player only
   * happens later, in onStart, so audioService is still null in a new instance and no autoplay can
   * start from here; refreshPlaylistView only sets up the adapter.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // save local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1593480623_d45dd204ea_activity_title);

    // init the music controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // Inflates the music controls into the stub. NO_ID keeps the inflated root's own id, and a
    // null inflation hides the stub.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) viewStub.setVisibility(View.GONE);
    }

    // Play and pause buttons are cached in fields for updatePlayPauseButtons; every player button
    // routes its clicks to onClick.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    // use a RecyclerView with a LinearLayoutManager
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that its own size does not depend on its contents.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (accentColor == -1) accentColor = AccentColors.getColor(this);

    // restore saved instance state, if any
    final boolean showTrackInfo;
    // A non-null bundle means the screen is being recreated, so the dialog state and flags saved
    // in onSaveInstanceState are restored.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      // The track info flow counts as open if its dialog was showing or a lookup was still
      // pending; this decides the playlist max age below.
      showTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Puts the saved status back on the title view right away.
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    } else {
      showTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(NOTIFICATION_LAUNCH_ACTION, false);
    }

    autoPlayFirstTrack = false;

    // load the playlist, unless the playlist manager already holds it
    if (Audioplayer_1593480623_d45dd204ea_PlaylistManager.isLoadingOrExpanding(this)) {
      // A manager that is already loading or expanding gets no new request, because its broadcast
      // will deliver the playlist. The expandable flags are computed only on a fresh start, since
      // recreation restored them, and a running expansion shows the spinner.
      if (savedInstanceState == null)
        needRefreshAction =
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1593480623_d45dd204ea_track_types,
                    R.array.Audioplayer_1593480623_d45dd204ea_track_files);
      if (Audioplayer_1593480623_d45dd204ea_PlaylistManager.isExpanding(this)) startRefreshSpinner();
    } else {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Audioplayer_1593480623_d45dd204ea_track_types,
              R.array.Audioplayer_1593480623_d45dd204ea_track_files);
      // Expandable playlists are loaded from the saved file with a max age of 60 * 24 * 60 * 1000
      // = 86,400,000 ms, or 0 while the track info dialog is being restored. The manager answers
      // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistFromFile(!showingTrackInfo && !showTrackInfo ? 60L * 24L * 60L * 1000L : 0L);
      } else {
        // build the playlist directly from the track resources
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Uses the same handle that expandPlaylist uses, and takes the shuffle and repeat modes
        // stored in the player preferences.
        builder.handle = "Audioplayer_1593480623_d45dd204ea/playlist_0";
        builder.addTracks(
            this,
            R.array.Audioplayer_1593480623_d45dd204ea_track_files,
            R.array.Audioplayer_1593480623_d45dd204ea_track_titles,
            R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions,
            R.array.Audioplayer_1593480623_d45dd204ea_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.receiverClassName = getClass().getName();
        playlist = builder.build();
        // Creates the adapter for the new playlist and starts a cache sync.
        refreshPlaylistView();
      }
    }

    // the volume on this screen of the app is adjusted by default
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is requested here and again from onDelayedAdLoad.
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Stores the current rotation when a display is returned.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) lastRotation = display.getRotation();

    // -1 asks applyThemeColors to derive the control colors from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Connects the screen to its services and broadcasts each time it becomes visible, then draws
   * the controls from the current service state, which is the idle state before the first
   * connection. onStop undoes every step, so receivers and bindings exist only between onStart and
   * onStop.
   */
  @Override
  public void onStart() {
    super.onStart();

    // update player type preference
    playerType = PodcastPreferences.getPlayerType(this);

    // start and/or bind to the player service
    if (!playerBound && !bindPending) {
      // bindService is called only when no binding exists or is pending. The START action and
      // player type travel with the bind intent, and the cache service is bound in the same step,
      // so one pending flag covers both.
      bindPending = true;
      Intent player =
          new Intent("com.ixlerel.dev16586.app809315.audio.action.START", null, this, AudioService.class);
      player.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(player, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // create the audio service receiver
    if (audioServiceReceiver == null) {
      // Player broadcasts covering state, now-playing text, position, track change and error, all
      // handled by AudioServiceReceiver. Each receiver is created only while its field is null,
      // and onStop unregisters it and nulls the field, so the next onStart registers a fresh one.
      IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev16586.app809315.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // create the ringtone/notification/alarm status receiver
    if (ringtoneReceiver == null) {
      // Results from SetRingtoneService.
      IntentFilter filter =
          new IntentFilter("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // create the playlist manager receiver
    if (playlistReceiver == null) {
      // Playlist manager results; PlaylistManagerReceiver swaps in a loaded or expanded playlist.
      IntentFilter filter =
          new IntentFilter(
              "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // create the audio cache receiver
    if (cacheReceiver == null) {
      // Cache status changes, finished downloads and deletions.
      IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // refresh UI
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it. It then
   * cancels the cache sync, unbinds, unregisters every receiver, drops the cached views and stops
   * the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    // save playlist state, if needed
    if (playlistExpandable && !Audioplayer_1593480623_d45dd204ea_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

    // cancel the cache sync task
    if (cacheSyncTask != null) {
      // Cancels any running cache sync before the services it reads are unbound.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // bindPending alone is enough to unbind, because bindService was already called even if the
    // connection has not arrived yet.
    if (playerBound || bindPending) {
      unbindService(playerConnection);
      playerBound = false;
      bindPending = false;
    }
    // The cache binding is released separately, tracked by its own flag.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // stop listening for broadcasts from the audio player
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // stop listening to status updates from ringtone/notification/alarm making
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // stop listening to playlist manager updates
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Dropping the cached views makes refreshPlayerUi and setTrackTitle look them up again, and a
    // null seekBar also stops progressUpdater from rescheduling.
    trackTitleView = null;
    seekBar = null;

    // stop the spinner
    stopRefreshSpinner();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // reload the playlist, if it was expanded or saved while the app was in the background
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      // When the screen comes back from the background, two manager statuses trigger work. If the
      // manager finished an expansion while the screen was stopped, an expansion is requested
      // again; if it saved the playlist, the file is reloaded with the 24-hour max age. Any other
      // status leaves the playlist as it is.
      PlaylistStatus playlistStatus = Audioplayer_1593480623_d45dd204ea_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylistFromFile(60L * 24L * 60L * 1000L);
    }
  }

  /**
   * Saves the list scroll, the player state and the current track to the activity preferences
   * whenever the screen loses focus.
   */
  @Override
  public void onPause() {
    super.onPause();

    // save current scroll position
    saveScrollPosition();

    configChanging = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Writes the state that onCreate restores.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is stored only while a lookup is open, so onCreate reads null otherwise.
    // The dialog scroll is read from the live view only while the dialog shows, and
    // trackInfoScrollY is updated with it.
    if (pendingTrackInfoItem != null)
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Marks that the instance is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels a running metadata lookup and forgets both the pending item and the service reference
   * before teardown.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    // the blink timer would otherwise keep ticking on this screen's views
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Returns the lower-cased type label plus a suffix, giving "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // process a click on a list item
  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other position goes to playTrack, which checks it
    // against the adapter.
    if (position >= 0) {
      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the per-track menu. Each item's id is the row position, so that onContextItemSelected
   * can find the track again. Which entries appear depends on the track, the feature flags and
   * whether the player is on this row.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      // A null item still gets a menu, with a generic header, but no info, download, cancel or
      // delete entries.
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
            TRACK_INFO_MENU_ITEM_GROUP,
            position,
            0 /* order */,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only when the device reports telephony.
      if (ringtoneEnabled && hasPhoneService())
        menu.add(
            RINGTONE_MENU_ITEM_GROUP,
            position,
            0 /* order */,
            R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(
            NOTIFICATION_MENU_ITEM_GROUP,
            position,
            0 /* order */,
            R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(ALARM_MENU_ITEM_GROUP, position, 0 /* order */, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(SHARE_MENU_ITEM_GROUP, position, 0 /* order */, R.string.audio_context_menu_share);
      // Download entries appear only for remote files that are not live streams.
      if (item != null && item.isRemote() && !item.type.isLiveStream()) {
        menu.add(DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(DOWNLOAD_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_download);
      }
      // Cancelling a download needs the bound cache service.
      if (item != null && cacheService != null)
        menu.add(DOWNLOAD_CANCEL_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
      // current is true when the player holds this playlist and its current index is this row. In
      // that case play, pause and stop act on the running track; otherwise a single entry starts
      // this track.
      boolean current =
          audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
      if (current) {
        menu.add(PLAY_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_play);
        menu.add(PAUSE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_pause);
        menu.add(STOP_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_stop);
      } else {
        menu.add(PLAY_TRACK_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_play_track);
      }
      // Rewind works on the playing row through the player, or on any row through the cache's
      // saved position when both services are bound.
      if (current || (audioService != null && cacheService != null))
        menu.add(REWIND_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_rewind);
      if (item != null)
        menu.add(DELETE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_delete);
    }
  }

  /**
   * Dispatches a context menu choice by group. Cases that need a service either call the bound
   * service directly or, when the cache service is not bound, fill serviceIntent, which is started
   * after the switch. Unknown groups, and items without a position, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    if (position != -1) {
      Intent intent = null;
      Intent serviceIntent = null;
      boolean trackClick = false;

      switch (item.getGroupId()) {
        // Ringtone, notification and alarm all take two steps: write-settings access first,
        // through the system screen, then storage permission. Both steps carry the request code
        // and the row.
        case RINGTONE_MENU_ITEM_GROUP:
          if (ringtoneEnabled) {
            if (canWriteSettings()) requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
            else requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
          }
          break;
        case NOTIFICATION_MENU_ITEM_GROUP:
          if (notificationEnabled) {
            if (canWriteSettings()) requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
            else requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
          }
          break;
        case ALARM_MENU_ITEM_GROUP:
          if (alarmEnabled) {
            if (canWriteSettings()) requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, position);
            else requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
          }
          break;
        case SHARE_MENU_ITEM_GROUP:
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String description = describeNowPlaying(audioItem);
                // An empty description falls back to the listening_to text formatted with the
                // accent color label.
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Stores the track and opens the progress dialog; onPrepareDialog then starts the actual
        // lookup for pendingTrackInfoItem.
        case TRACK_INFO_MENU_ITEM_GROUP:
          // get track info for item, if possible
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Downloads the track and plays it afterwards. A PLAY intent for this row is wrapped in a
        // PendingIntent that goes to the cache side together with the download request.
        case DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so a pending intent
              // made earlier for another row is not reused in place of this one.
              int requestCode = IdGenerator.nextId();
              String title = audioItem.title;

              Intent playIntent =
                  new Intent("com.ixlerel.dev16586.app809315.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra(EXTRA_TRACK_INDEX, position);
              playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
              if (playlist != null) {
                playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra(
                  "com.ixlerel.dev16586.app809315.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1593480623_d45dd204ea_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TITLE", title);
              }
              // Besides the playlist id and manager prefix, the play intent carries a second
              // PendingIntent that starts a LOAD of the playlist file.
              Intent loadIntent =
                  Audioplayer_1593480623_d45dd204ea_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra(
                  "com.ixlerel.dev16586.app809315.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

              PendingIntent autoPlayIntent =
                  PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoPlayIntent != null) {
                // Without a bound cache service, the download goes out as a DOWNLOAD service
                // intent with the autoplay extras; otherwise the bound service queues it directly.
                if (cacheService == null) {
                  serviceIntent =
                      new Intent(
                          "com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                  serviceIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", true);
                  serviceIntent.putExtra(
                      "com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT", autoPlayIntent);
                } else {
                  cacheService.queueDownload(audioItem.url, false, true, autoPlayIntent);
                }
                trackClick = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
          break;
        // A plain download uses the same fallback, with AUTOPLAY set to false and no play intent.
        case DOWNLOAD_MENU_ITEM_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (cacheService == null) {
                serviceIntent =
                    new Intent(
                        "com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                serviceIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
              } else {
                cacheService.download(audioItem.url);
              }
            }
          }
          break;
        // Cancelling is possible only through the bound cache service; there is no intent
        // fallback.
        case DOWNLOAD_CANCEL_MENU_ITEM_GROUP:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.url);
              }
            }
          }
          break;
        // Both play entries start the row through playTrack and count as a track click.
        case PLAY_MENU_ITEM_GROUP:
        case PLAY_TRACK_MENU_ITEM_GROUP:
          playTrack(position);
          trackClick = true;
          break;
        // Pause and stop act only if the player is on this playlist and this row. timedPause is
        // cleared and auto-resume turned off before the action intent is sent.
        case PAUSE_MENU_ITEM_GROUP:
          // pause player now playing from this playlist
          if (audioService != null
              && playlist != null
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.timedPause = 0;
            audioService.setAutoResume(false);
            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          }
          break;
        case STOP_MENU_ITEM_GROUP:
          // stop player now playing from this playlist
          if (audioService != null
              && playlist != null
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.timedPause = 0;
            audioService.setAutoResume(false);
            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          }
          break;
        // On the playing row the player seeks to 0 and the cache's saved position is reset; on
        // another row only the cache position is reset. Either way the list is redrawn.
        case REWIND_MENU_ITEM_GROUP:
          if (audioService != null && playlist != null) {
            boolean playlistChanged = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.timedPause = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              // The cache's saved position for the URL is set to 0 as well.
              if (cacheService != null) cacheService.setItemPosition(playlist.getItemUrl(position), 0);
              playlistChanged = true;
            } else if (cacheService != null) {
              cacheService.setItemPosition(playlist.getItemUrl(position), 0);
              playlistChanged = true;
            }
            // Redrawing all rows shows the new position.
            if (playlistChanged) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        // Deletes the cached copy, through the bound service or else through a DELETE service
        // intent.
        case DELETE_MENU_ITEM_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService == null) {
                serviceIntent =
                    new Intent(
                        "com.ixlerel.dev16586.app809315.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
              } else {
                cacheService.deleteItem(audioItem.url);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }

      // Reached by the no-cache-service fallbacks and by pause and stop.
      if (serviceIntent != null) {
        startService(serviceIntent);
      }

      if (trackClick) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Every known group counts as handled, even when its checks skipped the action.
    return true;
  }

  /**
   * Before Android M there is no runtime check, so write-settings access counts as granted.
   */
  private boolean canWriteSettings() {
    boolean permission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permission = Settings.System.canWrite(this);
    }
    return permission;
  }

  /**
   * Ringtone setting requires mounted external storage.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /* get active player preferences */
  private SharedPreferences getPlayerPreferences() {
    // Private preferences file holding the shuffle and repeat modes.
    SharedPreferences settings =
        getSharedPreferences("com.ixlerel.dev16586.app809315.AudioActivity", MODE_PRIVATE);
    return settings;
  }

  /* get saved shuffle mode */
  private Playlist.ShuffleMode readSavedShuffleMode() {
    // Reads the stored mode name, using SEQUENTIAL when none is stored. valueOf throws
    // IllegalArgumentException if the stored text is not a ShuffleMode name, and the result is
    // null only when no preferences object is returned.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    return shuffleMode;
  }

  /* save shuffle mode to player preferences */
  private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
    // commit writes synchronously, so the mode is stored before the method returns.
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
  }

  /* get saved repeat mode */
  private Playlist.RepeatMode readSavedRepeatMode() {
    // Reads the stored repeat mode, using OFF when none is stored; an unknown stored name makes
    // valueOf throw.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    return repeatMode;
  }

  /* save repeat mode to player preferences */
  private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
  }

  /**
   * The saved preference wins. The playlist, the player and finally SEQUENTIAL are fallbacks used
   * only when readSavedShuffleMode returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: stored preference, then playlist, then player, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Applies a shuffle mode to the UI playlist and to the player's playlist, updates the icon,
   * stores the mode and shows an optional toast. Switching to SEQUENTIAL only changes the mode
   * field and reorders neither list.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // change service playlist copy, if service not null
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      // The mode is also set on the player's copy, which may be a separate object from the UI
      // playlist.
      serviceList.shuffleMode = shuffleMode;
      // reshuffle the service playlist unless it already matches the UI playlist
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && ((playlist != null) ? !(serviceList.hasSameOrder(playlist)) : true)) {
        serviceList.shuffle();
      }
    }

    // update player button icons
    updateShuffleIcon(shuffleMode);

    // save new shuffle mode to preferences
    saveShuffleMode(shuffleMode);

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Unlike shuffle, repeat is passed to the service through setRepeatMode and set on the UI
   * playlist field; no list order changes.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    // change service playlist, if service not null
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // change UI playlist, if not null
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // update player button icons
    updateRepeatIcon(repeatMode);

    // save new repeat mode to preferences
    saveRepeatMode(repeatMode);

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Keeps or removes the share and refresh items. The refresh item is remembered so the spinner
   * can be attached later, and a spinner requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuShown) {
      // ensure share menu item is visible
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // ensure share menu item is removed
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists.
    if (needRefreshAction) {
      // keep a reference to start or stop the refresh spinner depending on the loading state
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the radio items that match the current modes; any repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks repeat off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int menuId =
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        item = subMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int menuId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles toolbar actions. Shuffle changes return false, so they also reach the superclass, and
   * repeat changes count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Saves the scroll so the rebuilt list returns to it, then asks the manager to expand the
        // playlist again.
        saveScrollPosition();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.share:
        // Share text prefers the prepared player's now-playing text, formatted with listening_to,
        // plus the track URL when the item allows sharing. Without a prepared player it describes
        // the UI playlist's current item, and with neither it uses the accent label.
        String songName = "";
        if (audioService != null && audioService.isPrepared()) {
          songName = audioService.getNowPlayingText();
          if (songName != null
              && songName.length() > 0
              && !songName.equals(getString(R.string.no_track))) {
            songName = getString(R.string.listening_to, songName);
          } else {
            songName = "";
          }
          AudioItem audioTrack = audioService.getCurrentItem();
          if (audioTrack != null && audioTrack.shouldShareUrl()) {
            // For text "X" and URL "u" the result is the formatted text, a space, then "u"; with
            // no usable text it is just "u".
            if (songName.length() > 0) songName += " ";
            songName += audioTrack.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          songName = describeNowPlaying(playlist.getCurrentItem());
        }
        if (songName.length() == 0) {
          songName = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, songName);
        startActivity(intent);
        handled = true;
        break;
      // Only shows a message saying there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
   * Builds "title (artist, album, year)" with empty parts left out, appends the URL when the item
   * allows sharing, and wraps the result in listening_to. For example, artist A, album B and year
   * Y give "T (A, B, Y)", only year Y gives "T (Y)", and none of the three gives "T". Without a
   * title the URL alone is used, and a null item gives an empty description.
   */
  private String describeNowPlaying(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          description = title + " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else {
            if (hasAlbum) {
              description += album;
              if (hasYear) {
                description += ", " + year;
              }
            } else {
              if (hasYear) {
                description += year;
              }
            }
          }
          description += ")";
        } else {
          description = title;
        }
        if (audioItem.shouldShareUrl()) {
          if (description.length() > 0) description += " ";
          description += audioItem.url;
        }
      } else {
        String url = audioItem.url;
        if (url != null && url.length() > 0) description = audioItem.url;
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Resolves the control colors. A color of -1 means normalColor is derived from the toolbar
   * theme's text color, and any other value is used directly. highlightColor is then the theme's
   * secondary color for normalColor, or normalColor itself when no toolbar theme is set.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        normalColor = ScreenUtils.getTextColor(ScreenUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      normalColor = color;
    }
    highlightColor = normalColor;

    // the highlight color is derived from the toolbar theme, if any
    int toolbarTheme = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      highlightColor =
          ScreenUtils.getSecondaryColor(ScreenUtils.createThemedContext(this, toolbarTheme), normalColor);
    }

    // Play, pause, prev, next and the time and title texts get normalColor. The shuffle and repeat
    // indicators get highlightColor until their mode icons recolor them.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) trackTitle.setTextColor(normalColor);

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) currentTime.setTextColor(normalColor);

    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) totalTime.setTextColor(normalColor);
  }

  /**
   * A swatch color other than -1 becomes the background of the controls. The foreground color,
   * including -1, goes to applyThemeColors, where -1 means falling back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int fgColor) {
    if (color != -1) {
      toolbarColor = color;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }

    // update the normal and highlight colors used by icons
    applyThemeColors(fgColor);
  }

  /**
   * On return from the write-settings screen, a pending request moves on to the storage permission
   * step with its saved code and row if access is now granted. Otherwise the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == WRITE_SETTINGS_RATIONALE_REQUEST_CODE) {
      if (canWriteSettings()) {
        // complete the pending request, if any
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          requestRingtonePermission(pendingRequestCode, pendingItemIndex);
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * If the permission has been granted, completes the request that triggered the original
   * permission request.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // A granted result is applied to pendingItemIndex, the row saved by requestRingtonePermission,
    // while an empty or denied result does nothing. The pending state is cleared afterwards for
    // every request code.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST_CODE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // clear index and request code, since we are now done processing the request
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Second step of a ringtone request, needing storage permission. It stores the code and row, and
   * if the permission is missing it asks for it, after a rationale dialog when Android suggests
   * one, leaving onRequestPermissionsResult to finish the work. If the permission is already held,
   * the sound is set at once and the pending state cleared.
   */
  private void requestRingtonePermission(int requestCode, int itemIndex) {
    // save params for the permission callbacks
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why this permission is needed before requesting it
        showPermissionDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int result) {
                switch (result) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses pendingRequestCode, which still holds the code stored above unless the
                    // flow was reset in between.
                    ActivityCompat.requestPermissions(
                        Audioplayer_1593480623_d45dd204ea.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // user declined, so clear pending actions
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // user canceled the dialog, so clear pending actions
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // permission already granted, so complete the requested action
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST_CODE:
          setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST_CODE:
          setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Stores the code and row for onActivityResult and shows a rationale. OK opens the system
   * write-settings screen for this package, while Cancel or dismissal drops the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    // save params for onActivityResult()
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    showPermissionDialog(
        this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int result) {
            switch (result) {
              case DialogInterface.BUTTON_POSITIVE:
                // open the system screen that grants the write settings permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlerel.dev16586.app809315"));
                startActivityForResult(intent, WRITE_SETTINGS_RATIONALE_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // user declined, so clear pending actions
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // user canceled the dialog, so clear pending actions
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Both buttons share clickListener, which tells them apart by the button constant; back presses
   * and outside taps go to cancelListener.
   */
  private void showPermissionDialog(
      String rationale,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this))
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and, for
   * the ringtone type, telephony. The first failed check shows a toast and stops. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the type, and its answer comes back
   * as a local broadcast.
   */
  private void setRingtoneForItem(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
            return;
          }
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra(
              "com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_ITEM", audioItem);
          setRingtoneIntent.putExtra(
              "com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra(
              "com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to display names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Telephony is assumed present when no TelephonyManager is returned; otherwise any phone type
   * other than NONE counts as having phone service.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      hasPhoneService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasPhoneService;
  }

  /**
   * OFF shows the plain repeat icon in highlightColor. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending in normalColor, because the last setColorFilter call
   * decides the color shown.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * One Toast is created and reused, so a new message replaces the text of the one already showing
   * instead of queueing behind it; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Pause is shown only while the player is playing and holds this playlist, and play is shown in
   * every other case. Buttons not yet found are looked up again on each call.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPauseButtons = (isPlaying && isPlayingThisPlaylist()) ? true : false;

    // by default, show play; hide pause
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPauseButtons) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // show pause if playing; otherwise, hide pause
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPauseButtons) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in highlightColor, while SHUFFLE keeps the current drawable
   * and tints it normalColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          view.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Moves the UI cursor to the row, then plays it through the service when both the adapter item
   * and the service exist. The UI playlist is handed to the service before the PLAY intent, so the
   * index refers to this list. Without a binding the same intent is used to bind; with one, the
   * controls are refreshed at once.
   */
  private void playTrack(int position) {
    // track new position
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // get the new playing item
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem playItem = adapter != null ? adapter.getItem(position) : null;

    // if the service is alive and the selected item index is valid, start playing
    if (playItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.timedPause = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      startService(intent);

      // Forces refreshPlayerUi to replace the title with the new track's text.
      trackTitleView = null;
      if (!playerBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else refreshPlayerUi();
    }
  }

  // load the playlist in the background
  private void loadPlaylistFromFile(long maxAgeMillis) {
    // Asks the playlist manager to load the saved file if it is not older than maxAgeMillis; the
    // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent =
        new Intent(
            "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1593480623_d45dd204ea_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
    intent.putExtra(
        "com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist reaches the manager through its static current playlist, which is set before SAVE
   * is sent because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1593480623_d45dd204ea_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
    Audioplayer_1593480623_d45dd204ea_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // expand the playlist in the playlist manager service
  private void expandPlaylist() {
    // Starts an expansion in the manager. An empty playlist with the shared handle, the expand
    // mode and the current modes becomes the manager's current playlist, and the resource array
    // ids tell the manager which tracks to expand and save afterwards. The manager reports back
    // with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
    Intent intent =
        new Intent(
            "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1593480623_d45dd204ea_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.handle = "Audioplayer_1593480623_d45dd204ea/playlist_0";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.receiverClassName = getClass().getName();
    Audioplayer_1593480623_d45dd204ea_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1593480623_d45dd204ea_track_files);
    intent.putExtra(
        "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1593480623_d45dd204ea_track_titles);
    intent.putExtra(
        "com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1593480623_d45dd204ea_track_descriptions);
    intent.putExtra(
        "com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1593480623_d45dd204ea_track_types);
    intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
    intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // start the progress spinner until the service gets the playlist
    startRefreshSpinner();
  }

  /**
   * With a refresh item, the spinner layout replaces its icon at once; without one,
   * startProgressWhenReady makes onCreateOptionsMenu start it later.
   */
  private void startRefreshSpinner() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Restores the normal icon and cancels any deferred start.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Scrolls to the first fully visible row saved by saveScrollPosition, or to the top when nothing
   * was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's player state and current index.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Time and title views are looked up once and cached, and a missing view makes these setters do
   * nothing.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even without a view, so saved state and later checks see the latest
   * title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /* configure/refresh playlist view */
  private void refreshPlaylistView() {
    // return if views haven't been created yet
    if (playlistView == null) return;

    // Shows the current playlist, creating the adapter once and swapping playlists on later calls,
    // then restores the scroll and starts a cache sync. A pending autoplay runs only once the
    // service is connected: it plays when the player is stopped or paused on another playlist, and
    // the request is dropped either way.
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audioplayer_1593480623_d45dd204ea));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreScrollPosition();
    startCacheSync();

    if (playlist == null || audioService == null) return;

    // autoplay, if requested and the player is not busy with this playlist
    if (autoPlayTrack >= 0) {
      // For example, with autoPlayTrack 2 and the player paused on this same playlist, nothing
      // plays, and autoPlayTrack still becomes -1.
      boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayFirstTrack = false;
    } else if (autoPlayFirstTrack) {
      boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
        playTrack(0);
      }
      autoPlayFirstTrack = false;
    }
  }

  /* configure/refresh player views */
  private void refreshPlayerUi() {
    // return if views haven't been created yet
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;

    // When the player holds this playlist and is prepared, the seek bar spans the duration and
    // progress updates every second while playing. Otherwise everything resets to 0:00, the
    // no_track title and the play button, blinking stops and the list is redrawn.
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The title is taken from the service only when no view is cached yet or the title is
        // unset or shows no_track, so a title set from broadcasts is not overwritten.
        if (trackTitleView == null
            || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // update track position time
        int streamTime = audioService.getCurrentPosition();
        // -1 means the position is unknown and is shown as 0:00.
        if (streamTime != -1) {
          seekBar.setProgress(streamTime);
          setCurrentTime(TimeFormatter.format(streamTime));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        // update track duration time
        int streamDuration = audioService.getDuration();
        setTotalTime(
            streamDuration != -1 ? TimeFormatter.format(streamDuration) : "0:00");

        // progressUpdater reposts itself each second while the player is playing.
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      } else {
        seekBar.setProgress(0);
      }

      // Only user drags seek, and only when the player holds this playlist; the time text follows
      // the thumb either way.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

      // update play & pause buttons
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);

      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");

      setTrackTitle(getString(R.string.no_track));

      stopStatusBlink();

      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Refreshes the seek bar and current time once a second and reschedules itself while the player
   * is playing. It stops when the service or seekBar is null, and onStop clears seekBar.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int streamTime = audioService.getCurrentPosition();
              if (streamTime != -1) {
                seekBar.setProgress(streamTime);
                setCurrentTime(TimeFormatter.format(streamTime));
              } else {
                seekBar.setProgress(streamTime);
                setCurrentTime("0:00");
              }
              if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      };

  /**
   * True when the player holds a playlist that is the same as the UI playlist; most player
   * broadcasts and controls depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Only one cache sync runs at a time: a running one is cancelled before the new task starts.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * A cache record's file counts only if the cache service is bound, the name is non-empty and a
   * file exists at the path the service gives for it.
   */
  private boolean isCacheFilePresent(String fileName) {
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  // hand the UI playlist to the audio service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the player's list does not match the UI list and is a different playlist, nothing is
    // handed over. Otherwise the current index comes from the player's list when its item agrees
    // with the playing item, or else is found in newPlaylist by item and then by URL, and an index
    // not valid in newPlaylist leaves that list's index unchanged. The player state is copied and
    // timedPause reset.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // For example, if the player's index 3 no longer holds its playing track but that
          // track's URL sits at row 5 of newPlaylist, newPlaylist's current index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.timedPause = 0;
    }
  }

  // blinks the current time while the player is paused
  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
            }
          });

  /**
   * Starts blinking the current time; called when the player is paused on this playlist.
   */
  private void startStatusBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopStatusBlink() {
    // stop blinking and show the current time again
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False for a null URL and for the URL whose lookup last came back empty.
   */
  private boolean isNewShoutcastUrl(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Clears the lookup state at once, then, on the handler, swaps the progress dialog for the track
   * info dialog filled from info.
   */
  private void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              applyShoutcastInfo(item, info);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              isNewShoutcastUrl(item.url);
            }
          });
    }
  }

  /**
   * Fills the track info fields for a live stream. With real info, the current song is added to
   * the title after a blank line, and the Shoutcast text lists status, listeners, peak, maximum
   * and bitrate on separate lines. ShoutcastInfo.empty() or null gives just the title and no
   * Shoutcast text, while artist, album and year are always cleared and the description comes from
   * the item.
   */
  private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    if (info != null && info != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // For example, title "Radio" with current song "Tune" gives "Radio", two line separators,
      // then "Tune".
      trackInfoTitle =
          info.getCurrentSong().length() > 0
              ? item.title + separator + separator + info.getCurrentSong()
              : item.title;
      // A streamStatus of 0 reads as offline, and any other value as online.
      shoutcastText =
          getString(
                  info.streamStatus != 0
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)
              + separator
              + getString(
                  R.string.metadata_current_listeners,
                  Integer.valueOf(info.currentListeners),
                  Integer.valueOf(info.uniqueListeners))
              + separator
              + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
              + separator
              + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
              + separator
              + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Creates the managed dialogs. The info dialog's view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo so the
   * dialog is not restored. Cancelling the progress dialog cancels the running lookup and forgets
   * the pending item.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                }
              });
          break;
        }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  // shows or hides one heading/line/text group of the track info dialog
  private TextView bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
    // A null or empty value hides all three views. The method returns the text view, which may be
    // null when the layout lacks it.
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    boolean hasValue = value != null && value.length() > 0;
    int visibility = hasValue ? View.VISIBLE : View.GONE;
    if (heading != null) heading.setVisibility(visibility);
    if (line != null) line.setVisibility(visibility);
    if (text != null) {
      if (hasValue) text.setText(value);
      text.setVisibility(visibility);
    }
    return text;
  }

  /**
   * Runs before each managed dialog is shown. For the info dialog it fills the fields and restores
   * the scroll. For the progress dialog it starts the lookup that fits the pending track, whose
   * callback later closes the progress dialog and opens the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(
              trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
        }
        bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindTrackInfoSection(
            R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        TextView descriptionView =
            bindTrackInfoSection(
                R.id.description_heading,
                R.id.description_line,
                R.id.description_text,
                trackInfoDescription);
        if (descriptionView != null
            && trackInfoDescription != null
            && trackInfoDescription.length() > 0) {
          // restore the scroll position of the description
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted to the view's queue, so it runs after the text set above.
            scrollView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // With no pending item there is nothing to fetch, and the progress dialog is just removed.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams query the Shoutcast info task, unless their URL is the last one that gave
        // nothing; in that case an empty result is shown without a request. A null answer records
        // the URL in lastBadHtml and shows the empty result.
        if (item.type.isLiveStream()) {
          if (isNewShoutcastUrl(item.url)) {
            pendingTrackInfoItem = item;
            ShoutcastInfoTask task =
                new ShoutcastInfoTask(
                    new ShoutcastInfoTask.Listener() {
                      @Override
                      public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                        if (info == null) {
                          lastBadHtml = item.url;
                          info = ShoutcastInfo.empty();
                        }
                        showShoutcastTrackInfo(item, info);
                      }
                    });
            trackInfoTask = task;
            task.execute(new String[] {item.url});
            return;
          }
          showShoutcastTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingTrackInfoItem = item;
        // Shared listener for file metadata. It clears the lookup state and, on the handler, shows
        // the info dialog with the loaded fields, using the item's title when the loaded one is
        // empty.
        TrackInfoLoader.Listener listener =
            new TrackInfoLoader.Listener() {
              @Override
              public void onTrackInfoLoaded(
                  final String title, final String artist, final String album, final String year) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                          trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                          trackInfoArtist = artist;
                          trackInfoAlbum = album;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                }
              }
            };
        // Bundled assets are opened relative to the playlist folder. For example, folder "f" with
        // url "a.mp3" opens "f/a.mp3", and an empty or null folder opens "a.mp3".
        if (item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String url = item.url;
            // Asset paths are relative to the playlist folder, when there is one; the folder is
            // the playlist's handle, also before a recreated screen has its playlist back.
            String folder =
                playlist != null ? playlist.folder : "Audioplayer_1593480623_d45dd204ea/playlist_0";
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // If the asset cannot be opened, the info dialog still appears, showing only the
            // item's title and description.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      applyShoutcastInfo(item, null);
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
            }
            return;
          }
        }
        // Any other track is treated as remote and read from its URL.
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] {item.url});
        return;
      }
      if (handler != null) {
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
      }
    }
  }

  // respond to UI input and refresh the view
  @Override
  public void onClick(View v) {
    // Handles the player buttons. Play hands the UI playlist to the player and plays its current
    // index, or 0 when there is no playlist. Prev and next go to the player when it holds this
    // playlist; otherwise they only move the UI cursor and redraw the list.
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.timedPause = 0;

          Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.ExpandTrigger.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // toggle shuffle mode
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // cycle through the repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
        // toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(
                Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // process broadcasts from the playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync it with the player and redraw. LOADED also saves the playlist and refreshes the
     * controls, and EXPANDED always stops the spinner. NOT_LOADED starts an expansion instead; of
     * the remaining actions only ERROR is acted on, and only ERROR_EXPANDING stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // the service takes the loaded playlist if it has none or already plays this one
        boolean playThisPlaylist = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null) {
            playThisPlaylist = true;
          } else if (audioService.getPlaylist().isSameAs(playlist)) {
            playThisPlaylist = true;
          }
        }

        // The modes are read before the field is replaced, so the stored preferences carry over to
        // the new playlist object.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist uiPlaylist = Audioplayer_1593480623_d45dd204ea_PlaylistManager.getCurrentPlaylist();
        if (uiPlaylist != null) {
          playlist = uiPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          syncServicePlaylist(playlist);

          // update UI
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Writes the loaded playlist back through the manager.
          savePlaylist();

          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.timedPause = 0;
          }

          refreshPlayerUi();

          // A player paused on this playlist makes the current time blink.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startStatusBlink();
          }
        }
      } else if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Without a usable saved file, the tracks are expanded from resources instead.
        expandPlaylist();
      } else if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // the service takes the expanded playlist if it has none or already plays this one
        boolean playThisPlaylist = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null) {
            playThisPlaylist = true;
          } else if (audioService.getPlaylist().isSameAs(playlist)) {
            playThisPlaylist = true;
          }
        }

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist uiPlaylist = Audioplayer_1593480623_d45dd204ea_PlaylistManager.getCurrentPlaylist();
        if (uiPlaylist != null) {
          playlist = uiPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          syncServicePlaylist(playlist);

          // update UI
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.timedPause = 0;
          }
        }

        // stop the spinner
        stopRefreshSpinner();
      } else if (!"com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
          && "com.ixlerel.dev16586.app809315.Audioplayer_1593480623_d45dd204ea.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String error =
            intent.getStringExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS");
        if (error != null) {
          // STATUS must hold a PlaylistStatus name, or valueOf throws.
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * On connection the service is taken from the binder, the binding is marked and the controls
   * refresh, with blinking when paused on this playlist. A player already holding this playlist
   * hands its object to the UI, while one holding none or an empty one receives the UI playlist.
   * Then any pending autoplay runs and the mode icons are drawn.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
          playerBound = true;
          refreshPlayerUi();

          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startStatusBlink();
          }

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              // take over the service playlist when it is the same playlist
              if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.timedPause = 0;
                audioService.setAutoResume(false);

                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) adapter.setPlaylist(servicePlaylist);
              }
            } else {
              // the service has no playlist yet, so give it this one
              audioService.setPlaylist(playlist);
              audioService.timedPause = 0;
              audioService.setAutoResume(false);
            }

            // The launch autoplay request is consumed here when the playlist already existed at
            // connection time.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayFirstTrack = false;
            } else if (autoPlayFirstTrack) {
              playTrack(0);
              autoPlayFirstTrack = false;
            }
          }

          // update the player buttons from the restored shuffle and repeat modes
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Only the bound flag is cleared; audioService keeps its last reference.
          playerBound = false;
        }
      };

  /**
   * Stores the cache service, calls switchCurrentFile and mergeAndDelete with two cache file
   * names, then runs a cache sync now that the service is available.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
          cacheBound = true;

          cacheService.switchCurrentFile("audio_cache.dat");
          cacheService.mergeAndDelete("Audioplayer_1593480623_d45dd204ea_cache.dat");
          startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Only the flag and the callback are cleared; cacheService keeps its reference.
          cacheBound = false;
          cacheCallback = null;
        }
      };

  /**
   * Registered for status changes, downloads and deletions; each of them redraws all rows rather
   * than only the affected one.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // show the item's new cache status in the list
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and with the player's
   * state on a background thread, then redraws the list in onPostExecute if any record changed.
   * activity must be set before execute. The task is cancelled in onStop and whenever a new sync
   * starts, and the loops stop between items once cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audioplayer_1593480623_d45dd204ea activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to do, and the result is
      // false.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean canRetrieve = NetworkUtils.canRetrieve();
        final boolean canQueue = NetworkUtils.canQueue();

        if (activity.audioService != null) {
          final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the player is on another playlist, playingNow is an empty item and samePlaylist
          // is false, so no row is treated as playing.
          AudioItem playingNow =
              samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String itemUrl = audioItem.url;
            boolean itemNowPlaying = audioItem.isSameAs(playingNow);

            if (activity.cacheService.hasItem(itemUrl)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
              // The downloaded flag is dropped when files cannot be retrieved now or the file is
              // gone.
              if (cacheItem.downloaded) {
                // the downloaded file is gone or unusable
                if (!(canRetrieve && activity.isCacheFilePresent(cacheItem.fileName))) {
                  activity.cacheService.setItemFlag(itemUrl, false);
                  changed = true;
                }
              } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                // A DOWNLOADED status without the flag gets the flag if the file is there, and
                // otherwise falls back to NONE.
                if (canRetrieve && activity.isCacheFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setItemFlag(itemUrl, true);
                } else {
                  activity.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
                }
                changed = true;
              }

              CacheItem.ItemStatus itemStatus = cacheItem.status;
              // Queued remote downloads are restarted when queueing is allowed. PLAYING or
              // STREAMING records for any row other than the playing one become STOPPED.
              if (canQueue && itemStatus == CacheItem.ItemStatus.QUEUED) {
                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  activity.cacheService.download(audioItem.url);
                }
              } else if ((itemStatus == CacheItem.ItemStatus.PLAYING
                      || itemStatus == CacheItem.ItemStatus.STREAMING)
                  && (!samePlaylist || !itemNowPlaying)) {
                // no longer playing
                activity.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.STOPPED);
                changed = true;
              }
            }

            // The playing row becomes STREAMING or PLAYING while the player plays and PAUSED while
            // it is paused; other player states leave the record as set above.
            if (samePlaylist && itemNowPlaying) {
              if (activity.audioService.isPlaying()) {
                boolean streaming = activity.audioService.isStreaming();
                activity.cacheService.setItemStatus(
                    itemUrl, streaming ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING);
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only the downloaded flag and the DOWNLOADED status are reconciled,
          // in the same way as above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String itemUrl = audioItem.url;
            if (activity.cacheService.hasItem(itemUrl)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
              if (cacheItem.downloaded) {
                if (canRetrieve && activity.isCacheFilePresent(cacheItem.fileName)) {
                  continue;
                }
                activity.cacheService.setItemFlag(itemUrl, false);
              } else {
                if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                  continue;
                }
                if (canRetrieve && activity.isCacheFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setItemFlag(itemUrl, true);
                } else {
                  activity.cacheService.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only when the task was not cancelled, something changed and the list view exists.
     */
    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.playlistView != null) {
        // refresh the cache status shown in the list
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  // process broadcasts from the audio player
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the player holds this playlist. STATE_CHANGED updates
     * buttons, blinking, seek bar and title for each state and redraws the list. POSITION_CHANGED
     * moves the seek bar and NOW_PLAYING_TEXT_CHANGED sets the title, while of the remaining
     * actions only ERROR is acted on, showing its message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED".equals(action)) {
        String recvState = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        // STATE must hold a PlayerState name; valueOf throws on a missing or unknown value.
        switch (AudioService.PlayerState.valueOf(recvState)) {
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlink();

            // clear the track status
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              // A stop clears a real track title but leaves no_track in place.
              setTrackTitle("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlink();
            break;
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.ixlerel.dev16586.app809315.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      } else if ("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Otherwise the text is shown, unless the player is stopped
        // while the title already shows a track, in which case the title is cleared. For example,
        // a stopped player showing "Song" that is sent "Next" ends with an empty title.
        nowPlayingText =
            nowPlayingText == null || nowPlayingText.length() == 0
                ? getString(R.string.no_track)
                : (audioService == null)
                        || audioService.getPlayerState() != AudioService.PlayerState.Stopped
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))
                    ? nowPlayingText
                    : "";
        setTrackTitle(nowPlayingText);
      } else if (!"com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev16586.app809315.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
