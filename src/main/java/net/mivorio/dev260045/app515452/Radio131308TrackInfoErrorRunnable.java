/*
 * Ends a track-info request that can give no result. Radio131308.lookUpTrackInfo posts it when
 * there is no item or lookUpTags returns false, and it leaves every track-info field untouched.
 */
package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Run when track info cannot be fetched; dismisses dialog 3 and shows a toast instead of the
 * result dialog.
 */
final class Radio131308TrackInfoErrorRunnable extends Object implements Runnable {

    final Radio131308 radio;

    Radio131308TrackInfoErrorRunnable(Radio131308 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
