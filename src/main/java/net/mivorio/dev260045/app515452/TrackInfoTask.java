package net.mivorio.dev260045.app515452;

import android.os.AsyncTask;
import android.util.Log;

/**
 * The common base of the track info lookups: a station's status for a live stream
 * ({@link StreamInfoTask}), the tags of a file ({@link MetadataTask}) or of an asset
 * ({@link AssetInfoTask}). The lookup runs off the main thread, as AsyncTask runs it; its result,
 * or its failure, goes to the task's receiver on the main thread. A cancelled task tells its
 * receiver nothing.
 *
 * @param <P> what the lookup starts from: the first parameter given to {@code execute}
 * @param <R> what it finds
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    private static final String TAG = "TrackInfoTask";

    /** Runs off the main thread. A null result or an exception is a failure. */
    protected abstract R lookUp(P source) throws Exception;

    /** Hands what was found to the receiver. */
    protected abstract void deliver(R result);

    /** Tells the receiver that nothing was found. */
    protected abstract void fail();

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            // Only the first source is looked up. No source, or a null one, counts as a failure.
            return sources != null && sources.length > 0 && sources[0] != null ? lookUp(sources[0]) : null;
        } catch (Exception e) {
            Log.w(TAG, "Track info lookup failed", e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        // AsyncTask skips onPostExecute for a cancelled task, so neither deliver nor fail is
        // called.
        if (result != null) {
            deliver(result);
        } else {
            fail();
        }
    }
}
