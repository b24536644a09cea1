/*
 * Static helpers that read theme attributes from a Context. Each colour read opens a one-entry
 * TypedArray and recycles it in a finally block, so it is released even when getColor throws.
 * wrapTheme gives the themed context that the text-colour methods expect.
 */
package com.mivorio.dev455392.app680765;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a screen's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, 0 when it has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute pointing at another attribute is followed to the
        // final resource. A missing attribute makes resolveAttribute return false, and so 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with a style, such as the toolbar theme. */
    public static Context wrapTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Unlike getAttrColor, the caller picks the result for a theme that sets no secondary text
     * colour.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /** The colour of a colour attribute, such as colorPrimary; 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
