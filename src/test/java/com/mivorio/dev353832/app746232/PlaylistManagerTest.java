/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against each screen's PlaylistManager. Each
 * row gives a screen name, its manager class, and a getter and setter for the static playlist that
 * manager holds, since each manager names these accessors differently. The screen name derives the
 * action and broadcast prefix, the status preferences file, the resource array names and the asset
 * path, so a screen that breaks the naming pattern fails here. Intents go straight to the manager
 * through its ServiceController, and its worker thread answers with local broadcasts that await
 * polls for.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** LOAD, EXPAND, SAVE and CANCEL through each of the six PlaylistManagers as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All managers share these extra names; only actions and broadcasts carry the screen name.
     */
    private static final String EXTRA = "com.mivorio.dev353832.app746232.PlaylistManager.extra.";
    /**
     * The private file that every test saves to and loads from.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The method references are cast to Supplier and Consumer so they fit the Object[] rows.
        return Arrays.asList(new Object[][] {
            {"Audio264069", Audio264069_PlaylistManager.class,
                (Supplier<Playlist>) Audio264069_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio264069_PlaylistManager::setCurrentPlaylist},
            {"Audio264070", Audio264070_PlaylistManager.class,
                (Supplier<Playlist>) Audio264070_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio264070_PlaylistManager::setLoadedPlaylist},
            {"Audio264072", Audio264072_PlaylistManager.class,
                (Supplier<Playlist>) Audio264072_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio264072_PlaylistManager::setCurrentPlaylist},
            {"Audio264073", Audio264073_PlaylistManager.class,
                (Supplier<Playlist>) Audio264073_PlaylistManager::getSharedPlaylist, (Consumer<Playlist>) Audio264073_PlaylistManager::setSharedPlaylist},
            {"Audio264074", Audio264074_PlaylistManager.class,
                (Supplier<Playlist>) Audio264074_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio264074_PlaylistManager::setLoadedPlaylist},
            {"Audio264075", Audio264075_PlaylistManager.class,
                (Supplier<Playlist>) Audio264075_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio264075_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, which lets await remove an intent from inside its for-each loop.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent) {
        this.screen = screen;
        this.manager = manager;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created once per test; each start then queues an intent for its worker thread.
        controller = Robolectric.buildService(manager).create();
    }

    private String prefix() {
        // For Audio264069 this gives com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.
        return "com.mivorio.dev353832.app746232." + screen + ".PlaylistManager.";
    }

    private int array(String name) {
        // Looks up arrays such as Audio264069_track_files by name; getIdentifier returns 0 if the
        // screen has none.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private void start(String action, Intent extras) {
        // An explicit intent to the manager class, carrying this screen's action.
        Intent intent = new Intent(prefix() + "action." + action, null, context, manager).putExtras(extras);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Waits for the manager's worker thread to broadcast the given kind, and returns it. */
    private Intent await(String name) throws InterruptedException {
        // Polls for up to 10 s and removes the match, so a later await for the same kind needs a
        // new broadcast.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(prefix() + "broadcast." + name)) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast; got " + broadcasts);
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot and holds the
        // manager's last STATUS.
        return context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", null);
    }

    /** The placeholder a screen hands to its manager before EXPAND. */
    private Playlist placeholder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops the leading Audio, so Audio264069 gives
        // Audio264069/playlist_746232_353832_264069.
        expander.path = screen + "/playlist_746232_353832_" + screen.substring(5);
        expander.ownerName = "com.mivorio.dev353832.app746232." + screen;
        // Built with a path and an owner but no tracks; EXPAND fills them in.
        return expander.build();
    }

    private Intent expandExtras() {
        // Points the manager at this screen's four arrays and asks it to save to FILE once the
        // expansion is done.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's expander, whatever its field is called. */
    private Playlist.PlaylistExpander runningExpander() throws IllegalAccessException {
        // Takes the first field of type PlaylistExpander on the running manager; the result is
        // null if there is no such field or the field is not yet set.
        for (Field field : manager.getDeclaredFields()) {
            if (field.getType() == Playlist.PlaylistExpander.class) {
                field.setAccessible(true);
                return (Playlist.PlaylistExpander) field.get(controller.get());
            }
        }
        return null;
    }

    @Test
    public void loadGivesTheFreshFileAndTellsWhyOtherwise() throws Exception {
        Intent byName = new Intent().putExtra(EXTRA + "FILENAME", FILE);
        start("LOAD", byName);
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The owner name here is the bare screen name, so the loaded id equals screen.
        Playlist saved = new Playlist.PlaylistExpander(context, screen, screen + "/playlist_746232_353832_" + screen.substring(5)).fromResources(context, array("files"), array("titles"),
                array("descriptions"), array("types")).build();
        new Playlist.PlaylistLoader(saved).save(context, FILE);
        start("LOAD", byName);
        assertEquals(screen, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current.get().isSamePlaylist(saved));
        assertEquals(2, current.get().size());

        // Backdating the file by two days makes the next load report STALE instead of loading it.
        context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        start("LOAD", byName);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            // A truncated JSON body makes the load fail with ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        start("LOAD", byName);
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheScreensArraysThenSavesThem() throws Exception {
        setCurrent.accept(placeholder());
        // A play that waits for this playlist starts on the expanded one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The play names the placeholder's id; the check at the end shows it starts on track 1
        // once the expansion lands.
        audio.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, current.get().id).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, new Intent(context, manager), 0))).startCommand(0, 1);
        start("EXPAND", expandExtras());
        assertNotNull(await("PLAYLIST_EXPANDED"));
        // The expansion broadcasts PLAYLIST_EXPANDED, then the save broadcasts PLAYLIST_SAVED with
        // the file name, and STATUS becomes SAVED.
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", status());

        Playlist expanded = current.get();
        // Here the id is the full owner name the placeholder set.
        assertEquals("com.mivorio.dev353832.app746232." + screen, expanded.id);
        assertEquals(2, expanded.size());
        for (int i = 0; i < expanded.size(); i++) {
            // openFd throws if an expanded uri is not an asset under the playlist's folder.
            context.getAssets().openFd(expanded.folder + "/" + expanded.getUri(i)).close();
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        // The saved file reads back in the same track order.
        assertTrue(loader.read(context).hasSameOrder(expanded));
        // The waiting play started on index 1 of the expanded playlist.
        assertEquals(expanded.getUri(1), audio.get().getCurrentItem().uri);
        audio.destroy();
    }

    @Test
    public void saveWritesTheHandedPlaylistAndItLoadsAgain() throws Exception {
        // An asset item and a stream item, with the stream made current.
        Playlist handed = new Playlist.PlaylistExpander(context, screen, "folder").expand(new String[] {"a.wav", "http://127.0.0.1/s"},
                new String[] {"A", "S"}, new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        handed.setCurrentIndex(1);
        setCurrent.accept(handed);
        start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the held playlist leaves the load as the only way it can come back.
        setCurrent.accept(null);
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_LOADED");
        assertTrue(current.get().isSamePlaylist(handed));
        // The current index survives the round trip and lands on the stream, which loads as a live
        // stream.
        assertTrue(current.get().getCurrentItem().type.isLiveStream());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // 200 KB at 100 ms each: only a cancel that cuts the transfer ends within await's bound.
            byte[] slow = new byte[200 * 1024];
            Arrays.fill(slow, (byte) '#');
            String url = server.serve("/slow.m3u", "audio/x-mpegurl", slow, 100);
            Playlist playlist = placeholder();
            // The placeholder carries one remote playlist entry as its source.
            playlist.filesSource = new String[] {url};
            playlist.titlesSource = new String[] {"Slow"};
            playlist.descriptionsSource = new String[] {""};
            playlist.trackTypesSource = new String[] {"playlist"};
            setCurrent.accept(playlist);
            start("EXPAND", expandExtras());
            // Waits up to 5 s for the manager to hold a running expander, so CANCEL arrives
            // mid-expansion.
            for (int i = 0; i < 500 && (runningExpander() == null || !runningExpander().isRunning()); i++) {
                Thread.sleep(10);
            }
            start("CANCEL", new Intent());
            // The cancel ends the expansion with an ERROR broadcast whose STATUS is
            // CANCELLED_EXPANDING.
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            // The held playlist is left as the placeholder handed in.
            assertEquals(playlist, current.get());
        }
    }
}
