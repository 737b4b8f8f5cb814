/*
 * Used when no track info can be shown on Radio131201: it removes dialog 3, then raises a toast
 * with the screen as its Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Radio131201TrackInfoErrorRunnable implements Runnable {
    final Radio131201 radio;
    Radio131201TrackInfoErrorRunnable(Radio131201 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
