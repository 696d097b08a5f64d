/*
 * Shows the track info dialog when no info could be looked up: it ends the request by removing the
 * progress dialog and clearing the task and the pending item, then fills the dialog with blanks
 * except for the item's title and description.
 */
package com.meldelia.szitti;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Audio426893_TrackInfoFallback implements Runnable
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893_TrackInfoFallback(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio426893.DIALOG_INFO_PROGRESS);
        // Both request markers are cleared before the dialog shows, as the callback also does when
        // it gets a result.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // update the dialog
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio426893.DIALOG_GET_TRACK_INFO);
    }
}
