package com.meldelia.szitti;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Audio426893$18 implements Runnable
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893$18(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // dialog 3 is the track info progress, dialog 2 the track info
        this.activity.removeDialog(3);
        Audio426893.access$5000(this.activity);
        Audio426893.access$5300(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio426893.access$4700(this.activity);
        // update the dialog
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
