/*
 * Ends a failed track info request; unlike the fallback path it leaves trackInfoTask and
 * pendingTrackInfoItem as they are and shows no info dialog.
 */
package com.meldelia.szitti;

import android.widget.Toast;

/**
 * Failure path: drops the progress dialog and tells the user with a long toast.
 */
final class Audio426893_TrackInfoFailure implements Runnable
{
    final Audio426893 activity;

    Audio426893_TrackInfoFailure(final Audio426893 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The spinner goes first so it does not stay up behind the message.
        this.activity.removeDialog(Audio426893.DIALOG_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
