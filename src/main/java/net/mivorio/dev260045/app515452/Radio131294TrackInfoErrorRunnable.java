/*
 * Runnable that ends a failed track-info lookup on Radio131294; it touches no track field, task or
 * pending item, only dialog 3 and a toast.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131294TrackInfoErrorRunnable implements Runnable {
    final Radio131294 outer;

    Radio131294TrackInfoErrorRunnable(Radio131294 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3 and shows a toast instead. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
