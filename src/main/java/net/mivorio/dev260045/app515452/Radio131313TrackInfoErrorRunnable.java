/*
 * Posted by Radio131313.lookUpTrackInfo when there is no item or lookUpTags returns false. It
 * leaves every track-info field and showingTrackInfo as they were.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a message that track info could not be fetched.
 */
final class Radio131313TrackInfoErrorRunnable implements Runnable {
	final Radio131313 radio;

    Radio131313TrackInfoErrorRunnable(Radio131313 app) {
    	radio = app;
    }

    @Override
	public final void run() {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
