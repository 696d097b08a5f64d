package com.meldelia.szitti;

import android.widget.Toast;

/**
 * Failure path: drops the progress dialog and tells the user with a long toast.
 */
final class Audio426893$19 implements Runnable
{
    final Audio426893 activity;

    Audio426893$19(final Audio426893 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
