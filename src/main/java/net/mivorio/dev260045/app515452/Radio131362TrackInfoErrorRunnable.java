/*
 * Ends a Radio131362 track-info request with nothing to show: dialog 3 is removed and the
 * unable_to_get_track_info string appears as a long toast, with the screen as its Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

@SuppressWarnings("deprecation")
final class Radio131362TrackInfoErrorRunnable implements Runnable {
    final Radio131362 radio;
    Radio131362TrackInfoErrorRunnable(Radio131362 radio) { this.radio = radio; }

    @Override
    public void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
    }
};
