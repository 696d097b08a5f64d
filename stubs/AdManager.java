/*
 * Stand-in for the ad service: the real ad network is an outside service that is not rebuilt
 * here. It shows no ad and leaves the banner layout empty.
 */
package com.meldelia.szitti;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in shows none. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ad views after a pause; the stand-in has none. */
    public static void resume() {
    }
}
