/*
 * Turns the result of a track info lookup for one item into the activity's track info dialog: it
 * closes the progress dialog, ends the request, fills the activity's trackInfo fields from the
 * result and the item, and shows the dialog.
 */
package com.meldelia.szitti;

/**
 * Track info callback: replaces the progress dialog with the track info dialog for the item.
 */
final class Audio426893_TrackInfoCallback implements TrackInfoCallback
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893_TrackInfoCallback(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.activity.removeDialog(Audio426893.DIALOG_INFO_PROGRESS);
        this.activity.trackInfoTask = null;
        // The title always comes from the item, never from the looked-up info.
        this.activity.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank and the item's
        // own title and description.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here, so no stale value from a previous stream is
        // shown.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting the scroll position opens the new info at its top.
        this.activity.trackInfoScrollY = 0;
        // update the dialog
        this.activity.showingTrackInfo = true;
        // Cleared together with trackInfoTask, so no record of an unfinished request remains once
        // the dialog shows.
        this.activity.pendingTrackInfoItem = null;

        this.activity.showDialog(Audio426893.DIALOG_GET_TRACK_INFO);
    }
}
