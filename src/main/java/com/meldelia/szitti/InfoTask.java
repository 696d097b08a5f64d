/*
 * Base for the info readers. Subclasses supply doInBackground, and this class only delivers the
 * result. AsyncTask skips onPostExecute for a cancelled task, which is why a cancelled read
 * reports nothing.
 */
package com.meldelia.szitti;

import android.os.AsyncTask;

/**
 * Background task that reads the info of one track and hands the resulting
 * {@link PlaylistEntry} to its callback on the UI thread. A cancelled task calls nothing.
 *
 * @param <P> what the task reads the info from
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, PlaylistEntry> {

    /** Receives the entry; {@link PlaylistEntry#empty()} when nothing could be read. */
    interface Callback {
        void onResult(PlaylistEntry entry);
    }

    private final Callback callback;

    InfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(PlaylistEntry entry) {
        // The callback must be non-null; it receives whatever doInBackground returned.
        callback.onResult(entry);
    }
}
