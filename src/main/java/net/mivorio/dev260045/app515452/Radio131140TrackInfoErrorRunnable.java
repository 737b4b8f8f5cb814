/*
 * A Runnable, so it can be posted to a handler or run directly, as
 * Radio131140TrackInfoLoadedCallback.onError does; it changes no track-info fields.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be fetched.
 */
final class Radio131140TrackInfoErrorRunnable implements Runnable {

    Radio131140TrackInfoErrorRunnable(Radio131140 radio) {
        super();
		this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio131140 radio;

}
