package com.meldelia.szitti;

/**
 * Track info callback: replaces the progress dialog with the track info dialog for the item.
 */
final class Audio426893$17 implements TrackInfoCallback
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893$17(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // dialog 3 is the track info progress, dialog 2 the track info
        this.activity.removeDialog(3);
        Audio426893.access$5000(this.activity);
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
        Audio426893.access$4700(this.activity);
        // update the dialog
        this.activity.showingTrackInfo = true;
        Audio426893.access$5300(this.activity);

        this.activity.showDialog(2);
    }
}
