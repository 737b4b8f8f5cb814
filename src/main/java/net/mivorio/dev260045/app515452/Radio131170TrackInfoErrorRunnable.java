/*
 * Serves Radio131170's no-result path: it closes dialog 3 and tells the user by toast, leaving
 * dialog 2 unopened.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The value 1 is Toast.LENGTH_LONG.
 */
final class Radio131170TrackInfoErrorRunnable
implements Runnable {
    final Radio131170 radio;

    Radio131170TrackInfoErrorRunnable(Radio131170 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The activity itself is the toast's Context.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
