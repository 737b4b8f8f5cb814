package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/** Runnable for when the track info could not be retrieved */
final class Radio131244TrackInfoErrorRunnable implements Runnable {
	/**
	 * The screen whose dialog 3 is removed. It also serves as the toast's Context.
	 */
	private final Radio131244 owner;

    /**
     * @param activity the calling activity.
     */
    Radio131244TrackInfoErrorRunnable(Radio131244 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay on screen behind the error toast.
        owner.removeDialog(3);
    	// The toast needs a Context, and the owner activity serves as one.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
