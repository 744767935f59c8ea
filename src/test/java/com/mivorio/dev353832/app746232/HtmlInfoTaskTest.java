/*
 * Checks that HtmlInfoTask reports a failure through onError with the stream uri and a code, then
 * delivers the shared empty ShoutcastInfo through onMetadata.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlInfoTaskTest {
    /**
     * Both callbacks record into one list, which keeps their order.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Runs the task as the screens do: execute, then wait idling the main looper. */
    private void run(String streamUri) throws InterruptedException {
        new HtmlInfoTask(new HtmlInfoTask.DownloadListener() {
            @Override
            public void onMetadata(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String uri, int errorCode) {
                calls.add(uri + " " + errorCode);
            }
        }).execute(streamUri);
        // Polls for up to 10 s; it stops at the first callback, so the tests rely on the second
        // one arriving in the same idle pass.
        for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportsAnErrorWithTheStreamUriThenEmptyInfo() throws Exception {
        String otherForm, missing;
        try (LocalHttpServer server = new LocalHttpServer()) {
            // With only /7.html served, as a plain welcome page, the task reports code -1.
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8));
            otherForm = server.url("/stream");
            run(otherForm);
        }
        assertEquals(otherForm + " -1", calls.get(0));
        // assertSame: the empty info is one shared instance.
        assertSame(ShoutcastInfo.empty(), calls.get(1));
        calls.clear();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Nothing is served here, so every request gets a 404 and the task reports -3.
            missing = server.url("/stream");
            run(missing);
        }
        assertEquals(missing + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }
}
