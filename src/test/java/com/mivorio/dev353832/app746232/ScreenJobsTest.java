/*
 * Runs the same user-level checks against each of the six player screens, each described by its
 * activity class, the file its playlist is saved to, and its asset folder. Every test gets a fresh
 * ScreenHost, opens the screen through it and waits until the track list shows rows. It then acts
 * through clicks, menus and row context menus, each followed by host.run() so that started
 * services and posted work take effect. Assertions read the views, toasts, saved preferences,
 * AudioService state and the intents the host recorded. tearDown closes the host, so each test
 * ends with the screen destroyed and the services stopped.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each player screen, through the screen as Android starts it (ScreenHost). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class ScreenJobsTest {
    /** A screen joins with its class, its saved playlist file and its asset folder. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each row is passed to the constructor in order, and {1} names each run by its playlist
        // file.
        return Arrays.asList(new Object[][] {
            {Audio264069.class, "Audio264069_playlist.json", "Audio264069/playlist_746232_353832_264069"},
            {Audio264070.class, "Audio264070_playlist.json", "Audio264070/playlist_746232_353832_264070"},
            {Audio264072.class, "Audio264072_playlist.json", "Audio264072/playlist_746232_353832_264072"},
            {Audio264073.class, "Audio264073_playlist.json", "Audio264073/playlist_746232_353832_264073"},
            {Audio264074.class, "Audio264074_playlist.json", "Audio264074/playlist_746232_353832_264074"},
            {Audio264075.class, "Audio264075_playlist.json", "Audio264075/playlist_746232_353832_264075"},
        });
    }

    private final Class<? extends Activity> screen;
    private final String file;
    private final String folder;
    /**
     * JUnit makes a new instance per test, so each test gets its own host and services.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Replaced after each rotate, since a rotation yields a new instance.
     */
    private Activity activity;

    public ScreenJobsTest(Class<? extends Activity> screen, String file, String folder) {
        this.screen = screen;
        this.file = file;
        this.folder = folder;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open() {
        activity = host.start(screen, null);
        // Waits for both an adapter and at least one laid-out row, because the tracks arrive only
        // after the services' work.
        host.await("the tracks", () -> list().getAdapter() != null && list().getChildCount() > 0);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // run() delivers any service start the click made and runs what it posted.
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void rowMenu(int row, int title) {
        // Scrolls first so the row has a view holder; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        list().scrollToPosition(row);
        host.run();
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The context menu appears as an AlertDialog listing MenuItems, and the entry is matched
        // by its title text, not by its position.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        // Reached only when no entry has the title.
        throw new AssertionError("no entry " + activity.getString(title));
    }

    private void clickRow(int row) {
        // No run() here; callers wait through playing(), which runs the host.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private void playing(String title) {
        // Requires both the service playing and the title view, so a title shown before playback
        // begins does not end the wait.
        host.await(title + " playing", () -> host.audio().isPlaying() && title.equals(text(R.id.track_title)));
    }

    private void later(long millis) {
        // Advances the main looper's clock so that delayed posts such as the blink and the track
        // end run, then delivers any starts they made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String getString(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private SharedPreferences prefs() {
        // These preferences hold PLAYLIST_MODE and REPEAT_MODE under the same name for every
        // screen, and the tests read them directly.
        return activity.getSharedPreferences("com.mivorio.dev353832.app746232.AudioActivity", 0);
    }

    private String shared() {
        // Each call takes one started activity, so two shares need two calls.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog once it is up (null while the info is still fetched). */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts a dialog only if it is showing, is owned by the current activity and holds
        // title_text, so the dialog shown while the info is fetched, or one left on an old
        // instance, yields null.
        return dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity
                && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String info(int id) {
        host.await("the track info", () -> infoDialog() != null);
        TextView view = infoDialog().findViewById(id);
        // A hidden field reads as empty, so a missing tag and an empty one compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private boolean spinning(View view) {
        // Only an indeterminate bar counts, and only while it and its ancestors are visible
        // (isShown).
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) return view.isShown();
        // Depth-first over children; for a view that is not a group the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** The current time is shown steadily, sampled every half second for three seconds. */
    private void timeStaysShown() {
        // Six samples 500 ms apart cover three seconds of looper time, so a blink would be caught
        // hidden.
        for (int i = 0; i < 6; i++) {
            later(500);
            assertTrue(shown(R.id.time_current));
        }
    }

    @Test
    public void opensWithItsTracksThenPlaysPausesBlinksAndStops() throws Exception {
        open();
        // Before anything plays, the time must not blink.
        timeStaysShown();
        PackageManager pm = activity.getPackageManager();
        // The expected title is the manifest label of this screen's activity.
        assertEquals(pm.getActivityInfo(new ComponentName(activity, screen), 0).loadLabel(pm), activity.getTitle());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("High tone", ((TextView) list().getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.play);
        // Play with no track chosen starts row 0, Low tone.
        playing("Low tone");
        // The 10000 ms from the media info shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audio().getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused the time blinks: it is hidden after 500 ms and shown again after another
        // 500 ms.
        later(500);
        assertFalse(shown(R.id.time_current));
        later(500);
        assertTrue(shown(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getPlayerState());
        // Stop clears the title and resets the time to 0:00, after which the time no longer
        // blinks.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        timeStaysShown();
    }

    @Test
    public void aRowPlaysThenPreviousNextAndSeek() {
        open();
        clickRow(1);
        playing("High tone");
        click(R.id.prev);
        playing("Low tone");
        click(R.id.next);
        playing("High tone");

        View seekBar = activity.findViewById(R.id.seekbar);
        // Each press moves the bar by its default key step, a twentieth of its max, so four
        // presses reach 20% of the 10 s track, that is 2 s.
        for (int i = 0; i < 4; i++) {
            seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        host.run();
        // Integer division accepts any position from 2000 to 2999 ms.
        assertEquals(2, host.audio().getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleByButtonAndMenuIsToldAndKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is saved at once, as the enum name.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesIsKeptAndDecidesTheEndOfTheLastTrack() {
        open();
        String[] toasts = {getString(R.string.repeating_current_song), getString(R.string.repeating_all_songs),
                getString(R.string.repeat_is_off)};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Starting from OFF, each press moves to ONE_TRACK, then ALL_TRACKS, then OFF, each with
        // its toast and its saved name.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        clickRow(1);
        playing("High tone");
        // Past the end of the last track, repeat-all wraps to the first track, Low tone.
        later(ScreenHost.TRACK_MILLIS + 100);
        playing("Low tone");

        menu(R.id.repeat_mode_off);
        clickRow(1);
        playing("High tone");
        // With repeat off, the same end stops the player.
        later(ScreenHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getPlayerState());
    }

    @Test
    public void sharesTheRowOrTheTrackPlayingAndGoToCurrentSaysThereIsNone() {
        open();
        // Share from the row menu sends that row's title even while nothing plays.
        rowMenu(1, R.string.audio_context_menu_share);
        assertEquals(getString(R.string.listening_to, "High tone"), shared());
        clickRow(0);
        playing("Low tone");
        menu(R.id.share);
        assertEquals(getString(R.string.listening_to, "Low tone"), shared());

        menu(R.id.goto_current_track);
        assertEquals(getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndARotationKeepsTheDialog() throws Exception {
        AtomicBoolean holdTags = new AtomicBoolean();
        CountDownLatch tagsRead = new CountDownLatch(1);
        // The transform turns an asset descriptor into a data source key by its offset, so the
        // metadata added below matches the screen's lookup of the same asset. While holdTags is
        // set, it also blocks any thread but the main one until tagsRead is counted down.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                if (holdTags.get() && Looper.myLooper() != Looper.getMainLooper()) tagsRead.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        // track2 is row 1's asset; the descriptor is opened only to build the key the metadata is
        // stored under.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/track2.wav")) {
            DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        open();
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("High tone", info(R.id.title_text));
        assertEquals("Tone Maker", info(R.id.artist_text));
        assertEquals("2024", info(R.id.year_text));
        // No album tag was added, so the hidden field reads empty.
        assertEquals("", info(R.id.album_text));

        // The dialog comes back because ManagedDialogs lets Activity save managed dialogs with the
        // instance state.
        activity = host.rotate();
        assertEquals("High tone", info(R.id.title_text));
        assertEquals("Tone Maker", info(R.id.artist_text));
        assertEquals("2024", info(R.id.year_text));

        // A rotation while the tags are still read brings the progress dialog back before the
        // playlist is loaded again; the lookup then ends as the screen codes it.
        infoDialog().dismiss();
        host.await("the tracks", () -> list().getChildCount() > 0);
        // From here the tag read on a worker blocks, so the next rotation happens in the middle of
        // the lookup.
        holdTags.set(true);
        rowMenu(1, R.string.audio_context_menu_track_info);
        activity = host.rotate();
        // Released only after the rotation, so the lookup ends on the new instance.
        tagsRead.countDown();
        // Either the info dialog appears or the last dialog is no longer showing; both endings
        // pass.
        host.await("the lookup to end", () -> infoDialog() != null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfRemoteItemsLiveStreamsAndTheFailureToast() throws Exception {
        // server serves the status page and the playlist; bare serves only a status page of 1024
        // zero bytes, with the extra 300 argument, and its /live is the Quiet item.
        try (LocalHttpServer server = new LocalHttpServer(); LocalHttpServer bare = new LocalHttpServer()) {
            bare.serve("/7.html", "text/html", new byte[1024], 300);
            // Comma-separated figures: the assertions below expect 12 and the fifth field, 20, as
            // listener figures, 128 as the bitrate and the last field as the title.
            server.serve("/7.html", "text/html", "<html><body>12,1,30,100,20,128,Now On Air</body></html>".getBytes(StandardCharsets.UTF_8));
            // Four items: a tagged song, a live item on server, a song whose tag read throws, and
            // a live item on bare; the -1 durations mark the live ones. Relative entries resolve
            // against the list's URL, which is why song.mp3 matches server.url("/song.mp3").
            String m3u = server.serve("/list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:200,Song\nsong.mp3\n#EXTINF:-1,Radio\nlive\n"
                    + "#EXTINF:200,Broken\nbroken.mp3\n#EXTINF:-1,Quiet\n" + bare.url("/live") + "\n").getBytes(StandardCharsets.UTF_8));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/song.mp3"), new HashMap<>()),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/broken.mp3"), new HashMap<>()),
                    new IllegalArgumentException("no tags"));
            // The screen's saved playlist is the remote one, so the start loads it.
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(host.app, screen.getName(), folder)
                    .expand(new String[] {m3u}, new String[] {"Remote"}, new String[] {"Served"}, new String[] {"playlist"})
                    .build()).save(host.app, file);
            open();
            // The list's four entries become four rows.
            assertEquals(4, list().getAdapter().getItemCount());

            rowMenu(0, R.string.audio_context_menu_track_info);
            assertEquals("Songs", info(R.id.album_text));
            // Served is the description given to the whole playlist, shown for its items.
            assertEquals("Served", info(R.id.description_text));
            infoDialog().dismiss();

            rowMenu(1, R.string.audio_context_menu_track_info);
            // The item title, a blank line, then the song title from the status page.
            assertEquals("Radio\n\nNow On Air", info(R.id.title_text));
            assertTrue(info(R.id.shoutcast_text).contains(getString(R.string.metadata_current_listeners, 12, 20)));
            assertTrue(info(R.id.shoutcast_text).contains(getString(R.string.metadata_bitrate, 128)));
            infoDialog().dismiss();

            // Tags that cannot be read: the item's title and description, with no tags.
            rowMenu(2, R.string.audio_context_menu_track_info);
            assertEquals("Broken", info(R.id.title_text));
            assertEquals("Served", info(R.id.description_text));
            assertEquals("", info(R.id.album_text));
            infoDialog().dismiss();

            // A server that answers slowly without a status page: the item shows without figures,
            // and the next time at once, without asking the server again.
            rowMenu(3, R.string.audio_context_menu_track_info);
            // bare's page yields no figures, so the field is hidden.
            assertEquals("", info(R.id.shoutcast_text));
            infoDialog().dismiss();
            rowMenu(3, R.string.audio_context_menu_track_info);
            // Read straight from the dialog, without info()'s wait, to show it is up at once.
            assertEquals("Quiet", ((TextView) infoDialog().findViewById(R.id.title_text)).getText());
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughWriteSettingsAndStoragePermission() {
        // External storage reads as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS starts refused, so the first ringtone choice sends the user to grant it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        rowMenu(0, R.string.audio_context_menu_ringtone);
        // The positive button of the dialog that follows opens the system write-settings screen
        // for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so the screen finds it allowed on return.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorage(true);
        // The ringtone is set by a service's work, hence the wait.
        host.await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        // Write settings and storage are both granted by now, so no prompts come before the
        // notification sound.
        rowMenu(1, R.string.audio_context_menu_notification_sound);
        host.await("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // With storage revoked, the alarm choice asks again and is refused below.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        answerStorage(false);
        // No start of the ringtone service carries the alarm type, so a refusal sets nothing.
        assertTrue(host.started.stream().noneMatch(intent -> intent.getIntExtra(
                "com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", 0) == RingtoneManager.TYPE_ALARM));
    }

    /** The user answers the storage permission request the screen made. */
    private void answerStorage(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded before the callback, so checks made in the handler see it.
        if (grant) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.run();
    }

    @Test
    public void refreshExpandsWithTheSpinnerSavesAndTheNextStartLoadsTheFile() {
        open();
        // deleteFile returns true only if the file existed, so this also shows that opening had
        // saved it.
        assertTrue(host.app.deleteFile(file));
        // Cleared so that index 0 below is the refresh's first start.
        host.started.clear();
        // Clicked without host.run(), so the spinner is checked before any service work runs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity.getWindow().getDecorView()));
        host.await("the expansion", () -> !spinning(activity.getWindow().getDecorView()) && host.app.getFileStreamPath(file).exists());
        assertTrue(host.started.get(0).getAction().endsWith(".action.EXPAND"));

        // The screen is finished and opened again as a new instance, while the host's services
        // stay created.
        host.finish();
        host.started.clear();
        open();
        assertEquals(2, list().getAdapter().getItemCount());
        // The new start loads the saved file and does not expand again.
        assertTrue(host.started.stream().anyMatch(intent -> intent.getAction().endsWith(".action.LOAD")));
        assertTrue(host.started.stream().noneMatch(intent -> intent.getAction().endsWith(".action.EXPAND")));
    }
}
