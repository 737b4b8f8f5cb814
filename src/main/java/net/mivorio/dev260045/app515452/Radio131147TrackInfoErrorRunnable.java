/*
 * Posted by Radio131147.lookUpTrackInfo when there is no track to look up; every track-info field
 * and the lookup state stay as they are.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131147TrackInfoErrorRunnable
  implements Runnable
{

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the toast; duration 1 is
    // Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio131147 radio;

  Radio131147TrackInfoErrorRunnable(Radio131147 radio)
  {
    this.radio = radio;
  }
}
