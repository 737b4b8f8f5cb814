/*
 * Leaves infoTask, pendingItem and every track field unchanged; only the dialog and the toast are
 * touched.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio131154TrackInfoErrorRunnable implements Runnable
{
	final Radio131154 radio;

	Radio131154TrackInfoErrorRunnable(Radio131154 radio)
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
