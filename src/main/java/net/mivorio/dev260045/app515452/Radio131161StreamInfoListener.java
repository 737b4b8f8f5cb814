/*
 * Hands one station lookup's outcome for a single AudioItem to Radio131161: a failure only records
 * the stream, and a completion shows the result.
 */
package net.mivorio.dev260045.app515452;

/**
 * Listener that records failed station lookups and passes found station info to the activity.
 */
final class Radio131161StreamInfoListener implements StreamInfoTaskReceiver {
	
	final Radio131161 outer;
	
	final AudioItem item;
	
	Radio131161StreamInfoListener(final Radio131161 radio, final AudioItem item) {
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final StreamInfoTask task) {
        // Every failure keeps the stream's address, so later requests skip the fetch; onComplete,
        // given null, then shows the item's own info.
        outer.lastBadHtml = item.uri;
    }
    
    @Override
    public final void onComplete(final StreamInfoTask task, final StationInfo stationInfo) {
        // The item fixed at construction is passed, so a reply that arrives late still describes
        // the stream it was asked for.
        outer.showTrackInfo(item, stationInfo);
    }

}
