/*
 * Ends a Radio131320 track-info request that has no result. It writes no track-info field, leaves
 * showingTrackInfo untouched, and gives a long toast in place of dialog 2.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131320TrackInfoErrorRunnable implements Runnable {
	final Radio131320 radio;

	Radio131320TrackInfoErrorRunnable(Radio131320 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 matches Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
