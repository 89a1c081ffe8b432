/*
 * Colours are read in two steps: resolveAttr finds the theme an attribute names, and
 * getThemedContext wraps a context in it. The getters then read one attribute from that wrapper's
 * theme.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme that a theme attribute (such as toolbar_theme) points to.
 */
public class ThemeUtils {

    /** The resource id the attribute holds in the context's theme, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than another
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // 0xff000000 is opaque black, used when the theme lacks the attribute.
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's accent colour, or the given colour when the theme has none. */
    public static int getAccentColor(Context themed, int color) {
        return getColor(themed, R.attr.colorAccent, color);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, fallback);
        // The TypedArray is recycled once read, which returns it to its shared pool.
        array.recycle();
        return color;
    }
}
