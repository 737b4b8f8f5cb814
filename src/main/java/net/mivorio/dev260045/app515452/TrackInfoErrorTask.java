/*
 * Runnable that removes dialog 3 from the given Radio131369 and shows a long toast saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Radio131369 radio;

    TrackInfoErrorTask(Radio131369 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
