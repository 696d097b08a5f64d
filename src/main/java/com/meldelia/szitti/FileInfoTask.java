/*
 * Opens the path in a MediaMetadataRetriever on the AsyncTask worker and reads it through
 * readEntry. It uses the header-map overload for http and https sources and always releases the
 * retriever.
 */
package com.meldelia.szitti;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded metadata (bitrate, and the title as description) of a file track, given
 * its path on the device or the URL of a remote file.
 */
class FileInfoTask extends InfoTask<String> {

    FileInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistEntry doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only these two schemes go through the remote overload; anything else is handed over
            // as a local path.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readEntry(retriever);
        } catch (RuntimeException e) {
            // not a readable media file
            return PlaylistEntry.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * Builds an entry from a retriever whose data source is set: the bitrate in kbit/s and the
     * title as description. Returns {@link PlaylistEntry#empty()} when neither is present.
     */
    static PlaylistEntry readEntry(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // A missing or unparseable bitrate stays 0.
        int bitsPerSecond = 0;
        if (bitrate != null) {
            try {
                bitsPerSecond = Integer.parseInt(bitrate.trim());
            } catch (NumberFormatException e) {
                bitsPerSecond = 0;
            }
        }
        // A track with neither a non-blank title nor a positive bitrate gives empty() rather than
        // a blank entry.
        if ((title == null || title.trim().length() == 0) && bitsPerSecond <= 0) {
            return PlaylistEntry.empty();
        }
        PlaylistEntry entry = new PlaylistEntry();
        // Integer division to kbit/s: 128000 gives 128, and 999 gives 0.
        entry.bitrate = bitsPerSecond / 1000;
        // A null title, possible when only the bitrate was read, becomes an empty description.
        entry.description = (title != null) ? title.trim() : "";
        return entry;
    }

    /**
     * The release is wrapped so that a failure while freeing cannot replace the result or the
     * exception of doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
