/*
 * Drives AudioCacheService end to end under Robolectric, downloading from a LocalHttpServer and
 * recording every AudioCache broadcast. Each test binds the service through startCache and then
 * feeds it intents with send. waitFor pumps the main looper and forwards any service the code
 * started, so worker threads and the main thread take turns until the expected event arrives.
 * running is shared by send, startRequestedServices and tearDown.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev353832.app746232.";
    private static final String INDEX = "audio_cache.dat";
    /**
     * Every broadcast suffix the recorder listens for; events with any other action are not
     * recorded.
     */
    private static final String[] EVENTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Holds one controller per service class, so a second start reaches the running instance, as
     * it would on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Each start command gets a new id, counting up from 2.
     */
    private int startId = 1;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        // Storage reads as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) filter.addAction(P + "AudioCache.broadcast." + event);
        // Broadcasts carrying the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : running.values()) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Drops the static in-memory cache for the index, so the next test starts without it.
        AudioCacheService.putCache(INDEX, null);
        server.close();
    }

    /** The cache service with the shared index selected, as a screen does once it is bound. */
    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        // The binder's serviceRef gives the instance the controller created, with no
        // ServiceConnection involved.
        AudioCacheService service = (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        service.selectCurrentCache(INDEX);
        return service;
    }

    private void send(Intent intent) {
        // startCache must run first, because running has no AudioCacheService entry before it
        // does.
        running.get(AudioCacheService.class).withIntent(intent).startCommand(0, ++startId);
    }

    private static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Hands each intent the code gave to startService or startForegroundService to its service as
     * Android does: onStartCommand on the running instance, created first if there is none. An
     * IntentService's own worker thread then runs onHandleIntent.
     */
    private void startRequestedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Expects each started intent to name its service class in its component.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = running.get(type);
            // A service is created only on its first start; later starts reuse the same
            // controller.
            if (service == null) running.put(type, service = Robolectric.buildService(type, intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Returns the first recorded event with that name whose FROM_URI or FILE extra equals url; a
     * null url accepts any event, and a null result means none has arrived yet.
     */
    private Intent event(String name, String url) {
        for (Intent intent : events) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)
                    && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || url.equals(intent.getStringExtra(P + "extra.FILE")))) return intent;
        }
        return null;
    }

    private Intent await(String name, String url) throws Exception {
        // Polls for up to 10 seconds, then asserts, naming the missing event in the failure
        // message.
        waitFor(millis -> event(name, url) != null, 10000);
        Intent intent = event(name, url);
        assertNotNull(name, intent);
        return intent;
    }

    /**
     * Each round idles the main looper, forwards started services, idles again so that anything
     * they posted is delivered, then sleeps 10 ms for worker threads. The loop runs at least once
     * and stops when done accepts the elapsed milliseconds or the limit passes; a done that is
     * always false just pumps for limit ms.
     */
    private void waitFor(Predicate<Long> done, long limit) throws Exception {
        long start = System.currentTimeMillis();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.test(System.currentTimeMillis() - start) && System.currentTimeMillis() - start < limit);
    }

    /**
     * Counts events of any action whose STATUS extra equals status and whose FILE extra equals
     * url.
     */
    private long count(String status, String url) {
        return events.stream().filter(e -> status.equals(e.getStringExtra(P + "extra.STATUS"))
                && url.equals(e.getStringExtra(P + "extra.FILE"))).count();
    }

    @Test
    public void downloadLandsInTheCacheAutoplaysAndTheSavedIndexLoadsOnTheNextStart() throws Exception {
        byte[] audio = new byte[5000];
        // A non-zero last byte makes a short or zeroed file fail the comparison; the 5000 bytes go
        // out as four 1024-byte chunks and one of 904.
        audio[4999] = 7;
        String url = server.serve("/track.mp3", "audio/mpeg", audio);
        AudioCacheService cache = startCache();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // With autoplay the service gets a PendingIntent to send, and the test checks that it has
        // been sent by the time DOWNLOADED arrives.
        send(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        File file = new File(await("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        await("SAVED", null);
        // The SAVED event means the index has been written to the app's private files under INDEX.
        assertTrue(app.getFileStreamPath(INDEX).exists());

        // the next start of the service, with nothing in memory, loads the index again
        running.remove(AudioCacheService.class).destroy();
        // Clearing the static cache as well leaves the index file as the only source for the
        // restart.
        AudioCacheService.putCache(INDEX, null);
        // Cleared so that await below sees only the restarted service's events.
        events.clear();
        AudioCacheService restarted = startCache();
        await("LOADED", null);
        CacheItem item = restarted.getItem(url);
        // The reloaded entry keeps the state, pin and file name it had before the restart.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getName(), item.fileName);
    }

    @Test
    public void aChangeMadeWhileASaveIsPendingIsSavedAfterIt() throws Exception {
        AudioCacheService cache = startCache();
        // Pumps for 300 ms so startup work settles before the save.
        waitFor(millis -> false, 300);
        send(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        // Gives the save time to begin, so the change below lands while it is pending.
        Thread.sleep(5);
        cache.setItemStatus(server.url("/later.mp3"), CacheItem.CacheState.QUEUED);
        await("SAVED", null);
        // Nothing is pumped after this send, and await has already drained the earlier starts, so
        // the next started service can only come from it. Getting AudioCacheSaver shows that the
        // change made during the first save still counts as unsaved.
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void htmlAnswerTakesTheErrorPathAndLeavesNoFile() throws Exception {
        String url = server.serve("/page", "text/html", "<html></html>".getBytes());
        AudioCacheService cache = startCache();
        send(download(url));

        Intent error = await("ERROR", url);
        // The service rejects the text/html answer and names the type in its message.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        // No file is left at the path the entry would use.
        assertFalse(new File(cache.getItemPathForKey(url)).exists());
    }

    @Test
    public void cancelCutsARunningDownloadOnceWithoutAnError() throws Exception {
        // 3 << 20 bytes is 3072 chunks of 1 KB at 1 ms each, so the transfer lasts at least about
        // 3 s and the cancel lands partway through.
        String url = server.serve("/long.mp3", "audio/mpeg", new byte[3 << 20], 1);
        AudioCacheService cache = startCache();
        send(download(url));
        await("DOWNLOADING", url);

        cache.cancelDownload(url);
        waitFor(millis -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED, 10000);
        // the queued cancel request must not come back as a download of its own
        waitFor(millis -> false, 500);
        // Exactly one CANCELLED status for the file and no ERROR status: the cut read is not
        // reported as a failure.
        assertEquals(1, count("CANCELLED", url));
        assertEquals(0, count("ERROR", url));
        assertFalse(new File(cache.getItemPathForKey(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        String url = server.serve("/track.mp3", "audio/mpeg", new byte[2000]);
        AudioCacheService cache = startCache();
        send(download(url));
        File file = new File(await("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        // A second download of a finished url is answered from the cache.
        send(download(url));
        await("ALREADY_IN_CACHE", url);
        // nothing was queued, so the service is not left in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes the file but keeps the entry, reset to READY and unpinned.
        send(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url));
        await("DELETED", url);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }
}
