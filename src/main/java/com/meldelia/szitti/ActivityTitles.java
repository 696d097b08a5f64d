/*
 * Looks up a screen's title from the manifest label of the activity class at an index of the
 * activity_000_classes array, and falls back to the application's label.
 */
package com.meldelia.szitti;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their index in activity_000_classes. */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The label of the screen at that index, or the app's label when the index is out of range. */
    public static String titleFor(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // The array holds class names relative to the package, so the component is the package
        // name, a dot and the entry: for package p and entry Main it is p.Main.
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                return pm.getActivityInfo(
                    new ComponentName(packageName, packageName + "." + classes[index]), 0)
                    .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class that is in the array but not in the manifest falls through to the app
                // label below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
