/*
 * Ends a failed track-info lookup on Radio131425: it closes dialog 3 and shows the long
 * unable_to_get_track_info toast, and leaves the radio's track fields as they were.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131425TrackInfoErrorRunnable
    implements Runnable
{

    Radio131425TrackInfoErrorRunnable(Radio131425 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio131425 radio;
}
