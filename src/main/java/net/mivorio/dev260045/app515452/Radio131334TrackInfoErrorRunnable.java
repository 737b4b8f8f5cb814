/*
 * Ends a Radio131334 track-info request with no result to show. No track-info field or
 * showingTrackInfo is changed, and the user sees a long toast rather than dialog 2.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131334TrackInfoErrorRunnable
    implements Runnable
{

    final Radio131334 radio;

    @Override
    public final void run()
    {
        // Closes dialog 3 before showing the failure toast; a duration of 1 is Toast.LENGTH_LONG.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio131334TrackInfoErrorRunnable(Radio131334 radio)
    {
        this.radio = radio;
    }
}
