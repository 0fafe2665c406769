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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that shows one playlist, drives the shared AudioService, and keeps its own copy of the
 * playlist in step with the service and its playlist manager, as its sibling screens do. Its
 * track-info steps run the pieces Audioplayer_1593480625_b4403a4d5f$16 to $19, which reach back
 * into the members below that are not private.
 */
public class Audioplayer_1593480625_b4403a4d5f extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateMenuListener {
  /**
   * Prefix of every action, extra and broadcast name of the player and cache services; for example
   * APP + "extra.TRACK_INDEX" is "com.ixlerel.dev16586.app809315.extra.TRACK_INDEX".
   */
  private static final String APP = "com.ixlerel.dev16586.app809315.";
  /**
   * Action prefix of the playlist manager, used for its actions such as MANAGER + "action.LOAD"
   * and its broadcasts such as MANAGER + "broadcast.PLAYLIST_LOADED".
   */
  private static final String MANAGER = Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getActionPrefix();
  /**
   * Extra keys of the manager's intents are built from APP, not from MANAGER, so they stay the
   * same whatever prefix the manager reports.
   */
  private static final String MANAGER_EXTRA = APP + "PlaylistManager.extra.";
  /**
   * One file name serves loading, saving, expanding and the load intent handed to the player with
   * a download-and-play request.
   */
  private static final String PLAYLIST_FILENAME = "Audioplayer_1593480625_b4403a4d5f_playlist.json";
  /**
   * Set on every playlist that newPlaylistBuilder builds, whether this screen builds it or the
   * manager expands it.
   */
  private static final String PLAYLIST_HANDLE = "Audioplayer_1593480625_b4403a4d5f/playlist_1";
  // a saved playlist younger than a day is loaded; an older one is expanded again
  private static final long PLAYLIST_MAX_AGE = 60L * 24L * 60L * 1000L;
  /**
   * Position of the track to play, read with the player service's play action.
   */
  private static final String EXTRA_TRACK_INDEX = APP + "extra.TRACK_INDEX";
  /**
   * Every intent built here puts 0 under this key.
   */
  private static final String EXTRA_PLAYER_TYPE = APP + "extra.PLAYER_TYPE";
  /**
   * The track URL that the cache service acts on, set by cacheIntent.
   */
  private static final String EXTRA_FROM_URI = APP + "extra.FROM_URI";
  /**
   * Not private, so that other code in the package can show or remove these dialogs by id.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Distinct from the sound request codes, so onActivityResult can tell the settings screen's
   * result apart.
   */
  private static final int WRITE_SETTINGS_RATIONALE_REQUEST_CODE = 50;
  /**
   * The three sound request codes form the range 1 to 3 that onRequestPermissionsResult checks and
   * ringtoneType maps to a sound type.
   */
  private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
  private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

  /**
   * The group id picks the action in onContextItemSelected, while the item id carries the row
   * position, so group values must be distinct.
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
   * Static, so every instance of this screen shares one resolver.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  /**
   * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
   * status may be replaced.
   */
  private String statusText;
  private RecyclerView playlistView;
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner is asked for before onCreateOptionsMenu has stored refreshMenuItem.
   */
  private boolean startProgressWhenReady;
  /**
   * Decided once in onCreate; it chooses between the manager path and the direct build, and it
   * gates saving, the refresh item and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * The list shown; null until built or loaded, and replaced by the service's or the manager's
   * playlist when those arrive.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager localBroadcastManager;
  private int accentColor;
  /**
   * -1 in either field means no sound request is in progress.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioCacheService cacheService;
  /**
   * cacheBound and playerBound follow the connections; bindPending covers the time between
   * bindService and onServiceConnected, so onStart does not bind twice and onStop still unbinds a
   * binding that has not connected.
   */
  private boolean cacheBound;
  private boolean playerBound;
  private boolean bindPending;
  private Toast toast;
  /**
   * Overwritten by applyThemeColors in onCreate when the theme names a toolbar theme.
   */
  private int normalColor = -536870913;
  private int highlightColor = -536870913;
  /**
   * Inflated in onCreateDialog and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Set just before the progress dialog is shown, so that onPrepareDialog knows which track to
   * look up.
   */
  private AudioItem pendingTrackInfoItem;
  /**
   * The lookup in flight, cancelled by onDestroy or by cancelling the progress dialog.
   */
  private TrackInfoLoader trackInfoTask;
  private CacheSyncTask cacheSyncTask;
  /**
   * Flipped on every blink tick, so the current time alternates between shown and hidden.
   */
  private boolean blinkVisible;
  /**
   * Created with the activity on the main thread, so posted work runs on the UI thread and may
   * touch views and dialogs.
   */
  private final Handler handler = new Handler();

