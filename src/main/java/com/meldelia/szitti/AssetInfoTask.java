/*
 * Runs inside an InfoTask, points a MediaMetadataRetriever at the bytes an asset takes up inside
 * the app package, and hands the retriever to FileInfoTask's shared reader, so asset tracks are
 * read the same way as file tracks.
 */
package com.meldelia.szitti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata (bitrate, and the title as description) of an asset track from
 * its opened AssetFileDescriptor, which the task closes when done.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistEntry doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor refers to the whole
            // package file, and the track is only a slice of it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileInfoTask.readEntry(retriever);
        } catch (RuntimeException e) {
            // not a readable media file
            return PlaylistEntry.empty();
        } finally {
            FileInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
