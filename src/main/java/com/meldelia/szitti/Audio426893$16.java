package com.meldelia.szitti;

/**
 * Playlist callback for one item; hands loaded entries back to the activity.
 */
final class Audio426893$16 implements PlaylistEntryLoader.PlaylistListener
{
    final Audio426893 activity;
    final AudioItem item;

    Audio426893$16(final Audio426893 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onEntryLoaded(final PlaylistEntry plse)
    {
        Audio426893.access$3200(this.activity, this.item, plse);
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
