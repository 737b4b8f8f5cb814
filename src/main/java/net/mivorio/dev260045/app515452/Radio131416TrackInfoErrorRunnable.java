/*
 * Ends a Radio131416 track-info request with nothing to show; the activity is both the owner of
 * dialog 3 and the Toast's Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio131416TrackInfoErrorRunnable implements Runnable {
	final Radio131416 activity;

	Radio131416TrackInfoErrorRunnable(Radio131416 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
