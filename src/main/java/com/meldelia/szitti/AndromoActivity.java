/*
 * Base class that fixes the start-up order of every screen: the platform's onCreate runs first and
 * the subclass's setLayout runs right after it, while the abstract hooks leave titles, theming and
 * menus to each subclass.
 */
package com.meldelia.szitti;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout on creation and lets it hook the options
 * menu once inflated.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag computed once and shared by every instance of a screen. */
    static class FlagState {
        /**
         * Kept apart from value so that a false value can be told from one not yet worked out.
         */
        boolean computed;
        boolean value;
    }

    /** The screen classes of the app, relative to the package. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean isFlagEnabled();

    /** Sets the content view; called from onCreate so subclasses find their views right after. */
    protected abstract void setLayout();

    protected abstract void setThemeColors(int background, int iconColor);

    /** Subclasses that show ads load them again here. */
    public void reloadAds() {
    }

    /** Called once the options menu is inflated; true shows the menu. */
    protected boolean onOptionsMenuInflated(MenuInflater inflater, Menu menu) {
        // The default keeps the menu visible, and a subclass returns false to hide it.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
    }
}
