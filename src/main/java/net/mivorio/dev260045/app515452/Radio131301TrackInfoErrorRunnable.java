/*
 * Runs when there is no track info to show. It closes dialog 3 on Radio131301 and reports the
 * failure with a long toast instead of a result dialog.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131301TrackInfoErrorRunnable implements Runnable {
    final Radio131301 owner;

    Radio131301TrackInfoErrorRunnable(Radio131301 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
