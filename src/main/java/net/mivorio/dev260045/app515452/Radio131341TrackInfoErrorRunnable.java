/*
 * Ends a Radio131341 track-info request with no result. It leaves trackInfoTask, pendingTrackItem
 * and every track-info field as they were, and never opens dialog 2.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be fetched.
 */
final class Radio131341TrackInfoErrorRunnable implements Runnable {
    final Radio131341 radio;

    Radio131341TrackInfoErrorRunnable(final Radio131341 mainActivity) {
        radio = mainActivity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
