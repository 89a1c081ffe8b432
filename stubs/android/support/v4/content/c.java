package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the shrunk support-library name of {@link LocalBroadcastManager}, which two
 * playlist managers call; it hands each call on to the real class.
 */
public class c {
    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** getInstance. */
    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    /** sendBroadcast. */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
