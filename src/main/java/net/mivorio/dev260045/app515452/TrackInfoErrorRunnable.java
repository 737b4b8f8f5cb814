/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded, using radio as
 * the toast's Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio131193 radio;

    TrackInfoErrorRunnable(Radio131193 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
