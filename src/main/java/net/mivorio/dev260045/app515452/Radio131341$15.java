package net.mivorio.dev260045.app515452;

import android.content.DialogInterface;

/**
 * Listener from StreamInfoTask2 that records HTML chosen in a dialog and forwards loaded station
 * info to the activity.
 */
final class Radio131341$15 implements StreamInfoTask2.FileListener {
    final Radio131341 radio;
    final AudioItem item;

    Radio131341$15(final Radio131341 mainActivity, final AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onDialogResult(final String htmlResult, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            // Both the neutral and the positive button keep the HTML. Any other button discards
            // it.
            case DialogInterface.BUTTON_POSITIVE:
                radio.lastBadHtml = htmlResult;
                return;
            default:
                return;
        }
    }
    // ******************************************************************************
    // *                        From StreamInfoTask2.FileListener
    // ******************************************************************************
    @Override
    public final void onAudioInfoLoaded(final StationInfo newStationInfo) {
        // Shows the info for the item captured when this listener was created, not for whatever
        // item is current.
        radio.showTrackInfo(item, newStationInfo);
    }
}
