/*
 * Base for the background lookups of track information. Subclasses supply doInBackground, and the
 * result or the cancellation reaches the listener on the main thread.
 */
package com.mivorio.dev455392.app680765;

import android.os.AsyncTask;

/** Looks up what is known of a track off the main thread and hands it to the screen. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface ResultListener {
        /** The track's information, ShoutcastInfo.empty() when there is none, null when the lookup failed. */
        void onResult(ShoutcastInfo info);

        void onCancelled();
    }

    private final ResultListener listener;

    protected MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once a task is cancelled, so each task
        // reaches the listener through one of the two.
        listener.onCancelled();
    }
}
