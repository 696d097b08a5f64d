/*
 * Looks up single theme attributes through a one-element TypedArray that is recycled after
 * reading, and builds themed contexts. The icon colours come from the theme's colorControlNormal,
 * with the inactive variant scaled by the theme's disabledAlpha.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute the theme does not set yields 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The style or theme that the attribute names, or 0 when the theme does not set it. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context wrapContext(Context context, int themeResId) {
        // Resources resolved through the returned context see the given theme on top of the base
        // context.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /** The active colour at the theme's disabled alpha. */
    public static int getInactiveIconColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme does not define disabledAlpha.
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Example: active 0xFF336699 has alpha 255; 255 times 0.5 is 127.5, rounded to 128, giving
        // 0x80336699.
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        // Keeps the colour's RGB bits and replaces only the alpha byte.
        return (alpha << 24) | (activeColor & 0x00ffffff);
    }
}
