/*
 * Removes dialog 3 on Radio131208 and shows the unable_to_get_track_info string as a long toast,
 * with the screen as its Context.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131208TrackInfoErrorRunnable implements Runnable {

	final Radio131208 radio;

	Radio131208TrackInfoErrorRunnable(Radio131208 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
