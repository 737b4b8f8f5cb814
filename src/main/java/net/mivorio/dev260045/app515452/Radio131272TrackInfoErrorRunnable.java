/*
 * Runnable that ends a failed track-info lookup on Radio131272 by removing dialog 3 and showing a
 * toast; no track field changes.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131272TrackInfoErrorRunnable
  implements Runnable
{
  final Radio131272 radio;

  Radio131272TrackInfoErrorRunnable(Radio131272 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
