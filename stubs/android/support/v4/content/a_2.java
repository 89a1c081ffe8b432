package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for a shrunk support-library name of {@link ContextCompat}, which two stations call;
 * it hands the call on to the real class.
 */
public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
