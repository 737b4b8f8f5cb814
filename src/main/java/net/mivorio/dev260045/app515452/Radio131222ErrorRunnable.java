/*
 * Closes the loading dialog and shows a long toast saying the track info could not be retrieved.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131222ErrorRunnable implements Runnable {
	
	final Radio131222 radio;
	
	Radio131222ErrorRunnable(Radio131222 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// 3: loading dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}
}
