package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the shrunk support-library name of {@link ViewCompat}, which the ScrimInsets
 * layouts call; it hands the call on to the real class.
 */
public class r {
    /** postInvalidateOnAnimation. */
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
