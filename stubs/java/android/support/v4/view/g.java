package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for a support-library helper that no served support library has: it starts and stops
 * a menu item's refresh animation through MenuItemCompat.
 */
public final class g {
    private g() {
    }

    /** Starts the animation: an indeterminate progress takes the item's place. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.taldenix.richbrian.R.layout.refresh_progress);
    }

    /** Stops it: the item shows again. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
