/*
 * Links one station-info lookup for a single audio item to Radio131341. Only two outcomes reach
 * the screen through it. A failure writes the item's address to lastBadHtml and nothing else; a
 * result goes with the item to showTrackInfo. It holds no state beyond the activity and the item
 * set at construction.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener from StreamInfoTask that records a stream whose station info could not be read and
 * forwards loaded station info to the activity.
 */
final class Radio131341StreamInfoListener implements StreamInfoTaskReceiver {
    final Radio131341 radio;
    final AudioItem item;

    Radio131341StreamInfoListener(final Radio131341 mainActivity, final AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onError(final StreamInfoTask task) {
        // Every failure keeps the stream's address, so the next request for it skips the lookup.
        radio.lastBadHtml = item.uri;
    }
    // ******************************************************************************
    // *                        From StreamInfoTaskReceiver
    // ******************************************************************************
    @Override
    public final void onComplete(final StreamInfoTask task, final StationInfo newStationInfo) {
        // Shows the info for the item captured when this listener was created, not for whatever
        // item is current.
        radio.showTrackInfo(item, newStationInfo);
    }
}
