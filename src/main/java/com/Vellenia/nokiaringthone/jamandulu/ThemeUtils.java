/*
 * Static helpers for reading theme values. Resource ids come through resolveAttribute, and colours
 * through a one-attribute TypedArray that is always recycled. obtainTheme builds a fresh theme
 * from a style, so colours can be read from a theme other than the context's.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources out of themes. */
public class ThemeUtils {
    /** The resource a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; resourceId is 0 when that value
        // is inline, such as a plain colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace ones the theme already holds.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        // Falls back to opaque black when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or the fallback. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute of the context names. */
    public static int resolveColor(Context context, int attr) {
        // The fallback 0 is fully transparent, so an unset attribute gives an invisible colour.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // A colour state list resolves to its default colour here.
            return values.getColor(0, fallback);
        } finally {
            // Recycling returns the array to the framework; the finally does it even when getColor
            // throws.
            values.recycle();
        }
    }
}
