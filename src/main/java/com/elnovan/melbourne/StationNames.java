/*
 * Gives the string id of the app's manifest label and turns an id into text, so getName(context,
 * getDefaultId(context)) yields the app name.
 */
package com.elnovan.melbourne;

import android.content.Context;

/**
 * The name a station shares when nothing is playing: the app's label.
 */
public class StationNames {

    /** The string resource id of the default name. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
