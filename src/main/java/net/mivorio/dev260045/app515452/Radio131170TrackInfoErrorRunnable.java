package net.mivorio.dev260045.app515452;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The value 1 is Toast.LENGTH_LONG.
 */
final class Radio131170TrackInfoErrorRunnable
implements Runnable {
    final Radio131170 this$0;

    Radio131170TrackInfoErrorRunnable(Radio131170 radio131170) {
        this.this$0 = radio131170;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
