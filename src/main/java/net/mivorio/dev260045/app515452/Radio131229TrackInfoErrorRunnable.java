/*
 * Runnable that ends a failed track-info lookup on Radio131229: it removes dialog 3 and shows a
 * long toast, and it changes no track field.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Radio131229TrackInfoErrorRunnable implements Runnable {

	final Radio131229 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio131229TrackInfoErrorRunnable(Radio131229 outer) {
		this.outer = outer;
	}
}
