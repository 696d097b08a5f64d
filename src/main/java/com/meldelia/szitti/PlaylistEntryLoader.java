/*
 * Declares only the callback contract: an implementation receives either the loaded entry, or the
 * response text and code of a failed load.
 */
package com.meldelia.szitti;

/**
 * Holds the listener through which a loaded {@link PlaylistEntry} for a playlist item, or the
 * failure to load it, is reported.
 */
final class PlaylistEntryLoader {

    /** Gets the loaded entry, or the response and code of a failed load. */
    interface PlaylistListener {
        void onEntryLoaded(PlaylistEntry plse);

        void onError(String xmlHtml, int errCode);
    }
}
