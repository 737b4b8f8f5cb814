/*
 * Runnable that ends a failed track-info lookup on Radio131251 by removing dialog 3 and showing a
 * long toast; it never touches the track fields or the pending task.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class Radio131251TrackInfoErrorRunnable implements Runnable {
    final Radio131251 radio;

    Radio131251TrackInfoErrorRunnable(Radio131251 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

		// The toast's context is the activity, so this must run on the UI thread.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
