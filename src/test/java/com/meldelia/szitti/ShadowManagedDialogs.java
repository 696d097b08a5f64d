/*
 * Makes every Activity's showDialog, dismissDialog and removeDialog run the framework's own code
 * instead of Robolectric's shortcut. Managed dialogs then get prepared, removed and saved the way
 * Android's Activity does it.
 */
package com.meldelia.szitti;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: managed dialogs as Android keeps them (prepared on each show, removed for real, saved
 * with the screen), where Robolectric's own shadow short-cuts them. Registered for every test in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * Robolectric fills this with the Activity the shadow belongs to. The Framework proxies use it
     * as their target.
     */
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // A @Direct reflector call runs Activity's original method body on the real object and
        // skips this shadow. Calling activity.showDialog here would come back into this method and
        // recurse.
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }
}
