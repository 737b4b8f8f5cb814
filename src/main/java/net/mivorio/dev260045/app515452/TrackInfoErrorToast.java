/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Radio131287 owner;

    TrackInfoErrorToast(Radio131287 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
