/*
 * Reports a failed track-info lookup for Radio131421 and leaves its track info fields and dialog 2
 * untouched; as a Runnable it can be run directly or posted.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131421TrackInfoErrorRunnable
    implements Runnable
{

    Radio131421TrackInfoErrorRunnable(Radio131421 radio)
    {
        this.radio = radio;
    }

    /**
     * Closes dialog 3 and shows a long toast; a duration of 1 equals Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio131421 radio;
}
