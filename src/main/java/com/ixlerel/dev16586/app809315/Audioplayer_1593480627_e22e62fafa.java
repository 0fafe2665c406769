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
import android.graphics.PorterDuff;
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

import com.ixlerel.dev16586.app809315.AudioService.PlayerState;
import com.ixlerel.dev16586.app809315.Playlist.RepeatMode;
import com.ixlerel.dev16586.app809315.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the row click and row context-menu listener for PlaylistAdapter and as the single
 * click listener for every transport button, telling buttons apart by view id in onClick.
 */
public class Audioplayer_1593480627_e22e62fafa extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, View.OnClickListener, PlaylistAdapter.OnCreateMenuListener {
    /**
     * -1 means no colour has been chosen yet; onCreate then fills it from AccentColors, and the
     * share actions pass it to AccentColors.getLabel for their fallback text.
     */
    int themeColor = -1;
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentResolver reachabilityChecker = new AndromoActivity.ParentResolver();
    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, and the
     * paired index is the playlist row they apply to. Both survive the rationale dialog, the
     * system write-settings screen and the permission callback, and -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors recomputes both, and accentColor marks shuffle and
     * repeat indicators whose mode is off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after an unbind
     * in onStop it can still refer to the service; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * serviceBound turns true only once the connection arrives, while bindRequested is set as soon
     * as bindService is called. onStart skips binding while either is set, and onStop unbinds when
     * either is set, so a bind still in progress is undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and their
     * handlers; shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track list must be expanded by the playlist manager rather than built
     * directly. It decides loading in onCreate, reloading in onRestart, saving in onStop and
     * whether the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and the service are present; cleared
     * after the first attempt.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Model of the track info dialog (id 2). showTrackInfo or the metadata callback fill these
     * fields, onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The refresh action from the options menu. It is null until the menu is built or when no
     * refresh action exists, which is why a spinner request is parked in refreshProgress.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    /**
     * True when the options menu should keep its refresh action, which is only the case for an
     * expandable playlist.
     */
    private boolean needsRefresh;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) shows, and the
     * task doing the fetching, so the dialog's cancel and onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoLoader currentTask;
    /**
     * URL of the last live stream whose lookup gave no result; isNewShoutcastUrl compares against
     * it, and it is saved with the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and onCreate
     * uses a restored true to avoid asking for a fresh expansion.
     */
    boolean trackInfoShowing;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    /**
     * Track index passed in the launching intent under AutoPlayTrack, or -1; it is played once
     * when both playlist and service are available, then reset.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private AudioCacheApi cacheApi;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created during construction, so its posts run on the thread that built the activity; lookup
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible so the time of a paused
     * track flashes. Because blinkVisible starts false, the first tick hides the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for an item: the title, then album, artist and year in parentheses, joined
     * by commas and with empty parts skipped, then the URL when the item allows it to be shared.
     * With no title, only the URL is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                trackInfo = track;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Song, album empty, artist Band, year 1999 gives Song (Band,
                    // 1999); with all three empty no parentheses are added.
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += (", " + artist);
                        }
                        if (hasYear) {
                            trackInfo += (", " + year);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += (", " + year);
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                // The URL is appended only on the titled path, and trackInfo is never empty at
                // this point because the title was non-empty.
                if (audioItem.shouldShareUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    trackInfo = audioItem.url;
                }
            }

        }
        // The assembled text is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Runs once write-settings access exists and decides whether storage permission is still
     * needed before assigning the track. The pending fields are stored first because both the
     * dialog buttons and onRequestPermissionsResult read them later. Request codes 1, 2 and 3 map
     * to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, an explanation dialog comes first, and only
            // its OK button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so that
                                // onRequestPermissionsResult gets the same 1, 2 or 3 and knows
                                // which sound type to set.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1593480627_e22e62fafa.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // result cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt appears at once; its answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held, so the assignment happens now and the pending state is
            // cleared; a request code other than 1, 2 or 3 only clears it.
            switch (requestCode) {
                case 1:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge as
     * the maximum age in milliseconds. The outcome comes back as the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent playlistManagerIntent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1593480627_e22e62fafa_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480627_e22e62fafa_playlist.json");
        playlistManagerIntent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Final step of a live-stream info lookup, and also used when an asset lookup fails. It clears
     * the lookup state, then on the handler's thread closes the progress dialog (id 3), fills the
     * dialog model and opens the track info dialog (id 2).
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted because the lookup callback may run off the UI thread, and dialogs and fields
            // must be changed on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact shared
                    // instance counts as "no result".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The current song from the stream follows the item title after a blank
                        // line, for example Station Name, an empty line, then Artist - Song; an
                        // empty current song leaves only the title.
                        trackInfoTitle = info.getCurrentSong().length() > 0 ? audioItem.title + newLine + newLine + info.getCurrentSong() : audioItem.title;
                        // streamStatus 0 selects the offline text and any other value the online
                        // text, followed by lines for current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // The dialog (id 2) reads the fields just set in onPrepareDialog; the scroll
                    // offset reset to 0 starts the new text at the top.
                    showDialog(2);
                    isNewShoutcastUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Recolours the shuffle button for the given mode. SHUFFLE only changes the tint and keeps the
     * current drawable, while SEQUENTIAL and any other value also reset the drawable and use the
     * accent tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the choice under PLAYLIST_MODE and optionally toasts. Choosing SHUFFLE
     * reorders the local list at once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // The service list is shuffled only when hasSameOrder reports that its order
                    // differs from the local list, or when there is no local list.
                    if (playlist == null || !serviceList.hasSameOrder(playlist)) serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so getStoredShuffleMode returns the new mode right
                // away, for example from onPrepareOptionsMenu.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Picks icon and tint per repeat mode: OFF shows the repeat icon in the accent tint, ONE_TRACK
     * the repeat-one icon in the primary tint, ALL_TRACKS the repeat icon in the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, refreshes the indicator, stores
     * it under REPEAT_MODE and optionally toasts; passing null or empty text, as the options menu
     * does, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the which argument;
     * the cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Moves the seek bar and elapsed time once per 1000 ms while the service plays. A position of
     * -1 shows 0:00. The runnable stops rescheduling itself as soon as the service is not playing,
     * and updatePlaybackUi starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // Reposted through the seek bar's own queue, so the loop ends once the service stops
            // playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Shows exactly one of the play and pause buttons, finding each view lazily if it is not
     * cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it holds this screen's playlist, so another list's
        // playback still shows the play button here.
        if (isPlaying) isPlaying = isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the stream whose last lookup gave no result; onPrepareDialog
     * uses it to skip a repeat network lookup.
     */
    private boolean isNewShoutcastUrl(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used on Android M and later when the app may not write system settings. The OK button opens
     * the system screen for this package with request code 50, and onActivityResult then continues
     * with handleRingtonePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.ixlerel.dev16586.app809315"));
                        // Request code 50 is the value onActivityResult checks to know it is
                        // returning from this screen.
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match the current one but isSameAs the new one,
                // its current track has to be carried over; a service list that is neither is left
                // alone and the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at it is the item the
                    // service is playing; otherwise that item is searched for in the new list,
                    // first as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                // Example: the service plays an item at its index 3 that now sits
                                // at index 5 of the new list, so index becomes 5; an item found by
                                // neither search leaves -1 and the current index stays unchanged.
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's player state, so screens reading
                // playlist.playerState see the real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // timedPause is reset every time a list is handed to the service, as in the other
            // places that hand over a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.timedPause = 0;
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Recomputes primary and accent colours and tints every control. A themeColor of -1 takes the
     * text colour of the toolbar theme; if no toolbar theme attribute resolves, the previous
     * primaryColor is kept.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResource = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                Context themeStyle = ScreenUtils.createThemedContext(this, themeResource);
                primaryColor = ScreenUtils.getTextColor(themeStyle);
            }
        } else {
            primaryColor = themeColor;
        }
        // Accent starts equal to primary and is replaced by the theme's secondary colour, derived
        // from primary, whenever a toolbar theme exists.
        accentColor = primaryColor;
        int themeResource = ScreenUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            Context themeStyle = ScreenUtils.createThemedContext(this, themeResource);
            accentColor = ScreenUtils.getSecondaryColor(themeStyle, primaryColor);
        }
        // Play, pause, previous, next, title and both time texts use the primary colour, while the
        // shuffle and repeat indicators use the accent.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(primaryColor);
    }

    /**
     * A color of -1 leaves the controls background unchanged; the theme colour is applied in
     * either case.
     */
    private void setToolbarColor(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid row, a non-live item
     * and telephony support for ringtones, then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Each failed check shows a toast instead.
     */
    private void setAudioAs(int index, int type) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the same error toast as a
                // missing item.
                if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // Live streams cannot be assigned, and the toast names the sound type through
                // getRingtoneTypeName.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Devices without a phone radio refuse only ringtones; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index the current track, hands this playlist to the service and sends its play action
     * with TRACK_INDEX. If the service is not bound yet, the same intent is also used to bind, and
     * onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so index is treated as an adapter position; without
        // an item or a service nothing is sent, though the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.timedPause = 0;
            // Auto-resume is turned off because this is an explicit user choice of track.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // reload the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Yields the string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is recorded even when no title view exists, because it is saved with the instance
     * state and compared against the no_track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, then shows the refresh spinner. PLAYLIST_EXPANDED or an ERROR broadcast with
     * ERROR_EXPANDING status hides the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1593480627_e22e62fafa_PlaylistManager.class);
        // The expander is configured with the playlist handle, automatic expansion, the current
        // modes and this class as receiver; its built playlist is stored as the manager's current
        // playlist before the intent goes out.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.handle = "Audioplayer_1593480627_e22e62fafa/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.receiverClassName = getClass().getName();
        Audioplayer_1593480627_e22e62fafa_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1593480627_e22e62fafa_track_files);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1593480627_e22e62fafa_track_titles);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593480627_e22e62fafa_track_descriptions);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1593480627_e22e62fafa_track_types);
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480627_e22e62fafa_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist itself.
        intent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click, context-menu and owner
     * argument, or gives the existing adapter the current playlist. It then restores the scroll
     * position, restarts cache syncing and performs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1593480627_e22e62fafa));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restoring the scroll position after every swap keeps the list at the row saved in
        // onPause or before a refresh.
        restoreListPosition();
        startCacheSync();
        // Auto-play needs both a playlist and the service; when the service is not bound yet,
        // onServiceConnected performs it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays, while a paused one
                // plays only for a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev16586.app809315.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when nothing is stored. A stored name that does not match a RepeatMode
     * makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getStoredRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private ShuffleMode getStoredShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * The stored value wins; the playlist, the service and finally SEQUENTIAL are consulted only
     * when getStoredShuffleMode gives null, which happens only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order of sources as getShuffleMode: stored value first, then playlist, service and OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads from the activity's own preferences file, which differs from getPrefs; 0 when nothing
     * was saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index; only listIndex is read back in this class.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Cancels any earlier sync so only one task updates the cache statuses at a time, then starts
     * a fresh one against this activity.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True whenever the service is held and has the same playlist as this screen, whatever its
     * playing state; many actions use it to decide between driving the service and only moving the
     * local selection.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no special permission is needed, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, which is needed before a sound can be
     * assigned.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh action for a progress view. If the menu does not exist yet, the request is
     * parked in refreshProgress, which onCreateOptionsMenu and the saved state pick up.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Clears both the progress view and any parked request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshProgress = false;
    }

    /**
     * Rebuilds the playback area from the service's state. Without a service holding this
     * playlist, everything resets to zero and the no_track title. Otherwise the seek bar is sized
     * to the duration, position and times are filled in, and the progress loop starts if playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The reset path also stops blinking and redraws the rows, so no row keeps showing a
            // stale playing state.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Before the player is prepared, duration and position are not asked for and the
                // bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet, so a
                    // title already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTime(TimeFormatter.format(totalPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progressUpdater loop, which keeps rescheduling itself while the
                    // service plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh; it acts only on user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag always updates the time text, but seeks the service only when it
                        // holds this playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the playlist as the manager's current playlist, then asks the manager to write it to
     * the JSON file; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1593480627_e22e62fafa_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.FILENAME", "Audioplayer_1593480627_e22e62fafa_playlist.json");
        Audioplayer_1593480627_e22e62fafa_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Leaves the time view visible, since the blink may have stopped on its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to AudioService that adopts or supplies the playlist, brings the UI up to date
     * and performs any pending auto-play once the service is reachable.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service whose get() may return null, so later
            // steps check audioService again.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist makes the current time blink straight away.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                PlayerState state = audioService.getPlayerState();
                if (state == PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks gets this screen's playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.timedPause = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.timedPause = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }
                // An explicit track from the launch intent wins over autoPlayFirst; both are
                // cleared after the attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn because getShuffleMode and getRepeatMode may now fall back to
            // service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * Connection to AudioCacheService; once connected it enables cache-related menu entries and
     * cache syncing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects audio_cache.dat as the service's current file, then passes this screen's own
            // cache file name to mergeAndDelete, before syncing.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1593480627_e22e62fafa_cache.dat");
            // A sync right after connecting puts cache statuses on the rows, since the sync task
            // does nothing without a cache service.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache service connection also clears the cache API that depends on it.
            cacheApi = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. Its result code is ignored;
        // canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the permission now held, the flow goes on to the storage check for the
                // stored request, which may prompt once more.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id encodes the action and the item id carries the row
     * position, which is how onContextItemSelected finds the row again. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item; without one the generic header
                // is shown and the following entries still appear.
                menu.add(ContextMenu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAudioAs.
            if (ringtoneEnabled && hasTelephony()) menu.add(ContextMenu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(ContextMenu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(ContextMenu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(ContextMenu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            // Download entries are offered only for remote items that are not live streams.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                menu.add(ContextMenu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ContextMenu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel download appears whenever an item exists and the cache service is bound,
            // whether or not a download is running.
            if (audioItem != null && audioCacheService != null) menu.add(ContextMenu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
            // Play, pause and stop act on the service, so they appear only for the row that is the
            // current track of the service's playlist; other rows get play track.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(ContextMenu.FIRST + 13, position, 0, R.string.audio_context_menu_play);
                menu.add(ContextMenu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                menu.add(ContextMenu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(ContextMenu.FIRST + 14, position, 0, R.string.audio_context_menu_play_track);
            }
            // Rewind works on the current row through the service, and on other rows through the
            // cache service's stored position.
            if (current || (audioService != null && audioCacheService != null)) menu.add(ContextMenu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
            // Delete is offered for every existing item; its handler goes through the cache
            // service.
            if (audioItem != null) menu.add(ContextMenu.FIRST + 18, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1593480627_e22e62fafa_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared resolver about reachability, passing material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles row menu choices. The item id is the row and the group id is the action, with groups
     * FIRST to FIRST+18 matching onCreateContextMenu. Handled actions return true, and unknown
     * groups or NO_POSITION go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position was stored as the item id when the menu was built.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case ContextMenu.FIRST:
                    if (ringtoneEnabled) {
                        // Groups FIRST, FIRST+1 and FIRST+2 become request codes 1, 2 and 3.
                        // Write-settings access is secured first, then storage permission in
                        // handleRingtonePermission.
                        if (canWriteSettings()) handleRingtonePermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                    }
                    break;
                case ContextMenu.FIRST + 1:
                    if (notificationEnabled) {
                        if (canWriteSettings()) handleRingtonePermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                    }
                    break;
                case ContextMenu.FIRST + 2:
                    if (alarmEnabled) {
                        if (canWriteSettings()) handleRingtonePermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                    }
                    break;
                case ContextMenu.FIRST + 3: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildNowPlayingText always wraps its result in listening_to, so
                                // the text sent is the item's details in that format.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getLabel(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case ContextMenu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only stores the item and opens the progress dialog (id 3);
                            // onPrepareDialog then starts the lookup that fits the item type.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case ContextMenu.FIRST + 10: { // cache & play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent, because with flags 0 an
                            // earlier PendingIntent with an equal intent would be returned
                            // unchanged, keeping its old extras.
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent playAudioIntent = new Intent("com.ixlerel.dev16586.app809315.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", position);
                            // The deferred play intent carries the row, player type 0, the
                            // playlist id, the manager's action prefix and the title, so playback
                            // can start once the download is done.
                            playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_ID", playlist.id);
                            }
                            playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1593480627_e22e62fafa_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads the saved playlist file goes
                            // along with the play intent.
                            Intent pmIntent = Audioplayer_1593480627_e22e62fafa_PlaylistManager.buildLoadIntent(this, "Audioplayer_1593480627_e22e62fafa_playlist.json");
                            playAudioIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), pmIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the download is queued directly with the play
                                // intent; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download without auto-play: a direct download call when bound, or a
                // DOWNLOAD intent with AUTOPLAY false.
                case ContextMenu.FIRST + 11: // cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case ContextMenu.FIRST + 12: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Play and play track both start the chosen row through playTrack.
                case ContextMenu.FIRST + 13:
                case ContextMenu.FIRST + 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is still the current track of the service's
                // playlist, since the service may have moved on after the menu was built.
                case ContextMenu.FIRST + 15:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.timedPause = 0;
                            audioService.setAutoResume(false);
                            Intent playAudioIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(playAudioIntent);
                        }
                    }
                    break;
                case ContextMenu.FIRST + 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.timedPause = 0;
                            audioService.setAutoResume(false);
                            Intent playAudioIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(playAudioIntent);
                        }
                    }
                    break;
                // Resets the playback position. The current row seeks the player to 0 and clears
                // its cached position; other rows only clear the cached position, and only when
                // the cache service is bound.
                case ContextMenu.FIRST + 17: { // reset position
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.timedPause = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUrl(position);
                                audioCacheService.setItemPosition(uri, 0);
                            }
                            handled = true;
                        } else {
                            // Without a cache service there is nothing to reset for a row that is
                            // not current, so handled stays false and the rows are not redrawn.
                            if (audioCacheService != null) {
                                String uri = playlist.getItemUrl(position);
                                audioCacheService.setItemPosition(uri, 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the item's cached download through the bound service or a DELETE intent;
                // the playlist itself is untouched.
                case ContextMenu.FIRST + 18: { // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev16586.app809315.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Choices from other menus reach the base class.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport button clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts its current index, or 0 when there
                    // is no playlist, regardless of what the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.timedPause = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // Previous and next drive the service only when it holds this playlist; otherwise
                // they just move the local selection and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the local selection does not start playback; play then starts from
                    // this new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ExpandTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL counts as on and switches to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Cancels any metadata lookup so its callback cannot open dialogs on a finished activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink timer would otherwise keep ticking on this screen's views.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the list position each time the screen is paused, so refreshPlaylistAdapter can
     * restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs before they show. For id 2 it copies the dialog model into the
     * inflated view, hiding empty sections. For id 3 it starts the metadata lookup for
     * pendingItem, whose result closes this dialog and opens id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while the dialog is meant to be open and its view was inflated in
                // onCreateDialog.
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section is a heading, a divider line and a text view, shown or
                        // hidden together by whether the field has text; the album, year, stream
                        // and description sections follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new text is laid
                                    // out; scrolling earlier would have no content to move
                                    // through. trackInfoScrollY brings back the offset saved in
                                    // onSaveInstanceState.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses a lookup by item type: stream info for live streams, embedded tags from an
            // asset file descriptor, or a remote metadata task by URL. A null item only closes the
            // progress dialog and toasts.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams are looked up over the network unless the same URL failed
                        // last time, in which case the dialog opens at once with title and
                        // description only.
                        if (isNewShoutcastUrl(audioItem.url)) {
                            pendingItem = audioItem;
                            ShoutcastInfoTask.Listener resultCallback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                    // A failed or empty lookup stores the uri in lastBadHtml.
                                    // isNewShoutcastUrl then turns false for it, and the next info request
                                    // for the same stream skips the network task.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask httpTask = new ShoutcastInfoTask(resultCallback);
                            currentTask = httpTask;
                            httpTask.execute(new String[]{ audioItem.url });
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    // Non-live items share one callback that closes the progress dialog and shows
                    // whatever tags were found.
                    pendingItem = audioItem;
                    TrackInfoLoader.Listener metadataCallback = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // A missing or empty tag title falls back to the item's
                                        // own title; the other tags are taken as they are, and
                                        // empty ones hide their sections.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are read through a file descriptor opened from the app's assets.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataCallback);
                        currentTask = assetTask;
                        try {
                            String fileName = audioItem.url;
                            String folder = playlist != null ? playlist.folder : "Audioplayer_1593480627_e22e62fafa/playlist_2";
                            // Asset paths are relative to the playlist's asset folder, its handle,
                            // which a recreated screen uses before its playlist is back. When the
                            // folder is null or empty, the uri is used as the path on its own.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears,
                            // showing only the item's title and description.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Every other item is read from its URL by a remote task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataCallback);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{ audioItem.url });
                } else {
                    // With no item to look up, only the progress dialog is closed and an error
                    // toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audioplayer_1593480627_e22e62fafa.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show; anything other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1, 2 and 3 assign the pending row as ringtone,
     * notification or alarm sound when granted; an empty result array counts as denied. Pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // Only the first result is checked, as one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, follows the manager's stored status when the screen returns:
     * EXPANDED triggers a new expansion and SAVED a load accepting files up to 86,400,000 ms old
     * (1000 × 60 × 60 × 24, one day).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1593480627_e22e62fafa_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog model, any lookup in progress, the failed stream URL, the refresh flags,
     * expandability and the title, so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is in progress; onCreate treats its
        // presence as data already loaded.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        // The key LastBad7Html must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the open dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner requested before the menu existed survives recreation and is shown once the
        // menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * action only for expandable playlists, applying any parked spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // refreshItem is cached so showRefreshProgress and hideRefreshProgress can swap its action
        // view later.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Handles options menu choices; anything not marked handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            // Repeat choices apply only once a playlist exists; without one they are passed on as
            // unhandled.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle choices apply even without a playlist and are not marked handled, so the
            // base class also sees them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            // This choice always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The position is saved first so the rebuilt list comes back at the same row.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            // A prepared service supplies the text: its now-playing name, unless it is the
            // no_track text, and then the item's URL when sharing it is allowed.
            if (audioService != null && audioService.isPrepared()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, name);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUrl()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1){
                // Without a prepared service, the share text comes from the local current item.
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }
            // With nothing else to share, the text falls back to a label from AccentColors for the
            // theme colour.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AccentColors.getLabel(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the lookup progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Closing the dialog by OK or cancel marks it as no longer
                                // showing, so onPrepareDialog and onSaveInstanceState leave its
                                // contents alone.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            // Indeterminate progress shown while metadata is fetched; cancelling it cancels the
            // task.
            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // The progress dialog is removed only when a task was running; its
                        // callback then cannot open the info dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Binds to both services once, registers the four local broadcast receivers and refreshes the
     * playback area; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first has not connected yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action intent with player type 0 is used only for binding; no startService
            // call is made here.
            Intent intent = new Intent("com.ixlerel.dev16586.app809315.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop sets the fields
        // back to null, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev16586.app809315.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app809315.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev16586.app809315.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // Cache status changes, downloads and deletions all redraw the rows.
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Shows the current state right away, even before the service connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist if allowed, stops cache syncing, unbinds from both services,
     * unregisters all receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to storage on stop, unless the manager is busy saving
        // or expanding.
        if (playlistExpandable && !Audioplayer_1593480627_e22e62fafa_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // The sync task is cancelled because it reads the cache service, which is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested as well, so a connection that arrives later is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Empty body, so nothing extra happens when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The content colour becomes the theme colour for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        setToolbarColor(toolbarColor, contentColor);
    }

    /**
     * Sets up views, restores saved state, reads the auto-play track and starts building or
     * loading the playlist. The manager's state decides whether a load starts here or a load
     * already in progress is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1593480627_e22e62fafa_activity_title);

        // The music controls are inflated from their stub; setInflatedId(View.NO_ID) keeps the
        // inflated layout's own root id.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicView = musicStub.inflate();
            if (musicView == null) musicStub.setVisibility(View.GONE);
        }

        // All transport buttons share this activity as click listener and are told apart in
        // onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is taken from AccentColors only when none is set yet.
        if (themeColor == -1) {
            themeColor = AccentColors.getColor(this);
        }

        boolean dataLoaded = false;

        // Restores the track info dialog model and the refresh flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as data already loaded, which avoids asking for the
            // one-day load below.
            if (pendingItem != null) dataLoaded = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for a track to start once the playlist and service are ready; -1
        // means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is made and the result
        // arrives by broadcast.
        if (!Audioplayer_1593480627_e22e62fafa_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593480627_e22e62fafa_track_types, R.array.Audioplayer_1593480627_e22e62fafa_track_files);
            // A playlist that needs no expansion is built here from the four resource arrays and
            // shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.handle = "Audioplayer_1593480627_e22e62fafa/playlist_2";
                expander.addTracks(this, R.array.Audioplayer_1593480627_e22e62fafa_track_files,
                        R.array.Audioplayer_1593480627_e22e62fafa_track_titles,
                        R.array.Audioplayer_1593480627_e22e62fafa_track_descriptions,
                        R.array.Audioplayer_1593480627_e22e62fafa_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.receiverClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            } else {
                // A load normally accepts a saved file up to one day old (86,400,000 ms). When the
                // track info dialog or a lookup is being restored, the maximum age 0 is passed
                // instead.
                boolean shouldExpand = !trackInfoShowing && !dataLoaded;
                needsRefresh = true;
                // needsRefresh keeps the refresh action in the menu for this expandable list.
                loadPlaylist(shouldExpand ? 1000 * 60 * 60 * 24 : 0);
            }
        } else {
            // Expandability is worked out again only on a fresh start, since a restored state
            // already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593480627_e22e62fafa_track_types, R.array.Audioplayer_1593480627_e22e62fafa_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the manager is expanding, the spinner shows until the PLAYLIST_EXPANDED or ERROR
            // broadcast arrives.
            if (Audioplayer_1593480627_e22e62fafa_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation in lastRotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Uses the toolbar theme's text colour until a toolbar colour arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Background pass that brings every row's cache record in line with the file system, network
     * state and the service's current track, then redraws the list if anything changed. It does
     * nothing without a playlist and a bound cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1593480627_e22e62fafa activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The loops below use canRetrieve to decide whether a downloaded file can count as
                // available and canQueue to decide whether queued downloads start.
                boolean wifiConnected = NetworkUtils.canRetrieve();
                boolean networkConnected = NetworkUtils.canQueue();
                if (activity.audioService != null) {
                    boolean foundPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row of this list counts as current.
                    AudioItem current = foundPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every row so a cancel from onStop or a new sync
                    // ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean matchesCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses that mark when canRetrieve is
                                // false or its file is gone.
                                if (ci.downloaded) {
                                    if (!(wifiConnected && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = ci.status;
                                // Queued downloads are started only when a network connection is
                                // reported and the item is a playable, non-live track.
                                if (networkConnected && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (!foundPlaylist || !matchesCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (foundPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded mark and file availability
                    // are reconciled; the continue statements skip rows whose state is already
                    // consistent, so changed stays false for them.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (wifiConnected && activity.isCachedFileAvailable(ci.fileName)) continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.status != CacheItem.ItemStatus.DOWNLOADED) continue;
                                    if (wifiConnected && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Redraws the list only for an uncancelled run that changed something and while the
         * activity still has its list view.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
     * only reads and compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev16586.app809315.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev16586.app809315.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the playlist manager. A loaded or expanded list replaces the
     * current one, takes the stored modes and is synced to the service. A failed load starts an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: the new list goes to the service if the
                // service has no list or holds the one being replaced.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1593480627_e22e62fafa_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Stored modes are applied to the incoming list, so a list saved with other
                    // modes follows the user's current choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh so the list keeps the
                    // service's current track, and auto-play in refreshPlaylistAdapter then sees
                    // the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again, so the saved file carries the modes just
                    // applied.
                    savePlaylist();
                    // Hands the new list over without starting playback, so later track changes
                    // come from it.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.timedPause = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        PlayerState state = audioService.getPlayerState();
                        if (state == PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built by expansion, which also saves it.
                expandPlaylist();
            } else if ("com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded branch, without saving, since the manager was asked to
                // save after expanding.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1593480627_e22e62fafa_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.timedPause = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev16586.app809315.Audioplayer_1593480627_e22e62fafa.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status reacts, by hiding the spinner; other statuses
                // are ignored, and an unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.ixlerel.dev16586.app809315.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache status, download and deletion broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The row of the item shows its new cache status.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors playback broadcasts from the service in the seek bar, time, title and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows another
            // list's progress.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE", 0);
                switch (PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and the new title and resets the position
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets position and buttons and blanks the title, unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The no_track text is left in place so the screen keeps saying that no
                        // track is selected.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole playback area, which also restarts the progress
                    // loop and stops any blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the time blinking, which
                    // stopTimeBlink ends on the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change also redraws the rows so the current track's marker follows
                // the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the bar and time text; it is skipped while no seek bar
                // is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev16586.app809315.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, a text arriving after a title has been set is blanked,
                    // matching the Stopped case above.
                    if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev16586.app809315.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title is left as it
                // is.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
