/*
 * Ends a track-info wait on Radio131161 without opening dialog 2: it removes dialog 3 and shows a
 * long toast.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes the dialog with id 3 and tells the user the track info could not be fetched.
 */
final class Radio131161TrackInfoErrorRunnable implements Runnable { 
	
	final Radio131161 outer;
	
	Radio131161TrackInfoErrorRunnable(final Radio131161 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // outer serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
