/*
 * Tests SetRingtoneService under Robolectric by serving a track from a LocalHttpServer and
 * starting the service with it. setSound sends the item, folder and ringtone type as extras, and a
 * local broadcast receiver records each answer's action in results. assertSetAs then reads the
 * first answer and follows the system default for that type through the media store to the copied
 * file. Every test must call setSound before reading results, because results.get(0) throws on an
 * empty list.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so changing it renames them all at
     * once.
     */
    private static final String PREFIX = "com.mivorio.dev353832.app746232.SetRingtoneService.";
    private static final String FOLDER = "Audio264069/playlist_746232_353832_264069";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    /** Starts the service as a screen does and waits for its answer. */
    private void setSound(AudioItem item, int type) throws InterruptedException {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent without categories matches this filter either way; the category also lets
        // answers sent with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The loop waits at most about ten seconds (1000 passes of 10 ms). Each pass idles the
        // main looper so that queued local broadcasts get delivered. If no answer comes, results
        // stays empty and the later get(0) throws.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The default of that type is a media entry whose file, in the shared folder, holds the track. */
    private void assertSetAs(int type, String directory, byte[] bytes) throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The DATA column holds the file path of the media entry that the default points to.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File copy = new File(cursor.getString(0));
            // Only the parent folder's name is compared, for example Environment.DIRECTORY_ALARMS
            // for an alarm.
            assertEquals(directory, copy.getParentFile().getName());
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void setsARemoteFileAsTheAlarm() throws Exception {
        byte[] bytes = new byte[3000];
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/music/song.mp3", "audio/mpeg", bytes);
            // setSound runs inside the try, and it waits for an answer, so the server stays up
            // while the service downloads.
            setSound(new AudioItem(url, AudioItem.TrackType.FILE, "Song", null), RingtoneManager.TYPE_ALARM);
        }
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, bytes);
    }

    @Test
    public void refusesALiveStream() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            String url = server.serve("/live.mp3", "audio/mpeg", new byte[3000]);
            setSound(new AudioItem(url, AudioItem.TrackType.STREAM, "Radio", null), RingtoneManager.TYPE_NOTIFICATION);
        }
        assertEquals(PREFIX + "ERROR", results.get(0));
        // A refused stream must leave no notification default behind, so the lookup gives null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
