/*
 * Holds the listener counts, bitrate and title read for one playlist entry, in public fields that
 * the reader of a stream or file sets directly. A single blank instance marks that nothing could
 * be read.
 */
package com.meldelia.szitti;

/**
 * Track info for one playlist entry: the status of a Shoutcast stream or a file's embedded
 * metadata. The shared {@link #empty()} instance stands for "nothing could be read".
 */
public class PlaylistEntry {
    /**
     * Made once when the class loads, so every empty() call returns this same object with all
     * counts 0 and a null description, which is what the identity comparison relies on.
     */
    private static final PlaylistEntry EMPTY = new PlaylistEntry();

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /** The song title of a stream, or the title tag of a file. */
    public String description;

    /** Returns the description, "" when there is none. */
    public String getDescription() {
        return (description != null) ? description : "";
    }

    /** Returns the shared entry that carries no info; callers compare against it by identity. */
    public static PlaylistEntry empty() {
        return EMPTY;
    }
}
