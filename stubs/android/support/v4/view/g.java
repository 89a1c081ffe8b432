package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the shrunk support-library name of {@link MenuItemCompat}, which the stations call
 * to show and hide the refresh spinner; it hands the calls on to the real class.
 */
public class g {
    /** setActionView(item, null). */
    public static MenuItem a(MenuItem item) {
        return MenuItemCompat.setActionView(item, null);
    }

    /** setActionView(item, the refresh spinner layout). */
    public static MenuItem b(MenuItem item) {
        return MenuItemCompat.setActionView(item, com.elnovan.melbourne.R.layout.refresh_progress);
    }
}
