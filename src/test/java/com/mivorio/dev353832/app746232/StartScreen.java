/*
 * Launches the activity named by the screen system property through ScreenHost and waits until its
 * recycler list has at least one item. It then prints the title, each shown row's title and
 * description, the player's track title, times and seek-bar state, and which control buttons are
 * hidden. The try block closes the host after printing.
 */
package com.mivorio.dev353832.app746232;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: starts the screen named by -Dscreen (default Audio264069) as the launcher
 * does, with ScreenHost doing Android's part, and prints what it shows.
 * mvn -B -q test -Dtest=StartScreen -Dscreen=Audio264069
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio264069");
        // The name is resolved inside this test's own package. An unknown name throws
        // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        try (ScreenHost host = new ScreenHost()) {
            Activity activity = host.start(screen, null);
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.await("the tracks", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            StringBuilder shown = new StringBuilder(activity.getTitle() + "\n");
            // Only rows currently attached as child views are printed, which can be fewer than the
            // adapter's item count.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                shown.append("  ").append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description)).append('\n');
            }
            // The controls are searched in the whole window's decor view, not inside the list.
            View controls = activity.getWindow().getDecorView();
            shown.append(text(controls, R.id.track_title)).append("  ").append(text(controls, R.id.time_current)).append(" / ")
                    .append(text(controls, R.id.time_total)).append("  seek bar ")
                    .append(controls.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled").append('\n');
            int[] buttons = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
            for (int id : buttons) {
                View button = controls.findViewById(id);
                // The resource entry name labels each button, and both INVISIBLE and GONE buttons
                // are printed as hidden.
                shown.append("  [").append(activity.getResources().getResourceEntryName(id))
                        .append(button.getVisibility() == View.VISIBLE ? "]" : " hidden]");
            }
            System.out.println(shown.append('\n'));
        }
    }

    private static CharSequence text(View parent, int id) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) parent.findViewById(id)).getText();
    }
}
