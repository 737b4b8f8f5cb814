/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131387TrackInfoErrorRunnable
implements Runnable
{
	Radio131387TrackInfoErrorRunnable(final Radio131387     outer)
	{
        super();

		owner = outer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
            owner
		,	R.string.unable_to_get_track_info
		,	Toast.LENGTH_LONG
		).show();
	}

	private final Radio131387     owner;
}