  // set by the track-info pieces
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * onPrepareDialog fills the info dialog only while this is true; OK or cancel resets it.
   */
  boolean showingTrackInfo;
  /**
   * Read by isNewShoutcastUrl; volatile, so a value written on another thread is seen on the main
   * thread.
   */
  volatile String lastBadHtml;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1593480625_b4403a4d5f_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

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
   * Inflates the player controls and wires their clicks before choosing where the playlist comes
   * from: the manager's running job, the saved file through the manager, or the resource arrays
   * built here at once. Loading and expanding finish later through playlistReceiver, which is
   * registered in onStart, after this method.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1593480625_b4403a4d5f_activity_title);

    // init the music controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // The layout may have no stub; then no controls are inflated and the later lookups of play,
    // seek bar and times return null.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps its own id instead of the stub's.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
    }
    // Each control that exists gets this activity as its listener, and onClick dispatches on the
    // view id.
    for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
      View button = findViewById(id);
      if (button != null) button.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    playlistView.setLayoutManager(new LinearLayoutManager(this));
    accentColor = AccentColors.getColor(this);

    // load the playlist, unless the playlist manager is already at it
    playlistExpandable =
        Playlist.isExpandable(
            this,
            R.array.Audioplayer_1593480625_b4403a4d5f_track_types,
            R.array.Audioplayer_1593480625_b4403a4d5f_track_files);
    // While the manager is loading or expanding, its broadcast will bring the playlist, so no
    // second request is sent; only an expansion shows the spinner.
    if (Audioplayer_1593480625_b4403a4d5f_PlaylistManager.isLoadingOrExpanding(this)) {
      if (Audioplayer_1593480625_b4403a4d5f_PlaylistManager.isExpanding(this)) startRefreshSpinner();
    } else if (playlistExpandable) {
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers this request.
      loadPlaylistFromFile(PLAYLIST_MAX_AGE);
    } else {
      // build the playlist directly from the track resources
      playlist =
          newPlaylistBuilder()
              .addTracks(
                  this,
                  R.array.Audioplayer_1593480625_b4403a4d5f_track_files,
                  R.array.Audioplayer_1593480625_b4403a4d5f_track_titles,
                  R.array.Audioplayer_1593480625_b4403a4d5f_track_descriptions,
                  R.array.Audioplayer_1593480625_b4403a4d5f_track_types)
              .build();
      // Attaches the adapter and starts a cache sync; nothing is saved for this path, since
      // playlistExpandable is false.
      refreshPlaylistView();
    }

    // the volume on this screen of the app is adjusted by default
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Runs after the stub is inflated, so that the tint reaches the buttons and text views.
    applyThemeColors();
  }

  @Override
  public void onStart() {
    super.onStart();

    // start and/or bind to the player service and the audio cache
    if (!playerBound && !bindPending) {
      bindPending = true;
      // Binding creates the service when needed, but does not deliver the intent to
      // onStartCommand; the action and extra reach only the service's onBind.
      Intent player = new Intent(APP + "audio.action.START", null, this, AudioService.class);
      player.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(player, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The null checks keep a receiver from being registered twice; onStop sets each back to null.
    if (audioServiceReceiver == null) {
      audioServiceReceiver = new AudioServiceReceiver();
      listenFor(audioServiceReceiver, APP + "broadcast.",
          "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR");
    }
    if (playlistReceiver == null) {
      playlistReceiver = new PlaylistManagerReceiver();
      listenFor(playlistReceiver, MANAGER + "broadcast.",
          "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
    }
    if (cacheReceiver == null) {
      cacheReceiver = new AudioCacheServiceReceiver();
      listenFor(cacheReceiver, APP + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "DELETED");
    }

    // After a restart audioService still holds the reference from the earlier binding, so the
    // controls show its state before the new connection returns; on the first start it is null and
    // the controls show no track.
    refreshPlayerUi();
  }

  // listens locally for the named broadcasts of one sender
  private void listenFor(BroadcastReceiver receiver, String prefix, String... names) {
    IntentFilter filter = new IntentFilter();
    for (String name : names) filter.addAction(prefix + name);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastManager.registerReceiver(receiver, filter);
  }

  @Override
  public void onStop() {
    super.onStop();

    // save the playlist, unless the manager is saving or expanding it
    if (playlistExpandable && !Audioplayer_1593480625_b4403a4d5f_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // The task reads cacheService and audioService, which are unbound just below.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // unbinding does not stop playback
    if (playerBound || bindPending) {
      unbindService(playerConnection);
      playerBound = false;
      bindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // the next start looks the views up again
    trackTitleView = null;
    seekBar = null;

    // Broadcasts from the manager are missed while stopped, and onRestart checks its status
    // instead.
    stopRefreshSpinner();
  }

  // lets go of the finished track-info lookup, whose task no longer reports to this screen
  void clearTrackInfoLookup() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // reload the playlist, if it was expanded or saved while the screen was in the background
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus playlistStatus = Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getStatus(this);
      // An EXPANDED status starts a new expansion and SAVED reloads the file with the one-day
      // limit; any other status leaves the playlist as it is.
      if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylistFromFile(PLAYLIST_MAX_AGE);
    }
  }

  @Override
  public void onDestroy() {
    // a running lookup is cancelled so that its callback shows no dialog on a destroyed screen
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    // The binding itself was already released in onStop.
    audioService = null;
    // the blink timer would otherwise keep ticking on this screen's views
    blinkTimer.stop();
    super.onDestroy();
  }

  // process a click on a list item
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position >= 0) playTrack(position);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // each item carries the row position as its item id
    if (playlist == null || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    menu.setHeaderTitle(item.title);
    menu.add(TRACK_INFO_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
    // the ringtone is offered only on devices with a phone radio
    if (hasPhoneService())
      menu.add(RINGTONE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
    menu.add(NOTIFICATION_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
    menu.add(ALARM_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
    menu.add(SHARE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
    // Downloads are offered only for remote tracks that are not live streams.
    if (item.isRemote() && !item.type.isLiveStream()) {
      menu.add(DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(DOWNLOAD_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_download);
    }
    // Cancelling needs the bound cache service, since it has no intent fallback.
    if (cacheService != null)
      menu.add(DOWNLOAD_CANCEL_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
    // Play, pause and stop are offered only for the row the player service is on in this playlist;
    // any other row gets play track.
    boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
    if (current) {
      menu.add(PLAY_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_play);
      menu.add(PAUSE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_pause);
      menu.add(STOP_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_stop);
    } else {
      menu.add(PLAY_TRACK_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_play_track);
    }
    // Rewind needs either the current track in the player or both services, matching the two ways
    // it is carried out below.
    if (current || (audioService != null && cacheService != null))
      menu.add(REWIND_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_rewind);
    menu.add(DELETE_MENU_ITEM_GROUP, position, 0, R.string.audio_context_menu_delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // the menu item id carries the playlist position
    int position = item.getItemId();
    AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
    // A null item, or no playlist at all, passes the selection on to the base activity.
    if (audioItem == null) return super.onContextItemSelected(item);

    Intent serviceIntent = null;
    // Worked out again here, because the player may have moved on since the menu was built.
    boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
    switch (item.getGroupId()) {
      case RINGTONE_MENU_ITEM_GROUP:
        requestSound(RINGTONE_PERMISSION_REQUEST_CODE, position);
        break;
      case NOTIFICATION_MENU_ITEM_GROUP:
        requestSound(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
        break;
      case ALARM_MENU_ITEM_GROUP:
        requestSound(ALARM_PERMISSION_REQUEST_CODE, position);
        break;
      case SHARE_MENU_ITEM_GROUP:
        startActivity(shareIntent(describeNowPlaying(audioItem)));
        break;
      case TRACK_INFO_MENU_ITEM_GROUP:
        // the progress dialog starts the lookup, in onPrepareDialog
        pendingTrackInfoItem = audioItem;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        break;
      case DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP:
        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          // The play request is built now and fired by the cache service later, so it carries the
          // playlist id, the manager prefix and the title with it.
          Intent playIntent = new Intent(APP + "audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra(EXTRA_TRACK_INDEX, position);
          playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
          playIntent.putExtra(APP + "extra.PLAYLIST_ID", playlist.id);
          playIntent.putExtra(
              APP + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getActionPrefix());
          if (audioItem.title != null && !audioItem.title.isEmpty())
            playIntent.putExtra(APP + "extra.TITLE", audioItem.title);
          // The manager's load intent for the playlist file travels inside the play request as a
          // PendingIntent.
          Intent loadIntent = Audioplayer_1593480625_b4403a4d5f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra(
              APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
          // the cache service fires this intent once the download is done, which plays the track;
          // each download gets its own request code so that one does not overwrite another's extras
          PendingIntent autoPlayIntent = PendingIntent.getService(this, IdGenerator.nextId(), playIntent, 0);
          // Unbound: a DOWNLOAD intent carries the autoplay flag and the PendingIntent. Bound: the
          // cache service queues the download directly.
          if (cacheService == null) {
            serviceIntent = cacheIntent("DOWNLOAD", audioItem);
            serviceIntent.putExtra(APP + "extra.AUTOPLAY", true);
            serviceIntent.putExtra(APP + "extra.AUTOPLAY_INTENT", autoPlayIntent);
          } else {
            cacheService.queueDownload(audioItem.url, false, true, autoPlayIntent);
          }
        }
        break;
      case DOWNLOAD_MENU_ITEM_GROUP:
        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (cacheService == null) {
            serviceIntent = cacheIntent("DOWNLOAD", audioItem);
            serviceIntent.putExtra(APP + "extra.AUTOPLAY", false);
          } else {
            cacheService.download(audioItem.url);
          }
        }
        break;
      case DOWNLOAD_CANCEL_MENU_ITEM_GROUP:
        // Does nothing when the cache service is not bound.
        if (cacheService != null) cacheService.cancelDownload(audioItem.url);
        break;
      case PLAY_MENU_ITEM_GROUP:
      case PLAY_TRACK_MENU_ITEM_GROUP:
        playTrack(position);
        break;
      case PAUSE_MENU_ITEM_GROUP:
      case STOP_MENU_ITEM_GROUP:
        // pause or stop the player now playing this track
        if (current) {
          // a user action keeps the service from resuming by itself
          audioService.timedPause = 0;
          audioService.setAutoResume(false);
          String action =
              item.getGroupId() == PAUSE_MENU_ITEM_GROUP ? audioService.getPauseAction() : audioService.getStopAction();
          serviceIntent = new Intent(action, null, this, audioService.getClass());
        }
        break;
      case REWIND_MENU_ITEM_GROUP:
        // the current track is rewound in the player; any other only has its cached position reset
        if (current) {
          audioService.timedPause = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
        }
        // The cached position is reset only when both services are bound, and the list is redrawn
        // whenever anything changed.
        if (audioService != null && cacheService != null) cacheService.setItemPosition(audioItem.url, 0);
        if (current || (audioService != null && cacheService != null)) notifyPlaylistChanged();
        break;
      case DELETE_MENU_ITEM_GROUP:
        // Unbound: a DELETE intent goes to the cache service; bound: the record is deleted
        // directly.
        if (cacheService == null) serviceIntent = cacheIntent("DELETE", audioItem);
        else cacheService.deleteItem(audioItem.url);
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // the actions that built an intent above are sent here
    if (serviceIntent != null) startService(serviceIntent);
    // True marks the selection as consumed.
    return true;
  }

  // an AudioCacheService action on a track, for when the cache service is not bound
  private Intent cacheIntent(String action, AudioItem audioItem) {
    Intent intent =
        new Intent(APP + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class);
    intent.putExtra(EXTRA_FROM_URI, audioItem.url);
    return intent;
  }

  /**
   * Plain text through ACTION_SEND.
   */
  private static Intent shareIntent(String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    return intent;
  }

  /**
   * A full redraw of all rows, used whenever playback or cache state may have changed;
   * playlistView is set in onCreate.
   */
  private void notifyPlaylistChanged() {
    RecyclerView.Adapter adapter = playlistView.getAdapter();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  private boolean canWriteSettings() {
    // the WRITE_SETTINGS runtime check exists from API 23 on; older versions grant it at install
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /* get active player preferences, shared by the screens */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences(APP + "AudioActivity", MODE_PRIVATE);
  }

  /**
   * Stored as the enum name; with nothing stored it is SEQUENTIAL, and a name not in the enum
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    return Playlist.ShuffleMode.valueOf(
        getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
  }

  private Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Sets the mode on the UI playlist, shuffling it, and then on the service playlist, then updates
   * the icon, stores the mode and shows the toast; a null toast, as from the options menu, shows
   * nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    // change the service playlist, reshuffling it unless it already matches the UI playlist
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      // Shuffled again only when its order differs from the UI list, so the service does not play
      // in an order other than the one shown.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
        serviceList.shuffle();
    }

    updateShuffleIcon(shuffleMode);
    // commit writes at once, so the next getShuffleMode in onPrepareOptionsMenu or onClick reads
    // the new value.
    getPlayerPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
    showToast(toast);
  }

  /**
   * The service, the UI playlist, the icon and the stored preference all get the new mode in one
   * step.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    getPlayerPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
    showToast(toast);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem share = menu.findItem(R.id.share);
    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    share.setIcon(R.drawable.ic_share_black_24dp);

    if (playlistExpandable) {
      // kept to start or stop the refresh spinner; a spinner asked for before the menu existed
      // starts now
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) startRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // the share track action is rebuilt from the menu when it is next shown
  void invalidateShareTrackIntent() {
    invalidateOptionsMenu();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle and repeat items from the stored preferences each time the menu is shown,
    // so they follow changes made with the indicator buttons.
    SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
    shuffle
        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
        .setChecked(true);
    int repeatId = R.id.repeat_mode_off;
    // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any other mode
    // leaves repeat_mode_off.
    if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) repeatId = R.id.repeat_mode_single;
    else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) repeatId = R.id.repeat_mode_all;
    menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatId).setChecked(true);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.refresh:
        expandPlaylist();
        break;
      case R.id.share:
        String songName = "";
        // A prepared service gives the text: for example a now-playing text "Song A" becomes
        // listening_to with "Song A", and a shareable URL is appended after a space.
        if (audioService != null && audioService.isPrepared()) {
          songName = audioService.getNowPlayingText();
          // the "no track" text counts as no title
          if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)))
            songName = getString(R.string.listening_to, songName);
          else songName = "";
          AudioItem audioTrack = audioService.getCurrentItem();
          if (audioTrack != null && audioTrack.shouldShareUrl()) {
            if (songName.length() > 0) songName += " ";
            songName += audioTrack.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          songName = describeNowPlaying(playlist.getCurrentItem());
        }
        if (songName.length() == 0)
          songName = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
        startActivity(shareIntent(songName));
        break;
      case R.id.goto_current_track:
        // Only shows a toast; the list is not scrolled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // the base activity still sees the shuffle items
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
      case R.id.repeat_mode_all:
        // repeat items count as handled only when there is a playlist
        handled = playlist != null;
        if (handled) {
          int id = item.getItemId();
          setRepeatMode(
              id == R.id.repeat_mode_off
                  ? Playlist.RepeatMode.OFF
                  : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS,
              null);
        }
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      default:
        handled = false;
        break;
    }
    // Any item that is not handled here goes to the base activity.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts, and appends the URL when the
   * item allows sharing it; without a title, only the URL. Wrapped in listening_to.
   */
  private String describeNowPlaying(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        StringBuilder details = new StringBuilder();
        for (String detail : new String[] {audioItem.artist, audioItem.album, audioItem.year}) {
          // For example artist "A", an empty album and year "1999" give details "A, 1999" and the
          // description "Title (A, 1999)".
          if (detail != null && detail.length() > 0) details.append(details.length() > 0 ? ", " : "").append(detail);
        }
        description = details.length() > 0 ? title + " (" + details + ")" : title;
        if (audioItem.shouldShareUrl()) description += " " + audioItem.url;
      } else if (audioItem.url != null) {
        description = audioItem.url;
      }
    }
    // The result is listening_to formatted with the description, which stays empty for a null item
    // or one with neither title nor URL.
    return getString(R.string.listening_to, description);
  }

  /**
   * Tints the controls from the toolbar theme: the two indicators get the highlight color and the
   * buttons and times the normal color; updateShuffleIcon and updateRepeatIcon later choose per
   * mode.
   */
  private void applyThemeColors() {
    // the normal color is the text color of the toolbar theme, the highlight its secondary color
    int toolbarTheme = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
    // 0 means the attribute is not set in the current theme.
    if (toolbarTheme != 0) {
      Context toolbarContext = ScreenUtils.createThemedContext(this, toolbarTheme);
      normalColor = ScreenUtils.getTextColor(toolbarContext);
      highlightColor = ScreenUtils.getSecondaryColor(toolbarContext, normalColor);
    } else {
      highlightColor = normalColor;
    }
    for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
      ImageView view = (ImageView) findViewById(id);
      boolean indicator = id == R.id.indicator_shuffle || id == R.id.indicator_repeat;
      if (view != null)
        view.setColorFilter(indicator ? highlightColor : normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
      TextView view = (TextView) findViewById(id);
      if (view != null) view.setTextColor(normalColor);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == WRITE_SETTINGS_RATIONALE_REQUEST_CODE) {
      // complete the pending request, if the user allowed it
      if (canWriteSettings()) {
        // Both values were stored by requestWriteSettingsPermission before the settings screen was
        // opened.
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          requestRingtonePermission(pendingRequestCode, pendingItemIndex);
      } else {
        clearPendingRequest();
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /** Completes the request that asked for the storage permission, if it has been granted. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode >= RINGTONE_PERMISSION_REQUEST_CODE && requestCode <= ALARM_PERMISSION_REQUEST_CODE) {
      // an empty result means the request was interrupted, a denial
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneForItem(pendingItemIndex, ringtoneType(requestCode));
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared after any result, granted or not.
    clearPendingRequest();
  }

  private void clearPendingRequest() {
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  // the sound that a ringtone permission request is for
  private static int ringtoneType(int requestCode) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        return RingtoneManager.TYPE_RINGTONE;
      case NOTIFICATION_PERMISSION_REQUEST_CODE:
        return RingtoneManager.TYPE_NOTIFICATION;
      default:
        return RingtoneManager.TYPE_ALARM;
    }
  }

  // setting a sound needs the system settings permission first, then the storage permission
  private void requestSound(int requestCode, int itemIndex) {
    if (canWriteSettings()) requestRingtonePermission(requestCode, itemIndex);
    else requestWriteSettingsPermission(requestCode, itemIndex);
  }

  /**
   * Runs once WRITE_SETTINGS is available and makes sure that the storage permission is granted
   * before the file is written; pendingRequestCode and pendingItemIndex carry the request through
   * the permission callbacks.
   */
  private void requestRingtonePermission(int requestCode, int itemIndex) {
    // Stored before any dialog, because the dialog listener and onRequestPermissionsResult both
    // read them later.
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    // Already granted: the sound is set at once and nothing stays pending.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      setRingtoneForItem(itemIndex, ringtoneType(requestCode));
      clearPendingRequest();
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // explain why this permission is needed before requesting it
      showPermissionDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int result) {
              if (result == DialogInterface.BUTTON_POSITIVE)
                ActivityCompat.requestPermissions(
                    Audioplayer_1593480625_b4403a4d5f.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
              else clearPendingRequest();
            }
          });
    } else {
      // No rationale is due, so the system prompt is shown directly.
      ActivityCompat.requestPermissions(
          this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
  }

  /**
   * Asks through a dialog before sending the user to the system screen for WRITE_SETTINGS; the
   * result arrives in onActivityResult.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    // kept for onActivityResult()
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int result) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
              // open the system screen that grants this app the write settings permission
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen show this app's entry.
              intent.setData(Uri.parse("package:com.ixlerel.dev16586.app809315"));
              startActivityForResult(intent, WRITE_SETTINGS_RATIONALE_REQUEST_CODE);
            } else {
              clearPendingRequest();
            }
          }
        });
  }

  // a declined or cancelled dialog clears the pending request
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener) {
    // One listener serves both buttons and tells them apart by the button value it receives.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                clearPendingRequest();
              }
            })
        .create()
        .show();
  }

  /**
   * Checks storage, item, stream type and phone service in that order, showing a toast and
   * returning at the first that fails; for example an alarm for a live stream stops at the third
   * check. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setRingtoneForItem(int position, int ringtoneType) {
    String ringtoneTypeName =
        getString(
            ringtoneType == RingtoneManager.TYPE_RINGTONE
                ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    // The sound file goes to external storage, so it must be mounted.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG)
          .show();
      return;
    }
    // the index can be stale after the playlist reloads
    AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    // a live stream has no finite file, so it cannot become a sound
    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG)
          .show();
      return;
    }
    // Only the ringtone needs a phone; notification and alarm sounds pass this check.
    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", audioItem);
    setRingtoneIntent.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    setRingtoneIntent.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(setRingtoneIntent);
  }

  private boolean hasPhoneService() {
    // without a TelephonyManager, the device is taken to have phone service
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
   * with the highlight color, the other modes with the normal color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setImageResource(
          repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
      view.setColorFilter(
          repeatMode == Playlist.RepeatMode.OFF ? highlightColor : normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE is tinted with the normal color and SEQUENTIAL with the highlight color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setImageResource(R.drawable.ic_shuffle_black_24dp);
      view.setColorFilter(
          shuffleMode == Playlist.ShuffleMode.SHUFFLE ? normalColor : highlightColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // one Toast is reused so that quick taps replace the message instead of stacking up
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Exactly one of play and pause is visible; both views are looked up once and then cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // pause is shown only while the service plays this playlist
    boolean showPauseButtons = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setVisibility(showPauseButtons ? View.GONE : View.VISIBLE);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setVisibility(showPauseButtons ? View.VISIBLE : View.GONE);
  }

  /**
   * Makes the row current and, when the service is bound and the adapter has the item, gives the
   * service this playlist and starts playing at that position.
   */
  private void playTrack(int position) {
    // Done even without the service, so the row becomes the current one in the list.
    if (playlist != null) playlist.setCurrentIndex(position);

    // if the service is alive and the selected item is valid, start playing
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    // Nothing is played when the adapter has no item at this position.
    AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
    if (playItem != null && audioService != null) {
      // the service gets the UI playlist, so that the track index refers to this list
      audioService.setPlaylist(playlist);
      audioService.timedPause = 0;
      // A user choice turns off the service's own resume.
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      startService(intent);

      // the title then shows the new track's now-playing text
      trackTitleView = null;
      // Not yet bound: binding with the same intent, and onServiceConnected then refreshes the
      // controls; bound: the controls are refreshed now.
      if (!playerBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else refreshPlayerUi();
    }
  }

  // load the playlist in the background
  private void loadPlaylistFromFile(long maxAgeMillis) {
    Intent intent =
        new Intent(MANAGER + "action.LOAD", null, this, Audioplayer_1593480625_b4403a4d5f_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Sends the current UI playlist to the manager to be written to PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(MANAGER + "action.SAVE", null, this, Audioplayer_1593480625_b4403a4d5f_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    // the manager takes the playlist from its static field, not from the intent
    Audioplayer_1593480625_b4403a4d5f_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // expand the playlist in the playlist manager service, which saves it afterwards
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            MANAGER + "action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1593480625_b4403a4d5f_PlaylistManager.class);
    // The manager starts from a playlist that has the handle and saved modes but no tracks added
    // here.
    Audioplayer_1593480625_b4403a4d5f_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
    intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593480625_b4403a4d5f_track_files);
    intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593480625_b4403a4d5f_track_titles);
    intent.putExtra(
        MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593480625_b4403a4d5f_track_descriptions);
    intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593480625_b4403a4d5f_track_types);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    // Because the manager saves after expanding, onStop skips its own save while
    // isSavingOrExpanding is true.
    intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // the progress spinner runs until the manager has the playlist
    startRefreshSpinner();
  }

  // the same playlist identity, modes and receiver whether it is built here or expanded
  private Playlist.PlaylistExpander newPlaylistBuilder() {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.handle = PLAYLIST_HANDLE;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.receiverClassName = getClass().getName();
    return builder;
  }

  // without the menu item yet, onCreateOptionsMenu starts the spinner
  private void startRefreshSpinner() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    // With the menu item present the flag is false; without it the flag is true and
    // onCreateOptionsMenu starts the spinner later.
    startProgressWhenReady = refreshMenuItem == null;
  }

  /**
   * Also drops a spinner that was asked for before the menu existed.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    startProgressWhenReady = false;
  }

  /**
   * The time views are looked up once and then cached; a missing view is skipped.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(time);
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so later comparisons see the latest
    // title.
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /* configure/refresh playlist view */
  private void refreshPlaylistView() {
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1593480625_b4403a4d5f));
    } else {
      ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
    }
    startCacheSync();
  }

  /* configure/refresh player views */
  private void refreshPlayerUi() {
    // the seek bar lookup is also the check that the player controls are inflated
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when it is unknown or shows no_track, so a status already
        // shown, such as an error message, stays.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getNowPlayingText());
        // -1 means that the service cannot tell
        int streamTime = audioService.getCurrentPosition();
        seekBar.setProgress(streamTime != -1 ? streamTime : 0);
        setCurrentTime(streamTime != -1 ? TimeFormatter.format(streamTime) : "0:00");
        int streamDuration = audioService.getDuration();
        setTotalTime(streamDuration != -1 ? TimeFormatter.format(streamDuration) : "0:00");
        // the progress updater polls once a second while playing
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      } else {
        seekBar.setProgress(0);
      }

      // A drag by the user moves the player only while this playlist plays; the time label follows
      // the thumb in both cases.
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

      // The else branch below also redraws the list, so no row is still marked as playing.
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopStatusBlink();
      notifyPlaylistChanged();
    }
  }

  /**
   * Reposts itself every 1000 ms while the service plays; it stops once playback stops or onStop
   * clears seekBar.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public void run() {
          if (audioService != null && seekBar != null) {
            int streamTime = audioService.getCurrentPosition();
            seekBar.setProgress(streamTime);
            setCurrentTime(streamTime != -1 ? TimeFormatter.format(streamTime) : "0:00");
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      };

  // (re)starts the timer that shows the player's position
  void startServiceActivityTimerRunnableOnUIThread() {
    runOnUiThread(progressUpdater);
  }

  /**
   * Gate for every control that acts on the player: the service must be bound and hold the same
   * playlist as the UI.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * An AsyncTask runs only once, so each sync makes a new task after cancelling the last one.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise the file at
   * the service's path must exist.
   */
  private boolean isCacheFilePresent(String fileName) {
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  // hand the UI playlist to the audio service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null) return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.sync();
      // the same logical playlist with other tracks: the current index follows the service's track
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) return;
        int index = servicePlaylist.getCurrentIndex();
        AudioItem currentItem = audioService.getCurrentItem();
        // The service's index is trusted only when the item at that index is the one it is
        // playing.
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
          index = -1;
          if (currentItem != null) {
            // Looked up by item first, then by URL when the item is not found.
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
          }
        }
        if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
      }
      newPlaylist.playerState = audioService.getPlayerState();
    }
    // Reached whenever the early return above was not taken, including when the service had no
    // playlist.
    audioService.setPlaylist(newPlaylist);
    audioService.timedPause = 0;
  }

  // blinks the current time while the player is paused
  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
            }
          });

  private void startStatusBlink() {
    // Started when the player is paused.
    blinkTimer.start();
  }

  private void stopStatusBlink() {
    // stop blinking and show the current time again
    if (currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isNewShoutcastUrl(String url) {
    // a URL that failed once is not fetched again until another one fails
    return url != null && !url.equals(lastBadHtml);
  }

  // shows the stream statistics of a live stream in the track info dialog
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    handler.post(
        () -> {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String separator = System.getProperty("line.separator");
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
          // empty() is the shared "no statistics" instance
          if (info != null && info != ShoutcastInfo.empty()) {
            // The current song goes under the title after a blank line.
            if (info.getCurrentSong().length() > 0)
              trackInfoTitle = item.title + separator + separator + info.getCurrentSong();
            trackInfoShoutcast =
                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Stream statistics have no tags, so artist, album and year are emptied and their
          // sections hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        });
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // kept for onPrepareDialog to fill
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok,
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
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // cancelling also drops the lookup
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  // shows or hides one heading/line/text group of the track info dialog
  private void bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
    // An empty or null value hides the heading, the line and the text together.
    boolean hasValue = value != null && value.length() > 0;
    int visibility = hasValue ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    if (hasValue) text.setText(value);
    text.setVisibility(visibility);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleView.setText(
            trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
        bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        bindTrackInfoSection(
            R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // the progress dialog starts the lookup of the item asked for
      final AudioItem item = pendingTrackInfoItem;
      // No track was asked for, so the lookup is not started.
      if (item == null) {
        handler.post(new Audioplayer_1593480625_b4403a4d5f$19(this));
      } else if (item.type.isLiveStream()) {
        // the statistics of a stream whose URL failed before are not fetched again
        final ShoutcastInfoTask.ItemCallback callback = new Audioplayer_1593480625_b4403a4d5f$16(this, item);
        if (isNewShoutcastUrl(item.url)) {
          ShoutcastInfoTask task =
              new ShoutcastInfoTask(
                  new ShoutcastInfoTask.Listener() {
                    @Override
                    public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                      // a failed URL is remembered; the dialog shows no statistics
                      if (info == null) {
                        callback.onStatus(item.url, -1);
                        info = ShoutcastInfo.empty();
                      }
                      callback.onResult(info);
                    }
                  });
          trackInfoTask = task;
          task.execute(item.url);
        } else {
          // The URL failed before, so the callback gets the empty statistics at once and no
          // request is made.
          callback.onResult(ShoutcastInfo.empty());
        }
      } else {
        // the tags of an asset or remote track; the listener may run off the main thread
        final TrackInfoCallback callback = new Audioplayer_1593480625_b4403a4d5f$17(this, item);
        TrackInfoLoader.Listener listener =
            new TrackInfoLoader.Listener() {
              @Override
              public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                final TrackInfo info = new TrackInfo();
                info.artist = artist;
                info.album = album;
                info.year = year;
                // Posted so that the callback runs on the main thread.
                handler.post(() -> callback.onTrackInfo(info));
              }
            };
        // Assets are read from the APK through a file descriptor; every other track is read from
        // its URL.
        if (item.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            // asset paths are relative to the playlist folder, when there is one
            String folder = playlist.folder;
            // For example folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
            // folder leaves the URL as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            // openFd throws an IOException when the asset cannot be opened, and the catch below
            // handles it.
            assetTask.execute(getAssets().openFd(path));
          } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Audioplayer_1593480625_b4403a4d5f$18(this, item));
          }
        } else {
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
          trackInfoTask = remoteTask;
          remoteTask.execute(item.url);
        }
      }
    }
  }

  // respond to UI input and refresh the view
  @Override
  public void onClick(View v) {
    // Play resumes this playlist on the service at its current track; prev and next go through the
    // service only while this playlist plays; the indicators cycle the stored modes and show a
    // toast.
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.timedPause = 0;
        // play resumes at the playlist's current track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a playlist, position 0 is sent.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
      }
    } else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if (id == R.id.prev || id == R.id.next) {
      // while this playlist plays, the service moves tracks; otherwise only the UI cursor moves
      boolean next = id == R.id.next;
      if (isPlayingThisPlaylist()) {
        String action = next ? audioService.getNextAction() : audioService.getPreviousAction();
        startService(new Intent(action, null, this, audioService.getClass()));
      } else if (playlist != null) {
        // MANUAL tells the playlist that the user stepped to the next track.
        if (next) playlist.next(Playlist.ExpandTrigger.MANUAL);
        else playlist.previous();
        notifyPlaylistChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode rather than the
      // playlist's.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // tapping cycles OFF, ONE_TRACK, ALL_TRACKS
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        default:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  // process broadcasts from the playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the four manager broadcasts that onStart registers.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
        if (takeManagerPlaylist()) {
          // the loaded playlist is saved again at once
          savePlaylist();
          refreshPlayerUi();
          // A paused player starts the blink here, since refreshPlayerUi does not.
          if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startStatusBlink();
        }
      } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // with no usable file, the playlist is built again from the resources
        expandPlaylist();
      } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        // The spinner stops even when the manager has no playlist to hand over.
        takeManagerPlaylist();
        stopRefreshSpinner();
      } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
        String error = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
        // Only an expansion error stops the spinner; a status name outside PlaylistStatus makes
        // valueOf throw.
        if (error != null && PlaylistStatus.valueOf(error) == PlaylistStatus.ERROR_EXPANDING) stopRefreshSpinner();
      }
    }
  }

  /**
   * Shows the playlist that the manager loaded or expanded, in the saved modes; the service takes
   * it if it has none or plays this one. False when the manager has none.
   */
  private boolean takeManagerPlaylist() {
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    // Worked out before the field is replaced, so the test compares the service's list with the
    // old UI playlist.
    boolean playThisPlaylist = audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
    Playlist uiPlaylist = Audioplayer_1593480625_b4403a4d5f_PlaylistManager.getCurrentPlaylist();
    if (uiPlaylist == null) return false;
    playlist = uiPlaylist;
    playlist.repeatMode = getRepeatMode();
    playlist.shuffleMode = getShuffleMode();
    // The modes are applied first, so the service gets the playlist with the stored shuffle and
    // repeat modes.
    syncServicePlaylist(playlist);
    refreshPlaylistView();
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
    if (playThisPlaylist) {
      // A service with no playlist, or playing the old one, takes the new playlist as it is.
      audioService.setPlaylist(playlist);
      audioService.timedPause = 0;
    }
    return true;
  }

  /**
   * On connect it stores the service, refreshes the controls and then either takes over the
   * service's playlist or hands the service this one.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // The binder holds a reference to the service, which is kept in audioService.
          audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
          playerBound = true;
          refreshPlayerUi();

          if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startStatusBlink();

          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service playlist with no tracks counts as none.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              // take over the service playlist when it is the same playlist
              if (playlist.isSameAs(servicePlaylist)) {
                // From here the UI and the service share one Playlist object, so a change to
                // either is seen by both.
                playlist = servicePlaylist;
                audioService.timedPause = 0;
                audioService.setAutoResume(false);
                ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(servicePlaylist);
              }
            } else {
              // the service has no playlist yet, so give it this one
              audioService.setPlaylist(playlist);
              audioService.timedPause = 0;
              audioService.setAutoResume(false);
            }
          }

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // audioService keeps the old reference until onDestroy clears it.
          playerBound = false;
        }
      };

  /**
   * On connect it moves the records to the shared cache file and starts a sync.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
          cacheBound = true;
          // the shared cache file takes over this screen's old one
          cacheService.switchCurrentFile("audio_cache.dat");
          cacheService.mergeAndDelete("Audioplayer_1593480625_b4403a4d5f_cache.dat");
          // A sync started before this point found no cache service and returned false, so it runs
          // again.
          startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
        }
      };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Each cache broadcast redraws the whole list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // show the item's new cache status in the list
      notifyPlaylistChanged();
    }
  }

  /**
   * Brings the cache records in line with the files on disk and the player state; true when a
   * record changed, so that the list is redrawn. Runs on a background thread; the activity field
   * must be set before execute().
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audioplayer_1593480625_b4403a4d5f activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      // The activity's fields are read once here, on the background thread.
      Playlist currentPlaylist = activity.playlist;
      AudioCacheService cache = activity.cacheService;
      AudioService player = activity.audioService;
      // Without a playlist or a bound cache service there is nothing to compare.
      if (currentPlaylist == null || cache == null) return false;
      final boolean canRetrieve = NetworkUtils.canRetrieve();
      final boolean canQueue = NetworkUtils.canQueue();
      final boolean samePlaylist = player != null && currentPlaylist.isSameAs(player.getPlaylist());
      // When another playlist plays, playingNow is the empty item.
      AudioItem playingNow = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
      boolean changed = false;

      for (int i = 0; i < currentPlaylist.size() && !isCancelled(); i++) {
        AudioItem audioItem = currentPlaylist.getItem(i);
        String itemUrl = audioItem.url;
        boolean itemNowPlaying = audioItem.isSameAs(playingNow);

        if (cache.hasItem(itemUrl)) {
          CacheItem cacheItem = cache.getItem(itemUrl);
          // Without canRetrieve, the file counts as absent.
          boolean filePresent = canRetrieve && activity.isCacheFilePresent(cacheItem.fileName);
          // The downloaded flag is checked first; the DOWNLOADED status matters only when the flag
          // is not set.
          if (cacheItem.downloaded) {
            // the downloaded file is gone or unusable
            if (!filePresent) {
              cache.setItemFlag(itemUrl, false);
              changed = true;
            }
          } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
            // A record with status DOWNLOADED but no flag gets the flag when its file exists and
            // falls back to NONE when it does not; both count as a change.
            if (filePresent) cache.setItemFlag(itemUrl, true);
            else cache.setItemStatus(itemUrl, CacheItem.ItemStatus.NONE);
            changed = true;
          }

          // queued downloads are queued again when the network allows; without the player no
          // more is brought in line
          if (player != null) {
            CacheItem.ItemStatus itemStatus = cacheItem.status;
            if (canQueue && itemStatus == CacheItem.ItemStatus.QUEUED) {
              // Re-queued only for remote tracks that are not live streams, the same rule as the
              // download menu items.
              if (audioItem.isRemote() && !audioItem.type.isLiveStream()) cache.download(itemUrl);
            } else if ((itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING)
                && (!samePlaylist || !itemNowPlaying)) {
              // no longer playing
              cache.setItemStatus(itemUrl, CacheItem.ItemStatus.STOPPED);
              changed = true;
            }
          }
        }

        // the playing item's record follows the player
        if (samePlaylist && itemNowPlaying) {
          // Playing sets STREAMING or PLAYING, paused sets PAUSED, and any other player state
          // leaves the record as it is.
          if (player.isPlaying()) {
            cache.setItemStatus(
                itemUrl, player.isStreaming() ? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING);
            changed = true;
          } else if (player.isPaused()) {
            cache.setItemStatus(itemUrl, CacheItem.ItemStatus.PAUSED);
            changed = true;
          }
        }
      }
      // True when any record changed, including the downloaded-flag and status repairs above.
      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // refresh the cache status shown in the list
      if (!isCancelled() && changed) activity.notifyPlaylistChanged();
    }
  }

  // process broadcasts from the audio player
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Reacts to the four player broadcasts that onStart registers, and only while this playlist is
     * the one playing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ((APP + "broadcast.STATE_CHANGED").equals(action)) {
        // The state comes as an enum name; a name outside PlayerState makes valueOf throw.
        switch (AudioService.PlayerState.valueOf(intent.getStringExtra(APP + "extra.STATE"))) {
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlink();
            // clear the track status
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlink();
            break;
          case Preparing:
            // A new track is being prepared, so the title, buttons and time are reset for it.
            setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            // refreshPlayerUi also restarts the progress polling.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          default:
            break;
        }
        // Runs after every state change, so the rows show which track plays.
        notifyPlaylistChanged();
      } else if ((APP + "broadcast.POSITION_CHANGED").equals(action)) {
        // Position updates are dropped while the seek bar is not known.
        if (seekBar != null) {
          int seekPos = intent.getIntExtra(APP + "extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      } else if ((APP + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
        // empty text is "no track"; while stopped, a real status on show is cleared instead
        String nowPlayingText = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
        else if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
        setTrackTitle(nowPlayingText);
      } else if ((APP + "broadcast.ERROR").equals(action)) {
        String errorMessage = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
        // The error message takes the title's place, and refreshPlayerUi keeps it until the title
        // shows no_track.
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }
}
