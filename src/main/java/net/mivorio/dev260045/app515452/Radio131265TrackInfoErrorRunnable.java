/*
 * Runnable that ends a failed track-info lookup on Radio131265: dialog 3 goes away and a long
 * toast appears, with no track field changed.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131265TrackInfoErrorRunnable implements Runnable
{
	final Radio131265 radio;

	Radio131265TrackInfoErrorRunnable(final Radio131265 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Shown on the outer activity after dialog 3 is removed, in place of the track info
		// dialog.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
