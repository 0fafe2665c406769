/*
 * Holds Robolectric tests for a playlist screen; each subclass names the activity through
 * screenClass, and every test here runs against it. startScreen builds a Host and launches the
 * screen before each test, and stopHost closes the host afterwards. Each helper performs a click,
 * row tap, menu choice or dialog button, then calls host.settle so the work the action started has
 * finished before assertions read the player, rows or toasts. Row positions index the placeholder
 * playlist.
 */
package com.ixlerel.dev16586.app809315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a playlist screen, run from its launcher start with the host's services. Each
 * screen's test names the screen; its placeholder playlist is two asset tracks, a remote file, a
 * live stream and a feed of two episodes.
 */
public abstract class ScreenTest {
    /**
     * These are row positions in the placeholder playlist: assets at 0 and 1, the remote file at
     * 2, the live stream at 3 and the episodes at 4 and 5, six rows in all.
     */
    static final int ASSET = 0;
    static final int REMOTE = 2;
    static final int LIVE_STREAM = 3;

    /**
     * controller and screen are replaced on every start(), so the helpers always act on the latest
     * screen.
     */
    Host host;
    ActivityController<? extends Activity> controller;
    Activity screen;

    abstract Class<? extends Activity> screenClass();

    @Before
    public void startScreen() throws Exception {
        host = new Host();
        start();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /**
     * setup takes the activity through create, start and resume, and settling then finishes its
     * first playlist load. A second call in a test does not destroy the earlier activity.
     */
    void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, screenClass());
        controller = Robolectric.buildActivity(screenClass(), launcher).setup();
        screen = controller.get();
        host.settle();
    }

    /** A row's title or file in the screen's own track arrays ("titles", "files"). */
    String track(String array, int row) {
        // The array is looked up by name, for example
        // Audioplayer_1593480623_d45dd204ea_track_titles. getIdentifier gives 0 when no such array
        // exists, and getStringArray then throws Resources.NotFoundException.
        String name = screenClass().getSimpleName() + "_track_" + array;
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name, "array", host.app.getPackageName()))[row];
    }

    RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    AudioService player() {
        return host.get(AudioService.class);
    }

    String nowPlaying() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * getChildAt indexes laid-out child views rather than adapter positions; the two agree only
     * while the first row is the first child.
     */
    void tapRow(int position) {
        rows().getChildAt(position).performClick();
        host.settle();
    }

    /**
     * Calls the handler directly with a fake item, so no menu has to be inflated. The result is
     * whether the screen claimed the id.
     */
    boolean menu(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        return handled;
    }

    /** Long-presses a row and picks the context-menu item of a group; false when it is not offered. */
    boolean contextMenu(int position, int group) {
        boolean offered = pick(position, group);
        host.settle();
        return offered;
    }

    /** As contextMenu, but leaves what the choice starts to the next settle. */
    boolean pick(int position, int group) {
        // Builds the row's context menu as a long press would, then selects the first item whose
        // group id matches. Without a settle here, a test can inspect or hold back what the choice
        // starts.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    /** The user's answer on the system screen that lets the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED plays the refusal and MODE_ALLOWED the grant, both for this app's uid in
        // the shadow AppOpsManager.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    @Test
    public void opensWithItsRowsAndARowTapPlaysThatTrack() {
        // Row 4 is the first feed episode, after the two assets, the remote file and the live
        // stream.
        assertEquals(6, rows().getChildCount());
        TextView title = rows().getChildAt(4).findViewById(R.id.title);
        assertEquals("Episode one", title.getText().toString());

        tapRow(ASSET);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(track("titles", ASSET), nowPlaying());
    }

    @Test
    public void playControlsAndSeekBarDriveThePlayer() {
        tapRow(ASSET);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        click(R.id.next);
        assertEquals(track("titles", ASSET + 1), player().getNowPlayingText());
        click(R.id.prev);
        assertEquals(track("titles", ASSET), player().getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; the assertion then expects the player at exactly the
        // progress value, 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        assertEquals(500, player().getCurrentPosition());

        // once the screen is gone, the paused time no longer blinks
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // The visibility is captured after destroy. Each 500 ms idle runs main-looper work due by
        // then, and any change would mean the destroyed screen still toggles the view.
        int visibility = time.getVisibility();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterTheScreenIsRecreated() {
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        menu(R.id.repeat_mode_all);

        // recreate saves instance state into a new activity. controller.get() is then the new
        // screen, while the screen field still holds the old one.
        controller.recreate();
        host.settle();
        // The menu is built by hand on the new activity, so the checked items come from its
        // restored state.
        MenuBuilder menu = new MenuBuilder(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesGoesToTheTrackAndStops() {
        tapRow(REMOTE);
        menu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote track's share text is "Listening to ", its title, a space and its file URL. The
        // asset share in shareOfARowSendsItsDescription has no file part.
        assertEquals("Listening to " + track("titles", REMOTE) + " " + track("files", REMOTE),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // No settle is run here, so the EXPAND service intent can be peeked while still queued;
        // the following settle runs it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.settle();
        assertEquals(6, rows().getChildCount());

        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatisticsAndAnAssetTrack() {
        contextMenu(LIVE_STREAM, 6);
        TextView stream = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(stream.getText().toString().contains("Listeners: 1 (2 unique)"));

        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next
        start();
        contextMenu(ASSET, 6);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(track("titles", ASSET), title.getText().toString());
    }

    /** Where the screen keeps its state: a fetch still running when it is recreated starts again. */
    void assertTrackInfoBeingFetchedIsShownAfterTheScreenIsRecreated() {
        List<Runnable> tasks = new ArrayList<>();
        // Each AsyncTask is queued instead of run, so the fetch started by pick is still pending
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        pick(ASSET, 6);
        controller.recreate();
        // Android shows the progress dialog again, which starts the fetch before the new screen has
        // its playlist back; Robolectric restores no managed dialog
        controller.get().showDialog(3);
        // Tasks created from now on run at once, and the queued ones then run in the order they
        // were queued. The result has to reach the new screen's dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tasks.forEach(Runnable::run);
        host.settle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(track("titles", ASSET), title.getText().toString());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAfterThePermissionDialogs() {
        // The test starts with the settings permission refused. The positive button on the
        // explanation dialog opens the system settings for a result, and the permission is granted
        // before that result returns.
        allowWriteSettings(false);
        contextMenu(REMOTE, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        allowWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage answer is delivered directly with request code 1 and a grant, as the system
        // would after a permission request.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are held by now, so groups 2 and 3 set the notification and alarm
        // sounds without dialogs.
        contextMenu(REMOTE, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(REMOTE, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOfARowSendsItsDescription() {
        contextMenu(ASSET, 4);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to " + track("titles", ASSET), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayDeleteDownloadAndCancel() {
        assertTrue(contextMenu(REMOTE, 11));
        AudioCacheService cache = host.get(AudioCacheService.class);
        String url = track("files", REMOTE);
        assertTrue(cache.getItem(url).downloaded);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(track("titles", REMOTE), player().getNowPlayingText());

        assertTrue(contextMenu(REMOTE, 19));
        assertTrue(!file.exists());

        // a download still queued is called off at the downloader
        assertTrue(pick(REMOTE, 12));
        // pick rather than contextMenu: the download from group 12 is still queued, unsettled,
        // when group 13 cancels it.
        assertTrue(pick(REMOTE, 13));
        List<Intent> requests = shadowOf(host.app).getAllStartedServices();
        assertEquals("com.ixlerel.dev16586.app809315.FileDownloader.action.CANCEL",
                requests.get(requests.size() - 1).getAction());
        host.settle();
        assertTrue(file.exists());

        // the downloader that stopped itself on the cancel does not call off the next download
        assertTrue(contextMenu(REMOTE, 19));
        assertTrue(contextMenu(REMOTE, 12));
        assertTrue(cache.getItem(url).downloaded);
        assertTrue(file.exists());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsTheTrack() {
        // The assertions tie the groups to the player: 15 plays, 16 pauses, 14 resumes, 18 returns
        // a position of 700 to 0, and 17 stops.
        assertTrue(contextMenu(ASSET, 15));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertTrue(contextMenu(ASSET, 16));
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        assertTrue(contextMenu(ASSET, 14));
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        player().seekTo(700);
        assertTrue(contextMenu(ASSET, 18));
        assertEquals(0, player().getCurrentPosition());
        assertTrue(contextMenu(ASSET, 17));
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void aLiveStreamIsNotSetAsAnAlarmSound() {
        // Both permissions are granted first, so the refusal comes from the live-stream check, and
        // the toast names the alarm sound type.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(LIVE_STREAM, 3);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
