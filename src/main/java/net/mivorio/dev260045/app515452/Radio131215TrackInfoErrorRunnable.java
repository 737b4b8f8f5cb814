/*
 * Removes dialog 3 on Radio131215 and shows the unable_to_get_track_info string as a long toast,
 * with the screen as its Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131215TrackInfoErrorRunnable
    implements Runnable
{
    final Radio131215 radio;

    Radio131215TrackInfoErrorRunnable(Radio131215 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
