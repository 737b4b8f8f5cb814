/*
 * Receives the result of one live stream's station-info lookup for Radio131140, tied to the item
 * it was made for.
 */
package net.mivorio.dev260045.app515452;

// Listener for stream info results of a track
final class Radio131140StreamInfoListener implements StreamInfoTaskReceiver {

    Radio131140StreamInfoListener(Radio131140 radio, AudioItem item) {
        super();
		this.radio = radio;
		this.item = item;
    }

    @Override
	public final void onError(StreamInfoTask task) {
        // Every failure keeps the stream's address on the activity, so a later request for it
        // skips the lookup; onComplete, given null, then shows the dialog without station data.
        radio.lastBadHtml = item.uri;
    }

    @Override
    public final void onComplete(StreamInfoTask task, StationInfo info) {
        // On success the info and item go to the activity's showTrackInfo; no field is set here.
        radio.showTrackInfo(item, info);
    }
	
	private final Radio131140 radio;
	private final AudioItem item;
}
