/*
 * Runnable that removes dialog 3 from its Radio131402 owner and then shows a long toast saying
 * track info is unavailable.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class Radio131402TrackInfoErrorTask implements Runnable {

	private final Radio131402 outer;

	Radio131402TrackInfoErrorTask(Radio131402 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
