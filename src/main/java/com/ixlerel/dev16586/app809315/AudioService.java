package com.ixlerel.dev16586.app809315;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over (setPlaylist) on the intents the screens send: PLAY with
 * a track index, PAUSE, STOP, PREVIOUS and NEXT. Asset tracks come from the playlist's folder in
 * the assets, the others from their URL. It reports its state, position, now-playing text, track
 * changes and errors on the local broadcast manager, and keeps a notification in the foreground
 * while a track is loaded, whose tap reopens the playlist's screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Paused, Preparing, Playing }

    private static final String ACTION_PLAY = "com.ixlerel.dev16586.app809315.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev16586.app809315.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev16586.app809315.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev16586.app809315.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixlerel.dev16586.app809315.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev16586.app809315.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev16586.app809315.extra.PLAYER_TYPE";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The service while it runs, for the playlist managers' hooks. */
    private static volatile AudioService running;

    /** A pending timed pause, in milliseconds; the screens clear it (0) on every user action. */
    public int timedPause;
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for takeOver, which reads it from other threads; cleared in onDestroy.
        running = this;
        // The foreground notification's channel must exist on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification makes no sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without the extra keeps the previous player type, which setState
            // broadcasts.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // A track starts only if the playlist actually moved.
                if (playlist != null && playlist.previous()) startTrack();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.ExpandTrigger.MANUAL)) startTrack();
            }
        }
        // After being killed the service is not restarted until a screen sends a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** A playlist manager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    /** A playlist manager expanded this playlist's feeds into their episodes. */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * The running service takes the new playlist when it holds the same one, on the main thread
     * (the managers call from their worker threads), keeping the track in the player current, its
     * state and the play modes.
     */
    private static void takeOver(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service == null || newPlaylist == null) return;
        // Posted to the main thread, where this service's intents are handled, so the swap does
        // not run alongside them.
        new Handler(Looper.getMainLooper()).post(() -> {
            Playlist old = service.playlist;
            // Only a reload of the playlist being played replaces it; any other is dropped.
            if (!newPlaylist.isSameAs(old)) return;
            // The track is found by URL, since its index may differ in the new list.
            if (service.currentItem != null) newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(service.currentItem.url));
            newPlaylist.playerState = service.state;
            newPlaylist.repeatMode = old.repeatMode;
            newPlaylist.shuffleMode = old.shuffleMode;
            // Shuffle is applied again to the new list after the mode is copied.
            if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) newPlaylist.shuffle();
            service.playlist = newPlaylist;
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that the track indexes of the next intents refer to. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the player may resume by itself after an interruption; the screens turn it off. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is ready in the player: its duration and position are known. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        // The player is non-null whenever a track is prepared.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless prepared; the broadcast carries the requested position.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.ixlerel.dev16586.app809315.broadcast.POSITION_CHANGED");
            intent.putExtra("com.ixlerel.dev16586.app809315.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /** Plays the track at index; the track already in the player resumes or keeps playing. */
    private void play(int index) {
        if (playlist == null) return;
        // A screen with no current track yet (-1) starts at the first one.
        if (!playlist.isValidIndex(index)) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // Stopped always reloads; otherwise the same track resumes when paused and is left alone
        // while playing or preparing.
        if (state != PlayerState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // A no-op when already stopped, so fail can call it at any time.
        if (state == PlayerState.Stopped) return;
        // Reset, not released: the next track reuses the player until onDestroy.
        player.reset();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Loads the playlist's current track into the player; it starts once prepared. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) return;
        currentItem = item;
        // The title, or the URL when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // Reset returns a reused player to idle so setDataSource can be called again.
            player.reset();
        }
        broadcast(new Intent("com.ixlerel.dev16586.app809315.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.ixlerel.dev16586.app809315.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.ixlerel.dev16586.app809315.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        // Set before startForeground, so listeners hear Preparing for the new track first.
        setState(PlayerState.Preparing);
        // In the foreground before the slow prepare starts.
        startForeground(R.id.audio_player_notification, buildNotification());
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset URLs are relative to the playlist's folder, e.g. folder "music" and url
                // "a.mp3" give "music/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player keeps its own handle, so the descriptor may be closed once
                // setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            // Asynchronous: onPrepared starts playback and onError reports failure.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        // Without a receiver screen the notification has no tap action.
        if (playlist.receiverClassName != null) {
            // The screen reads these launch extras in onCreate: it asks for the playing track again,
            // which keeps playing.
            Intent intent = new Intent().setClassName(this, playlist.receiverClassName);
            intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras to the current index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** Stops, then reports the error, so that the screens keep the message on show. */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.broadcast.ERROR");
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Mirrored into the playlist so takeOver can pass it to a reloaded one.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent("com.ixlerel.dev16586.app809315.broadcast.STATE_CHANGED");
        intent.putExtra("com.ixlerel.dev16586.app809315.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as the track is prepared, with no further request.
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of a track the playlist decides whether there is a next one; without one the
        // service stops.
        if (playlist != null && playlist.next(Playlist.ExpandTrigger.COMPLETION)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called after it.
        return true;
    }
}
