/*
 * Closes dialog 3 on the Radio131348 context and shows a long toast saying the track info could
 * not be retrieved.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131348TrackInfoErrorRunnable implements Runnable {
    final Radio131348 radio;
    Radio131348TrackInfoErrorRunnable(Radio131348 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
