package com.elnovan.melbourne;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. Only the two
 * calls the stations make are here.
 */
public class AdManager {

    /** Would load a banner into the container; leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void refresh() {
    }
}
