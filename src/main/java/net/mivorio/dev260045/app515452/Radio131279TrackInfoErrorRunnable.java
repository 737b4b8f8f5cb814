/*
 * Runnable that Radio131279.lookUpTrackInfo posts to its handler when there is no item or
 * lookUpTags returns false; it removes dialog 3 and shows a long toast.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

// A Runnable interface used for multi-threading
final class Radio131279TrackInfoErrorRunnable implements Runnable {
    final Radio131279 radio;

    Radio131279TrackInfoErrorRunnable(final Radio131279 radio) {
        this.radio = radio;
    }

    // Reports that the track info could not be retrieved
    @Override
    public final void run() {
        // Closes dialog 3 before the toast so it does not stay open after the failure.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
