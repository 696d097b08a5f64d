/*
 * Connects a PlaylistEntryLoader request for one item back to Audio426893: a loaded entry goes to
 * showTrackInfo together with its item, and some failures store the returned markup in
 * lastBadHtml.
 */
package com.meldelia.szitti;

/**
 * Playlist callback for one item; hands loaded entries back to the activity.
 */
final class Audio426893_TrackInfoEntryListener implements PlaylistEntryLoader.PlaylistListener
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893_TrackInfoEntryListener(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onEntryLoaded(final PlaylistEntry entry)
    {
        // The item is held from construction because the callback carries only the entry.
        this.activity.showTrackInfo(this.item, entry);
    }

    /**
     * Other error codes leave lastBadHtml as it was, so it may hold the response from an earlier
     * failure.
     */
    @Override
    public final void onError(final String xmlHtml, final int errCode)
    {
        // keep the response only for these error codes
        switch (errCode)
        {
            case -3:
            case -1:
                this.activity.lastBadHtml = xmlHtml;
                break;
        }
    }
}
