/*
 * Runs AudioService under Robolectric with ShadowMediaPlayer standing in for playback, driving it
 * through start commands and reading its state from the local broadcasts it sends. Playlists come
 * from PlaylistExpander, built over asset files or over remote m3u and pls lists served by
 * LocalHttpServer. One test hands off to Audio264069_PlaylistManager to load a saved playlist.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The asset folder of the Audio264069 playlist, which holds track1.wav and track2.wav.
     */
    private static final String FOLDER = "Audio264069/playlist_746232_353832_264069";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration and no preparation delay, so playback starts at
        // once and each track ends after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One service per test, destroyed in tearDown.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * File names serve as both uris and titles, and descriptions stay null; build returns null
     * when a remote list can't be read, as the last test shows.
     */
    private static Playlist playlist(String folder, String[] files, String[] types) {
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "com.mivorio.dev353832.app746232.Audio264069", folder)
                .expand(files, files, new String[files.length], types).build();
    }

    private void send(String action, int trackIndex) {
        // The main looper is idled after each command, so posted work and broadcasts are delivered
        // before the test asserts.
        controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks back to the newest broadcast that carries a state, skipping any without a state extra;
     * returns null when none has one.
     */
    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            String state = broadcasts.get(i).getStringExtra(AudioService.EXTRA_STATE);
            if (state != null) return state;
        }
        return null;
    }

    @Test
    public void playNextPauseAndStopAnAssetPlaylist() {
        Playlist tracks = playlist(FOLDER, new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
        service.setPlaylist(tracks);
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // The 1000 ms duration comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());

        send(service.getNextAction(), -1);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // The playlist's own playerState follows the service.
        assertEquals(AudioService.PlayerState.Playing, tracks.playerState);

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist tracks = playlist(FOLDER, new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
        service.setPlaylist(tracks);
        // Results follow RepeatMode declaration order: the first mode stops on the last track, the
        // second replays it, and the third wraps to index 0. Reordering or adding modes breaks
        // this array.
        String[] expected = {"Stopped:1", "Playing:1", "Playing:0"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 1);
            // 1100 ms of looper time passes the 1000 ms end of track 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(modes[i].name(), expected[i], lastState() + ":" + tracks.getCurrentIndex());
            // Stopping between modes gives each run the same starting state.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        Playlist saved = playlist(FOLDER, new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
        // Saved to the file the load intent names, so the manager can find it.
        new Playlist.PlaylistLoader(saved).save(context, "Audio264069_playlist.json");
        Intent load = Audio264069_PlaylistManager.createLoadIntent(context, "Audio264069_playlist.json");
        // The service does not hold this playlist id, so it sends the load PendingIntent instead
        // of playing at once.
        controller.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0)))
                .startCommand(0, 1);
        // The manager start that the PendingIntent produced is captured and run by hand, as
        // Android would start it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio264069_PlaylistManager.class, started).create().startCommand(0, 1);
        // The manager loads on a worker thread, so this polls for up to 10 s until the service
        // reports Playing.
        for (int i = 0; i < 1000 && !"Playing".equals(lastState()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Index 1 of the loaded playlist is track2.wav.
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
    }

    @Test
    public void anUnplayableItemIsReportedAsAnError() {
        // missing.wav is not among the assets, so preparing it fails.
        service.setPlaylist(playlist(FOLDER, new String[] {"missing.wav"}, new String[] {"asset"}));
        send(service.getPlayAction(), 0);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        assertTrue(last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        // The error leaves the service Stopped.
        assertEquals("Stopped", lastState());
    }

    @Test
    public void remoteM3uAndPlsPlaylistsExpandIntoTheirTracks() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The relative entry live resolves against the list's /radio/ directory; EXTINF -1
            // marks it as live, while 200 gives a fixed length.
            String m3u = server.serve("/radio/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Live One\nlive\n#EXTINF:200,Song\nhttp://127.0.0.1/song.mp3\n".getBytes(StandardCharsets.UTF_8));
            String pls = server.serve("/list.pls", "audio/x-scpls",
                    "[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=A\nLength1=12\nNumberOfEntries=1\n".getBytes(StandardCharsets.UTF_8));
            Playlist expanded = playlist(null, new String[] {"track1.wav", m3u, pls}, new String[] {"asset", "playlist", "playlist"});
            // One asset, two m3u entries and one pls entry make four items.
            assertEquals(4, expanded.size());
            assertEquals(server.url("/radio/live"), expanded.getUri(1));
            assertTrue(expanded.getItem(1).type.isLiveStream());
            assertEquals("Live One", expanded.getItem(1).title);
            assertFalse(expanded.getItem(2).type.isLiveStream());
            assertEquals("http://127.0.0.1/a.mp3", expanded.getUri(3));
            assertEquals("A", expanded.getItem(3).title);

            // An unreachable list, here a 404, makes the whole build null.
            assertEquals(null, playlist(null, new String[] {server.url("/gone.m3u")}, new String[] {"playlist"}));
        }
    }
}
