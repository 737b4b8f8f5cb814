package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131265TrackInfoErrorRunnable implements Runnable
{
	final Radio131265 this$0;

	Radio131265TrackInfoErrorRunnable(final Radio131265 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Shown on the outer activity after dialog 3 is removed, in place of the track info
		// dialog.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
