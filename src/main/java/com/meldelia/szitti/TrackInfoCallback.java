/*
 * Single-method callback through which one track's tag info is handed back.
 */
package com.meldelia.szitti;

/** Receives the tag info of a track; the info is null when none could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
