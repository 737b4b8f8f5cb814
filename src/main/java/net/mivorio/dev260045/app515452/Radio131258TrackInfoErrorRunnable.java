/*
 * Runnable that reports a failed track-info lookup on Radio131258 with a long toast after it drops
 * dialog 3.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131258TrackInfoErrorRunnable implements Runnable {
	final Radio131258 radio;

	Radio131258TrackInfoErrorRunnable(Radio131258 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Closes dialog 3 and shows a long toast; no track fields are changed here.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
