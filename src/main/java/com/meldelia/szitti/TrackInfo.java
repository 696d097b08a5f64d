/*
 * Plain holder for one track's artist, album and year, all as strings.
 */
package com.meldelia.szitti;

/** Tag info of one track. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
