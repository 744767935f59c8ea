/*
 * Stand-in for a shrunk copy of the support library's MenuItemCompat, kept under the name the
 * screens call. It hands on to the real android.support.v4.view.MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
