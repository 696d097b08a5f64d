/*
 * Looks up the calling activity's own manifest entry through the package manager and reads one
 * string from its meta-data bundle.
 */
package com.meldelia.szitti;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Reads a screen's settings from its manifest entry. */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /** The activity's meta-data value named "flag", or null when none is set. */
    public static String getFlag(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // An activity with no meta-data block has a null bundle, so the bundle is checked
            // before the key is read.
            return info.metaData != null ? info.metaData.getString("flag") : null;
        } catch (PackageManager.NameNotFoundException e) {
            // A component that cannot be found is treated like an unset flag.
            return null;
        }
    }
}
